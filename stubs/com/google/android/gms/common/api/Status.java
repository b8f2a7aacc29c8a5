/*
 * Stand-in for Google Play services' status (see GoogleApiClient), with CommonStatusCodes' codes.
 */
package com.google.android.gms.common.api;

public final class Status implements Result {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        // Only SUCCESS counts here; Play services also treats SUCCESS_CACHE as success.
        return statusCode == CommonStatusCodes.SUCCESS;
    }

    public boolean isCanceled() {
        return statusCode == CommonStatusCodes.CANCELED;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
