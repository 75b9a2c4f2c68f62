/*
 * Checks app start: SplashScreenActivity comes first and gives way to MainActivity after three
 * seconds. A GPS fix then centres the map there, fills the pickup address and shows nearby Car
 * markers.
 */
package com.galsalin.passengerapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LaunchTest extends AppTest {

    @Test
    public void splashThenBookingScreenOnThePhonesPositionWithNearbyDrivers() throws Exception {
        assertEquals("SplashScreenActivity", activity());
        run("wait 3");
        assertEquals("MainActivity", activity());
        run("gps 49.2827 -123.1207");
        assertShows("map centre 49.28270,-123.12070");
        // Only the start of the address is matched, with no closing quote.
        assertShows("#textView_pickupAddress \"750 Hornby St");
        assertShows("map marker \"Car\"");
    }
}
