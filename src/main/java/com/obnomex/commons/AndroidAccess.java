/*
 * Unity-facing native helpers for sharing, runtime permissions, device and app identifiers, and a
 * profile supplied by a separate helper app. The static hooks onCreate, onResume, onActivityResult
 * and onRequestPermissionsResult are forwarded from the activity, while instance methods run on an
 * object bound to UnityPlayer.currentActivity. Requests started with startActivityForResult or
 * requestPermissions come back through those hooks, which tell them apart by request code and
 * report to Unity with UnitySendMessage. Static fields carry state between calls: the cached
 * helper lookup and the advertising info fetched on resume.
 */
package com.obnomex.commons;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidAccess {
    private static final String TAG = "Unity";
    /**
     * Permission sets handed to requestPermissions and checkPermission; INTERNET is a normal
     * permission, so it is granted at install and never prompts.
     */
    private static final String[] basicPermissions = new String[]{
            Manifest.permission.INTERNET
    };
    /**
     * Single-entry set used by the storage request and check methods.
     */
    private static final String[] storagePermission = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * REQUEST_PERMISSIONS is the only code onRequestPermissionsResult acts on; results for any
     * other code are ignored there.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    private static final int REQUEST_PERMISSION_SETTING = 2;
    /**
     * Strings returned by requestPermissions to tell the caller which path it took.
     */
    private static final String PERMISSIONS_SHOW_RATIONALE = "showRationale";
    private static final String PERMISSIONS_GRANTED = "granted";
    private static final String PERMISSIONS_REQUESTED = "requested";
    /**
     * Must match the authority of a FileProvider declared for the app, or getUriForFile in share
     * throws IllegalArgumentException.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.obnomex.minifazenda2.fileprovider";
    /**
     * Written on a background thread by onResume and read by getAdvertisingId; stays null until
     * the first fetch succeeds.
     */
    private static AdvertisingIdClient.Info _advertisingInfo = null;
    /**
     * Name of the Unity GameObject that receives the share and permission results.
     */
    private static final String EVENT_MANAGER = "NativeAccessEventManager";

    /**
     * Request Codes
     */
    private static final int REQUEST_CODE_CONFIG = 20000;
    /**
     * onActivityResult tests requestCode against this and REQUEST_CODE_CONFIG before its
     * result-code check, so a share result is never taken for a reconnect.
     */
    private static final int REQUEST_CODE_SHARE = 30000;

    /**
     * Captured once at construction; most instance methods use it, while the static methods read
     * UnityPlayer.currentActivity afresh.
     */
    private Activity activity;

    /**
     * cachedHelper marks that helperInstalled holds a result; only isHelperInstalled writes either
     * field.
     */
    private static boolean cachedHelper;
    private static boolean helperInstalled;

    /**
     * Package whose presence marks the helper as installed, and the intent action sent to it by
     * callHelper.
     */
    private static final String OBNOMEX_HELPER = "com.obnomex.helper";
    private static final String OBNOMEX_HELPER_MESSAGE = "com.obnomex.helper.CONFIG";

    /**
     * Must be built while a Unity activity is current, since that activity is kept for all later
     * instance calls.
     */
    public AndroidAccess() {
        activity = UnityPlayer.currentActivity;
    }

    /**
     * Without the helper nothing happens here, and getCurrentProfile later falls back to the
     * default profile; the local helperInstalled shadows the static field of the same name.
     */
    public static void onCreate(final Bundle savedInstanceState) {
        boolean helperInstalled = isHelperInstalled();
        Log.i(TAG, "onCreate. Helper is installed? " + helperInstalled);

        // with the helper installed, fetch the profile from it unless one is already stored
        if (helperInstalled) {
            ProfileAccess profileAccess = ProfileAccess.getInstance();
            final boolean hasProfile = profileAccess.hasCurrentProfile();
            if (hasProfile) {
                Log.i(TAG, "There was already a custom profile: " + profileAccess.getCurrentProfile());
            }
            else {
                Log.i(TAG, "Have helper but no profile. Fetch profile info ...");
                callHelper();
            }
        }
    }

    /**
     * Asks the helper app for the custom profile; the answer arrives in onActivityResult.
     */
    private static void callHelper() {
        // The helper gets this app's package name in the "package" extra; if no activity handles
        // the action, startActivityForResult throws ActivityNotFoundException.
        Activity activity = UnityPlayer.currentActivity;

        Intent intent = new Intent(OBNOMEX_HELPER_MESSAGE);
        Bundle intentBundle = new Bundle();
        intentBundle.putString("package", activity.getPackageName());
        intent.putExtras(intentBundle);
        // REQUEST_CODE_CONFIG routes the reply to the first branch of onActivityResult.
        activity.startActivityForResult(intent, REQUEST_CODE_CONFIG);
    }

    /**
     * Handles the helper's profile answer, the share result and the Games reconnect result.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult - requestCode " + requestCode + " - result from intent is " + resultCode);

        // Branches are picked by requestCode first; only codes that are neither config nor share
        // reach the check for result code 10001.
        if (requestCode == REQUEST_CODE_CONFIG) {
            if (resultCode == Activity.RESULT_OK) {
                // If the extras lack a "profile" key, getString returns null and null is passed to
                // setCurrentProfile.
                Bundle extras = data.getExtras();
                if (extras != null) {

                    String customProfile = extras.getString("profile");
                    Log.i(TAG, "Found profile from Helper: " + customProfile);
                    ProfileAccess.getInstance().setCurrentProfile(customProfile);
                }
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i(TAG, "Obnomex Helper cancelled intent");
            }
        }
        else if (requestCode == REQUEST_CODE_SHARE) {
            // Unity receives the raw result code as text, e.g. RESULT_OK (-1) arrives as "-1".
            UnityPlayer.UnitySendMessage(EVENT_MANAGER, "shareResult", resultCode + "");
        }
        // 10001: GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED
        else if (10001 == resultCode) {
            Log.d(TAG, "GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED " + " is true");
            UnityPlayer.UnitySendMessage("GoogleEventManager", "systemLogOut", "GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED");
        }
    }

    /**
     * Builds one ACTION_SEND intent and copies it per app that can handle it so each target can be
     * adjusted; returns true once the activity start is requested, and the outcome arrives in
     * onActivityResult under REQUEST_CODE_SHARE.
     */
    public boolean share(String title, String subject, String text, String imagePath, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        File file = null;
        // A null or blank path, or a path to a file that does not exist, gives a text-only share.
        if (imagePath != null && !imagePath.trim().isEmpty()) {
            file = new File(imagePath);
        }

        if (file != null && file.exists()) {
            intent.setType("image/*");
            // The FileProvider content URI plus the read-grant flag let the receiving app open the
            // image without storage permission of its own.
            intent.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(activity,
                            FILE_PROVIDER_AUTHORITY,
                            file));
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        }
        else {
            intent.setType("text/plain");
        }

        if (subject != null && !subject.trim().isEmpty()) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        // The url is appended to the text on a new line, so text "Grow!" with url "U" becomes
        // "Grow!\r\nU"; with blank text the url alone becomes the text.
        if (url != null && !url.trim().isEmpty()) {
            if (text != null && !text.trim().isEmpty()) {
                text = text + "\r\n" + url;
            }
            else {
                text = url;
            }
        }

        if (text != null && !text.trim().isEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }

        // queryIntentActivities lists every activity that accepts the intent; each gets its own
        // copy pinned to its package with setPackage.
        List<Intent> targetIntents = new ArrayList<Intent>();
        List<ResolveInfo> resolveInfos = activity.getPackageManager()
                .queryIntentActivities(intent, 0);
        for (ResolveInfo info : resolveInfos) {
            if (info.activityInfo != null) {
                String packageName = info.activityInfo.packageName;

                Intent targetedShare = new Intent(intent);
                targetedShare.setPackage(packageName);

                // For these two packages the text extra is replaced by the url alone, which is
                // null when no url was passed.
                if (packageName.equals("com.facebook.katana")
                        || packageName.equals("com.facebook.lite")) {
                    targetedShare.removeExtra(Intent.EXTRA_TEXT);
                    targetedShare.putExtra(Intent.EXTRA_TEXT, url);
                }

                targetIntents.add(targetedShare);
            }
        }

        if (targetIntents.size() > 0) {
            // The last target becomes the chooser's main intent and the rest go in as initial
            // intents, so every resolved app appears once; three targets give one main entry and
            // two extra ones.
            Intent mainIntent = targetIntents.remove(targetIntents.size() - 1);
            Intent chooserIntent = Intent.createChooser(mainIntent, title);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    targetIntents.toArray(new Parcelable[targetIntents.size()]));
            activity.startActivityForResult(chooserIntent, REQUEST_CODE_SHARE);
        }
        else {
            // With no resolved app, the untargeted intent is started directly under the same
            // request code.
            activity.startActivityForResult(intent, REQUEST_CODE_SHARE);
        }

        return true;
    }

    /**
     * permissions and grantResults are parallel arrays; each permission lands in one of three
     * lists according to its result.
     */
    public static void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        Log.d(TAG, "onRequestPermissionsResult, requestCode=" + requestCode);

        switch (requestCode) {
            case REQUEST_PERMISSIONS:
                List<String> notGrantedPermissions = new ArrayList<String>(permissions.length);
                List<String> neverAskAgainPermissions = new ArrayList<String>(permissions.length);
                List<String> grantedPermissions = new ArrayList<String>(permissions.length);

                for (int i = 0, len = permissions.length; i < len; i++) {
                    final String permission = permissions[i];

                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        final boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                                UnityPlayer.currentActivity, permission);

                        if (!shouldShowRequestPermissionRationale) {
                            // check shouldShowRequestPermissionRationale; if that returns false, then the user might have set the permission to NEVER ASK AGAIN
                            Log.d(TAG, "onRequestPermissionsResult " + permission + " NEVER ASK AGAIN");
                            neverAskAgainPermissions.add(permission);
                        }
                        else {
                            Log.d(TAG, "onRequestPermissionsResult " + permission + " DENIED");
                            notGrantedPermissions.add(permission);
                        }
                    }
                    else if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "onRequestPermissionsResult " + permission + " GRANTED");
                        grantedPermissions.add(permission);
                    }
                }

                // Only non-empty lists become keys: granting INTERNET alone sends
                // {"grantedPermissions":["android.permission.INTERNET"]}, and empty arrays send
                // {}.
                JSONObject requestPermissionsJson = new JSONObject();
                if (notGrantedPermissions.size() > 0) {
                    Log.d(TAG, "There are " + notGrantedPermissions.size() + " not granted permissions");
                    try {
                        requestPermissionsJson.put("notGrantedPermissions", new JSONArray(notGrantedPermissions));
                    }
                    catch (JSONException e) {
                        Log.e(TAG, "Error making JSON", e);
                    }
                }
                if (neverAskAgainPermissions.size() > 0) {
                    Log.d(TAG, "There are " + neverAskAgainPermissions.size() + " never ask again permissions");
                    try {
                        requestPermissionsJson.put("neverAskAgainPermissions", new JSONArray(neverAskAgainPermissions));
                    }
                    catch (JSONException e) {
                        Log.e(TAG, "Error making JSON", e);
                    }
                }
                if (grantedPermissions.size() > 0) {
                    Log.d(TAG, "There are " + grantedPermissions.size() + " granted permissions");
                    try {
                        requestPermissionsJson.put("grantedPermissions", new JSONArray(grantedPermissions));
                    }
                    catch (JSONException e) {
                        Log.e(TAG, "Error making JSON", e);
                    }
                }

                // Sent even when every list is empty, so Unity always receives a reply for a
                // REQUEST_PERMISSIONS result.
                String notGrantedJson = requestPermissionsJson.toString();
                Log.i(TAG, "Send JSON to Unity " + notGrantedJson);
                UnityPlayer.UnitySendMessage(EVENT_MANAGER,
                                             "requestPermissionsResult",
                                             notGrantedJson);
                break;

        }
    }

    /**
     * ask=true skips the rationale answer and shows the system dialog at once.
     */
    public String requestBasicPermissions(boolean ask) {
        return requestPermissions(ask, basicPermissions);
    }

    public String requestStoragePermissions(boolean ask) {
        return requestPermissions(ask, storagePermission);
    }

    /**
     * Returns "granted" when nothing is missing, "showRationale" when a missing permission wants a
     * rationale and ask is false, and otherwise requests every missing permission together and
     * returns "requested", with the outcome delivered to onRequestPermissionsResult.
     */
    public String requestPermissions(boolean ask, String[] permissions) {
        final List<String> missingPermissions = new ArrayList<String>(permissions.length);
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }

        if (missingPermissions.size() != 0) {
            boolean shouldShowRequestPermissionRationale = false;
            // One missing permission that wants a rationale is enough to send the whole request
            // down the rationale path.
            for (String permission : missingPermissions) {
                // If permission was previously ask if should show rationale
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    shouldShowRequestPermissionRationale = true;
                    break;
                }
            }

            // For example, storage missing and previously denied, with ask=false, returns
            // "showRationale" without a dialog; the caller can explain and call again with
            // ask=true.
            if (shouldShowRequestPermissionRationale && !ask) {
                return PERMISSIONS_SHOW_RATIONALE;
            }
            else {
                // Request all missing permissions
                ActivityCompat.requestPermissions(UnityPlayer.currentActivity,
                        missingPermissions.toArray(new String[missingPermissions.size()]),
                        REQUEST_PERMISSIONS);
                return PERMISSIONS_REQUESTED;
            }
        }

        return PERMISSIONS_GRANTED;
    }

    public boolean checkBasicPermission() {
        return checkPermission(basicPermissions);
    }

    public boolean checkStoragePermission() {
        return checkPermission(storagePermission);
    }

    /**
     * Returns false at the first permission not granted; an empty array yields true.
     */
    public boolean checkPermission(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(
                    UnityPlayer.currentActivity,
                    permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Opens this app's system details page, where permissions refused with never-ask-again can be
     * granted by hand; returns true once the start is requested.
     */
    public boolean openAppSettings() {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        i.setData(uri);
        UnityPlayer.currentActivity.startActivityForResult(i, REQUEST_PERMISSION_SETTING);

        return true;
    }

    /**
     * The advertising ID lookup blocks and must not run on the main thread, so it runs in an
     * AsyncTask; when Play services is not available it is skipped and any earlier
     * _advertisingInfo stays.
     */
    public static void onResume() {
        Log.i(TAG, "AndroidAccess::onResume()");
        if (isGooglePlayServicesAvailable()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        _advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity);
                        Log.i(TAG, "Got advertisingInfo. ID=" + _advertisingInfo.getId() + " limitTracking=" + _advertisingInfo.isLimitAdTrackingEnabled());
                    }
                    catch (Exception e) {
                        // Failures are only logged, leaving the previous value, or null, for
                        // getAdvertisingId.
                        Log.e(TAG, "Error getting getAdvertisingIdInfo", e);
                    }
                    return null;
                }
            }.execute();
        }
    }

    public String getPackageName() {
        return this.activity.getPackageName();
    }

    /**
     * Returns an empty string when the package lookup fails; versionName itself may be null.
     */
    public String getVersion() {
        String version = "";

        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        }
        catch (PackageManager.NameNotFoundException nnfe) {
            Log.e(TAG, "Error getting package version", nnfe);
        }

        return version;
    }

    /**
     * Reads the Settings.Secure value afresh on each call.
     */
    public String getAndroidId() {
        return Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Empty string until the background fetch started by onResume has succeeded at least once.
     */
    public String getAdvertisingId() {
        return (_advertisingInfo != null)
                ? _advertisingInfo.getId()
                : "";
    }

    /**
     * Returns the profile stored from the helper app when the helper is installed,
     * otherwise the default profile.
     */
    public String getCurrentProfile() {
        String profile;
        boolean helperInstalled;

        // Uses the cached lookup, so the answer is whatever the first check since class load
        // found.
        helperInstalled = isHelperInstalled();
        Log.i(TAG, "Is helper installed: " + helperInstalled);

        if (!helperInstalled) {
            profile = ProfileAccess.getInstance().getDefaultProfile();
        }
        else {
            profile = ProfileAccess.getInstance().getCurrentProfile();
            Log.i(TAG, "Helper is installed. Will return local overriden profile: " + profile);
        }

        return profile;
    }

    /**
     * Only SUCCESS counts; statuses such as an update being required also give false.
     */
    private static boolean isGooglePlayServicesAvailable() {
        final int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
        return status == ConnectionResult.SUCCESS;
    }

    /**
     * Checks whether the helper app is installed on the device.
     *
     * @return true if it is installed, or false otherwise
     */
    private static boolean isHelperInstalled() {
        // save some cpu by caching the result (cachedHelper)
        if (cachedHelper) {
            return helperInstalled;
        }

        Activity activity = UnityPlayer.currentActivity;
        PackageManager packageManager = activity.getPackageManager();
        boolean installed;

        try {
            // A missing package throws NameNotFoundException, which is the not-installed signal;
            // the returned info is discarded.
            packageManager.getPackageInfo(OBNOMEX_HELPER, PackageManager.GET_ACTIVITIES);
            installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        // The flag and result are written together, and no code here resets them, so later calls
        // skip the PackageManager.
        helperInstalled = installed;
        cachedHelper = true;

        return helperInstalled;
    }
}
