/*
 * Stand-in for Google Play services' location (SettingsApi): not the real library.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Checks whether the phone's location settings meet a request. The stand-in phone's location is
 * always on, so every check succeeds.
 */
public final class SettingsApi {
    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                       LocationSettingsRequest request) {
        return new PendingResult<>(new LocationSettingsResult(
                new Status(LocationSettingsStatusCodes.SUCCESS, null)));
    }
}
