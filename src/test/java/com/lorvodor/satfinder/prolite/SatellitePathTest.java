/*
 * Tests which visible satellite a SatellitePath starts and ends on at a given place, that a
 * disabled satellite still bends the line but gets no label, and that nowhere above the horizon
 * leaves firstAzEl null.
 */
package com.lorvodor.satfinder.prolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;

import com.lorvodor.satfinder.prolite.util.SatUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SatellitePathTest {
    private static SatellitePath path(double latitude, double longitude) {
        return new SatellitePath(latitude, longitude, new Paint(), 10, 10);
    }

    @Test
    public void drawsFromTheLeftEndOfTheVisibleArcToTheRightInEachHemisphere() {
        // latitude, longitude, then the leftmost and the rightmost visible satellite
        double[][] cases = {{45, 10, 68.5, -61}, {45, -120, -61, 166}, {-30, 20, -30, 68.5}, {-30, 150, 105.5, -177}};
        for (double[] c : cases) {
            SatellitePath path = path(c[0], c[1]);
            assertEquals(SatUtils.computeAzEl(c[0], c[1], c[2]).azimuth, path.firstAzEl.azimuth, 1e-6);
            assertEquals(c[3], path.lastSatellite.longitude, 1e-3);
            assertTrue(path.lastX > 0);
        }
    }

    @Test
    public void disabledSatelliteShapesTheLineWithoutALabel() {
        // The map is keyed by float longitude, so 19.2f must match exactly.
        Satellite astra = Satellite.getMap().get(19.2f);
        int lastX = path(45, 10).lastX;
        astra.enabled = false;
        // Satellites are shared through the static map, so the flag is put back even if an assert
        // fails.
        try {
            SatellitePath path = path(45, 10);
            Harness.Recorder canvas = new Harness.Recorder();
            path.draw(canvas);
            // The line ends at the same x, so the disabled satellite still counts for the shape.
            assertEquals(lastX, path.lastX);
            assertFalse(canvas.texts.contains("Astra 1"));
            assertTrue(canvas.texts.contains("Hot Bird"));
        } finally {
            astra.enabled = true;
        }
    }

    @Test
    public void nothingAboveTheHorizonLeavesNoFirstSatellite() {
        assertNull(path(85, 0).firstAzEl);
    }
}
