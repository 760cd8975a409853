/*
 * Exercises Main end to end with the camera shadow in place. The tests cover the view tree, the
 * joining of a fix and a steady orientation into the overlay's texts, arrows and lines, the
 * release of every listener at pause, the reapplication of the saved satellite choice, the
 * permission request and the restart after a grant, and the delayed prompt for the location
 * settings. Each test starts from the Harness so the permissions and the providers are in place
 * first.
 */
package com.lorvodor.satfinder.prolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraShadow.class)
public class MainTest {
    @Test
    public void launcherShowsTheCameraViewWithThePhotoButton() {
        Main main = Harness.start().get();
        assertSame(main.cameraView, ((ViewGroup) main.findViewById(R.id.camera)).getChildAt(0));
        assertTrue(main.findViewById(R.id.photo).hasOnClickListeners());
        // The camera previews only after the Harness has fired the surface callbacks.
        assertTrue(shadowOf(CameraShadow.last).isPreviewing());
    }

    @Test
    public void joinsLocationAndSensorsToTheOverlayWhileInFront() {
        ActivityController<Main> controller = Harness.start();
        Harness.fix(40.7, -74.0);
        // Faces magnetic south with the camera 30 degrees up, toward the southern arc as seen from
        // New York.
        Harness.orient(180, 30);
        Harness.Recorder canvas = Harness.draw(controller.get());
        assertTrue(canvas.texts.contains("Lat 40.70° Lon -74.00°  (gps)"));
        // The first text is the heading. With the west declination at New York, a magnetic 180
        // gives a true azimuth in the 160s, while the elevation is exact.
        assertTrue(canvas.texts.get(0).matches("Az 16\\d\\.\\d\\d° El 30\\.00°"));
        // From New York, looking south, these western positions are on screen; no arrow is drawn,
        // because nothing lies off to the side.
        assertTrue(canvas.texts.containsAll(Arrays.asList("Amazonas", "Nimiq 5", "SES-1")));
        assertTrue(canvas.rightArrows.isEmpty());
        assertEquals(4, canvas.lines);
        // Facing magnetic east puts the arc to the right, so exactly one arrow is drawn, pointing
        // right.
        Harness.orient(90, 30);
        assertEquals(Arrays.asList(true), Harness.draw(controller.get()).rightArrows);

        controller.pause();
        assertFalse(shadowOf(Harness.sensorManager()).hasListener(OrientationSensor.getInstance()));
        assertTrue(shadowOf(Harness.locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void savedSatelliteChoiceIsAppliedAtStart() {
        // Set by hand to show that a start with no saved list turns every satellite back on.
        Satellite.getMap().get(13.0f).enabled = false;
        Harness.start();
        assertTrue(Satellite.getMap().get(13.0f).enabled);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("satList", "19.2,-0.8").apply();
        Harness.launch();
        for (Satellite satellite : Satellite.getMap().values()) {
            assertEquals(satellite.longitude == 19.2f || satellite.longitude == -0.8f, satellite.enabled);
        }
    }

    @Test
    public void asksForCameraAndLocationThenStartsThemOnceGranted() {
        // Built without Harness.setUp, so nothing is granted and onCreate asks for permissions; no
        // location listener is registered yet.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        List<String> asked = Arrays.asList(request.requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)));
        assertTrue(shadowOf(Harness.locationManager()).getLocationUpdateListeners().isEmpty());
        Harness.setUp();
        int[] results = new int[asked.size()];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // The grants come from setUp; idling runs the recreate, whose resume registers location
        // updates.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(Harness.locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void promptOffersLocationSettingsTwoSecondsAfterAStartWithoutLocation() {
        Main main = Harness.start().get();
        assertNull(ShadowDialog.getLatestDialog());
        // Nothing shows at start, and the dialog appears once two seconds of simulated time have
        // passed without a location.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void noPromptWhenALocationIsKnown() {
        Location known = new Location(LocationManager.NETWORK_PROVIDER);
        known.setLatitude(48.1);
        known.setLongitude(11.6);
        // A last-known network location counts as a known location, so no dialog appears even
        // after three seconds.
        shadowOf(Harness.locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, known);
        Harness.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
