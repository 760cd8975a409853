/*
 * Stateless static helpers. They draw a translucent band, compute a geostationary satellite's
 * azimuth and elevation for SatellitePath, turn part of a TextView's text into a link, and pick a
 * camera preview size close to a target.
 */
package com.lorvodor.satfinder.prolite.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import java.util.List;

public final class SatUtils {


    // draws a translucent black band from the left edge
    public static void drawBand(int startY, int endX, int endY, Canvas canvas, Paint paint) {
        // Colour and alpha are restored afterwards, so the caller's paint comes back unchanged.
        int prevColor = paint.getColor();
        int prevAlpha = paint.getAlpha();

        Rect band = new Rect(0, startY, endX, endY);
        paint.setColor(Color.BLACK);
        paint.setAlpha(120);
        canvas.drawRect(band, paint);

        paint.setColor(prevColor);
        paint.setAlpha(prevAlpha);
    }

    /**
     * Look angles in degrees.
     */
    public final static class AzimuthElevation {
        public double azimuth;
        public double elevation;

        public AzimuthElevation(double azimuth, double elevation) {
            this.azimuth = azimuth;
            this.elevation = elevation;
        }
    }

    /******************************
     * Look angles of a geostationary satellite, in degrees:
     *
     * bearing = atan( tan(long - long_sat) / sin(lat))
     * elevation = atan( (cos(long-long_sat) * cos(lat) - 0.1513) / sqrt(1-(cos(long-long_sat) * cos(lat))^2))
     */
    public static AzimuthElevation computeAzEl(double location_latitude, double location_longitude, double sat_longitude) {
        // geostationary orbit radius in earth radii
        final double orbitRadiusRatio = 6.6107;
        // Observer longitude minus satellite longitude, in radians.
        double diff = (location_longitude - sat_longitude) * (Math.PI / 180d);
        // Example: at latitude 45 with the satellite's longitude, tan(0) is 0 and atan2 gives 90°,
        // so 270 − 90 = 180, due south. At latitude −45 it gives 270 + 90 = 360, which becomes 0,
        // due north.
        double azimuth = 270d - Math.atan2(Math.sin(location_latitude * (Math.PI / 180d)),
                Math.tan(diff)) * (180d / Math.PI);
        // Examples: 450 becomes 90, and −30 becomes 330 because floor(−0.083) is −1.
        azimuth = (azimuth / 360d - Math.floor(azimuth / 360d)) * 360d; // Compute 0->360 range

        double cosLngDiff = Math.cos(diff);
        double cosLat = Math.cos(location_latitude * (Math.PI / 180d));
        // 1 − (cosLat × cosLngDiff)², the squared sine of the angle between the observer and the
        // sub-satellite point.
        double sinSquaredCentralAngle = 1d - (cosLngDiff * (cosLat * cosLat * cosLngDiff));
        // Negative when the satellite is below the horizon. For an observer on the equator at the
        // satellite's longitude: cos = 1 and sinSquaredCentralAngle = 0, so atan2(5.6107, 0)
        // gives 90°.
        double elevation = (Math.atan2(orbitRadiusRatio
                * cosLat * cosLngDiff - 1.0, Math.sqrt(sinSquaredCentralAngle) *
                orbitRadiusRatio)
        ) * (180d / Math.PI);

        return new AzimuthElevation(azimuth, elevation);
    }

    /**
     * Links only the first occurrence of txtToLink and does nothing if it is absent.
     */
    public static void linkify(TextView view, String txtToLink, String url) {
        CharSequence text = view.getText();
        String string = text.toString();
        URLSpan clickable = new URLSpan(url);
        int start = string.indexOf(txtToLink, 0);
        int end = start + txtToLink.length();
        if (start == -1) return;
        // Spannable text gets the span in place; other text is wrapped in a SpannableString and
        // set back on the view.
        if (text instanceof Spannable) {
            ((Spannable) text).setSpan(clickable, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            SpannableString s = SpannableString.valueOf(text);
            s.setSpan(clickable, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(s);
        }
        // Without LinkMovementMethod the span would not respond to taps.
        MovementMethod m = view.getMovementMethod();
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Among sizes whose width-to-height ratio is within 0.05 of the target, returns the one whose
     * height is closest to the target height. Example: for 1280×720, the ratio rejects 640×480 and
     * 1280×720 beats 1920×1080. Ties keep the earlier size. Returns null for a null or empty list.
     */
    public static Camera.Size findBestSize(List<Camera.Size> sizes, int width, int height) {
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        final double ASPECT_TOLERANCE = 0.05;
        if (sizes != null) {
            double targetRatio = (double) width / height;
            for (Camera.Size size : sizes) {
                double ratio = (double) size.width / size.height;
                double aspectDiff = Math.abs(ratio - targetRatio);
                if (aspectDiff > ASPECT_TOLERANCE) {
                    continue;
                }
                if (Math.abs(size.height - height) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - height);
                }
            }
            // With no size in tolerance, the closest height wins regardless of ratio.
            if (optimalSize == null) {
                // Cannot find the one match the aspect ratio, ignore the requirement
                minDiff = Double.MAX_VALUE;
                for (Camera.Size size : sizes) {
                    if (Math.abs(size.height - height) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - height);
                    }
                }
            }
        }
        return optimalSize;
    }

}
