/*
 * Plays the phone and its user for the Robolectric tests. setUp grants the permissions, enables
 * both providers, adds a back camera with orientation 90 and the two sensors. launch then builds
 * Main and fires the surface callbacks that Robolectric does not. fix, readings, send and orient
 * feed locations and sensor events through the shadow managers and idle the main looper so the app
 * handles them. Recorder and draw capture what the overlay paints, so assertions can check its
 * texts, arrows and lines. setUp must run before launch so the new activity sees the grants and
 * the providers.
 */
package com.lorvodor.satfinder.prolite;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/** The host's and the user's part: permissions, providers, camera, sensors, surface and readings. */
final class Harness {

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** The phone: permissions granted, both providers on, a back camera, the two sensors. */
    static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Without these grants Main would request permissions at creation and get no location
        // updates.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        // CameraInfo defaults to a back-facing camera; 90 is the usual portrait sensor
        // orientation.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** Starts Main from the launcher and creates its surface. */
    static ActivityController<Main> launch() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Main main = controller.get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(main.cameraView).getFakeSurfaceHolder();
        // Iterates over a copy because a callback may add or remove callbacks while it runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(0, main.cameraView.getWidth(), main.cameraView.getHeight());
        // Runs the tasks already due, such as the posted location prompt, but not delayed ones,
        // which the tests reach with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static ActivityController<Main> start() {
        setUp();
        return launch();
    }

    static void fix(double latitude, double longitude) {
        // the tracker takes a fix every two minutes at most
        SystemClock.sleep(2 * 60 * 1000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Time and elapsed-realtime stamps taken from the same clock make the fix look fresh to
        // its receiver.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Readings of a phone held upright, its camera at a magnetic azimuth and an elevation. */
    static float[][] readings(double azimuth, double pitch) {
        // Facing magnetic north at pitch 0, the vectors come out as z = (0,-1,0) with the screen
        // facing south and the back camera north, y = (0,0,1) and x = y cross z = (1,0,0), east. A
        // positive pitch tilts the camera upward.
        double a = Math.toRadians(azimuth), p = Math.toRadians(pitch);
        // device axes in east, north, up: z out of the screen, y up the screen
        double[] z = {-Math.sin(a) * Math.cos(p), -Math.cos(a) * Math.cos(p), -Math.sin(p)};
        double[] y = {-Math.sin(a) * Math.sin(p), -Math.cos(a) * Math.sin(p), Math.cos(p)};
        double[] x = {y[1] * z[2] - y[2] * z[1], y[2] * z[0] - y[0] * z[2], y[0] * z[1] - y[1] * z[0]};
        double[][] axes = {x, y, z};
        float[][] out = new float[2][3];
        for (int i = 0; i < 3; i++) {
            // Each device axis reads gravity as 9.81 times its up component; in the upright case
            // above this gives (0, 9.81, 0).
            out[0][i] = (float) (9.81 * axes[i][2]);
            // a field of 20 uT to the north and 40 uT down
            out[1][i] = (float) (20 * axes[i][1] - 40 * axes[i][2]);
        }
        return out;
    }

    /** Sends count pairs of gravity and field readings (either may be null) at an accuracy. */
    static void send(float[] gravity, float[] magnetic, int count, int accuracy) {
        SensorManager sm = sensorManager();
        // Each round sends the accelerometer first, then the magnetometer. A null array skips that
        // sensor, so a single magnetometer reading can follow settled readings. Values are cloned
        // so a listener cannot change the caller's array, and the round index serves as the
        // timestamp.
        for (int i = 0; i < count; i++) {
            for (Sensor sensor : new Sensor[]{sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)}) {
                float[] values = sensor.getType() == Sensor.TYPE_ACCELEROMETER ? gravity : magnetic;
                if (values == null) continue;
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                        .setValues(values.clone()).setAccuracy(accuracy).setTimestamp(i).build());
            }
        }
    }

    /** A steady phone, long enough for the smoothing to settle. */
    static void orient(double azimuth, double pitch) {
        float[][] r = readings(azimuth, pitch);
        // 400 rounds at high accuracy give the filter enough steps to converge on the target.
        send(r[0], r[1], 400, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
    }

    /** A canvas that keeps the texts, translations, lines and arrows drawn on it. */
    static final class Recorder extends Canvas {
        final List<String> texts = new ArrayList<>();
        final List<float[]> moves = new ArrayList<>();
        final List<Boolean> rightArrows = new ArrayList<>();
        int lines;

        Recorder() {
            super(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void translate(float dx, float dy) {
            // A translate that comes right after rotate is the move back from the pivot, so it is
            // dropped and the pivot flag is cleared.
            if (!pivoting) moves.add(new float[]{dx, dy});
            pivoting = false;
        }

        private boolean pivoting;

        /** Drops the translations around a turn about a pivot, which cancel out. */
        @Override
        public void rotate(float degrees) {
            // Removes the move to the pivot that came just before the turn; with the skip in
            // translate, the whole translate, rotate, translate group leaves no entry.
            moves.remove(moves.size() - 1);
            pivoting = true;
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            lines++;
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
            // Records true for an arrow drawn with a non-identity matrix; the tests read such an
            // arrow as pointing right.
            rightArrows.add(!matrix.isIdentity());
        }
    }

    /** Draws the overlay; the first translation is where the plot goes. */
    static Recorder draw(Main main) {
        Recorder canvas = new Recorder();
        // Calls drawOverlay directly, skipping the camera frame, so only the overlay's calls reach
        // the recorder.
        main.cameraView.drawOverlay(canvas, true);
        return canvas;
    }
}
