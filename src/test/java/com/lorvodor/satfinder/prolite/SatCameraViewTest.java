/*
 * Robolectric tests that launch the camera screen through the Harness helpers and check what it
 * draws, saves and configures. CameraShadow keeps static state (broken, jpeg, last) that outlives
 * a single test, so the @Before method puts back a working camera and a fresh JPEG before each
 * one. Most checks draw the screen once through Harness.draw and read the strings it recorded, or
 * the first move, which is the x where the satellite plot begins. The zoom scale is read back from
 * default shared preferences, and that is also how a new launch picks it up again.
 */
package com.lorvodor.satfinder.prolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.lorvodor.satfinder.prolite.util.SatUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Native graphics mode makes the saved photo decode into real pixels, which the overlay check in
 * the photo test needs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SatCameraViewTest {
    @Before
    public void workingCamera() throws Exception {
        // This flag is static, so a test that set it would otherwise break every launch in later
        // tests.
        CameraShadow.broken = false;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An all-black 64 x 48 frame, encoded to JPEG with ImageIO; the photo test later swaps it
        // for an empty array to make saving fail.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        CameraShadow.jpeg = jpeg.toByteArray();
    }

    /**
     * Draws once and returns only the recorded strings.
     */
    private static List<String> texts(Main main) {
        return Harness.draw(main).texts;
    }

    @Test
    public void warnsOfEachFaultAndShowsTheCompassNoticeAtFirst() {
        Harness.setUp();
        LocationManager lm = Harness.locationManager();
        // Each launch reports the provider it waits on: Network with GPS off, none with both off,
        // and GPS once GPS is back even though Network stays off.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertTrue(texts(Harness.launch().get()).contains("Waiting for a location (Network)"));
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertTrue(texts(Harness.launch().get()).contains("Waiting for a location (none)"));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Main main = Harness.launch().get();
        assertTrue(texts(main).contains("Waiting for a location (GPS)"));

        Harness.fix(40.7, -74.0);
        // With a fix and the phone tilted 10 degrees below the horizon, the horizon prompt is
        // drawn.
        Harness.orient(180, -10);
        assertTrue(texts(main).contains("Point the camera above the horizon"));
        float[][] readings = Harness.readings(180, 30);
        // Raw readings sent with medium accuracy make a medium compass notice appear.
        Harness.send(readings[0], readings[1], 400, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
        assertTrue(texts(main).contains("Compass accuracy: medium"));
        Harness.orient(180, 30);
        // The notice never reads "high".
        assertFalse(texts(main).contains("Compass accuracy: high"));
        // At 85 N the path has no visible satellite, which SatellitePathTest also checks.
        Harness.fix(85, 0);
        assertTrue(texts(main).contains("No satellite is above the horizon here"));

        // The flag is read when a screen is launched, so the check needs a fresh launch.
        CameraShadow.broken = true;
        assertTrue(texts(Harness.launch().get()).contains("The camera could not be opened"));
    }

    @Test
    public void southernArcLiesRightOfAPhoneTurnedPastNorth() {
        Main main = Harness.start().get();
        // at 80 S 100 E the arc starts at AsiaSat 7, a little east of north
        Harness.fix(-80, 100);
        // Declination is taken off so that after the field's correction the phone faces about 350
        // true, just west of north.
        float declination = new GeomagneticField(-80, 100, 0, System.currentTimeMillis()).getDeclination();
        SatUtils.AzimuthElevation first = SatUtils.computeAzEl(-80, 100, 105.5);
        Harness.orient(350 - declination, first.elevation);
        // Reads the azimuth the sensor really settled on rather than assuming 350.
        float azimuth = OrientationSensor.getInstance().azimuth;
        float x = Harness.draw(main).moves.get(0)[0];
        // The phone is west of north and the satellite east of it, so the plain difference wraps;
        // 360 is added to get it back. If azimuth is 350 and first.azimuth is 5: 360 - 350 + 5 =
        // 15 degrees, drawn 15 × dpToPx(14) pixels right of centre, within 2 px.
        assertEquals(main.cameraView.getWidth() / 2 + (360 - azimuth + first.azimuth) * Main.dpToPx(14), x, 2);
    }

    /**
     * Builds a two-finger event with pointer 0 at x 0 and pointer 1 at x spread, so the span
     * between the fingers equals spread.
     */
    private static MotionEvent touch(int action, float spread) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // Both ids would otherwise be 0.
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[1].x = spread;
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Opens at span from, moves 20 times at span to, lifts, then returns the stored scale.
     */
    private static int pinch(View view, float from, float to) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, from));
        for (int i = 0; i < 20; i++) view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, to));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, to));
        return scale();
    }

    private static int scale() {
        // Gives 0 if no scale was ever stored.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("pixelMappingMultiplier", 0);
    }

    /** Degrees between the phone's azimuth and the first satellite, from where the plot goes. */
    private static float degreesOff(Main main, int scale) {
        // If the centre is 240 px, the plot starts at 100 px and scale is 20 px per degree: (240 -
        // 100) / 20 = 7 degrees.
        return (main.cameraView.getWidth() / 2 - Harness.draw(main).moves.get(0)[0]) / scale;
    }

    @Test
    public void pinchZoomsWithinLimitsDoubleTapResetsAndTheScaleIsKept() {
        Main main = Harness.start().get();
        Harness.fix(40.7, -74.0);
        Harness.orient(180, 30);
        // The offset is taken at the default of 14 dp per degree.
        float degrees = degreesOff(main, Main.dpToPx(14));
        // Spreading the fingers stops at 26 dp and pinching them in stops at 8 dp.
        assertEquals(Main.dpToPx(26), pinch(main.cameraView, 100, 200));
        assertEquals(Main.dpToPx(8), pinch(main.cameraView, 200, 100));
        // Two quick lifts make a double tap, which puts back 14 dp.
        main.cameraView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0));
        main.cameraView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0));
        assertEquals(Main.dpToPx(14), scale());
        // The angle to the first satellite stays the same at any scale, so the plot is scaled
        // about the centre of the view.
        assertEquals(degrees, degreesOff(main, Main.dpToPx(14)), 0.1);
        pinch(main.cameraView, 100, 200);
        // A new launch reads 26 dp from preferences and still puts the satellite at the same
        // angle.
        assertEquals(degrees, degreesOff(Harness.launch().get(), Main.dpToPx(26)), 0.1);
    }

    /**
     * Idles the main looper every 10 ms, up to 500 times (about 5 s), until a toast beyond the
     * count shown has appeared. On timeout it returns the latest earlier toast, or null if there
     * is none.
     */
    private static String awaitToast(int shown) throws InterruptedException {
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == shown; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void photoIsSavedWithTheOverlayAndFailuresAreToasted() throws Exception {
        Main main = Harness.start().get();
        Harness.fix(40.7, -74.0);
        View button = main.findViewById(R.id.photo);
        button.performClick();
        // The toast text carries the full path of the saved file.
        File saved = new File(awaitToast(0).replace("Picture saved in ", ""));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), saved.getParentFile());
        // The name holds a timestamp down to the second.
        assertTrue(saved.getName().matches("SatFinder_\\d{4}(-\\d\\d){5}\\.jpg"));
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        // The picture has the width of the view, not the 64 x 48 camera frame, so the overlay is
        // drawn at view size.
        assertEquals(main.cameraView.getWidth(), picture.getWidth());
        boolean statusDrawn = false;
        for (int x = 0; x < picture.getWidth(); x++) {
            // The camera frame is black, so a green pixel on the row 10 dp above the bottom can
            // only come from the status text drawn on top.
            int pixel = picture.getPixel(x, picture.getHeight() - Main.dpToPx(10));
            statusDrawn |= Color.green(pixel) > 150 && Color.red(pixel) < 100;
        }
        assertTrue(statusDrawn);
        // shutterSound is private and is read by reflection so the shadow SoundPool can tell
        // whether the click sound was played.
        Field shutter = SatCameraView.class.getDeclaredField("shutterSound");
        shutter.setAccessible(true);
        assertTrue(shadowOf((SoundPool) shutter.get(main.cameraView)).wasResourcePlayed(R.raw.camera_click));

        CameraShadow.jpeg = new byte[0];
        // Waits more than a second, the resolution of the timestamp in the file name, before the
        // second shot.
        Thread.sleep(1100);
        button.performClick();
        assertTrue(awaitToast(1).startsWith("The picture could not be saved: "));
        CameraShadow.broken = true;
        // A new launch with the broken camera makes the button toast a camera error instead.
        Harness.launch().get().findViewById(R.id.photo).performClick();
        assertTrue(awaitToast(2).startsWith("Camera error: "));
    }

    @Test
    @Config(qualifiers = "w240dp-h320dp")
    public void cameraTakesTheClosestSizesAndFollowsTheDisplayRotation() {
        Main main = Harness.start().get();
        // a 240 x 320 screen matches no size's aspect, so the closest height is taken
        assertEquals("320x240", CameraShadow.last.getParameters().get("preview-size"));
        assertEquals("320x240", CameraShadow.last.getParameters().get("picture-size"));
        // Back camera at 90 in portrait: (90 - 0 + 360) % 360 = 90.
        assertEquals(90, shadowOf(CameraShadow.last).getDisplayOrientation());
        shadowOf(main.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Harness.draw(main);
        // At rotation 90 the result is (90 - 90 + 360) % 360 = 0; the draw makes the view check
        // the rotation again.
        assertEquals(0, shadowOf(CameraShadow.last).getDisplayOrientation());

        shadowOf(main.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // Front camera at 270 in portrait: (270 + 0) % 360 = 270, mirrored to (360 - 270) % 360 =
        // 90.
        ShadowCamera.addCameraInfo(0, front);
        Harness.launch();
        assertEquals(90, shadowOf(CameraShadow.last).getDisplayOrientation());
    }
}
