/*
 * Connects Unity to the Google sign-in flow: Unity calls init with the server client id and then
 * login, which launches LoginActivity with the forced-dialog flag and that id as extras. The
 * single instance is created when the class loads, and its constructor registers it on
 * LoginActivity's static listener list, so every outcome the activity reports comes back through
 * the three listener methods. Each of those turns its outcome into a UnitySendMessage call to the
 * GoogleEventManager object, with account data serialized as JSON on success.
 */
package com.obnomex.unity3d.plugins.socialnetworking.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between Unity and Google sign-in on the Android platform. Starts the
 * LoginActivity and forwards its results to the Unity GoogleEventManager.
 */
public class GoogleClient implements LoginEventListener {

    public static final String EVENT_MANAGER = "GoogleEventManager";

    private static final String LOG_CLASS_IDETIFIER = "android-plugins.jar::GooglePlusClient > ";
    private static final String LOG_TAG = "Unity";

    /**
     * Built eagerly, so registration with LoginActivity happens once, at class load, before any
     * login can run.
     */
    private static final GoogleClient INSTANCE = new GoogleClient();
    public static GoogleClient getInstance(){
        return INSTANCE;
    }

    private String serverClientId;

    private GoogleClient(){
        LoginActivity.addListener(this);
    }

    /**
     * Must run before login, or the extra sent to LoginActivity carries a null client id.
     */
    public void init(String serverClientId){
        this.serverClientId = serverClientId;
    }

    public void login(boolean forceDialog){
        startLoginActivity(forceDialog);
    }

    private void startLoginActivity(boolean forceDialog){

        Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "startLoginActivity()");

        Activity currentActivity = UnityPlayer.currentActivity;

        Intent intent = new Intent(currentActivity.getApplicationContext(), LoginActivity.class);

        Bundle b = new Bundle();
        b.putBoolean(LoginActivity.PARAM_FORCE_DIALOG, forceDialog);
        b.putString(LoginActivity.PARAM_SERVER_CLIENT_ID, serverClientId);
        intent.putExtras(b);

        currentActivity.startActivity(intent);
    }

    /* ============= Helper Methods ===============================================================*/

    protected boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // Any status other than SUCCESS counts as unavailable.
        final int result = api.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
        return result == ConnectionResult.SUCCESS;
    }

    private void callMethod(String methodName, String message){
        UnityPlayer.UnitySendMessage(EVENT_MANAGER, methodName, message);
    }

    /**
     * Sends a null message for events that carry no payload, such as loginCancelled.
     */
    private void callMethod(String methodName){
        UnityPlayer.UnitySendMessage(EVENT_MANAGER, methodName, null);
    }


    @Override
    public void onLoginFailed(String errorMessage) {
        Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "GooglePlusClient.onLoginFailed: " + errorMessage);
        callMethod("loginFailed", errorMessage);
    }

    @Override
    public void onLoginSuccess(GoogleSignInAccount acct){
        Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "GooglePlusClient.onLoginSuccess");
        JSONObject json = new JSONObject();
        // A JSONException is only logged, and whatever keys were added before it are still sent to
        // Unity as loginSuccess.
        try {
            // With org.json, putting a null value removes the key, so an account without an email,
            // for example, simply lacks accountName.
            json.put("accountName", acct.getEmail());
            json.put("accessToken", acct.getIdToken());
            json.put("id", acct.getId());
            json.put("displayName", acct.getDisplayName());
            json.put("photo", acct.getPhotoUrl());
        } catch (JSONException e) {
            Log.e(LOG_TAG, LOG_CLASS_IDETIFIER + "Error making JSON", e);
        }
        String jsonString = json.toString();
        Log.i(LOG_TAG, LOG_CLASS_IDETIFIER + "Send JSON to Unity " + jsonString);
        callMethod("loginSuccess", jsonString);
    }

    @Override
    public void onLoginCancelled(){
        callMethod("loginCancelled");
    }
}
