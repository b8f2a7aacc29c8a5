/*
 * Stand-in for Google Play services' recoverable auth failure (see GoogleAuthUtil): it carries the
 * intent that asks the user's consent.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return new Intent(intent);
    }
}
