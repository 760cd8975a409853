package com.lorvodor.satfinder.prolite;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class OrientationSensor implements SensorEventListener {

    Context context;
    SensorManager sensorManager;
    Looper looper;
    Handler handler;
    String defaultAccuracyLabel;
    String mediumAccuracyLabel;
    String highAccuracyLabel;

    private static OrientationSensor instance = new OrientationSensor();

    private OrientationSensor() {
    }

    public static OrientationSensor getInstance() {
        return instance;
    }

    // Smoothing factor, between 0-1
    // Lower values mean the calculated angles take longer to reach the true values,
    // but will be less affected by quick changes in the readings
    private final float smoothingFactor = 0.02f;

    // Jump threshold, in degrees, which determines when the smoothing will not be applied
    private final float jumpThreshold = 150;

    // Arrays to store sensor readings
    private float[] geomagneticValues = new float[3];
    private float[] gravityValues = new float[3];
    // Smoothed orientation angles, in degrees
    // azimuth: compass direction relative to true north
    // pitch: rotation around the x-axis
    // roll: rotation around the y-axis
    float azimuth;
    float pitch;
    float roll;

    private float[] rotationMatrix = new float[16];
    private float[] orientationAngles = new float[3];
    private float[] remappedMatrix = new float[16];
    String accuracyLabel = "";
    /**
     * Not a sensor status value until the first event arrives.
     */
    int accuracy = Integer.MAX_VALUE;

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Every event overwrites the accuracy, so the label follows whichever sensor reported
        // last.
        accuracy = event.accuracy;
        switch (accuracy) {
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                accuracyLabel = mediumAccuracyLabel;
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                accuracyLabel = highAccuracyLabel;
                break;
            default:
                accuracyLabel = defaultAccuracyLabel;
        }

        // Get the geomagnetic and gravity values from the respectives sensors
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagneticValues, 0, 3);
        } else {
            // Any sensor other than the magnetometer is read as gravity, so only those two should
            // be registered.
            System.arraycopy(event.values, 0, gravityValues, 0, 3);
        }
        boolean success = SensorManager.getRotationMatrix(
                rotationMatrix,
                null,
                gravityValues,
                geomagneticValues);
        // If the rotation matrix calculation was successful, remap it and get the sensor orientation
        if (success) {
            // Maps the device Y axis to world Z so the angles describe the device held upright.
            boolean remapSuccess = SensorManager.remapCoordinateSystem(
                    rotationMatrix,
                    SensorManager.AXIS_X,
                    SensorManager.AXIS_Z,
                    remappedMatrix);
            // If remapping fails, orientationAngles keeps the values from the last successful call
            // and those are smoothed again.
            if (remapSuccess) {
                SensorManager.getOrientation(remappedMatrix, orientationAngles);
            } else {
                Log.i("OrientationSensor", "error mapping coordinates");
            }

            // Convert the radian readings to degrees
            // Adjust azimuth so it's in the range (0 <= azimuth < 360)
            float newAzimuth = (float) (Math.toDegrees(orientationAngles[0]));
            if (newAzimuth < 0.0f) {
                newAzimuth += 360.0f;
            }
            float newPitch = (float) (-Math.toDegrees(orientationAngles[1]));
            float newRoll = (float) (Math.toDegrees(orientationAngles[2]));
            // Fetch the magnetic declination so the true north compass direction can be calculated
            GeomagneticField geomagneticField = new GeomagneticField(
                    (float) (LocationTracker.getInstance().lastLocation.getLatitude()),
                    (float) (LocationTracker.getInstance().lastLocation.getLongitude()),
                    (float) (LocationTracker.getInstance().lastLocation.getAltitude()),
                    System.currentTimeMillis());
            // Adjust for true north: the declination is positive where magnetic north lies east
            // of true north, and the sum is kept in the range (0 <= azimuth < 360)
            newAzimuth = (newAzimuth + geomagneticField.getDeclination() + 360.0f) % 360.0f;

            azimuth = smoothAngle(azimuth, newAzimuth);
            roll = smoothAngle(roll, newRoll);
            pitch = smoothAngle(pitch, newPitch);
        }
    }

    /**
     * Eases an angle toward a new reading, taking the short way around the 0/360 boundary.
     */
    private static float smoothAngle(float previous, float current) {
        if (Math.abs(current - previous) < 180) {
            // Differences between 150 and 180 degrees snap straight to the new reading, e.g. 0 to
            // 160.
            if (Math.abs(current - previous) > OrientationSensor.getInstance().jumpThreshold) {
                // Too big of a jump, don't interpolate, just return the current angle
                return current;
            } else {
                return previous + OrientationSensor.getInstance().smoothingFactor * (current - previous);
            }
        } else {
            // Across the 0/360 boundary the real gap is 360 minus the raw difference, so that gap
            // is what gets checked against the threshold.
            if (360.0 - Math.abs(current - previous) > OrientationSensor.getInstance().jumpThreshold) {
                // Too big of a jump, don't interpolate, just return the current angle
                return current;
            }
            // The values just passed over the 0 threshold and have to be interpolated without messing the calculations
            if (previous > current) {
                // Wrap case, e.g. previous 350 and current 10: current becomes 370, then 350 +
                // 0.02 * 20 = 350.4, and % 360 keeps results past 360 in range.
                current += 360;
                current = previous + OrientationSensor.getInstance().smoothingFactor * (current - previous);
                current %= 360;
                return current;
            } else {
                // Mirror case, e.g. previous 10 and current 350: previous becomes 370, then 370 -
                // 0.02 * 20 = 369.6, and % 360 gives 9.6.
                previous += 360;
                previous = previous - OrientationSensor.getInstance().smoothingFactor * (previous - current);
                previous %= 360;
                return previous;
            }
        }
    }
}
