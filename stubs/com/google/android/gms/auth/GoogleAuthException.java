/*
 * Stand-in for Google Play services' auth failure (see GoogleAuthUtil).
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
