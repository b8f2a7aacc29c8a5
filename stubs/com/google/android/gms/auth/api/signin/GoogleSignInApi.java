/*
 * Stand-in for Google Play services' sign-in API (Google sign-in is not rebuilt here; see
 * GoogleApiClient for where its answers come from). Silent sign-in is done at once with the app's
 * default account, or answers later with SIGN_IN_REQUIRED when there is none or Play services are
 * missing. The sign-in intent is the account chooser; its result carries the chosen account (no
 * result: canceled; AccountManager's error code: that failure). The id token is the account's
 * auth token "audience:server:client_id:<server client id>", when the device has one.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    /** The client whose sign-in intent is open; its result is read against it. */
    private GoogleApiClient signingIn;

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        Context context = client.getContext();
        boolean available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        final Account account = available ? GoogleApiClient.defaultAccount(context) : null;
        final GoogleSignInResult result = account != null
                ? signedIn(client, account)
                : new GoogleSignInResult(new Status(CommonStatusCodes.SIGN_IN_REQUIRED), null);
        return new OptionalPendingResult<GoogleSignInResult>() {
            public boolean isDone() {
                return account != null;
            }

            protected GoogleSignInResult await() {
                return result;
            }
        };
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        signingIn = client;
        // This opens the device's account chooser in place of Play services' sign-in screen;
        // getSignInResultFromIntent then reads the chosen account name from the chooser's result.
        return GoogleApiClient.chooseAccountIntent();
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return new GoogleSignInResult(new Status(CommonStatusCodes.CANCELED), null);
        }
        if (data.hasExtra(AccountManager.KEY_ERROR_CODE)) {
            return new GoogleSignInResult(new Status(data.getIntExtra(AccountManager.KEY_ERROR_CODE, 0)), null);
        }
        Context context = signingIn.getContext();
        Account account = GoogleApiClient.findAccount(context, data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        if (account == null) {
            return new GoogleSignInResult(new Status(CommonStatusCodes.INTERNAL_ERROR), null);
        }
        GoogleApiClient.setDefaultAccount(context, account);
        return signedIn(signingIn, account);
    }

    private static GoogleSignInResult signedIn(GoogleApiClient client, Account account) {
        Context context = client.getContext();
        GoogleSignInOptions options = (GoogleSignInOptions) client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        // Only a token already cached on the device is found, else null; Play services fetch a new
        // id token whenever requestIdToken was set.
        String idToken = AccountManager.get(context).peekAuthToken(account,
                "audience:server:client_id:" + options.serverClientId);
        return new GoogleSignInResult(new Status(CommonStatusCodes.SUCCESS), new GoogleSignInAccount(context, account, idToken));
    }
}
