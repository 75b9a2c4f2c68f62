/*
 * Stand-in for Google Play services' map (UiSettings): not the real library.
 */
package com.google.android.gms.maps;

/**
 * The map's on-screen controls; the plain map view draws none, it only keeps the setting.
 */
public final class UiSettings {
    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
