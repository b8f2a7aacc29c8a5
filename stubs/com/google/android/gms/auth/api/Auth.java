/*
 * Stand-in for Google Play services' Auth entry point (Google sign-in is not rebuilt here; see
 * GoogleApiClient and GoogleSignInApi).
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<GoogleSignInOptions>(false);
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
