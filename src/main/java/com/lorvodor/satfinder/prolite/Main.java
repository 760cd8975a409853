/*
 * Runs the camera screen. onCreate applies the saved satellite choice to the shared catalogue,
 * hands the system managers, the preferences and the main looper to the LocationTracker and
 * OrientationSensor singletons, builds the SatCameraView and asks for any missing permissions.
 * onResume starts location updates, registers the sensor for magnetometer and accelerometer
 * events, and starts a redraw loop. onPause undoes all three. The singletons must be filled in
 * onCreate before onResume uses them. Sensor events and redraws both go through the one UI
 * handler, so they run one at a time on that thread.
 */
package com.lorvodor.satfinder.prolite;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.lorvodor.satfinder.prolite.util.ListPreferenceMultiSelect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start activity: the camera preview with the satellite overlay, fed by the location
 * tracker and the orientation sensor while the activity is in front.
 */
public final class Main extends Activity
{
	// asked for at start when not granted
	private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	// time between two redraws of the overlay, in milliseconds
	private static final int REDRAW_MILLIS = 40;
	// handler of the UI thread
	private final Handler handler = new Handler();
	// the camera preview with the overlay
	SatCameraView cameraView;
	/**
	 * Kept so that onResume and onPause register and remove the same listeners that onCreate
	 * prepared.
	 */
	private LocationManager locationManager;
	private SensorManager sensorManager;

	// redraws the overlay continuously so that it follows the phone
	private final Runnable redraw = new Runnable()
	{
		public void run()
		{
			cameraView.invalidate();
			// Reposts itself, so the loop runs until onPause removes it; 40 ms gives about 25
			// redraws a second.
			handler.postDelayed(this, REDRAW_MILLIS);
		}
	};

	/**
	 * Pixels for dp at the screen's density. Static, since SatCameraView's constants call it
	 * before any activity exists.
	 */
	static int dpToPx(int dp)
	{
		// At an xhdpi density of 2.0, 10 dp becomes 20 px; Math.round takes fractional densities
		// to the nearest pixel.
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// the saved satellite choice; with none saved every satellite is enabled
		String satList = prefs.getString("satList", null);
		// Each saved value is compared with String.valueOf of a longitude, the same text
		// Satellite.getValues offers, so a saved "19.2" matches the 19.2f entry; when satList is
		// null the check short-circuits and chosen is never consulted.
		List<String> chosen = Arrays.asList(ListPreferenceMultiSelect.splitValues(satList));
		for (Satellite satellite : Satellite.getMap().values())
			satellite.enabled = satList == null || chosen.contains(String.valueOf(satellite.longitude));

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		LocationTracker tracker = LocationTracker.getInstance();
		tracker.context = this;
		tracker.locationManager = locationManager;
		tracker.prefs = prefs;
		tracker.looper = getMainLooper();
		// The provider states are read once here, at creation.
		tracker.networkActive = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		tracker.gpsActive = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// Lets the tracker react to later settings changes, such as the manual location and its
		// override, while the activity runs.
		prefs.registerOnSharedPreferenceChangeListener(tracker.prefsListener);
		// Posted rather than run, so the prompt starts only after onCreate has returned.
		handler.post(new LocationPrompt(tracker, handler));

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		OrientationSensor sensor = OrientationSensor.getInstance();
		sensor.context = this;
		sensor.sensorManager = sensorManager;
		sensor.looper = getMainLooper();
		sensor.handler = handler;
		// The sensor gets the three labels as text so it can show the one that matches each
		// reading's accuracy.
		sensor.defaultAccuracyLabel = getString(R.string.accuracy_low);
		sensor.mediumAccuracyLabel = getString(R.string.accuracy_medium);
		sensor.highAccuracyLabel = getString(R.string.accuracy_high);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The display's height is passed before its width; the photo button is handed in so the
		// view can drive it.
		cameraView = new SatCameraView(this, metrics.heightPixels, metrics.widthPixels, (ImageButton) findViewById(R.id.photo));
		((ViewGroup) findViewById(R.id.camera)).addView(cameraView);
		findViewById(R.id.settings).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(new Intent(Main.this, Preferences.class));
			}
		});

		// asked once at start, not again when a grant has restarted the activity
		List<String> missing = new ArrayList<String>();
		// Collects only the permissions not yet granted, so the request never repeats a granted
		// one.
		for (String permission : PERMISSIONS)
			if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
				missing.add(permission);
		if (savedInstanceState == null && !missing.isEmpty())
			ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// the camera opens with a new surface and the location updates at resume, so a grant
		// starts the activity again
		for (int result : grantResults)
			if (result == PackageManager.PERMISSION_GRANTED)
			{
				// One grant is enough to restart; the return keeps recreate from running twice
				// when several permissions are granted, and nothing happens if all were denied.
				recreate();
				return;
			}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		LocationTracker.getInstance().startLocationUpdates();
		OrientationSensor sensor = OrientationSensor.getInstance();
		// Passing the handler delivers the events on the UI thread, the same thread that runs the
		// redraw loop.
		sensorManager.registerListener(sensor, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME, handler);
		sensorManager.registerListener(sensor, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME, handler);
		handler.post(redraw);
	}

	@Override
	protected void onPause()
	{
		// Unregistering the sensor with no sensor given removes it from both the magnetometer and
		// the accelerometer.
		handler.removeCallbacks(redraw);
		sensorManager.unregisterListener(OrientationSensor.getInstance());
		locationManager.removeUpdates(LocationTracker.getInstance());
		super.onPause();
	}
}
