/*
 * Tests SatUtils: look angles at known places, choice of camera size, and linking a phrase in a
 * TextView.
 */
package com.lorvodor.satfinder.prolite.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SatUtilsTest {
    @Test
    public void lookAnglesOfKnownPlaces() {
        // A satellite straight over an observer on the equator is at the zenith.
        assertEquals(90, SatUtils.computeAzEl(0, 19.2, 19.2).elevation, 1e-6);
        // At the satellite's own longitude in the north, it lies due south, about 38.2 degrees up
        // at 45 N.
        SatUtils.AzimuthElevation south = SatUtils.computeAzEl(45, 10, 10);
        assertEquals(180, south.azimuth, 1e-6);
        assertEquals(38.2, south.elevation, 0.1);
        // An observer west of the satellite sees it east of south (below 180), one east of it sees
        // it west of south.
        assertTrue(SatUtils.computeAzEl(45, 0, 19.2).azimuth < 180);
        assertTrue(SatUtils.computeAzEl(45, 40, 19.2).azimuth > 180);
        // In the south, at the same longitude, the satellite lies due north; % 360 accepts either
        // 0 or 360.
        assertEquals(0, SatUtils.computeAzEl(-30, 10, 10).azimuth % 360, 1e-6);
        // A satellite on the far side of the Earth gets a negative elevation.
        assertTrue(SatUtils.computeAzEl(0, 0, 180).elevation < 0);
    }

    @Test
    public void bestSizeMatchesTheAspectThenTheHeight() {
        // Camera.Size is an inner class, so an opened camera is needed only to build sizes.
        Camera camera = Camera.open();
        List<Camera.Size> sizes = Arrays.asList(camera.new Size(640, 480), camera.new Size(1920, 1080), camera.new Size(1280, 720));
        assertSame(sizes.get(2), SatUtils.findBestSize(sizes, 1280, 720));
        // A square target matches no aspect, so the closest height wins: 1080 is nearest to 1000.
        assertSame(sizes.get(1), SatUtils.findBestSize(sizes, 1000, 1000));
        // A null list gives null.
        assertNull(SatUtils.findBestSize(null, 1280, 720));
    }

    @Test
    public void linkifyLinksTheFirstOccurrenceOnly() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText("see the help, then the help again");
        SatUtils.linkify(view, "help", "https://example.com/help");
        URLSpan[] spans = ((Spanned) view.getText()).getSpans(0, view.length(), URLSpan.class);
        assertEquals(1, spans.length);
        // "see the " is 8 characters, so the first "help" starts at 8.
        assertEquals(8, ((Spanned) view.getText()).getSpanStart(spans[0]));
        assertEquals("https://example.com/help", spans[0].getURL());
        // The movement method makes the link respond to taps.
        assertTrue(view.getMovementMethod() instanceof LinkMovementMethod);

        TextView plain = new TextView(RuntimeEnvironment.getApplication());
        plain.setText("no link here");
        SatUtils.linkify(plain, "help", "https://example.com/help");
        // With no match, no span is added and the text stays plain.
        assertFalse(plain.getText() instanceof Spanned);
    }
}
