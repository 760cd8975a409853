/*
 * Turns an observer's latitude and longitude into one android Path that traces the visible
 * geostationary arc, plus label positions for enabled satellites. The constructor works out
 * azimuth and elevation for every listed satellite and keeps those not below the horizon. It sorts
 * them by longitude and then calls buildPath, which walks them in that order and places each point
 * relative to the previous one. draw strokes the path and then overlays name labels with the same
 * copied Paint. After construction, the package-visible fields hold the first look angles and the
 * last point, satellite and x that buildPath reached.
 */
package com.lorvodor.satfinder.prolite;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.lorvodor.satfinder.prolite.util.SatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SatellitePath {
    private List<Satellite> satellites;
    private boolean northern;
    private Path path;
    private Map<Satellite, PointF> labelPoints;
    private Paint paint;
    /**
     * Look angles of the first satellite in sorted order; buildPath sets it once.
     */
    SatUtils.AzimuthElevation firstAzEl;
    /**
     * lastPlotPoint holds pixel coordinates; lastAzElPoint holds the raw azimuth and elevation in
     * degrees of the same satellite.
     */
    PointF lastPlotPoint;
    PointF lastAzElPoint;
    /**
     * Truncated x pixel of the final plotted point.
     */
    int lastX;
    Satellite lastSatellite;
    private float scaleX;
    private float scaleY;
    private double latitude;
    private double longitude;
    /**
     * Holds the highest elevation in degrees while satellites are filtered, then becomes the pixel
     * y of the first plotted point.
     */
    double maxHeight;

    // highest longitude first
    private Comparator<Satellite> descendingOrder = new Comparator<Satellite>() {
        public int compare(Satellite lhs, Satellite rhs) {
            return lhs.longitude > rhs.longitude ? -1 : (rhs.longitude > lhs.longitude ? 1 : 0);
        }
    };

    // lowest longitude first
    private Comparator<Satellite> ascendingOrder = new Comparator<Satellite>() {
        public int compare(Satellite lhs, Satellite rhs) {
            return lhs.longitude > rhs.longitude ? 1 : (rhs.longitude > lhs.longitude ? -1 : 0);
        }
    };

    // western (negative) longitudes before eastern ones, each group highest first
    private Comparator<Satellite> descendingWrapOrder = new Comparator<Satellite>() {
        public int compare(Satellite lhs, Satellite rhs) {
            // A longitude of exactly 0 passes both group tests and is ordered by value alone.
            // Example: 100, 179, -175 and -170 sort to -170, -175, 179, 100, so the walk crosses
            // from -175 to 179 over the ±180 meridian.
            return lhs.longitude > 0 && rhs.longitude < 0 ? 1 :
                    lhs.longitude < 0 && rhs.longitude > 0 ? -1 :
                            lhs.longitude > rhs.longitude ? -1 :
                                    rhs.longitude > lhs.longitude ? 1 : 0;
        }
    };

    // eastern (positive) longitudes before western ones, each group lowest first
    private Comparator<Satellite> ascendingWrapOrder = new Comparator<Satellite>() {
        public int compare(Satellite lhs, Satellite rhs) {
            return lhs.longitude > 0 && rhs.longitude < 0 ? -1 :
                    lhs.longitude < 0 && rhs.longitude > 0 ? 1 :
                            lhs.longitude > rhs.longitude ? 1 :
                                    rhs.longitude > lhs.longitude ? -1 : 0;
        }
    };

    public SatellitePath(final double latitude, final double longitude, Paint basePaint, float scaleX, float scaleY) {
        this.latitude = latitude;
        this.longitude = longitude;

        // Copied so that the style and stroke changes made here and in draw leave the caller's
        // paint alone.
        this.paint = new Paint(basePaint);

        this.scaleX = scaleX;
        this.scaleY = scaleY;

        Comparator<Satellite> satelliteComparator;

        // sort satellites
        if (latitude > 0) { // northern hemisphere
            northern = true;

            // Northern observers get the highest longitude first. Beyond ±90 the wrap order puts
            // negative longitudes ahead, so an arc crossing ±180 stays in sequence. A latitude of
            // exactly 0 takes the southern branch and its mirrored orders.
            satelliteComparator = ((longitude < (-90) || longitude > 90) ? descendingWrapOrder : descendingOrder);
        } else { // southern hemisphere
            satelliteComparator = ((longitude < (-90) || longitude > 90) ? ascendingWrapOrder : ascendingOrder);
        }

        // satellites above the horizon, in drawing order
        this.satellites = new ArrayList<Satellite>();

        List<Satellite> allSatellites = Satellite.createList();
        allSatellites.addAll(Satellite.getMap().values());
        for (Satellite satellite : allSatellites) {
            SatUtils.AzimuthElevation azEl = SatUtils.computeAzEl(latitude, longitude, satellite.longitude);

            // ignore negative elevation values (below horizon)
            if (azEl.elevation < 0) {
                continue;
            }

            // maxHeight starts at 0, so if no satellite is above the horizon it scales to 30.
            // Example: a top elevation of 40° with scaleY 2 gives 40 × 2 + 30 = 110.
            if (azEl.elevation > maxHeight) {
                maxHeight = azEl.elevation;
            }

            // add only the satellites that get drawn
            this.satellites.add(satellite);
        }

        // scale to pixels and add extra space above the figure
        maxHeight = (maxHeight * scaleY) + 30;

        // Sorted after filtering; the azimuth differences in buildPath depend on this order.
        Collections.sort(this.satellites, satelliteComparator);

        this.labelPoints = new HashMap<Satellite, PointF>();

        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        this.paint.setStrokeWidth(1.7f);

        // Must come last, because it needs the sorted list, the scaled maxHeight and the empty
        // label map.
        this.path = buildPath();
    }

    public void draw(Canvas canvas) {
        RectF bounds = new RectF();

        // Exact bounds; a path holding only its starting point has zero width and height.
        path.computeBounds(bounds, true);
        // nothing is drawn for an empty path or for the location 0,0
        if (bounds.width() == 0 && bounds.height() == 0) {
            return;
        } else if (latitude == 0 && longitude == 0) {
            return;
        }
        // draw the path
        paint.setStrokeWidth(1.7f);
        canvas.drawPath(path, paint);

        // The style is FILL_AND_STROKE, so the text outlines are stroked too.
        paint.setStrokeWidth(0.5f); // thin type
        // labels are drawn after the path so lines don't cut over the labels
        for (Map.Entry<Satellite, PointF> point : labelPoints.entrySet()) {
            Satellite satellite = point.getKey();
            PointF pointF = point.getValue();

            String label = satellite.getName();

            int textSize = 13;
            int textColor = Color.GREEN;
            int textShadow = Color.BLACK;

            int x = (int) pointF.x;
            int y = (int) pointF.y;

            int prevColor = paint.getColor();

            float prevTextSize = paint.getTextSize();
            int prevAlpha = paint.getAlpha();

            // Limits the translate below to this label.
            canvas.save();

            paint.setTextSize(Main.dpToPx(textSize));

            //draw label text background
            Rect labelBounds = new Rect();
            paint.getTextBounds(label, 0,
                    label.length(), labelBounds);
            // Pads the baseline-relative text bounds by 2dp above, 4dp to the right and 1dp below.
            labelBounds.set(labelBounds.left, labelBounds.top - Main.dpToPx(2),
                    labelBounds.right + Main.dpToPx(4), labelBounds.bottom + Main.dpToPx(1));
            // Moves the origin left by half the box width and up by half its height from the plot
            // point, so the box sits around the satellite's marker.
            canvas.translate(((float) x) - (float) (labelBounds.width() / 2d),
                    ((float) y) - (float) (labelBounds.height() / 2d));

            paint.setColor(textShadow);
            paint.setAlpha(120);
            canvas.drawRect(labelBounds, paint);

            //draw label text
            paint.setColor(textColor);
            paint.setAlpha(255);

            // Baseline 2dp right of and 1dp above the translated origin, inside the shaded box.
            canvas.drawText(label, Main.dpToPx(2), Main.dpToPx(-1), paint);

            paint.setTextSize(prevTextSize);
            paint.setColor(prevColor);
            paint.setAlpha(prevAlpha);

            canvas.restore();
        }
    }

    private Path buildPath() {
        Path path = new Path();

        // the first satellite sits at the left edge, below the space reserved on top
        path.moveTo(0, (int) maxHeight);

        for (int i = 0; i < satellites.size(); i++) {
            Satellite satellite = satellites.get(i);

            SatUtils.AzimuthElevation azEl = SatUtils.computeAzEl(latitude, longitude, satellite.longitude);

            // Only the first satellite in sorted order is recorded.
            if (firstAzEl == null) {
                firstAzEl = azEl;
            }

            PointF azElPoint = new PointF((float) azEl.azimuth, (float)
                    azEl.elevation);

            PointF plotPoint;
            // The first satellite repeats the starting point, so it plots at x 0 whatever its
            // azimuth.
            if (lastPlotPoint == null) { // first point
                plotPoint =
                        new PointF(0,
                                (int) (maxHeight));
                path.lineTo(plotPoint.x, plotPoint.y);
            } else {
                // Southern example: a last azimuth of 350 and a current one of 10 give |350 − 360|
                // + 10 = 20, while 10 then 30 gives 20 directly.
                float distance;
                // Northern uses the plain difference: azimuth 150 then 170 gives 20, so x grows by
                // 20 × scaleX.
                if (northern) {
                    distance = azElPoint.x - lastAzElPoint.x;

                } else {
                    // azimuth difference, wrapping past 360 degrees
                    distance = lastAzElPoint.x < azElPoint.x ?
                            Math.abs(lastAzElPoint.x - azElPoint.x)
                            : Math.abs(lastAzElPoint.x - 360) + azElPoint.x;
                }

                // x advances with the azimuth difference, y rises with the elevation difference
                plotPoint = new PointF(lastPlotPoint.x + distance * scaleX,
                        lastPlotPoint.y - (azElPoint.y - lastAzElPoint.y) * scaleY);

                // Screen y shrinks as elevation rises: going from 30° to 35° with scaleY 2 moves
                // the point up 10 pixels.
                path.lineTo(plotPoint.x, plotPoint.y);
            }

            // Disabled satellites still bend the line but get no marker or label.
            if (satellite.enabled) {
                // create a circle point on the line
                path.addCircle(plotPoint.x,
                        plotPoint.y, Main.dpToPx(3), Path.Direction.CW);

                labelPoints.put(satellite, plotPoint);
            }

            // addCircle starts its own contour, so moving back to the satellite's point makes the
            // next lineTo start there.
            path.moveTo(plotPoint.x,
                    plotPoint.y);

            // Each new point is measured from these, both in pixels and in degrees.
            lastPlotPoint = plotPoint;
            lastAzElPoint = azElPoint;

            lastSatellite = satellite;

            lastX = (int) lastPlotPoint.x;
        }
        return path;
    }
}
