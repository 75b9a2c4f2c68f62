/*
 * Stand-in for Google Play services' common API (ResultCallback): not the real library.
 */
package com.google.android.gms.common.api;

/**
 * Told the result of a PendingResult on the main thread.
 */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
