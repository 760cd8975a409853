package com.lorvodor.satfinder.prolite;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

/**
 * Used to track the device current location information and
 * last known location.  This also stores cached location in
 * the application preferences.
 */
public final class LocationTracker implements LocationListener
{
	/**
	 * Created eagerly. context, locationManager, prefs and looper must be assigned before
	 * startLocationUpdates, since loadLastLocation reads locationManager and prefs.
	 */
	private static LocationTracker instance = new LocationTracker();
	public static LocationTracker getInstance(){return instance;} 
	// android location manager
	LocationManager locationManager;
	// the context used for permission checks and dialogs
	Context context;
	// this holds the last known location (cached)
	Location lastLocation;
	// the looper that is doing the location queries
	Looper looper;
	// Does the user have wireless locations/network locations enabled
	boolean networkActive;
	// Does the user have GPS enabled
	boolean gpsActive;
	// used to store and manage location information such
	// lat-long and most recent Location cache object
	SharedPreferences prefs;
	// settings key used for manual lat and long stored in prefs
	private final String manualLatitudeKey = "manualLatitude";
	// settings key used for manual lat and long stored in prefs
	private final String manualLongitudeKey = "manualLongitude";
	// true or false indicator is the ui should use the manual
	// lat and long instead of one of the location providers
	private final String overrideLocationKey = "overrideLocation";
	// settings key used to store the last latitude of the user
	private final String lastLatitudeKey = "last_latitude";
	// settings key used to store the last longitude of the user
	private final String lastLongitudeKey = "last_longitude";
	// settings key used to store the last altitude of the user
	private final String lastAltitudeKey = "last_altitude";
	// name of the manual provider
	private final String manualProvider = "manual";
	// name of the shared preference provide e.g. last used 
	// cached provider.
	private final String cachedProvider = "cached";
	
	private LocationTracker(){}
	
	/* loads the last known location from android or from cache
	 * it is called from the startLocationUpdates method.
	 */
	void loadLastLocation()
	{
		// attempt to load the last known location from the network provider
		// as it is more likely recent and we can use this fast
		try
		{
			// The network fix is tried first, then GPS. Without permission the SecurityException
			// leaves the location null so the cache is used.
			lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// if network is null then try GPS
			if(lastLocation == null)
				lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		catch(SecurityException t)
		{
			Log.e("LocationTracker",t.getMessage());
			lastLocation = null;
		}
		// if we still have a null  then go for cached
		if(lastLocation == null){
			// The cached position is stored as float, so only about seven significant digits
			// survive.
			if(prefs.contains(lastLatitudeKey))
			{
				lastLocation = new Location(cachedProvider);
				lastLocation.setLatitude(prefs.getFloat(lastLatitudeKey, 0.0f));
				lastLocation.setLongitude(prefs.getFloat(lastLongitudeKey, 0.0f));
				lastLocation.setAltitude(prefs.getFloat(lastAltitudeKey, 0.0f));
			} else{
				// A "none" location sits at (0,0), which always triggers the manual override
				// below.
				lastLocation = new Location("none");
			}
		}
		// do we want to use a static location (i.e. manual location)
		// this is an alternative provider that the user has selected
		if( prefs.getBoolean(overrideLocationKey, false) || (lastLocation.getLatitude() == 0.0 && lastLocation.getLongitude() == 0.0)){
			// Applied when override is on or the position is exactly (0,0). With no manual values
			// saved it stays (0,0), which the camera view reports as no location.
			lastLocation.setLatitude( prefs.getFloat(manualLatitudeKey, 0.0f) );
			lastLocation.setLongitude( prefs.getFloat(manualLongitudeKey, 0.0f) );
			lastLocation.setProvider(manualProvider);
		}
	}
	
	/**
	 * Method use to start up the location tracking
	 */
	public void startLocationUpdates()
	{
		if(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			try {
				// Updates arrive at most every two minutes or after 100 metres. Each provider is
				// registered separately, so one failing does not stop the other.
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2 * 60 * 1000, 100, this, looper);
			} catch (Throwable t) {
				Log.e("LocationTracker", "Could not register to receive Network Location updates.");
				FirebaseCrash.report(t);
			}

			try {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2 * 60 * 1000, 100, this, looper);
			} catch (Throwable t) {
				Log.e("LocationTracker", "Could not register to receive GPS Location updates.");
				FirebaseCrash.report(t);
			}
		}
		// Runs even without permission, so the cache or manual position is still loaded.
		loadLastLocation();
	}
	
	// Called by android when the location has been found or changed
	public void onLocationChanged(Location location)
	{
		// if the user is overriding the location don't use android
		if(!prefs.getBoolean(overrideLocationKey, false)){
			// save the location
			this.lastLocation = location;
			// save the location so if a critical event occurs while they
			// dont have locations they can use the last known position
			SharedPreferences.Editor editor = prefs.edit();
			// longitude
			editor.putFloat(lastLongitudeKey,(float)this.lastLocation.getLongitude());
			// latitude
			editor.putFloat(lastLatitudeKey,(float)this.lastLocation.getLatitude());
			// altitude
			editor.putFloat(lastAltitudeKey,(float)this.lastLocation.getAltitude());
			// apply value changes asynchronously
			editor.apply();
		}
	}
	
	// method called if the user has disabled one of the providers
	public void onProviderDisabled(String provider){}
	
	// method called if the user has enabled a provide
	public void onProviderEnabled(String provider)
	{
		// if the user is overriding the location don't use android
		if(!prefs.getBoolean(overrideLocationKey, false))
		{
			// make sure we have location permission
			if(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
				// load the last known location if we got it
				Location knownLocation = locationManager.getLastKnownLocation(provider);
				// A null fix from the re-enabled provider keeps the current location.
				if(knownLocation != null)
					this.lastLocation = knownLocation;
			}
		}
		
	}
	
	// method called if the status of a provider changed
	public void onStatusChanged(String provider, int status, Bundle extras){}
	
	// called if the user has changed actual preferences
	SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
	    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	    	// if the change was specific to overriding or the manual location
	    	// check if we are overriding
	    	if(key.equals(overrideLocationKey) || key.equals(manualLatitudeKey) || key.equals(manualLongitudeKey))
	    	{
	    		// Updates lastLocation in place. With override off and a non-zero position the
	    		// change is ignored, and turning override off keeps the manual values until the
	    		// next onLocationChanged.
	    		if(prefs.getBoolean(overrideLocationKey, false) || (lastLocation.getLatitude() == 0.0 && lastLocation.getLongitude() == 0.0)){
	    			// update the last location
	    			lastLocation.setLatitude(LocationTracker.this.prefs.getFloat(manualLatitudeKey, 0.0f));
	    			lastLocation.setLongitude(LocationTracker.this.prefs.getFloat(manualLongitudeKey, 0.0f));
	    			lastLocation.setProvider(manualProvider);
	    		}
	    	}
	    }
	};
}
