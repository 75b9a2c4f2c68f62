/*
 * Stand-in for Google Play services' location (LocationSettingsStatusCodes): not the real library.
 */
package com.google.android.gms.location;

/**
 * Status codes of a location settings check, with the real API's values.
 */
public final class LocationSettingsStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;

    private LocationSettingsStatusCodes() {
    }
}
