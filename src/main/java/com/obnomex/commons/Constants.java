package com.obnomex.commons;

/**
 * String keys whose values equal their own constant names.
 */
public class Constants {
    public static final String REFERRER_ACTIVITY = "REFERRER_ACTIVITY";
    public static final String DATA = "DATA";
    public static final String REFERRER = "REFERRER";
    public static final String RETRY_LOGIN = "RETRY_LOGIN";
}
