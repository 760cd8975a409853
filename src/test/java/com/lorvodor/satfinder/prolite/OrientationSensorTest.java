/*
 * Checks how the orientation sensor derives its readings. A magnetic heading turns into a true
 * azimuth through the declination at the current fix, and pitch, roll and the accuracy label come
 * from the latest readings. Successive azimuths are smoothed along the shorter way around north,
 * and large turns are taken in a single step. The setup starts the app at New York and computes
 * the declination for the same place and time, so the expected values track the magnetic model.
 */
package com.lorvodor.satfinder.prolite;

import static org.junit.Assert.assertEquals;

import android.hardware.GeomagneticField;
import android.hardware.SensorManager;
import android.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrientationSensorTest {
    private final OrientationSensor sensor = OrientationSensor.getInstance();
    private float declination;

    @Before
    public void startAtNewYork() {
        Harness.start();
        Harness.fix(40.7, -74.0);
        Location location = LocationTracker.getInstance().lastLocation;
        declination = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                (float) location.getAltitude(), System.currentTimeMillis()).getDeclination();
    }

    @Test
    public void facingMagneticNorthReadsTrueAzimuthPitchAndAccuracy() {
        Harness.orient(0, 20);
        // Magnetic north reads as 360 plus the negative declination, for example about 347 when
        // the declination is -13, rather than as a negative angle.
        assertEquals(360 + declination, sensor.azimuth, 0.1);
        assertEquals(20, sensor.pitch, 0.1);
        assertEquals(0, sensor.roll, 0.1);
        assertEquals("high", sensor.accuracyLabel);
        // A magnetometer reading on its own updates the label, so accuracy follows the latest
        // event.
        Harness.send(null, Harness.readings(0, 20)[1], 1, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
        assertEquals("medium", sensor.accuracyLabel);
        Harness.send(null, Harness.readings(0, 20)[1], 1, SensorManager.SENSOR_STATUS_UNRELIABLE);
        assertEquals("low", sensor.accuracyLabel);
    }

    /** Settles at one true azimuth, then gives one reading at another; returns the new azimuth. */
    private float step(float from, float to) {
        // Subtracting the declination turns the wanted true azimuth into the magnetic heading that
        // the readings encode.
        Harness.orient(from - declination, 0);
        assertEquals(from, sensor.azimuth, 0.01);
        Harness.send(null, Harness.readings(to - declination, 0)[1], 1, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        return sensor.azimuth;
    }

    @Test
    public void smoothsTheShortWayAcrossNorthAndSnapsOnLargeTurns() {
        // A 10-degree turn moves the azimuth only 0.2 in one reading, a step of 2 percent.
        assertEquals(100.2f, step(100, 110), 0.01);
        // From 355 to 5, it moves forward across north to 355.2 instead of sweeping back the long
        // way, and the next case mirrors this.
        assertEquals(355.2f, step(355, 5), 0.01);
        assertEquals(4.8f, step(5, 355), 0.01);
        // A 160-degree turn jumps straight to the new heading. From 10 to 200 is 190 degrees
        // apart, or 170 the short way, and it jumps too.
        assertEquals(260, step(100, 260), 0.01);
        assertEquals(200, step(10, 200), 0.01);
    }
}
