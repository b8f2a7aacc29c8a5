/*
 * Stand-in for Google Play services' signed-in account (see GoogleSignInApi): a device account of
 * type com.google, with the id and display name that AccountManager keeps as its user data
 * "id" and "displayName", and the id token given to it.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;

public final class GoogleSignInAccount {
    private final String email;
    private final String id;
    private final String displayName;
    private final String idToken;

    GoogleSignInAccount(Context context, Account account, String idToken) {
        AccountManager accounts = AccountManager.get(context);
        this.email = account.name;
        this.id = accounts.getUserData(account, "id");
        this.displayName = accounts.getUserData(account, "displayName");
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdToken() {
        return idToken;
    }

    public Uri getPhotoUrl() {
        // Always null here; Play services give the account's profile photo when it has one and the
        // profile was requested.
        return null;
    }
}
