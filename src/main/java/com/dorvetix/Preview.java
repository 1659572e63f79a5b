/*
 * Shows the camera preview, applies camera settings read from shared preferences, and takes JPEG
 * pictures tagged with sensor and location readings. A shot runs from snap or snapImmediate
 * through onAutoFocus to takePicture, which snapshots sensors into currentSensorData and writes
 * EXIF GPS parameters, and then to onPictureTaken. That callback writes the JPEG and hands a
 * ContentValues record to a background thread, which inserts it into a content provider, writes an
 * XML file, beeps and may start HDImageService. The flags bSnapShotComplete and bSnapShotPending,
 * shared by these callbacks, admit only one shot at a time. Sequences are started by handing this
 * view to ContinuousSnapShot or ContinuousGPSSnapShot, and stop releases the camera and the
 * location and sensor sources.
 */
package com.dorvetix;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

// ----------------------------------------------------------------------

public class Preview extends SurfaceView implements
		SurfaceHolder.Callback, Camera.ShutterCallback, Camera.PictureCallback, Camera.AutoFocusCallback, Camera.ErrorCallback{
	
	SurfaceHolder mHolder;
	Camera mCamera;
	String filePath = null; 
	/**
	 * Set by startContinuousSnapShot and cleared by stopContinuousSnapShot or a failed image
	 * write; while set, onAutoFocus shoots even when focus fails, and pictures take sequenceName.
	 */
	boolean bContinuousSnapShot = false;
	boolean bSnapShotComplete = true;
	boolean bSnapShotPending = false; 	
	boolean bPreviewRunning = false; 
	/**
	 * Set by onError while a shot is pending, so that the next onPictureTaken discards its data
	 * and clears the flag instead of saving.
	 */
	boolean bCameraError = false; 	
	/**
	 * Set by focus() so that the next onAutoFocus only clears it and takes no picture.
	 */
	boolean bFocusOnly = false;
	String sequenceName = "";
	/**
	 * Zero outside a sequence; onPictureTaken increments it before use, so the first picture of a
	 * sequence gets number 1.
	 */
	int sequenceNumber = 0;
	String IMEI = "";
	SharedPreferences preferences = null;

	//camera parameters
	boolean bCheckBoxImagePromptForSave = true;
	boolean bCheckBoxImageNightshotMode = false;
	int ImageQuality = 90;
	String ImageComment = "";
	int SequenceTimeInterval = 5;
	int SequenceGPSDistance = 100;
	String ImageEffects = Camera.Parameters.EFFECT_NONE;
	String ImageSize = "large";
	String ImageWhiteBalance = Camera.Parameters.WHITE_BALANCE_AUTO;
	String ImageNightshotMode = "false";
	String CameraFlash = Camera.Parameters.FLASH_MODE_AUTO;
	String CameraFocus = Camera.Parameters.FOCUS_MODE_AUTO;
	String CameraZoom = "0";
	String SequenceMode = "Time Interval";
	/**
	 * Chosen by getPictureSizes; while null, setCameraParameters leaves the camera's picture size
	 * unchanged.
	 */
	Camera.Size pictureSize = null;
	int screenWidth = 480;
	int screenHeight = 320;
	
	GPS mGPS = null;
	NetworkLocation nL = null;
	CurrentSensorData currentSensorData = null;

	Context context = null; 
	
	// time of last shot
	long timeLastShot = 0; 
	
	// callback to post toast messages
	ToastCallBack tcb = null;

	// sensors
	g1Sensor mG1s = null;
	String SDCardPath = null;
	boolean bZoomSupported = false;
	int maxZoom = 0;

    /**
     * Per-picture working values filled in onPictureTaken; cv is a new object for each picture, so
     * the save thread's reference is not changed by the next shot.
     */
    String dateTimeString = null;
    String fileName = null;
    String seqName = null; 
    int seqNo = 0;
    ContentValues cv = null;

	/**
	 * Creates the location and sensor sources once; they live until stop(), and
	 * getCurrentSensorData needs all three.
	 */
	Preview(Context _context, OrientationCallBack _ocb, String _IMEI, ToastCallBack _tcb, int _screenWidth, int _screenHeight) {
		super(_context);

		context = _context;
		
		SDCardPath = Environment.getExternalStorageDirectory().getAbsolutePath(); 
		// Ends in a separator, so onPictureTaken appends the bare file name.
		filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator 
				+ Constants.PathImages + File.separator;

		
		preferences = _context.getSharedPreferences("com.dorvetix", Context.MODE_PRIVATE);

		tcb = _tcb;
		
		IMEI = _IMEI;
		
		screenWidth = _screenWidth;
		screenHeight = _screenHeight;
		
		// Gps
		mGPS = new GPS(_context,0);

		// Network Location
		nL = new NetworkLocation(_context,0);

	    // g1 sensors
		mG1s = new g1Sensor(_context, _ocb, mGPS, this, getFloatValue(preferences.getString("SensorRollAdjust", "0")));
		// The roll adjustment is stored as a string preference; an unparsable value becomes 0
		// through getFloatValue.
		if (mG1s != null && mG1s.sensorAvailable()) mG1s.startSensor();
		
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = getHolder();
		mHolder.addCallback(this);
		// Push-buffer surfaces are what the camera preview draws into on the Android versions this
		// Camera API targets.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		preferences.edit().putInt("jpeg-thumbnail-width", screenWidth).commit();
		preferences.edit().putInt("jpeg-thumbnail-height", screenHeight).commit();

	}
	
	/**
	 * Uses a fixed sequence name and goes straight to the end-of-sequence step, which resets
	 * numbering and starts HDImageService for that name.
	 */
	public void startTest() {
		//test 
		sequenceName = "dorvetix_000000000000000_1235525947227";
		notifyContinuousSnapShotCompleted();
	}


	/**
	 * Opens the camera and binds it to the surface; the preview itself starts in surfaceChanged.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		try {
		        mCamera= Camera.open(); 

		        mCamera.setPreviewDisplay(holder);

		} catch (Exception e) {
			e.printStackTrace();
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.i("Preview Camera.open() Exception ", e.toString());
			}
		    // Releasing and nulling the camera here makes the null checks in the other methods
		    // skip camera work after a failed open.
		    if (mCamera != null) {
		        mCamera.release();
		        mCamera = null;
		    }
			if (tcb != null)tcb.postToastMessage("Unable to open Camera, please exit and try again...");

		}
	}

	
	/**
	 * Losing the surface ends any sequence and releases the camera, the location sources and the
	 * sensors.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) { 
		// stop surface
		stop();

	}



	// set preview size & parameters in here.
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) { 
		
		// The reported size w x h is not applied; the preview keeps the camera's current preview
		// size.
		if (mCamera != null) {
			 Camera.Parameters parameters = mCamera.getParameters();
			 if (System.getProperty("DEBUG", "0").equals("1")) {
			     Log.i("Preview Camera.getParameters(): ", parameters.flatten());
			 }
						 			
			 try {
			        mCamera.startPreview();
				    mCamera.setErrorCallback(this);	 
				    // Opens setParameter for use; before this point its calls are ignored.
				    bPreviewRunning = true;
				    
					//must set parameters after setting preview on
					reloadParameters();
				    
			 } catch (Exception e) {
				    
				 if (System.getProperty("DEBUG", "0").equals("1")) {
				     Log.i("Unable to startPreview Exception", e.toString());
				 }
				if (tcb != null)tcb.postToastMessage("Unable to start Camera Preview, please exit and try again..."); 

			 }
            		     		              
		}
	}

	/**
	 * Reads the whole parameter set, changes one key and writes it all back; does nothing until
	 * the preview has started.
	 */
	public void setParameter(String parameter, String value) {
		if (bPreviewRunning) {
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.set(parameter, value);
			mCamera.setParameters(parameters);
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.i("Preview setParameter(): ", parameter + " " + value);
			}
		}
	}
	
	public void setParameter(String parameter, int value) {
		if (bPreviewRunning) {
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.set(parameter, value);
			mCamera.setParameters(parameters);
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.i("Preview setParameter(): ", parameter + " " + value);
			}
		}
	}

	/**
	 * Every setting, numeric ones included, is stored as a string preference.
	 */
	private String getPref(String key, String defaultValue) {
		String value = preferences.getString(key, defaultValue);
		if (System.getProperty("DEBUG", "0").equals("1")) {
			Log.i("Preview preferences.getString(): key: ", key + " = " +value+" defaultValue =" +defaultValue);
		}
		return value;
	}
	
	/**
	 * getPictureSizes runs first so that pictureSize is ready before setCameraParameters writes it
	 * to the camera.
	 */
	public void reloadParameters() {
				
		// get picture sizes
		getPictureSizes(mCamera);

		ImageQuality = getIntPref("jpeg-quality", 95);
		ImageEffects = getPref("effect", Camera.Parameters.EFFECT_NONE);
		ImageWhiteBalance = getPref("whitebalance",Camera.Parameters.WHITE_BALANCE_AUTO);
		ImageNightshotMode = getPref("nightshot-mode","false");
		ImageComment = getPref("ImageComment","<dorvetix/>");
		CameraFlash = getPref("flash-mode",Camera.Parameters.FLASH_MODE_AUTO);
		CameraFocus = getPref("focus-mode",Camera.Parameters.FOCUS_MODE_AUTO);
		// Kept as a string so setCameraParameters can compare it with the camera's own "zoom"
		// string; a stored "3" becomes "3", and an unparsable value becomes "0".
		CameraZoom = ""+getIntPref("zoom",0);
		// Read from preferences here, then replaced by the camera's reported max-zoom in
		// setCameraParameters when zoom is supported.
		maxZoom = getIntPref("max-zoom",0);
		SequenceMode = getPref("sequenceSpinner", "Time Interval");
		SequenceTimeInterval = getIntPref("SequenceTimeInterval", 10);
		SequenceGPSDistance = getIntPref("SequenceGPSDistance", 100);
				
		setCameraParameters();
		

	}

	/**
	 * Parses the string preference and falls back to the default on any failure, so a stored
	 * "no-set" for "zoom" yields 0.
	 */
	private int getIntPref(String key, int defaultValue) {
		int value = defaultValue;
		try {
			value = Integer.parseInt(getPref(key, "" + defaultValue));
		} catch (Exception e) {
			//just ignore, can also be "no-set" 
		}
		return value;
		
	}
	
	/**
	 * For most settings, the value is rewritten only if the camera reports that key and its value
	 * differs from the preference, so keys the camera does not list are left alone. Each setting
	 * is in its own try, so one failure does not stop the others. All changes take effect together
	 * in the single setParameters call at the end.
	 */
	private void setCameraParameters() {
		 
		if (mCamera != null) {
			 Camera.Parameters parameters = mCamera.getParameters();
			 try {
				 parameters.remove("jpeg-quality");
				 parameters.set("jpeg-quality",ImageQuality);
			 } catch (Exception e){
				 if (System.getProperty("DEBUG", "0").equals("1")) {
					 Log.i("Preview setCameraParameters() Exception", e.toString());
				 }
			 }
			 
			 String cameraEffect = parameters.get("effect");
			 if (cameraEffect != null && ImageEffects != null) {
				 if (!cameraEffect.equals(ImageEffects)) {
			 		try {
			    		parameters.remove("effect");
			    		parameters.set("effect",ImageEffects);
			 		} catch (Exception e){
						 if (System.getProperty("DEBUG", "0").equals("1")) {
							 Log.i("setCameraParameters() Exception ", e.toString());
						 }
			 		}
				 	
				 }
			 }

			 if (pictureSize != null) {
				 try {
					 parameters.remove("picture-size");
					 parameters.setPictureSize(pictureSize.width, pictureSize.height);

				 } catch (Exception e){
					 if (System.getProperty("DEBUG", "0").equals("1")) {
				     		Log.i("Preview setCameraParameters() Exception", e.toString());
				 	}
				 }

			 } 
			 
			 String cameraWhiteBalance = parameters.get("whitebalance");
			 if (cameraWhiteBalance != null && ImageWhiteBalance != null) {
				 if (!cameraWhiteBalance.equals(ImageWhiteBalance)) {
				 	try {
				 		parameters.remove("whitebalance");
				 		parameters.set("whitebalance",ImageWhiteBalance);
				 	} catch (Exception e){
						 if (System.getProperty("DEBUG", "0").equals("1")) {
				     		Log.i("Preview setCameraParameters() Exception", e.toString());
						 }
				 	}
				 } 
			 }

			 String flashMode = parameters.get("flash-mode");
			 if (flashMode != null && CameraFlash != null) {
				 if (!flashMode.equals(CameraFlash)) {
				 	try {
				 		parameters.remove("flash-mode");
				 		parameters.set("flash-mode",CameraFlash);
				 	} catch (Exception e){
						 if (System.getProperty("DEBUG", "0").equals("1")) {
				     		Log.i("Preview setCameraParameters() Exception", e.toString());
						 }
				 	}
				 } 
			 }
			 
			 
			 String focusMode = parameters.get("focus-mode");
			 if (focusMode != null && CameraFocus != null) {
				 if (!focusMode.equals(CameraFocus)) {
				 	try {
				 		parameters.remove("focus-mode");
				 		parameters.set("focus-mode",CameraFocus);
				 	} catch (Exception e){
						 if (System.getProperty("DEBUG", "0").equals("1")) {
				     		Log.i("Preview setCameraParameters() Exception", e.toString());
						 }
				 	}
				 } 
			 }
			 
			 String zoomSupported = parameters.get("zoom-supported");
			 if (zoomSupported != null && zoomSupported.equals("true") && CameraZoom != null) {
				 bZoomSupported = true; 
				 String zoom = parameters.get("zoom");  
				 
				 String max_zoom = parameters.get("max-zoom");
				 if (max_zoom != null) {
					 maxZoom =  getIntValue(max_zoom);
					 // Writes the camera's limit back to preferences so that zoomIn sees it
					 // through the next reloadParameters.
					 preferences.edit().putString("max-zoom",""+maxZoom).commit();
				 }
				 if (zoom != null) {
					 // Example: the camera reports "0" and CameraZoom is "2", so zoom is set to 2;
					 // equal strings cause no write.
					 if (!zoom.equals(CameraZoom)) {
						 try {
					 		parameters.remove("zoom");
					 		parameters.set("zoom",getIntValue(CameraZoom));
					 	} catch (Exception e){
							 if (System.getProperty("DEBUG", "0").equals("1")) {
					     		Log.i("Preview setCameraParameters() Exception", e.toString());
							 }
					 	}
					 } 
				 }
			 }
			 try {
				 // Removed on every pass and added back as 1 only when the preference string is
				 // exactly "true", so any other value turns the mode off.
				 parameters.remove("nightshot-mode");
				 if (ImageNightshotMode.equals("true")) {
					 parameters.set("nightshot-mode",1);
				 }
			 } catch (Exception e){
				 if (System.getProperty("DEBUG", "0").equals("1")) {
					 Log.i("Preview setCameraParameters() Exception", e.toString());
				 }
			 }
			 
			 try { 
				 mCamera.setParameters(parameters);
			 } catch (Exception e){
				 if (System.getProperty("DEBUG", "0").equals("1")) {
					 Log.i("Preview setCameraParameters() Exception", e.toString());
				 }
			 }
			 
			 if (System.getProperty("DEBUG", "0").equals("1")) {
				 Log.i("Preview setCameraParameters() Camera.getParameters(): ", mCamera.getParameters().flatten());
			 }

		}
	}
	
	/**
	 * The preference is the source of truth: the new level is stored and then reapplied through
	 * reloadParameters. Example: CameraZoom "4" with maxZoom 4 gives 5, which is over the limit,
	 * so nothing changes.
	 */
	public void zoomIn(){
		if (bZoomSupported && CameraZoom != null) {
			 int zoom = getIntValue(CameraZoom) +1;
			 if (zoom <= maxZoom) {
				 preferences.edit().putString("zoom", "" + zoom).commit();
				 reloadParameters();
			 }
						
		}
	}
	
	/**
	 * Example: CameraZoom "0" gives -1, which is rejected, so level 0 is the floor.
	 */
	public void zoomOut(){
		if (bZoomSupported && CameraZoom != null) {
			 int zoom = getIntValue(CameraZoom) -1;
			 if (zoom > -1) {
				 preferences.edit().putString("zoom", "" + zoom).commit();
				 reloadParameters();
			 }
		}
	}

	public int getZoom(){
			 return getIntValue(CameraZoom);		
	}

	/**
	 * Caches the camera's size list in preferences only if none is stored yet. A "picture-size"
	 * preference without an "x", such as the default "no-set", selects the widest size the camera
	 * offers. A value like "1024x768" is split into width 1024 and height 768, and a part that
	 * does not parse becomes 0.
	 */
	private void getPictureSizes(Camera camera){
		
		//get "picture-size-values"
		try {
			String pictureSizeValues = camera.getParameters().get("picture-size-values");
			if (pictureSizeValues != null && getPref("picture-size-values", null) == null) {
				preferences.edit().putString("picture-size-values",pictureSizeValues).commit();
			}
			ImageSize = getPref("picture-size", "no-set");
			//get the largest picture size
			if (ImageSize.indexOf("x") == -1) {
				pictureSize = getLargestPictureSize(pictureSizeValues.split(","), camera);

			} else {
				String[] widthHeight = ImageSize.split("x");
				if (widthHeight != null) { 
					if (widthHeight.length == 2) {
						pictureSize = camera.new Size(getIntValue(widthHeight[0]), getIntValue(widthHeight[1]));
					}
				} else {
					pictureSize = camera.new Size(1024,768);
				}
			}
			
		} catch (Exception e){
			// Logged even outside debug mode; pictureSize keeps whatever value it had before.
			Log.i("Preview getPictureSizes() Exception", e.toString());
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.i("Preview getPictureSizes() Exception", e.toString());
			}
		}
	}
	
	// largest size with a width of at most 2592
	private Camera.Size getLargestPictureSize(String[] values, Camera camera) {
		Camera.Size x = null;
		int currentMax = 0;
		if (values != null) {
			for (int i = 0 ; i < values.length ; i++ ) {
				String[] xy = values[i].split("x");
				if (xy != null && xy.length > 1) {
					int xValue = getIntValue(xy[0].trim());
					if (xValue <= 2592){
						if (xValue > currentMax) {
							currentMax = xValue;
							x = camera.new Size(getIntValue(xy[0].trim()),getIntValue(xy[1].trim()));
						}		
					}	
				}
			}
		}
		
		if (x != null) {
			preferences.edit().putString("picture-size",x.width+"x"+x.height).commit();
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.i("largest picture-size", x.width+"x"+x.height );
			}
		}
		return x;		
	}


	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		
		// Depends on currentSensorData having been captured by takePicture for this same shot.
		if (!bCameraError) {

			// DateTimeString used for the file names
			dateTimeString = dorvetixUtil.getDateTimeString(new Date(currentSensorData.currentTimeStamp));
	        fileName = dateTimeString+ ".jpg";
	        seqName = ImageComment;
	        seqNo = 0;
	        
	        // Checking sequenceNumber as well lets pictures that arrive after
	        // stopContinuousSnapShot still join the sequence, until
	        // notifyContinuousSnapShotCompleted resets the count to 0.
	        if (bContinuousSnapShot || sequenceNumber > 0){
	        	seqName = sequenceName;
	        	sequenceNumber++; //start at 1		        	
	        	seqNo = sequenceNumber; 
	        	
	        }
			//create ContentValues
	        cv = new ContentValues();
			cv.put("clock_datetime",currentSensorData.currentTimeStamp);
			cv.put("image_uri", "imageURI???"); 
			cv.put("image_path",filePath);
			cv.put("image_file_name",fileName);
			cv.put("image_checksum","");
			
			cv.put("camera_parameters",camera.getParameters().flatten());
			
			cv.put("hd_image_uri", "hdURI???"); 
			cv.put("hd_image_path",filePath);
			cv.put("hd_image_file_name",fileName);
			cv.put("hd_image_checksum","");

			cv.put("sequence_name",seqName);
			cv.put("sequence_number",seqNo);
			
				
			//gps
			cv.put("gps_latitude",""+currentSensorData.gps.getLatitude());
			cv.put("gps_longitude",""+currentSensorData.gps.getLongitude());
			cv.put("gps_altitude",""+currentSensorData.gps.getAltitude());
			cv.put("gps_bearing",""+currentSensorData.gps.getBearing());
			cv.put("gps_speed",""+currentSensorData.gps.getSpeed());
			cv.put("gps_accuracy",""+currentSensorData.gps.getAccuracy());
			cv.put("gps_datetime",currentSensorData.gps.getTime());
			
			//network location
			cv.put("net_latitude",""+currentSensorData.net.getLatitude());
			cv.put("net_longitude",""+currentSensorData.net.getLongitude());
			cv.put("net_accuracy",""+currentSensorData.net.getAccuracy());
			cv.put("net_datetime",currentSensorData.net.getTime());
			
			//accelerometer
			cv.put("accelerometer_x",""+currentSensorData.accelerometer[1]);
			cv.put("accelerometer_y",""+currentSensorData.accelerometer[2]);
			cv.put("accelerometer_z",""+currentSensorData.accelerometer[3]);
			//magnetic_field
			cv.put("magnetic_field_x",""+currentSensorData.magnetic_field[1]);
			cv.put("magnetic_field_y",""+currentSensorData.magnetic_field[2]);
			cv.put("magnetic_field_z",""+currentSensorData.magnetic_field[3]);
			//orientation
			cv.put("orientation_x",""+currentSensorData.orientation[1]);
			cv.put("orientation_y",""+currentSensorData.orientation[2]);
			cv.put("orientation_z",""+currentSensorData.orientation[3]);
			//light
			cv.put("light",""+currentSensorData.light[1]);
			//proximity
			cv.put("proximity",""+currentSensorData.proximity[1]);
			//temperature
			cv.put("temperature",""+currentSensorData.temperature[1]);
	        
	        FileOutputStream fos = null; 
	        try {
	        	//save byte[] buffer to file
	        	fos = new FileOutputStream(filePath + fileName);
				if (fos != null) {
					fos.write(data);
					fos.flush();
					fos.getFD().sync();
					fos.close();
				}
				saveImageMetaData(cv, dateTimeString, seqNo);
				
	        } catch (Exception e) {
	        	if (System.getProperty("DEBUG", "0").equals("1")) {
				   Log.i("Exception:", e.toString()); 
				}
	        	if (bContinuousSnapShot) bContinuousSnapShot = false;
	        } finally {
	        	try 
	        	{
	        		if (fos != null) {
	        			fos.close();
	        		}
	        	} catch (Exception e) { 
	        		
	        	}
	        } 

	        try {
	        	if (mCamera != null) {
	        		// The camera stops its preview after takePicture, so it is restarted here to
	        		// allow the next shot.
	        		mCamera.startPreview();
	        	}
	        } catch (Exception e) {
	        	if (System.getProperty("DEBUG", "0").equals("1")) {
	        		Log.i("Exception mCamera.startPreview(): ", e.toString());
	        	}
	        }
        
		} else {
			// The picture from a shot that onError marked as failed is dropped here.
			bCameraError = false;
		}
		
		// Reopens the gate as soon as the save is handed off; the metadata thread may still be
		// running when the next shot starts.
		bSnapShotComplete = true;
		bSnapShotPending = false;
		
		//garbage collect
		System.gc();
		
	}

	/**
	 * Runs on a new thread so the provider insert, XML write and beep do not block the camera
	 * callback. The row id is parsed from the last segment of the returned URI, so
	 * ".../MetaData/42" gives 42 and any parse failure leaves 0. The id is added to cv before the
	 * XML is built, so the XML carries it.
	 */
	private void saveImageMetaData(final ContentValues cv, final String dateTimeString, final int seqNo) {
		new Thread(new Runnable() {
			public void run() {
			
				//store new row in the content provider
				Uri uri = context.getContentResolver().insert(Uri.parse("content://com.dorvetix.MetaData/MetaData"), cv);
				long rowId = 0;
				
				try { 
					rowId = Long.parseLong(uri.getLastPathSegment());
				} catch (Exception e) {
					//just ignore
				}
				if (System.getProperty("DEBUG", "0").equals("1")) {
					Log.i("content://com.dorvetix.MetaData/MetaData", "insert rowId="+rowId+" uri="+uri.toString());
				}

				FileOutputStream fos2 = null;
				try {
					cv.put("row_id",rowId);
					
				        fos2= new FileOutputStream(SDCardPath + File.separator + Constants.PathXML + File.separator + "dorvetix_"+dateTimeString+".xml");
					if (fos2 != null) {
						//create the Content xml String
						byte[] xmlBytes = MetaData.createXMLString(cv, false).getBytes();

						fos2.write(xmlBytes);
						fos2.flush();
						fos2.getFD().sync();
						fos2.close();
						
					}
				} catch (Exception e) {
					if (System.getProperty("DEBUG", "0").equals("1")) {
						Log.i("Exception:", e.toString()); 
					}
	        	} finally {
	        		try 
	        		{
	        			if (fos2 != null) {
	        				fos2.close();
	        			}
	        		} catch (Exception e) { 
	        		
	        		}
	        	}
	        	
		        // Measures from the sensor snapshot time in takePicture to the end of the XML
		        // write.
		        if (System.getProperty("DEBUG", "0").equals("1")) Log.i("onPictureTaken()", "image saved duration = " + (System.currentTimeMillis() - currentSensorData.currentTimeStamp));

				//beep
				 beep();
		
				
				//initiate hd for single images only
				if (!bContinuousSnapShot && seqNo == 0){
	        			try {
	            			final Intent intent = new Intent(context, HDImageService.class);
	            			intent.putExtra("com.dorvetix.imageType","single".getBytes());
	            			intent.putExtra("com.dorvetix.rowId",(""+rowId).getBytes());
	            			context.startService(intent);
	        			} catch (Exception e) {
					  	if (System.getProperty("DEBUG", "0").equals("1")) {
						     Log.i("Exception starting HDImageService: ", e.toString());
					  	}
	        			}
				}
	        }
		}).start();
	}
	
	/**
	 * Trims before parsing, so " 12 " gives 12; text that does not parse gives 0.
	 */
	private int getIntValue(String number) {
		int value = 0;
		try {
			value = Integer.parseInt(number.trim());
		} catch (NumberFormatException e) {
			//
		}
		return value;
	}
	
	private float getFloatValue(String number) {
		float value = 0;
		try {
			value = Float.parseFloat(number.trim());
		} catch (NumberFormatException e) {
			//
		}
		return value;
	}


	/**
	 * Camera shutter callback; each beep blocks this thread for about 100 ms.
	 */
	public void onShutter() {
		
		// beep
		beep();
		
		long tBefore = System.currentTimeMillis();
		
		if (System.getProperty("DEBUG", "0").equals("1")) 
			Log.i("onShutter(): ", " getCurrentSensorData() duration = " + (System.currentTimeMillis() - tBefore));

		// beep
		beep();
	}

	/**
	 * Creates and releases a ToneGenerator on the voice-call stream at volume 50 for every beep.
	 */
	private void beep() {
		final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 50);
		tg.startTone(ToneGenerator.TONE_PROP_BEEP);
		// The beep plays for a moment before it is stopped, as TimerSnap's do.
		try {Thread.sleep(100);} catch (InterruptedException e) {}
		tg.stopTone();
		tg.release();
	}

	
	/** get best available location **/
	public String getGPSNETLoccation() {
		String networkLocation = "";
		
		//prefer GPS unless the network fix is more than 3 seconds newer
		if (mGPS != null && nL != null && mGPS.adjustedLocation != null && nL.adjustedLocation != null ) {

			// Compares ages in milliseconds. Example: a GPS fix 10 s old against a network fix 5 s
			// old gives 10000 < 8000, which is false, so the network fix wins. A GPS fix 7 s old
			// gives 7000 < 8000, so GPS wins.
			if (System.currentTimeMillis() - mGPS.adjustedLocation.getTime() < System.currentTimeMillis() - nL.adjustedLocation.getTime() + 3 * 1000) {
				networkLocation = mGPS.getGPSLocationDecimalString();
			} else {
				networkLocation = nL.getNetworkLocationDecimalString();
			}
		} else if (mGPS != null && mGPS.adjustedLocation != null ) {
			networkLocation = mGPS.getGPSLocationDecimalString();
		} else if (nL != null && nL.adjustedLocation != null ) {
			networkLocation = nL.getNetworkLocationDecimalString();
		}
		
		// An empty string means neither source has an adjustedLocation.
		return (networkLocation);
	}

	
	/**
	 * Takes one reading of every source for the current shot; the timestamp is taken first and
	 * used later for the file name. It needs mG1s, mGPS and nL, which stop() sets to null.
	 */
	public CurrentSensorData getCurrentSensorData(){
		final long currentTimeStamp = System.currentTimeMillis();
		final float[] orientation = mG1s.getOrientationData();
		final Location gps = mGPS.getActualGPSLocation();
		
		final float[] accelerometer = mG1s.getAccelerometerData();
		final float[] magnetic_field = mG1s.getMagneticFieldData();
		final float[] light = mG1s.getLightData();
		final float[] proximity = mG1s.getProximityData();
		final float[] temperature = mG1s.getTemperatureData();
		final Location net = nL.getActualNetworkLocation();
	

		return new CurrentSensorData(currentTimeStamp, gps,net,accelerometer,magnetic_field,orientation,light,proximity,temperature); 

	}
	
	public void snap() {
		if (System.getProperty("DEBUG", "0").equals("1")) {
			Log.i("Camera snap()", " " + System.currentTimeMillis());
		}
			
		// bSnapShotComplete and bSnapShotPending act as a gate: a new shot starts only when the
		// previous one has finished. Every exit path (onPictureTaken, a failed focus, no camera, an
		// autoFocus or takePicture exception, a camera error) has to restore complete=true and
		// pending=false, or later snaps are silently ignored.
		if (bSnapShotComplete && !bSnapShotPending) { 
			
			//return when snapshot is complete
			bSnapShotComplete = false;
			// The gate closes before autoFocus is called, so a snap that arrives during focusing
			// is ignored.
			bSnapShotPending = true;
			
			// Cleared so that the coming onAutoFocus takes the picture rather than treating it as
			// a focus-only request.
			bFocusOnly = false;

			//autoFocus, the picture is taken in onAutoFocus()
		        if (mCamera != null){
			      	try {
					mCamera.autoFocus(this);
		      		} catch (Exception e) {
			  		if (System.getProperty("DEBUG", "0").equals("1")) {
				    	Log.i("Camera snap() autoFocus exception", e.toString());
			  		}
			  		bSnapShotComplete = true;
			  		bSnapShotPending = false;
		        	}
		        } else {
		        	bSnapShotComplete = true;
		        	bSnapShotPending = false;
		        }
		         
		}
	}
	
	/**
	 * Same gate as snap, but skips autofocus and shoots at once.
	 */
	public void snapImmediate() {
		if (System.getProperty("DEBUG", "0").equals("1")) {
			Log.i("Camera snapImmediate()", " " + System.currentTimeMillis());
		}
			
		if (bSnapShotComplete && !bSnapShotPending) { 
			bSnapShotComplete = false;
			bSnapShotPending = true;
			
			bFocusOnly = false;
			takePicture();
		}
	}

	
	public void focus() {
		if (System.getProperty("DEBUG", "0").equals("1")) {
			Log.i("Camera focus()", " " + System.currentTimeMillis());
		}
		
		//autoFocus
		bFocusOnly = true;
		// Does not touch the snap gate; it only marks the next onAutoFocus as focus-only.
		if (mCamera != null) mCamera.autoFocus(this);
	}

	
	public void onAutoFocus(boolean success, Camera camera) {
				
		if (System.getProperty("DEBUG", "0").equals("1")) {
			Log.i("Camera onAutoFocus(): ", " " + success + " " + System.currentTimeMillis());
		}

		if (!bFocusOnly) {
			// During a sequence, a failed focus still takes the picture so that the interval is
			// not skipped.
			if (success || bContinuousSnapShot) {
				takePicture();
			} else {
				bSnapShotComplete = true;
				bSnapShotPending = false;
				//beep to indicate auto focus failed, skip picture
				beep();
			}
		} else {
			bFocusOnly = false;
		}
		
	}
	
	/**
	 * Acts only while a shot is pending. Any failure here reopens the gate, because no
	 * onPictureTaken will follow to do it.
	 */
	private void takePicture(){
		

		
		if (bSnapShotPending) {
			
	         try {
	        	 
	        	if (mCamera != null) {
	        		 Camera.Parameters parameters = mCamera.getParameters();
	        		 // The previous shot's GPS keys are removed first so its location does not
	        		 // carry over into this picture's EXIF.
	        		 parameters.remove("gps-latitude");
				 parameters.remove("gps-longitude");
				 parameters.remove("gps-altitude");
				 parameters.remove("gps-timestamp");
				 			         
				 // read GPS and NETWORK location and sensor data
				 currentSensorData = getCurrentSensorData();
				 
				 if (currentSensorData != null && currentSensorData.gps != null) {
					 //set exif GPS info
					 parameters.set("gps-latitude", ""+currentSensorData.gps.getLatitude());
					 parameters.set("gps-longitude", ""+currentSensorData.gps.getLongitude());
					 parameters.set("gps-altitude", ""+currentSensorData.gps.getAltitude());
					 // EXIF wants seconds, so the fix time in milliseconds is divided by 1000; for
					 // example 123456789 becomes 123456.
					 parameters.set("gps-timestamp", ""+(currentSensorData.gps.getTime()/1000));
				 
				    mCamera.setParameters(parameters);
				 }
	        	    // Shutter and JPEG callbacks both come back to this view; no raw-data callback
	        	    // is requested.
	        	    mCamera.takePicture(this, null, this);
			} else {
				bSnapShotComplete = true;
				bSnapShotPending = false;
			}
	         } catch (Exception e){
	        	 if (System.getProperty("DEBUG", "0").equals("1")) {
	    				Log.i("takePicture() Exception", e.toString());
	    			 }
	        	 bSnapShotComplete = true;
				bSnapShotPending = false;
	         }
	         
	 		
	    }
		
	}
	

	/*
	 * public static final int CAMERA_ERROR_UNKNOWN = 1;
	 * public static final int CAMERA_ERROR_SERVER_DIED = 100; Abrupt error:
	 * call release(); with delay and then open() again the camera */
	public void onError(int error, Camera camera) {
		if (System.getProperty("DEBUG", "0").equals("1")) {
			Log.i("Camera onError(): ", " " + error);
		}
		
		// Errors that arrive while no shot is pending are only logged. For a pending shot, the
		// wait of about 1 s blocks the callback thread.
		if (bSnapShotPending) {
			bCameraError = true;
			try {Thread.sleep(1000);} catch (Exception e){}
			// The failed shot's callbacks may never come, so the gate reopens for the next snap.
			bSnapShotComplete = true;
			bSnapShotPending = false;
			
			// For other errors, the shot is retried through snap, including autofocus. A
			// server-died error first releases and reopens the camera.
			if (error != Camera.CAMERA_ERROR_SERVER_DIED) {
				snap();
			} else if (camera != null) {
				try {
					mCamera.release();
					mCamera= null;
					// The released camera delivers no late picture, so none is to be dropped.
					bCameraError = false;
					System.gc();
					try {Thread.sleep(1000);} catch (Exception e){}
					mCamera= Camera.open(); 
					// The reopened camera previews on the same surface, as surfaceCreated and
					// surfaceChanged set up the first one.
					mCamera.setPreviewDisplay(mHolder);
					mCamera.startPreview();
					mCamera.setErrorCallback(this);
					reloadParameters();
				} catch (Exception e){
		        	    	 if (System.getProperty("DEBUG", "0").equals("1")) {
		        	     		Log.i("onError(): " + error + " Exception", e.toString()); 
		        	    	 }
				}
					
			}
		}
	}

	/**
	 * Resets numbering and names the sequence from the IMEI, the mode and the start time. Any
	 * SequenceMode other than "Time Interval" runs the GPS-distance sequence.
	 */
	public void startContinuousSnapShot() {
		bContinuousSnapShot = true;
		sequenceNumber = 0;
		if (SequenceMode.equals("Time Interval")) {
			//"Time Interval" 
			//sequenceNumber starts at 1 when sequence name set
			sequenceName = "dorvetix_"+IMEI+"_time_"+ dorvetixUtil.getDateTimeString(new Date(System.currentTimeMillis()));

			// The interval is in seconds: 10 becomes 10000 ms, and the long multiply avoids int
			// overflow for large values.
			ContinuousSnapShot css = new ContinuousSnapShot(this, SequenceTimeInterval*1000L);
			css.start();
		} else {
			//"GPS Distance"
			//sequenceNumber starts at 1 when sequence name set
			sequenceName = "dorvetix_"+IMEI+"_gps_"+ dorvetixUtil.getDateTimeString(new Date(System.currentTimeMillis()));
			ContinuousGPSSnapShot cGPSss = new ContinuousGPSSnapShot(this, SequenceGPSDistance);
			cGPSss.start();
		}
	}

	/**
	 * Only clears the flag; sequenceNumber is kept so that pictures still in flight are numbered
	 * into the sequence.
	 */
	public void stopContinuousSnapShot() {
		bContinuousSnapShot = false;
	}
	
	
	/**
	 * Ends the sequence: the count goes back to 0, so the next picture is a single, and
	 * HDImageService is started for the whole sequence by name.
	 */
	public void notifyContinuousSnapShotCompleted() {
		//sequenceNumber starts at 1 when sequence name set
		sequenceNumber = 0;

		try {
			final Intent intent = new Intent(context, HDImageService.class);
			intent.putExtra("com.dorvetix.imageType","sequence".getBytes());
			intent.putExtra("com.dorvetix.sequenceName",sequenceName.getBytes());
			context.startService(intent);
		} catch (Exception e) {
		        	if (System.getProperty("DEBUG", "0").equals("1")) {
			     Log.i("Exception starting HDImageService: ", e.toString());
		        	}
		}
		

	}


	public void stop() {
		stopContinuousSnapShot();
 	        // Stops the preview before releasing the camera, then releases the location and sensor
 	        // sources; after this, getCurrentSensorData cannot be used.
 	        if (mCamera != null) {
		        mCamera.stopPreview();
		        mCamera.release();	
		        mCamera = null;	
	        }

        	if (mGPS != null) {
	        	mGPS .stopLocationUpdates();
	        	mGPS = null;
        	}
		
	        if (nL != null) {
        		nL.stopLocationUpdates();
        		nL = null;
		}
        
        	if (mG1s != null) {
	        		mG1s.stopSensor();
	        		mG1s = null;
        	}
	}
	
	
    /**
     * Posts a toast only if a toast callback was supplied.
     */
    public void notifyWaitingforGPS() {
    	if (tcb != null)tcb.postToastMessage("Waiting for GPS...");
    }

        
 
}
