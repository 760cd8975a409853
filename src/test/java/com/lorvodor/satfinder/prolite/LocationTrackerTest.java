/*
 * Checks the order in which the location tracker chooses its location: a live fix, the fix cached
 * from an earlier run, or the manual values from the settings, which win whenever the override is
 * set. assertLocation compares the provider label and the coordinates to four decimal places.
 */
package com.lorvodor.satfinder.prolite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {
    private final LocationTracker tracker = LocationTracker.getInstance();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private void assertLocation(String provider, double latitude, double longitude) {
        assertEquals(provider, tracker.lastLocation.getProvider());
        assertEquals(latitude, tracker.lastLocation.getLatitude(), 1e-4);
        assertEquals(longitude, tracker.lastLocation.getLongitude(), 1e-4);
    }

    @Test
    public void aFixIsCachedAndRestoredAtTheNextStart() {
        // The fix arrives while the activity is paused, so it is not received and the manual
        // default of 0, 0 remains.
        Harness.start().pause();
        Harness.fix(1, 2);
        assertLocation("manual", 0, 0);
        Harness.launch();
        Harness.fix(40.7, -74.0);
        // With the GPS last-known location cleared, the next launch can only report the fix that
        // the tracker stored itself.
        shadowOf(Harness.locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Harness.launch();
        assertLocation("cached", 40.7, -74.0);
    }

    @Test
    public void manualValuesStandInWithoutAFixAndWinWithOverride() {
        prefs.edit().putFloat("manualLatitude", 10).putFloat("manualLongitude", 20).apply();
        Harness.start();
        assertLocation("manual", 10, 20);
        Harness.fix(40.7, -74.0);
        // Without the override, a changed manual value does not displace a real fix.
        prefs.edit().putFloat("manualLatitude", 11).apply();
        assertLocation(LocationManager.GPS_PROVIDER, 40.7, -74.0);
        // Turning the override on switches at once to the manual values, with the latitude of 11
        // written just before.
        prefs.edit().putBoolean("overrideLocation", true).apply();
        assertLocation("manual", 11, 20);
        // While the override is on, new fixes are ignored.
        Harness.fix(50, 5);
        assertLocation("manual", 11, 20);
    }
}
