package com.lorvodor.satfinder.prolite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lorvodor.satfinder.prolite.util.SatUtils;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class is responsible for displaying the satellites in the camera view.
 * It draws the base of the display (the outlines that show where each satellite is)
 * as well as the camera itself. It also handles pinch zoom and a double tap
 * that resets the scale.
 */
public final class SatCameraView extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * Degrees passed to setDisplayOrientation, 0..359. The picture callback uses it to decide
	 * whether width and height swap.
	 */
	private int displayOrientation;
	/**
	 * The last Surface rotation applied. drawOverlay compares it with the live rotation to
	 * re-apply the orientation.
	 */
	private int displayRotation;
	// Paint object used to draw to the screen
	private Paint paint;       
	// viewport width and height
	private int viewWidth;
	private int viewHeight;
	// viewport center
	private Point viewCenter;
	// Bitmap used to show a arrow when the satellite plot is outside the view
	private Bitmap arrowBitmap;
	// Camera object
	private Camera camera;
	// camera width height
	private int targetWidth;
	private int targetHeight;
	// camera error var
	private Throwable cameraError;
	// display orientation
	private Display display = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
	// string labels
	private final String networkLabel = getContext().getString(R.string.label_network);
	private final String azimuthLabel = getContext().getString(R.string.label_azim);
	private final String elevationLabel = getContext().getString(R.string.label_elev);
	private final String latitudeLabel = getContext().getString(R.string.label_lat);
	private final String longitudeLabel = getContext().getString(R.string.label_lon);
	private final String noneLabel = getContext().getString(R.string.label_none);
	private final String accuracyLabel = getContext().getString(R.string.label_accuracy);
	// Formatter used to for displaying real-time coordinates on the UI
	private DecimalFormat angleFormat = new DecimalFormat("0.00");
	// the size of a line for string drawing
	private int lineHeight;
	// last latitude and longitude from the gps or network
	private double lastLatitude;
	private double lastLongitude;
	// Handler used to post messages to the UI thread
	private Handler uiHandler;
	// set to true when something occurs that requires a recompute
	private boolean needsRecompute;
	// Date-Time stamp to use in the filename when saving screen shots
	private SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	// object that draws and maintains the sat plot
	private SatellitePath satellitePlot;
	// scale for azimuth movement
	private int azimuthScale = DEFAULT_MULTIPLIER;
	// scale for the elevation movement
	private int elevationScale = DEFAULT_MULTIPLIER;
	// default, maximum and minimum scale
	private static final int DEFAULT_MULTIPLIER = Main.dpToPx(14);
	/**
	 * Scale is in pixels per degree of difference between phone and satellite, limited to the
	 * range 8dp to 26dp.
	 */
	private static final int MAX_MULTIPLIER = Main.dpToPx(26);
	private static final int MIN_MULTIPLIER = Main.dpToPx(8);
	// sound id for the sound of the shutter
	private int shutterSoundId = 0;
	// shutter volume
	private int shutterVolume = 0;
	// sound pool used to play the shutter sound
	private SoundPool shutterSound;
	/**
	 * The magnetic accuracy warning is shown only within 15 seconds of this time.
	 */
	private long startTimeMillis = System.currentTimeMillis();
	
	// listener for when preferences are changed
	SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
	    // Only flags a rebuild, and the plot is recreated on the next draw. It is kept in a field
	    // because preferences hold listeners only weakly.
	    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	    	// if the satellite list preference changes we need to recompute the plot
	    	if(key.equals("satList"))
	    		needsRecompute = true;
	    }
	};
	
	// constructor
	public SatCameraView(Context context, int targetHeight, int targetWidth, ImageButton photoButton){
		// Note that height comes before width in the parameters.
		super(context);
		// Initialize anything that needs to be used in drawing
		// up-front in order to spend less time in onDraw
		this.targetHeight = targetHeight;
		this.targetWidth = targetWidth;
		// Initialize Handler object to communicate with the UI thread
        uiHandler = new Handler();
        // paint object used to draw to the canvas
		paint = new Paint();
		// stroke width of lines
		paint.setStrokeWidth(0.5f);
		// font family
		paint.setTypeface(Typeface.SANS_SERIF);
		// fill style
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		// enable anti-aliasing
		paint.setAntiAlias(true);
		// left align text
		paint.setTextAlign(Paint.Align.LEFT);
		// font size for all text
		paint.setTextSize(Main.dpToPx(16));
        // end caps of lines
		paint.setStrokeCap(Paint.Cap.ROUND);
		// determine line height
		Rect textBounds = new Rect();
		paint.getTextBounds("T", 0, 1, textBounds);
		// Line height is the height of "T" plus 30%. Example: 20px gives 26px.
		lineHeight = (int)( textBounds.height() + (textBounds.height()*.30) );
		// tell Android this view will be doing the drawing
		setWillNotDraw(false);
		// callback will be this class
		getHolder().addCallback(this);
		// create an image of the arrow bitmap
		arrowBitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.left);
		// add a click lister to the button on the overlay that can take a screen shot
		photoButton.setOnClickListener(new View.OnClickListener() {
			// used to determine last time a button was clicked
			// prevents spam clicking of the button
			long lastClick = 0;
			public void onClick(View v) {
				// get current time
				long now = System.currentTimeMillis();
				// Clicks within 1000 ms of the previous click are ignored. lastClick is updated on
				// every click, so a steady run of fast clicks keeps being ignored.
				if (now - lastClick > 1000 )
				{
					// take the picture in a separate thread
					new Thread() {
						// The picture is requested off the UI thread. If camera is null or
						// takePicture throws, the Throwable is caught and shown as a toast through
						// uiHandler.
						@Override
						public void run(){
							// try to save the screenshot
							try{
								// the callbacks that perform the saving of the
								// bitmap
								camera.takePicture(shutterCallback, null, pictureCallback);
							} catch (Throwable t) {
								// use a message if if exsists
								String message = t.getMessage() == null ? "": t.getMessage();
								Log.w("CameraView", message);
								// display a message to the UI thread if there was an error
								uiHandler.post(new Runnable() {
									public void run() {
										Toast.makeText(
												getContext(),
												getContext().getString(R.string.error_starting_preview, message),
												Toast.LENGTH_LONG
												).show();
									}});
							}
						}
					}.start();
				}
				// record the last click time
				lastClick =  now;
			}
		});
		// Used to access user preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// register a prefs listener to inform the camera view that prefs have
		// changed
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);
		// get the users preference for scale
		elevationScale = prefs.getInt("pixelMappingMultiplier", DEFAULT_MULTIPLIER);
		// Azimuth and elevation always share one saved value, so they never diverge.
		azimuthScale = elevationScale;
	}
	
	// the draw method called by Android when it needs to restore the surface
	@Override
	public void draw(Canvas canvas){
		// draw the overley with the camera preview
		drawOverlay(canvas,false);
	}
	
	// this method is used to let the camera preview be used in the draw method independently
	// or as part of a onDraw call for the screen shot
	public void drawOverlay(Canvas canvas, boolean suppressSuper)
	{
		// should we draw camera preview
		if(!suppressSuper)
			super.draw(canvas);
		// if the user has changed device orientation update the camera display orientation for
		// preview and picture rotation 
		if( displayRotation != display.getRotation() )
			updateDisplayOrientation();
		// get the pitch and azimuth 
		float elevation = OrientationSensor.getInstance().pitch;
		float azimuth = OrientationSensor.getInstance().azimuth;
		// check if we got a new fix from the network
		boolean locationUpdate = false;
		// is the location diff > .5 degrees
		if( Math.abs( LocationTracker.getInstance().lastLocation.getLatitude() - lastLatitude) > 0.5 )
			locationUpdate = true;
		// is the location diff > .5 degrees
		if( Math.abs( LocationTracker.getInstance().lastLocation.getLongitude() - lastLongitude) > 0.5 )
			locationUpdate = true;
		// update the lat long
		lastLatitude = LocationTracker.getInstance().lastLocation.getLatitude();
		// The comparison above is against the previous frame, not the position the plot was built
		// for, so only a jump of more than 0.5° between two frames triggers a rebuild.
		lastLongitude = LocationTracker.getInstance().lastLocation.getLongitude();
		// check to see if there were any alignment errors such as a unavailable camera or location sources
		if( cameraError != null || (lastLatitude == 0.0 && lastLongitude == 0.0)  || elevation < 0.0f ){ 
			paint.setColor(Color.RED); 
			// message ot display
			String warnMessage = "";
			// did the camerea have a problem
			if(cameraError != null){
				warnMessage = getResources().getString(R.string.error_initialising_camera);
			// did the user not have network and gps active
			}else if( lastLatitude == 0.0 && lastLongitude == 0.0 ) { 
				String provider;
				if (!LocationTracker.getInstance().networkActive)
					provider = noneLabel;
				else
					provider = networkLabel;
				// GPS wins over network when both are active. With neither active the none label
				// is shown.
				if (LocationTracker.getInstance().gpsActive)
					provider = "GPS";
				// show a message indicating there is no location yet
				warnMessage = getResources().getString(R.string.warning_location, provider);
			} else if ( elevation < 0.0f ) {
				paint.setColor(Color.YELLOW);
				warnMessage = getResources().getString(R.string.warning_elevation);
			}
			// display the error message
			Rect warnBounds = new Rect();
			paint.getTextBounds(warnMessage, 0, warnMessage.length(), warnBounds);
			int leftOffset = (viewWidth - warnBounds.width())/2;
			SatUtils.drawBand(Main.dpToPx(110) - lineHeight, viewWidth, Main.dpToPx(114), canvas,paint);
			canvas.drawText(warnMessage, leftOffset, Main.dpToPx(110), paint);
		}
		// draw the bottom stripe and status text
		paint.setColor(Color.GREEN);
		SatUtils.drawBand((viewHeight - lineHeight*2) - Main.dpToPx(5), viewWidth, viewHeight, canvas, paint);
		String status = azimuthLabel+" "+angleFormat.format(azimuth)+"° "+
				elevationLabel+" "+angleFormat.format(elevation)+"°";
		canvas.drawText(status, Main.dpToPx(2), (viewHeight - lineHeight) - Main.dpToPx(6), paint);
		status = latitudeLabel+" "+angleFormat.format(lastLatitude)+"° "+
				longitudeLabel + " "+angleFormat.format(lastLongitude)+"° "+
				" (" + LocationTracker.getInstance().lastLocation.getProvider() + ")";
		canvas.drawText(status, Main.dpToPx(2), viewHeight - Main.dpToPx(4), paint);

		// If the magnetic field sensor is imprecise for the first 15 seconds of use,
		// we should warn the user that we can be more accurate. We should also
		// not bug the user after that to avoid repetition since the warning is
		// non-modal.
		long runSeconds = 15;

		// The accuracy notice appears only while accuracy is below 3 and within 15 seconds of
		// construction.
		if(OrientationSensor.getInstance().accuracy < 3
				&& System.currentTimeMillis() - startTimeMillis < runSeconds*1000)
		{
			String cal = accuracyLabel+" "+OrientationSensor.getInstance().accuracyLabel;
			paint.setColor(Color.YELLOW);

			// draws a horizontal strip that will display the message
			SatUtils.drawBand(
					(viewHeight - lineHeight*2) - Main.dpToPx(4) - lineHeight - Main.dpToPx(4), 
					viewWidth, 
					(viewHeight - lineHeight*2) - Main.dpToPx(5), canvas,paint);
			canvas.drawText(cal, Main.dpToPx(2), (viewHeight - lineHeight*2) - Main.dpToPx(8), paint);
			// Puts back the same opaque green used for the status band.
			paint.setColor(Color.GREEN);
		}

		// update the plot object if the location has changed an update is needed
		if(satellitePlot == null || locationUpdate || needsRecompute)
		{
			needsRecompute = false;
			// The scales are passed in when the plot is built, so any scale change must set
			// needsRecompute for it to show.
			satellitePlot = new SatellitePath(lastLatitude, lastLongitude, paint, azimuthScale, elevationScale);
		}

		// dont display the sat plot if everything is not ready
		if(satellitePlot.firstAzEl == null){
			// show a warning that there arent any visible satellites
			paint.setColor(Color.YELLOW);
			String warnMessage = getResources().getString(R.string.warning_no_satellites);
			Rect warnBounds = new Rect();
			paint.getTextBounds(warnMessage, 0, warnMessage.length(), warnBounds);
			int leftOffset = (viewWidth - warnBounds.width())/2;
			SatUtils.drawBand(Main.dpToPx(170) - lineHeight, viewWidth, Main.dpToPx(174), canvas,paint);
			canvas.drawText(warnMessage, leftOffset, Main.dpToPx(170), paint);
		} else {
			// get the difference between the satellite azimuth and the phone azimuth
			double offsetX = azimuth - satellitePlot.firstAzEl.azimuth;
			// adjust for the southern hemisphere
			if ( lastLatitude < 0.0 )
			{
				// fold both azimuths into the 0..180 range
				float adjAzimuth = azimuth;
				// Southern hemisphere handling: each azimuth above 180 is mirrored to 360 minus
				// itself. When both are on the same side of 180 a plain difference is used.
				// Otherwise the mirrored values are added, negated when the phone is past 180
				// since the satellite then lies to its right. Example: phone 350, satellite 10
				// gives 10 and 10, so the offset is -20. An azimuth of exactly 180 always takes
				// the mirrored branch.
				double adjHeading = satellitePlot.firstAzEl.azimuth;
				if(azimuth > 180)
					adjAzimuth = 360 - azimuth;
				if(satellitePlot.firstAzEl.azimuth > 180)
					adjHeading = 360 - satellitePlot.firstAzEl.azimuth;
				// can do a straight subtraction here if both are on the same side
				if( (azimuth > 180 && satellitePlot.firstAzEl.azimuth > 180.0) || (azimuth < 180 && satellitePlot.firstAzEl.azimuth < 180.0) )
					offsetX = azimuth - satellitePlot.firstAzEl.azimuth;
				else 
					offsetX = (azimuth > 180 ? -1 : 1) * Math.abs( -adjAzimuth - adjHeading );
			}
			// get the diff for elevation
			double offsetY = (elevation - satellitePlot.firstAzEl.elevation);
			// scale the diff using the scale
			offsetY *= elevationScale;
			// scale the diff using the scale
			offsetX *= azimuthScale;
			// adjust the offsets so that the plot is aligned with the camera
			offsetY = (viewCenter.y-satellitePlot.maxHeight)+offsetY;
			// offsetX is the degree difference times azimuthScale, in pixels, measured from the
			// center. Example: phone 182°, satellite 180°, scale 14dp gives a shift of 28dp to the
			// left. Elevation moves the plot the same way on the vertical axis, relative to
			// maxHeight above the center.
			offsetX = viewCenter.x-offsetX;
			// create a offset point from the computed offsets
			Point plotPosition = new Point( (int)(offsetX),(int)(offsetY) );
            // save the current state of the canvas to support rotating the plot 
			canvas.save();
			// rotation values in degrees
			int rotationDegrees = 0;
			// Canvas rotation runs opposite to the display rotation (90 maps to 270), and the
			// sensor roll is subtracted. Any value outside the four cases leaves 0.
			switch (displayRotation) {
			    case Surface.ROTATION_0: rotationDegrees = 0; break;
			    case Surface.ROTATION_90: rotationDegrees = 270; break;
			    case Surface.ROTATION_180: rotationDegrees = 180; break;
			    case Surface.ROTATION_270: rotationDegrees = 90; break;
			}
			// rotate the canvas around the view center by the display rotation and the roll
			canvas.rotate(rotationDegrees + OrientationSensor.getInstance().roll * -1.0f, viewCenter.x, viewCenter.y );
			// move the canvas into position 
			canvas.translate(plotPosition.x, plotPosition.y );
			// draw the sat plot
			satellitePlot.draw(canvas);
			// return the canvas to its origional state
			canvas.restore();
			// if the elevation is in the visible positive range
			if(elevation > 0f){
				// save the state (we need to do this, especially when changing matrix states
				// e.g. rotate and scale.  This will always restore the canvas
				// to it's original state
				canvas.save();
				// create a new matrix object used to transform bitmaps
				Matrix matrix = new Matrix();
				// if the sat plot is left of the visible range
				// draw the left arrow
				if((plotPosition.x + satellitePlot.lastX) < 0)
				{
					// the left arrow
					canvas.translate(Main.dpToPx(5), viewHeight / 2 - this.arrowBitmap.getHeight() / 2);
					// preform the draw
					canvas.drawBitmap(arrowBitmap, matrix, null);
				} else if( plotPosition.x > viewWidth ) {
					// 180 degeree rotate for the right arrow
					matrix.postRotate(180f,(this.arrowBitmap.getWidth()/2),(this.arrowBitmap.getHeight()/2));
					// the offsets for the rotated bitmap are different
					canvas.translate((viewWidth - this.arrowBitmap.getWidth())-Main.dpToPx(5), viewHeight / 2 - this.arrowBitmap.getHeight() / 2);
					// draw transformed bitmap
					canvas.drawBitmap(arrowBitmap, matrix, null);
				}
				// return the canvas to its original state
				canvas.restore();
			}
		}
		// draw the cross hair for the camera
		paint.setColor(Color.RED);
		paint.setStrokeWidth(Main.dpToPx(2));
		int crossWidth = Main.dpToPx(12);
		int crossWidthSpace = Main.dpToPx(3);
		// left of center
		canvas.drawLine(viewCenter.x-crossWidth, viewCenter.y, viewCenter.x-crossWidthSpace, viewCenter.y, paint);
		// right of center
		canvas.drawLine(viewCenter.x+crossWidthSpace, viewCenter.y, viewCenter.x+crossWidth, viewCenter.y, paint);
		// top of center
		canvas.drawLine(viewCenter.x, viewCenter.y-crossWidth, viewCenter.x, viewCenter.y-crossWidthSpace, paint);
		// bottom of center
		canvas.drawLine(viewCenter.x, viewCenter.y+crossWidthSpace, viewCenter.x, viewCenter.y+crossWidth, paint);
		// restore line width for strings
		paint.setStrokeWidth(0.5f);
	}
	
	/**
	 * cameraError is cleared on each new surface. If open or setPreviewDisplay fails, the error is
	 * kept and camera may be left null, which surfaceChanged checks.
	 */
	public void surfaceCreated(SurfaceHolder surfaceHolder)
	{
		try 
		{
			// start the camera
			cameraError = null;
			// get a camera object from Android
			camera = Camera.open();
			// since the preview is done with Android's hardware we should
			// assign a display to it
			camera.setPreviewDisplay(surfaceHolder);
		}
		catch (Throwable t)
		{
			cameraError = t;
		}
	}

	/**
	 * View size and center are stored before the camera check, so the overlay still has valid
	 * dimensions when the camera failed to open.
	 */
	public void surfaceChanged(SurfaceHolder holder,  int format,  int w,  int h)
	{   
		// save the view window
		viewWidth = w;
		viewHeight = h;
		// find the center of the preview window
		viewCenter = new Point(viewWidth/2,viewHeight/2);
		// set the camera parameters
		if(camera != null)
		{
			// try to set the resolution of the camera preview
			try {
				// get the camera parameters
				Camera.Parameters cameraParameters = camera.getParameters();
				// find the best size for the parameters requested
				Camera.Size bestSize = SatUtils.findBestSize( cameraParameters.getSupportedPreviewSizes(), targetWidth, targetHeight );
				// set the preview size
				cameraParameters.setPreviewSize(bestSize.width, bestSize.height );
				// set the camera parameters
				camera.setParameters(cameraParameters);
			} catch (Throwable t) {
				// log a message
				Log.w("CameraView",t.getMessage() != null ? t.getMessage() : "Error setting preview params");
				// report the error
				FirebaseCrash.report(t);
			}
			// try to set the resolution of the camera picture
			try {
				// get the camera parameters
				Camera.Parameters cameraParameters = camera.getParameters();
				// find the best size for the parameters requested
				Camera.Size bestSize = SatUtils.findBestSize( cameraParameters.getSupportedPictureSizes(), targetWidth, targetHeight );
				// set the camera parameters
				cameraParameters.setPictureSize(bestSize.width, bestSize.height );
				// set the camera parameters
				camera.setParameters(cameraParameters);
			} catch (Throwable t) {
				// log a message
				Log.w("CameraView",t.getMessage() != null ? t.getMessage() : "Error setting picture params");
				// report the error
				FirebaseCrash.report(t);
			}
            // update the camera orientation
			updateDisplayOrientation();
			// try to start the camera preview
			try {
				camera.startPreview();
			} catch (Throwable t) {
				String message = t.getMessage() == null ? "": t.getMessage();
				Log.w("CameraView", message);
				// display a message if there was an error
				Toast.makeText(
						getContext(),
						getContext().getString(R.string.error_starting_preview, message),
						Toast.LENGTH_LONG
					).show();
				// Recording the error makes drawOverlay show the camera warning on every frame.
				cameraError = t;
				FirebaseCrash.report(t);
			}
		}
	}
	

	/**
	 * Sets the preview rotation from camera 0's mounting angle and the screen rotation. Example: a
	 * back camera at 90 with ROTATION_90 gives (90 - 90 + 360) % 360 = 0. A front camera at 270
	 * with ROTATION_0 gives 270, which is then mirrored to 90.
	 */
	private void updateDisplayOrientation()
	{
        try
        {
        	Camera.CameraInfo info = new Camera.CameraInfo();
        	Camera.getCameraInfo(0, info);

        	int degrees = 0;
        	// displayRotation is stored before setDisplayOrientation can throw. That way a failure
        	// there does not make drawOverlay call this again on every frame.
        	displayRotation = display.getRotation();

        	switch(displayRotation)
        	{
        		case Surface.ROTATION_90:  degrees=90;  break;
        		case Surface.ROTATION_180: degrees=180; break;
        		case Surface.ROTATION_270: degrees=270; break;
        		case Surface.ROTATION_0: break;
        	}

        	// front-facing
        	if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        	    displayOrientation = (info.orientation + degrees) % 360;
        	    displayOrientation = (360 - displayOrientation) % 360;  // compensate the mirror
        	} else {  // back-facing
        	    displayOrientation = (info.orientation - degrees + 360) % 360;
        	}
        	camera.setDisplayOrientation(displayOrientation);
        }
        catch(Throwable t)
        {
        	FirebaseCrash.report(t);
        }
	}
	
	/**
	 * Any failure while stopping or releasing the camera, including a null camera, is ignored.
	 */
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		try 
		{
			camera.stopPreview();
			camera.release();
		} catch (Throwable t){}
		
		if (shutterSound != null){
			shutterSound.release();
			shutterSound = null;
		}
	}
	
	private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback()
	{
	    // The SoundPool is created lazily. surfaceDestroyed releases it and sets it to null, so it
	    // is rebuilt on the next shutter.
	    public void onShutter(){
	    	if(shutterSound == null){
	    		shutterSound = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
	    		shutterSoundId = shutterSound.load(getContext(), R.raw.camera_click, 1);
	    	    AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
	    	    shutterVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
	    	}
	    	shutterSound.play(shutterSoundId, shutterVolume, shutterVolume, 1, 0, 1.0f);
	    }
	};
	
	/**
	 * Saves the picture together with the overlay as a JPEG in the public pictures directory.
	 */
	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback()
	{
	    // Builds a screen-sized image: the rotated photo first, then the overlay with
	    // suppressSuper so the live preview is not drawn into it.
	    public void onPictureTaken(byte [] jpegData, Camera currentCamera)
	    {
	        if (jpegData != null)
	        {
	        	try
	        	{
	    	        // create a output bitmap object that ahs a resolution that matches the screen
	        		Bitmap outputBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
	        		// read the input jpeg into a bitmap object
	        		Bitmap jpegBitmap = BitmapFactory.decodeByteArray (jpegData, 0, jpegData.length);
	        		// the x and y scale to match photo to screen
	        		float outScaleX = (displayOrientation==0 || displayOrientation==180) ? viewWidth : viewHeight;
	                // Scale targets are swapped for 90 and 270 because scaling happens before
	                // rotation. Example: a 1080x1920 view with displayOrientation 90 and a
	                // 1920x1080 JPEG gives targets 1920 and 1080, so both factors are 1 and the
	                // rotated result is 1080x1920.
	                float outScaleY = (displayOrientation==0 || displayOrientation==180) ? viewHeight : viewWidth;
	        		// determine scale if in landscape mode on the phone.
	                float scaleFactorX = outScaleX / jpegBitmap.getWidth(); 
	        		float scaleFactorY = outScaleY / jpegBitmap.getHeight(); 
					// fist we transform the image to match the screen size
	                // photo might have a inverse scale and match the screen
	                // on one but not the other.
	                Matrix scaleMatrix = new Matrix();
	                // Order matters here: scale in the sensor's frame first, then rotate by the
	                // same degrees the preview uses, so the photo lines up with the overlay drawn
	                // on top.
	                scaleMatrix.postScale(scaleFactorX,scaleFactorY);
	                // rotate the photo by the camera display orientation
	                // so that it matches the screen
	        		scaleMatrix.postRotate(displayOrientation);
					// create a rotated bitmap
	        		Bitmap orientedBitmap = Bitmap.createBitmap(jpegBitmap, 0, 0, jpegBitmap.getWidth(), jpegBitmap.getHeight(), scaleMatrix, true);
	        		// done with this
					jpegBitmap.recycle();
	        	    // create a 2d drawing context for the screen shot
	        	    Canvas photoCanvas = new Canvas(outputBitmap);
	        	    // first draw the jpeg (and its rotation)
	        	    photoCanvas.drawBitmap(orientedBitmap, 0.0f, 0.0f, null);
					// now draw the overlay
	        	    drawOverlay(photoCanvas,true);
	        	    orientedBitmap.recycle();
	        		// get the directory to save in external pictures (e.g. /mnt/sdcard/Pictures)
	        		File saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
					// the file will have a name like SatFinder_2014-02-03-14-40-53.jpg for a screenshot
	        		File photoFile = new File(saveDir,"SatFinder_"+fileNameFormat.format(new Date())+".jpg");
	        		// create the directory /mnt/sdcard/Pictures
	        		saveDir.mkdirs();
	        		// create a file output stream to the new file, closed even when writing fails
	        		try (FileOutputStream photoStream = new FileOutputStream(photoFile)) {
	        			// transform the drawing into a jpeg
	        			outputBitmap.compress(Bitmap.CompressFormat.JPEG, 100, photoStream);
	        		}
	        		// release object resources
	        		outputBitmap.recycle();
	        	    // scan for files so gallery or media player can see new image
	        	    MediaScannerConnection.scanFile(getContext() ,new String[]{photoFile.getAbsolutePath()}, null, null);
	            	// create the toast message
	        		Toast.makeText(getContext(),
	        			getContext().getString(R.string.message_picture_available, photoFile.getAbsolutePath()),
	        			Toast.LENGTH_SHORT).show();
	        	}
	        	catch (Throwable t)
	        	{
	        		// use a message if if exsists
					String message = t.getMessage() == null ? "": t.getMessage();
					// Posted through uiHandler so the toast is shown from the UI thread.
					Log.w("CameraView", message);
					// display a message to the UI thread if there was an error
					uiHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(
								getContext(),
								getContext().getString(R.string.error_saving_picture, message),
								Toast.LENGTH_LONG
							).show();
					}});
	        	}
	        }
	        // restart the preview after the picture
	        try{
	            // Restarted whether or not saving worked, since the camera preview stops after
	            // takePicture. A null jpegData skips the save but still reaches this point.
	            currentCamera.startPreview();
	        }
	        catch(Throwable t)
	        {
	        	String message = t.getMessage() == null ? "": t.getMessage();
				Log.w("CameraView", message);
				// display a message to the UI thread if there was an error
				uiHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(
								getContext(),
								getContext().getString(R.string.error_starting_preview, message),
								Toast.LENGTH_LONG
							).show();
				}});
	        }
	    }
	};
	
	long lastTapTime;
	
	int pinchActive = 0;
	// this is the current distance between fingers when the pinch stard it is the baseline
	double pinchStartDistance = 0;
	int tapCount = 0;
	
	/**
	 * This method handles pinch zoom and a double tap, which resets the scale.
	 */
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
    	// Every ACTION_UP counts as a tap, including the end of a pinch. A second tap within 800
    	// ms resets both scales to the default and saves them. A slower second tap starts a new
    	// count.
    	if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP){
    		tapCount++;
    		if(tapCount == 1)
    			lastTapTime = System.currentTimeMillis();
    		else if ( tapCount == 2){
    			if( (System.currentTimeMillis() - lastTapTime) <= 800)
    			{
    				elevationScale = DEFAULT_MULTIPLIER;
    				azimuthScale = DEFAULT_MULTIPLIER;
    				// tell the system to recalculate the plot
    				needsRecompute = true;
    				// save the new values in application prefs
    				PreferenceManager.getDefaultSharedPreferences(getContext())
    					.edit()
    					.putInt("pixelMappingMultiplier",azimuthScale)
    					.apply();
    				tapCount = 0;
    				return true;
    			}else {
    				tapCount = 1;
    				lastTapTime = System.currentTimeMillis();
    				return true;
    			}
    		}
    		// finger up so the pinch ends
    		pinchActive = 0;
    		return true;
    	}
    	// manage the second point down
        if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN)
        {
        	// record the distance between the two pinched fingers
            pinchStartDistance = getFingerSpacing(event);
            // A start distance of 10px or less never activates the pinch. This keeps the ratio
            // below from dividing by a tiny or zero baseline, and getFingerSpacing returns 0 when
            // fewer than two pointers are present.
            if (pinchStartDistance > 10f) 
            	pinchActive = 1;
            return true;
        }
        //end finger down
        if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)
        {
        	// finger up so clear the distance
			pinchActive = 0;
			return true;
		}
		//if there is a two finger drag
		if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE)
		{
		    if (pinchActive == 1) 
		    {
		    	// get the distance between the two fingers
		    	double currentFingerDist = getFingerSpacing(event);
		    	if (currentFingerDist > 10f){
		    		// Each MOVE event changes the scale by exactly one pixel per degree, whatever
		    		// the size of the ratio. Only its direction against the start distance counts,
		    		// and the result is clamped to MIN_MULTIPLIER..MAX_MULTIPLIER. Example: 40
		    		// while spreading becomes 41.
		    		double amount = currentFingerDist/pinchStartDistance;
		    		// determine if the user is trying to pinch or spread for zoom
		    		int direction = (amount > 1)? 1 : -1;
		    		// find a value to change the zoom
		    		float multiplier = azimuthScale + direction;
		    		// make sure they dont use too little or too much
					if (multiplier > MAX_MULTIPLIER) {
		    			azimuthScale = MAX_MULTIPLIER;
		    		}else if (multiplier < MIN_MULTIPLIER) {
		    			azimuthScale = MIN_MULTIPLIER;
		    		} else {
		    			azimuthScale  = (int)multiplier;
		    		}
					// keep them in sync
					elevationScale = azimuthScale;
					// force a recompute
					needsRecompute = true;
		    		// update state file
		    		PreferenceManager.getDefaultSharedPreferences(getContext())
		    			.edit()
		    			.putInt("pixelMappingMultiplier",azimuthScale)
		    			.apply();
		    	}
		    }
			return true;
		}
		
		return true;
	}

    /**
     * Determine the space between the first two fingers
     */
    private static double getFingerSpacing(MotionEvent event) {
            // Fewer than two pointers gives 0, which is below both 10px thresholds.
            if(event.getPointerCount() < 2) return 0.0;
            float dx = event.getX(0) - event.getX(1);
            float dy = event.getY(0) - event.getY(1);
            return Math.sqrt(dx * dx + dy * dy);
    }
}
