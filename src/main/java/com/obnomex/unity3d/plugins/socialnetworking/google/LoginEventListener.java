/*
 * Callbacks through which LoginActivity reports a sign-in's success, failure or cancellation.
 */
package com.obnomex.unity3d.plugins.socialnetworking.google;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public interface LoginEventListener {

    void onLoginFailed(String errorMessage);
    void onLoginSuccess(GoogleSignInAccount acct);
    void onLoginCancelled();

}
