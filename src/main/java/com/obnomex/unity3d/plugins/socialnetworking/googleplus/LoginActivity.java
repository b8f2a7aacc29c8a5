/*
 * Invisible activity that hosts the user-interaction step of Google Plus sign-in for
 * GooglePlusClient. onCreate publishes it through a static instance and hands it to the client.
 * onActivityResult turns the returned codes into a success, temporary-failure or failure callback,
 * then closes the activity. onStop reports to the client according to whether any result arrived.
 */
package com.obnomex.unity3d.plugins.socialnetworking.googleplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class LoginActivity extends Activity {
    
    public static final int REQUEST_CODE_SIGN_IN = 1;
    public static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 2;
    private static final String LOG_CLASS_IDETIFIER = "android-plugins.jar::LoginActivity > ";
    private static final String LOG_TAG = "Unity";
    
    /**
     * Set in onCreate and cleared in close, so getInstance returns null when no login activity is
     * live.
     */
    private static LoginActivity INSTANCE;
    /**
     * Reset on every onCreate and set by any activity result; onStop uses it to choose which
     * client callback to make.
     */
    private static boolean hasResult;
    
    public static LoginActivity getInstance() {
        return INSTANCE;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVisible(false);
        // Published before the client is notified, so getInstance already returns this activity
        // during that call.
        INSTANCE = this;
        hasResult = false;
        GooglePlusClient.getInstance().onLoginActivityStarted(this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "onStart");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "onStop");
        // Stopping before any activity result arrived is reported to the client as having no
        // Google account.
        if(hasResult) {
            GooglePlusClient.getInstance().onLoginActivityStop(this);
        } else {
            GooglePlusClient.getInstance().hasNotGoogleAccount();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set before the request code is checked, so even an unrelated request counts as a result
        // for onStop.
        hasResult = true;
        Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "onActivityResult - requestCode " + requestCode + " - result from intent is " + resultCode);
        boolean isRequestForAuthenticationOrRecoverFromError = (REQUEST_CODE_SIGN_IN == requestCode)
                                                                || (REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES == requestCode);
        if(isRequestForAuthenticationOrRecoverFromError) {
            if (Activity.RESULT_OK == resultCode) {
                GooglePlusClient.getInstance().onResolutionCompleted();
            } else {
                Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "onConnectFailed - result from intent is " + resultCode);
                // RESULT_CANCELED means that the user canceled the
                // authentication, so the failure is only temporary.
                if (Activity.RESULT_CANCELED == resultCode) {
                    GooglePlusClient.getInstance().onLoginFailedTemporarily("User interaction for login failed. User cancelled.");
                } else {
                    GooglePlusClient.getInstance().onLoginFailed("User interaction for login failed. Error code: " + resultCode);
                }
            }
            // Only the two sign-in request codes close the activity; any other request code leaves
            // it open.
            close();
        }
    }
    
    @SuppressWarnings("javadoc")
    public void close() {
        Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "close");
        INSTANCE = null;
        finish();
    }
}
