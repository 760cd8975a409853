package com.lorvodor.satfinder.prolite;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

/**
 * When no location is known and location permission is granted, this
 * shows a dialog two seconds later that offers to open the location settings.
 */
final class LocationPrompt implements Runnable
{
	// handler on which the dialog is posted
	final Handler handler;
	// the active location tracker
	final LocationTracker tracker;
    LocationPrompt(LocationTracker tracker, Handler handler){
    	this.tracker = tracker;
    	this.handler = handler;
    }
	
	// task to run on UI thread
	@Override
	public void run()
	{
		// if we have no location active and we have permission
		if((tracker.lastLocation.getLatitude() == 0.0 && tracker.lastLocation.getLongitude() == 0.0)
				&&  ActivityCompat.checkSelfPermission(tracker.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			// The condition is checked once, when this runs. The dialog still appears two seconds
			// later even if a location arrives in between.
			handler.postDelayed(new Runnable(){
				@Override
				public void run()
				{
					// tracker.context is used as the dialog's context and to launch the settings
					// screen.
					AlertDialog.Builder locationDialog = new AlertDialog.Builder(tracker.context)
            		.setTitle(R.string.dialog_enable_location_title)
            		.setMessage(R.string.dialog_enable_location);

					locationDialog.setPositiveButton(
							R.string.button_loc_services,
						    new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int whichButton) {
						            // go to the location setting screen
						        	tracker.context.startActivity(new Intent (Settings.ACTION_LOCATION_SOURCE_SETTINGS), null);
						        }
						    });

					// A null listener means cancel only dismisses the dialog.
					locationDialog.setNegativeButton(R.string.button_cancel, null);

					locationDialog.show();
				}
			}, 2000);
		}
	}
}
