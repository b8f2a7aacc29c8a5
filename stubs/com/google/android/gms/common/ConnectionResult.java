/*
 * Stand-in for Google Play services' connection result (Play services are not served as the code
 * uses them): an error code, an optional resolution to start, and a message.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
