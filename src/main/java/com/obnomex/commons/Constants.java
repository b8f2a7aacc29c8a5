package com.obnomex.commons;

/**
 * The shared preferences file that holds the install referrers and the pending login, and its keys.
 */
public class Constants {
    public static final String REFERRER_ACTIVITY = "REFERRER_ACTIVITY";
    public static final String DATA = "DATA";
    public static final String REFERRER = "REFERRER";
    public static final String RETRY_LOGIN = "RETRY_LOGIN";
}
