/*
 * Stand-in for Google Play services' optional pending result (see GoogleApiClient): a result that
 * may already be known when it is returned.
 */
package com.google.android.gms.common.api;

public abstract class OptionalPendingResult<R extends Result> extends PendingResult<R> {
    public abstract boolean isDone();

    /**
     * Here get always works the result out, even when isDone is false; Play services throws
     * IllegalStateException unless the result is already available.
     */
    public R get() {
        return await();
    }
}
