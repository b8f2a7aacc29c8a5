/*
 * Stand-in for Google Play services' API descriptor (see GoogleApiClient): whether a client that
 * uses it must be signed in to a Google account.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
    final boolean needsAccount;

    public Api(boolean needsAccount) {
        this.needsAccount = needsAccount;
    }
}
