/*
 * Stand-in for Google Play services' pending result (see GoogleApiClient): the result is worked
 * out when a callback is set and delivered to it later, on the main looper.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public abstract class PendingResult<R extends Result> {
    /**
     * Protected here; Play services' await is public and blocks until the result arrives.
     */
    protected abstract R await();

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onResult(await());
            }
        });
    }
}
