/*
 * Stand-in for Google Play services' common API (Result): not the real library.
 */
package com.google.android.gms.common.api;

/**
 * The outcome of a Play services call.
 */
public interface Result {
    Status getStatus();
}
