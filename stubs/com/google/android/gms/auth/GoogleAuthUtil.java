/*
 * Stand-in for Google Play services' OAuth token helper (Google sign-in is not rebuilt here): the
 * token for a scope is the device account's AccountManager auth token of that type. An account
 * that is not on the device fails; a missing token asks the user's consent.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleAuthUtil {
    public static final String ACTION_CONSENT = "com.google.android.gms.auth.CONSENT";

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        Account account = GoogleApiClient.findAccount(context, accountName);
        if (account == null) {
            throw new GoogleAuthException("BadUsername");
        }
        // Only a token already cached on the device is found here; Play services' getToken fetches
        // one when none is cached.
        String token = AccountManager.get(context).peekAuthToken(account, scope);
        if (token == null) {
            throw new UserRecoverableAuthException("NeedPermission", new Intent(ACTION_CONSENT)
                    .putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName).putExtra("scope", scope));
        }
        return token;
    }
}
