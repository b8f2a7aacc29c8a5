/*
 * Runs one Google sign-in attempt in a hidden activity, then broadcasts the outcome to every
 * registered listener before finishing. onCreate reads the client id and forced-dialog flag from
 * the launching intent and builds an auto-managed API client. onStart then tries a silent sign-in
 * unless a dialog is forced, falling back to the interactive sign-in activity, whose result
 * arrives in onActivityResult. Each path ends by reporting success, failure or cancellation and
 * closing. The listener list is static, so it is shared by all instances and outlives any one
 * activity.
 */
package com.obnomex.unity3d.plugins.socialnetworking.google;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends FragmentActivity implements GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks{

    public static final String PARAM_SERVER_CLIENT_ID = "serverClientId";
    public static final String PARAM_FORCE_DIALOG = "forceDialog";

    private static final String LOG_CLASS_IDETIFIER = "android-plugins.jar::LoginActivity > ";
    private static final String LOG_TAG = "Unity";

    public static final int RC_SIGN_IN = 9001;

    /**
     * Static and never cleared or deduplicated, so a listener added twice is notified twice per
     * event.
     */
    private static List<LoginEventListener> listeners = new ArrayList<>();

    private GoogleApiClient client;
    private String serverClientId;
    private boolean forceDialog;

    public static void addListener(LoginEventListener listener){
        listeners.add(listener);
    }

    private static void onLoginFailed(String errorMessage){
        Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "Sending onLoginFailed to " + listeners.size() + " handlers");
        for(LoginEventListener listener : listeners){
            listener.onLoginFailed(errorMessage);
        }
    }

    private static void onLoginCancelled(){
        Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "Sending onLoginCancelled to " + listeners.size() + " handlers");
        for(LoginEventListener listener : listeners){
            listener.onLoginCancelled();
        }
    }

    private static void onLoginSuccess(GoogleSignInAccount acct){
        Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "Sending onLoginSuccess to " + listeners.size() + " handlers");
        for(LoginEventListener listener : listeners){
            listener.onLoginSuccess(acct);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides this activity's own window, since it only hosts the sign-in flow.
        setVisible(false);

        // Get parameters from the Bundle if existed
        Bundle extras = getIntent().getExtras();
        // Without extras the id stays null and forceDialog keeps its default of false, so a silent
        // sign-in is tried.
        if(extras != null){
            serverClientId  = extras.getString(PARAM_SERVER_CLIENT_ID);
            forceDialog     = extras.getBoolean(PARAM_FORCE_DIALOG, false);
        }

        Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "onCreate. Force dialog=" + forceDialog + " Server ClientId=" + serverClientId);

        // The ID token requested for serverClientId is what GoogleClient later forwards to Unity
        // as accessToken.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId)
                .requestEmail()
                .build();

        // enableAutoManage ties connecting and disconnecting to this activity's lifecycle and
        // routes connection failures to onConnectionFailed.
        client = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addConnectionCallbacks(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "onStart");

        if(!forceDialog){
            // We'd like to login silently
            // will return cached version
            OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(client);

            // isDone is true when a result is already available, so it can be read synchronously
            // without a callback.
            if (opr.isDone()) {
                Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "Got cached sign-in");

                // Return result directly (it's cached)
                GoogleSignInResult result = opr.get();
                if (result.isSuccess()) {
                    // Signed in
                    onLoginSuccess(result.getSignInAccount());
                } else {
                    // Cached sign-in is invalid, report failure
                    onLoginFailed("Cached login is invalid?");
                }
                // Closes only on the cached branch; the pending branch closes inside its callback
                // or after the interactive sign-in returns.
                close();
            } else {
                Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "Sing-in not cached. Try silent sign-in ...");

                // Login silently
                opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(GoogleSignInResult googleSignInResult) {
                        if(googleSignInResult.isSuccess()){
                            Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "Silent sign-in succesful.");
                            // Silent login succesfull
                            onLoginSuccess(googleSignInResult.getSignInAccount());
                            close();
                        } else {
                            // Silent login failed
                            Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "Silent sign-in failed. Starting Sign-in Activity");
                            // A failed silent attempt escalates to the interactive sign-in
                            // activity, whose result comes back in onActivityResult under
                            // RC_SIGN_IN.
                            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(client);
                            startActivityForResult(signInIntent, RC_SIGN_IN);
                        }
                    }
                });
            }
        } else {
            // Login interactively. User will see a dialog to select account
            Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "Force login, starting Sign-in Activity");
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(client);
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "onStop");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "Got activity result. RequestCode=" + requestCode);

        // Other request codes are ignored and do not finish the activity.
        if (requestCode == RC_SIGN_IN) {

            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                onLoginSuccess(result.getSignInAccount());
            } else {
                // A cancelled status is reported as a cancellation; any other unsuccessful status
                // becomes a failure message carrying its numeric status code.
                if(result.getStatus().isCanceled()){
                    onLoginCancelled();
                } else {
                    onLoginFailed("onActivityResult failed with statusCode=" + result.getStatus().getStatusCode());
                }
            }

            close();
        }
    }

    private void close() {
        Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "close");
        finish();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "onConnectionFailed:" + connectionResult);
        // Resetting the flag means a later onConnected will not clear the default account again.
        forceDialog = false;
        onLoginFailed(connectionResult.getErrorMessage());
        close();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // With a forced dialog, the first connection drops the default account and reconnects.
        // Resetting the flag beforehand makes the onConnected that follows the reconnect take the
        // else branch instead of clearing again.
        if(forceDialog) {
            Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "onConnected but force dialog was requested. Reconnecting ...");
            // Clear the default account and reconnect the api client
            forceDialog = false;
            client.clearDefaultAccountAndReconnect();
        } else {
            Log.d(LOG_TAG, LOG_CLASS_IDETIFIER + "onConnected");
            // Nothing to do
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }
}
