/*
 * Renders the whole app screen for inspection rather than asserting anything. It starts Main
 * through the Harness, applies an optional fix and 400 rounds of the given sensor readings at
 * medium accuracy, idles the looper, and draws the decor view into a PNG. Native graphics mode
 * makes the bitmap hold real pixels. The qualifiers give a 360 by 640 dp xhdpi screen, so the
 * image is 720 by 1280 pixels.
 */
package com.lorvodor.satfinder.prolite;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as the phone: -Dlat and -Dlon give the location fix (none
 * without them), -Dgravity and -Dmagnetic the accelerometer and magnetometer readings (x,y,z).
 * The screen is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    @Test
    public void launch() throws Exception {
        Main main = Harness.start().get();
        if (System.getProperty("lat") != null && System.getProperty("lon") != null) {
            Harness.fix(Double.parseDouble(System.getProperty("lat")), Double.parseDouble(System.getProperty("lon")));
        }
        // A missing -Dgravity or -Dmagnetic gives null, and send then skips that sensor entirely.
        Harness.send(readings("gravity"), readings("magnetic"), 400, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
        shadowOf(Looper.getMainLooper()).idle();
        View root = main.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The target directory must exist; otherwise FileOutputStream throws and the test fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static float[] readings(String name) {
        String value = System.getProperty(name);
        if (value == null) return null;
        // Expects exactly "x,y,z": fewer than three parts throws ArrayIndexOutOfBoundsException,
        // extra parts are ignored, and a non-number throws NumberFormatException.
        String[] parts = value.split(",");
        return new float[]{Float.parseFloat(parts[0]), Float.parseFloat(parts[1]), Float.parseFloat(parts[2])};
    }
}
