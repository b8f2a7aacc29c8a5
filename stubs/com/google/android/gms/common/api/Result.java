/*
 * Stand-in for Google Play services' API result (see GoogleApiClient).
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
