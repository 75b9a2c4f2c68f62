/*
 * Stand-in for Google Play services' places (Places): not the real library.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

/**
 * Entry point of the Places APIs; the app only adds GEO_DATA_API to its client.
 */
public final class Places {
    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");

    private Places() {
    }
}
