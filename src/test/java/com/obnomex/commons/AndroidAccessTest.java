/*
 * Covers the AndroidAccess calls the game makes on a Robolectric device: sharing, permissions, app
 * settings, device ids, and the profile taken from a helper app, a broadcast or manifest metadata.
 * Before each test, the static caches in AndroidAccess and ProfileAccess are cleared so every test
 * starts like a new process. Results that AndroidAccess reports asynchronously are read back from
 * UnityMessages, and started intents are read through the activity's shadow.
 */
package com.obnomex.commons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;

import com.obnomex.commons.receiver.ProfileReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AndroidAccessTest {
    private static final String HELPER = "com.obnomex.helper";

    private Activity activity;
    private ShadowPackageManager packages;

    /**
     * Robolectric keeps one class loader for all tests, so the helper lookup, the advertising info
     * and the ProfileAccess singleton would otherwise carry over from earlier tests.
     */
    @Before
    public void clearProcessState() {
        Statics.clear(AndroidAccess.class, "cachedHelper", "helperInstalled", "_advertisingInfo");
        Statics.clear(ProfileAccess.class, "instance");
        // Runs AsyncTask work on the calling thread, so the results are already in place when the
        // next assertion runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        packages = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
    }

    private Activity launch() {
        activity = Robolectric.buildActivity(ObnomexPlayerProxyActivity.class).setup().get();
        return activity;
    }

    /**
     * Registers an activity in the given package whose SEND filter accepts any MIME type, so
     * share-target queries find it as an installed app.
     */
    private void addShareTarget(String packageName) {
        ComponentName component = new ComponentName(packageName, packageName + ".Share");
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        packages.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void shareSendsTheImageThroughTheFileProviderAndReportsTheResult() throws IOException {
        launch();
        addShareTarget("com.example.chat");
        addShareTarget("com.example.mail");
        File image = new File(activity.getExternalFilesDir(null), "farm.png");
        new FileOutputStream(image).close();

        // With two targets installed, the share becomes a chooser: one target is the main intent
        // and the other is the single initial intent. Each carries the image as a file provider
        // content URI, the message and URL joined by CRLF, and the title as the subject.
        assertTrue(new AndroidAccess().share("Share", "My farm", "Look", image.getPath(), "http://u"));

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent main = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Parcelable[] others = started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, others.length);
        for (Intent target : new Intent[] {main, (Intent) others[0]}) {
            assertEquals("image/*", target.getType());
            assertEquals(Uri.parse("content://com.obnomex.minifazenda2.fileprovider/external_files/farm.png"),
                    target.getParcelableExtra(Intent.EXTRA_STREAM));
            assertEquals("Look\r\nhttp://u", target.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals("My farm", target.getStringExtra(Intent.EXTRA_SUBJECT));
        }

        // RESULT_OK is -1, and that number is passed to the game unchanged as the share result.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("-1", UnityMessages.last("NativeAccessEventManager shareResult"));
    }

    @Test
    public void shareWithoutAnImageOrAppSendsPlainText() {
        launch();
        // A blank subject and a blank image path count as absent, and with no share targets
        // installed a plain SEND is started instead of a chooser. The text is just the URL because
        // the message is null.
        new AndroidAccess().share("Share", " ", null, "  ", "http://u");
        Intent direct = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, direct.getAction());
        assertEquals("text/plain", direct.getType());
        assertEquals("http://u", direct.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(direct.hasExtra(Intent.EXTRA_STREAM));
        assertFalse(direct.hasExtra(Intent.EXTRA_SUBJECT));

        // An image path to a file that does not exist also gives text/plain. With the URL null,
        // the text is just the message.
        new AndroidAccess().share("Share", null, "Hi", new File(activity.getFilesDir(), "none.png").getPath(), null);
        direct = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("text/plain", direct.getType());
        assertEquals("Hi", direct.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void facebookGetsOnlyTheUrl() {
        launch();
        addShareTarget("com.facebook.katana");
        // The Facebook target drops the message "Look" and receives only the URL as its text.
        new AndroidAccess().share("Share", null, "Look", null, "http://u");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent facebook = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals("http://u", facebook.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void permissionsAreRequestedAndTheAnswerReachesUnity() throws Exception {
        launch();
        AndroidAccess access = new AndroidAccess();
        // Storage starts out not granted, and requesting it asks only for WRITE_EXTERNAL_STORAGE.
        assertFalse(access.checkStoragePermission());
        assertEquals("requested", access.requestStoragePermissions(false));
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        packages.setShouldShowRequestPermissionRationale(Manifest.permission.INTERNET, true);
        // The three answers fall into three lists: a grant goes to grantedPermissions, a denial
        // that still shows a rationale goes to notGrantedPermissions, and a denial without one
        // goes to neverAskAgainPermissions.
        activity.onRequestPermissionsResult(1,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET, "p.NEVER"},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        JSONObject answer = new JSONObject(UnityMessages.last("NativeAccessEventManager requestPermissionsResult"));
        assertEquals("[\"android.permission.WRITE_EXTERNAL_STORAGE\"]", answer.getJSONArray("grantedPermissions").toString());
        assertEquals("[\"android.permission.INTERNET\"]", answer.getJSONArray("notGrantedPermissions").toString());
        assertEquals("[\"p.NEVER\"]", answer.getJSONArray("neverAskAgainPermissions").toString());

        // A result under request code 2 sends nothing, so exactly one requestPermissionsResult
        // reaches the game.
        activity.onRequestPermissionsResult(2, new String[] {"x"}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, UnityMessages.sent().stream().filter(m -> m.contains("requestPermissionsResult")).count());
    }

    @Test
    public void permissionRequestFollowsGrantsAndRationale() {
        launch();
        AndroidAccess access = new AndroidAccess();
        // INTERNET is one of the basic permissions. When it asks for a rationale, request(false)
        // returns "showRationale" without requesting anything, while request(true) requests
        // anyway.
        packages.setShouldShowRequestPermissionRationale(Manifest.permission.INTERNET, true);
        assertEquals("showRationale", access.requestBasicPermissions(false));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("requested", access.requestBasicPermissions(true));

        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        assertTrue(access.checkBasicPermission());
        // Once the permission is granted, the request returns "granted", and so does a request for
        // an empty permission list.
        assertEquals("granted", access.requestBasicPermissions(false));
        assertEquals("granted", access.requestPermissions(false, new String[0]));
    }

    @Test
    public void openAppSettingsShowsThisPackage() {
        launch();
        assertTrue(new AndroidAccess().openAppSettings());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app through a package: URI.
        assertEquals(Uri.parse("package:com.obnomex.minifazenda2"), settings.getData());
    }

    @Test
    public void deviceInfoAndAdvertisingId() {
        launch();
        // The Android id is read from Settings.Secure, so the value placed there is what
        // getAndroidId returns.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        AndroidAccess access = new AndroidAccess();
        assertEquals("com.obnomex.minifazenda2", access.getPackageName());
        assertEquals("1.0", access.getVersion());
        assertEquals("a1b2", access.getAndroidId());

        // onResume refreshes the advertising info. Without the Google services package installed,
        // the advertising id is empty; once that package is installed, the next refresh gives an
        // id whose length, 36, is all that is checked.
        AndroidAccess.onResume();
        assertEquals("", access.getAdvertisingId());
        Device.install("com.google.android.gms");
        AndroidAccess.onResume();
        assertEquals(36, access.getAdvertisingId().length());
    }

    @Test
    public void startAsksTheHelperAndStoresItsProfile() {
        Device.install(HELPER);
        launch();
        // When the helper package is installed, launch starts its CONFIG action for a result,
        // under request code 20000, with this app's package as an extra.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.obnomex.helper.CONFIG", asked.intent.getAction());
        assertEquals(20000, asked.requestCode);
        assertEquals("com.obnomex.minifazenda2", asked.intent.getStringExtra("package"));

        // The profile returned by the helper is stored upper-cased, so "test" reads back as
        // "TEST".
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("profile", "test"));
        assertEquals("TEST", new AndroidAccess().getCurrentProfile());

        // Even with the ProfileAccess instance cleared, a second launch does not ask the helper
        // again.
        Statics.clear(ProfileAccess.class, "instance");
        launch();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void withoutTheHelperTheProfileIsProd() {
        launch();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Without the helper, a profile that was set is not reported, and AndroidAccess still
        // answers "PROD".
        ProfileAccess.getInstance().setCurrentProfile("TEST");
        assertEquals("PROD", new AndroidAccess().getCurrentProfile());
    }

    private void profileBroadcast(String action, String profile) {
        // Addresses ProfileReceiver directly, then idles the main looper so the broadcast has been
        // handled before the caller asserts.
        activity.sendBroadcast(new Intent().setComponent(new ComponentName(activity, ProfileReceiver.class))
                .putExtra("action", action).putExtra("profile", profile));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void profileReceiverSetsAndClearsTheProfile() {
        launch();
        ProfileAccess profiles = ProfileAccess.getInstance();
        profileBroadcast("set", "halfbrick");
        assertEquals("HALFBRICK", profiles.getCurrentProfile());
        // While a profile is set, a second "set" is ignored. "clear" removes the profile, and
        // reads then fall back to "PROD".
        profileBroadcast("set", "staging");
        assertEquals("HALFBRICK", profiles.getCurrentProfile());
        profileBroadcast("clear", null);
        assertFalse(profiles.hasCurrentProfile());
        assertEquals("PROD", profiles.getCurrentProfile());
    }

    @Test
    public void metadataPrefersTheProfileEntry() throws Exception {
        // The metadata is changed before launch, so ProfileAccess reads these entries. With
        // profile TEST, the key "server:TEST" is used ahead of the plain "server".
        Bundle metaData = packages.getInternalMutablePackageInfo("com.obnomex.minifazenda2").applicationInfo.metaData;
        metaData.putString("server", "prod.example");
        metaData.putString("server:TEST", "test.example");
        launch();
        ProfileAccess profiles = ProfileAccess.getInstance();
        assertEquals("prod.example", profiles.getMetadataString("server"));
        profiles.setCurrentProfile("TEST");
        assertEquals("test.example", profiles.getMetadataString("server"));
    }
}
