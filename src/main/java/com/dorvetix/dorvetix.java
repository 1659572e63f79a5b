/*
 * Runs a landscape camera screen: a Preview surface with an orientationView overlay stacked in a
 * FrameLayout, rebuilt by init on every resume. Preview reports sensor readings, toast text and
 * the latest image back through the callback methods. Readings and toast text are stored in fields
 * and posted through mHandler, so the views are only touched from the thread that created the
 * activity. Key presses, touches on thirds of the screen and menu items drive zoom, focus,
 * snapshots, sequence capture and the other activities. Background threads watch the external
 * card: bSDCardOk gates capture from keys and touch, and bAppRunning, cleared in onPause, ends the
 * card wait.
 */
package com.dorvetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class dorvetix extends Activity implements OrientationCallBack, UpdateReceiverCallback, ToastCallBack {

	/**
	 * Application context, set in onCreate; init builds Preview and the overlay from it.
	 */
	Context context;
	
	private Preview mPreview;
	SharedPreferences preferences = null;
	orientationView ov = null;
	float roll = 0;
	float pitch = 0;
	/**
	 * Latest reading from orientationChanged, held here until mUpdateOrientationView hands it to
	 * the overlay.
	 */
	float orientationX = 0;
	float orientationY = 0;
	float orientationZ = 0;
	float accelerometerZ = 0;
	float bearing = 0;
	String locationString = null;
	/**
	 * Records whether init has run before, so requestWindowFeature is attempted only on the first
	 * pass.
	 */
	int iStartUpCount = 0;
	PowerManager pm;
	/**
	 * Created anew in each init; held only while sequence capture runs.
	 */
	PowerManager.WakeLock wl;
	/**
	 * Cleared in onPause and set again in init; SDCardCheck stops waiting once it is false.
	 */
	boolean bAppRunning = true;
	/**
	 * Shared text for mPostToastMessage, read when the Runnable runs rather than when it is
	 * posted, so two quick posts both show the later text.
	 */
	String toastMessage = null;
	
	/**
	 * Bound to the thread that constructs the activity, so every Runnable posted to it runs there.
	 */
	final Handler mHandler = new Handler();
	
	// Create runnable for posting toast
    final Runnable mPostToastMessage = new Runnable() {
        public void run() {
        	Toast.makeText(getApplication(), toastMessage, Toast.LENGTH_LONG).show();
        }
    };
	
	final Runnable mUpdateOrientationView = new Runnable() {
        public void run() {
        	updateOrientationView();
        }
    };
    
    /**
     * Posted by init two seconds after the views are set; it forces landscape again and starts the
     * overlay, and does nothing if ov is null.
     */
    final Runnable mStartOverlay = new Runnable() {
        public void run() {
        	if (ov != null) {
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        		ov.setRunning();
        	}
        }
    };
	
	/**
	 * Written by the SDCardCheck thread and read by the key and touch handlers to allow or refuse
	 * a capture.
	 */
	public boolean bSDCardOk = false;
	/**
	 * True while sequence capture is on and the wake lock is held; toggled by
	 * toggleContinuousSnapShot and cleared on pause.
	 */
	boolean bContinuousSnapShot = false;
	
	/**
	 * Replaced in init by the real display size; the touch handler splits the screen using these
	 * values.
	 */
	int screenWidth = 480; // set default value here
	int screenHeight = 320; // set default value here
	
	/**
	 * Menu item IDs, added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private static final int SETTINGS_ID = 7;
	private static final int MAP_VIEW_ID = 5;
	private static final int LISTVIEW_ID = 9;
	private static final int CONTINUOUS_CAPTURE_MENU_ID = 1;
	private static final int ABOUT_VIEW_ID = 10;
	private static final int TIMER_ID = 6;
	
	/**
	 * Request code for Settings; its return makes Preview reload its parameters.
	 */
	final int SETTINGS_ACTIVITY = 1234;
	
	/**
	 * Device ID read in onCreate, stored in preferences, passed to Preview and added to crash
	 * reports.
	 */
	String IMEI = "";
	
	int zoom = 0;
	
	UpdateReceiver ur;
	String lastImageUri;
	
	dorvetixApplication dorvetixApp = null;
	
	boolean bMadeFolders = false;
	
	/**
	 * Installs the crash handler, copies the stored DEBUG flag into a system property, and records
	 * the device ID; the views are built later, in init.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dorvetixApp = (dorvetixApplication) getApplication();
        
        context = getApplicationContext();
        
        // From here on, uncaught exceptions in any thread of the process go to
        // TopExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        
        preferences = this.getSharedPreferences("com.dorvetix", Context.MODE_PRIVATE);
        String debug =  preferences.getString("DEBUG", "0");
		// Every log call in this class checks this property, so logging is on only when the stored
		// value is "1".
		System.setProperty("DEBUG", debug);

		if (System.getProperty("DEBUG","0").equals("1")) Log.i("dorvetix", "onCreate() " + System.currentTimeMillis());
		
		// record IMEI
		TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        IMEI= tm.getDeviceId();
        
        if (System.getProperty("DEBUG","0").equals("1")) Log.i("IMEI:", IMEI);
        
        preferences.edit().putString("IMEI", IMEI).commit();
        
    }
	
	/**
	 * Creates the app folder tree under drive when storage is mounted, leaving existing folders
	 * alone. Each path is joined to drive by plain concatenation, so the caller passes drive with
	 * a trailing separator.
	 */
	private void makeFolders(String drive) {
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			
			File ff = new File(drive + "com.dorvetix");
    	    if ( ! ff.exists() ) ff.mkdirs();
    	    
    	    File ffaudio = new File(drive + Constants.PathAudio);
    	    if ( ! ffaudio.exists() ) ffaudio.mkdirs();
    	    
    	    File ffdb = new File(drive + Constants.PathDatabase);
    	    if ( ! ffdb.exists() ) ffdb.mkdirs();
    	    
    	    File ffimages = new File(drive + Constants.PathImages);
    	    if ( ! ffimages.exists() ) ffimages.mkdirs();
    	    
    	    File ffxml = new File(drive + Constants.PathXML);
    	    if ( ! ffxml.exists() ) ffxml.mkdirs();
    	    
    	    File ffkml = new File(drive + Constants.PathKML);
    	    if ( ! ffkml.exists() ) ffkml.mkdirs();
    	    
    	    File ffthumbs = new File(drive + Constants.PathThumbnails);
    	    // Thumbnail and contact folders get a .nomedia marker so media scanners skip them, but
    	    // only when the folder is first created here.
    	    if ( ! ffthumbs.exists() ){
    	    	ffthumbs.mkdirs();
    	    	createNoMediaFile(drive + Constants.PathThumbnails);
    	    }
    	    
    	    File ffthumbsp = new File(drive + Constants.PathThumbnailsPortrait);
    	    if ( ! ffthumbsp.exists() ) {
    	    	ffthumbsp.mkdirs();
    	    	createNoMediaFile(drive + Constants.PathThumbnailsPortrait);
    	    }
    	    
    	    File ffmapthumbs = new File(drive + Constants.PathMapThumbnails);
    	    if ( ! ffmapthumbs.exists() ) {
    	    	ffmapthumbs.mkdirs();
    	    	createNoMediaFile(drive + Constants.PathMapThumbnails);
    	    }
    	    
    	    File ffcontacts = new File(drive + Constants.PathContact);
    	    if ( ! ffcontacts.exists() ) {
    	    	ffcontacts.mkdirs();
    	    	createNoMediaFile(drive + Constants.PathContact);
    	    }
    	    
    	    File ffcontactsp = new File(drive + Constants.PathContactPortrait);
    	    if ( ! ffcontactsp.exists() ) {
    	    	ffcontactsp.mkdirs();
    	    	createNoMediaFile(drive + Constants.PathContactPortrait);
    	    }
    	    
    	    File ffcontactst = new File(drive + Constants.PathContactThumbnails);
    	    if ( ! ffcontactst.exists() ) {
    	    	ffcontactst.mkdirs();
    	    	createNoMediaFile(drive + Constants.PathContactThumbnails);
    	    }
    	    
		}
		
	}
	
	/**
	 * Writes an empty .nomedia file in path if none exists, flushing and syncing it to disk; any
	 * IOException is dropped and no marker is left.
	 */
	private void createNoMediaFile(String path) {
		
		try {
		
			File file = new File(path + File.separator+".nomedia");
	    	
			if ( ! file.exists() ){
				// Create a new file output stream
		        java.io.FileOutputStream out = new FileOutputStream(path + File.separator+".nomedia");
		        // Flush the stream
		        out.flush();
		        // Sync the data to disk
		        out.getFD().sync();
		        out.close();
			}	
			
		} catch(IOException e) {}
	}
	
	/**
	 * Rebuilds the whole screen through init on every resume, since onPause stops the preview.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        init();
        if (System.getProperty("DEBUG","0").equals("1")) Log.i("dorvetix", "onResume() " + System.currentTimeMillis());
    }
	
	/**
	 * Each call makes a new Preview, overlay, wake lock and card threads. The order matters: the
	 * window feature is requested before setContentView, and the views exist before the overlay
	 * start is posted.
	 */
	private void init() {
		
		bAppRunning = true;
        bContinuousSnapShot = false;
		
        // requestWindowFeature must come before setContentView, and is only attempted on the first
        // init of this instance.
        if (iStartUpCount == 0) {
			iStartUpCount++;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        // obtain dimensions of screen...
        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();
        screenWidth = d.getWidth();
        screenHeight= d.getHeight();
        if (System.getProperty("DEBUG","0").equals("1")) Log.i("dorvetix", "screenWidth=" + screenWidth + " screenHeight=" + screenHeight);
        
        mPreview = new Preview(context, this, IMEI, this, screenWidth, screenHeight);
        
        if (System.getProperty("DEBUG","0").equals("1")) Log.i("dorvetix", "declination " + preferences.getString("declination", "0"));
        
        // Declination is stored as text; getIntValue turns a value that does not parse into 0.
        ov = new orientationView(getApplicationContext(), getIntValue(preferences.getString("declination", "0")));
		
		mPreview.getHolder().setFormat(PixelFormat.RGBA_8888);
        
		FrameLayout fl = new FrameLayout(getApplicationContext());
		fl.addView(mPreview);
		// Added after mPreview, so the overlay draws on top of the camera image.
		fl.addView(ov);
		
		setContentView(fl);
		
		// start the overlay after a two second delay
		mHandler.postDelayed(mStartOverlay, 2000);
		
        pm = (PowerManager)getSystemService(Context.POWER_SERVICE);    
        // Keeps the screen on but dimmed while held, and ON_AFTER_RELEASE keeps it on a little
        // longer after release.
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "dorvetix");
        
        // start SDCardCheck thread
		sdcc = new SDCardCheck();
		// Replacing sdcc before start makes any check thread left from an earlier resume exit at
		// its next pass.
		sdcc.start();
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			
		
			// check whether a stack trace file exists
			check4StackTrace();
		
		}
		
		// Folders are made at most once per activity instance, even though init runs on every
		// resume: at the first resume that finds the card mounted.
		if ( ! bMadeFolders ) {
			bMadeFolders = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			// makeFolders checks the mount state itself, so nothing is created while the card is
			// absent.
			makeFolders(dorvetixApp.SDCardPath + File.separator );
		}
		
		// One check per resume, warning if the card is almost full.
		StorageCheck sc = new StorageCheck();
		sc.start();
        
	}
	
	/**
	 * Parses the trimmed text, so " 12 " gives 12 and "abc" gives 0.
	 */
	private int getIntValue(String s) {
		
		int value = 0;
		
		try{
			value = Integer.parseInt(s.trim());
		} catch(NumberFormatException e){}
		
		return value;
	}
	
	/**
	 * If a saved crash trace exists, asks whether to email it; either answer deletes the file, so
	 * each trace is offered once.
	 */
	private void check4StackTrace() {
		
		final File f = new File(dorvetixApp.SDCardPath + File.separator + "com.dorvetix" + File.separator + "dorvetix_stack.trace");
		if( f.exists() ) {

			AlertDialog alertDialog = new AlertDialog.Builder(this)
			.setTitle("Send Error Message To Developer ?")
			.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
							
						// Builds a plain-text email with the device ID in the subject and the
						// trace in the body, then lets the user pick the mail app.
						Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "dorvetix_stack.trace" + " " + IMEI);
						String[] address = new String[1];
						address[0] = "support@photo-app.example";
						sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, address);
						// The trace is read into the message here, before the file is deleted
						// below.
						sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Please fix this error !\n\n" + IMEI + "\n\n" + readTextFile(dorvetixApp.SDCardPath + File.separator + "com.dorvetix" + File.separator + "dorvetix_stack.trace"));
						startActivity(Intent.createChooser(sendIntent, "Email Error Message:"));

						// delete file
						f.delete();
					}
				} ) 
			.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// delete file
						f.delete();
					}
				} )
			.create();
			alertDialog.show();
			
		} // end if file exists
		
	}
	
	/**
	 * Returns the file's lines, each ending in a newline; on an IOException it returns what was
	 * read so far, which is nothing if the file could not be opened.
	 */
	private String readTextFile(String fileName) {
		StringBuffer sb = new StringBuffer();
		try{
		BufferedReader in = 
		new BufferedReader(new FileReader(fileName));
		String str;
		
		while ((str = in.readLine()) != null) {
			sb.append(str + "\n");
		}
		in.close();
		}
		catch(IOException e){}
		
		return sb.toString();
		
	}
	
	/**
	 * One-shot thread that posts a warning toast when fewer than 3 % of the card's blocks are
	 * available.
	 */
	class StorageCheck extends Thread implements Runnable {
		
		public StorageCheck() {}
		
		@Override
		public void run() {
			
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				StatFs sfs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
				if (sfs != null) {
						if (System.getProperty("DEBUG","0").equals("1")) Log.i("dorvetix", " getAvailableBlocks() = " + sfs.getAvailableBlocks());
						if (System.getProperty("DEBUG","0").equals("1")) Log.i("dorvetix", " getBlockCount() = " + sfs.getBlockCount());
						if (System.getProperty("DEBUG","0").equals("1")) Log.i("dorvetix", " getFreeBlocks() = " + sfs.getFreeBlocks());
						// Truncated integer percentage: 150 available of 10000 blocks gives 1.5,
						// cut to 1, so the warning reports 99 % full.
						int percentage = (int)(((float)sfs.getAvailableBlocks() / (float)sfs.getBlockCount()) * 100);
						if (percentage < 3) {
							postToastMessage("!!! WARNING: SDCARD NEARLY FULL = " + (100 - percentage) + " % !!!");
							if (System.getProperty("DEBUG","0").equals("1")) Log.i("dorvetix", "!!! WARNING: SDCARD NEARLY FULL = " + (100 - percentage) + " % !!!");
						}
						
				}
			}
			
		} // end run() storage check thread
	
	} // end storage check thread
	
	// The running card check; one left from an earlier resume ends at its next pass.
	SDCardCheck sdcc = null;
	
	/**
	 * Polls once a second until the card is mounted, updating bSDCardOk on each pass.
	 */
	class SDCardCheck extends Thread implements Runnable {
		
		public SDCardCheck() {}
		
		@Override
		public void run() {
			
			// With count at 3, the first unmounted pass posts nothing (3 > 3 is false) and the
			// second posts the toast; count then restarts at 0, so another toast follows every
			// fifth pass.
			int count = 3;
			
			while(true) {
				// Once this is true the loop ends, so later changes in card state are only seen by
				// the check started at the next resume.
				bSDCardOk = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
				if ( ! bSDCardOk ) {
					if (count++ > 3) {
						count = 0;
						postToastMessage("Insert SD card...");
					}
					try { Thread.sleep(1000); } catch(Exception e) {}
					// onPause clears bAppRunning, and a later resume starts a new check, either of
					// which ends the wait. The loop also ends as soon as the card is mounted.
					if ( ! bAppRunning || sdcc != this ) break;
				}
				else break;
			}
			
		} // end run() sdcard thread
	
	} // end sdcard thread
	
	/**
	 * Stores the reading and posts one overlay update only when X's whole part, or Y or Z,
	 * differs. For example, X moving from 10.2 to 10.8 with Y and Z unchanged is ignored, and then
	 * bearing, location and zoom are not stored either.
	 */
	public void orientationChanged(float x, float y, float z, float accelerometerz, float mybearing, String mylocation, int inzoom) {
		
		if (	(int)orientationX != (int)x || 
				orientationY != y || 
				orientationZ != z ) {
			
			orientationX = x;
			orientationY = y;
			orientationZ = z;
			accelerometerZ = accelerometerz;
			bearing = mybearing;
			locationString = mylocation;
			zoom = inzoom;
			
			mHandler.post(mUpdateOrientationView);
		}
	}

	/**
	 * Runs on the handler's thread via mUpdateOrientationView and passes the stored fields to the
	 * overlay.
	 */
	private void updateOrientationView() {
		
		ov.update(orientationX, orientationY, orientationZ, accelerometerZ, bearing, locationString, zoom);
		
	}
	
	/**
	 * Releases the wake lock if sequence capture was on, stops the preview, and clears bAppRunning
	 * so a waiting SDCardCheck exits.
	 */
	@Override
    protected void onPause() {
        super.onPause();
        
        if (bContinuousSnapShot) {
        	bContinuousSnapShot = false;
	        wl.release();
        }
        mPreview.stop();
        bAppRunning = false;
        System.gc();
        if (System.getProperty("DEBUG","0").equals("1")) Log.i("dorvetix", "onPause() " + System.currentTimeMillis());
        
    }
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (System.getProperty("DEBUG","0").equals("1")) Log.i("dorvetix", "onDestroy() " + System.currentTimeMillis());
        
    }
	
	/**
	 * Up and down on the D-pad zoom out and in, center and the camera key snap, and C toggles
	 * sequence capture. These keys are consumed on any action but only act on ACTION_DOWN, and the
	 * capture keys beep instead while the card is not ready; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean bKeyProcessed = false;

        switch (event.getKeyCode()) {
        	
        	case KeyEvent.KEYCODE_DPAD_UP: 
        		bKeyProcessed = true;
        		if (event.getAction() == KeyEvent.ACTION_DOWN) {
        			mPreview.zoomOut();
        		}
        	break;
        	
        	case KeyEvent.KEYCODE_DPAD_DOWN: 
        		bKeyProcessed = true;
        		if (event.getAction() == KeyEvent.ACTION_DOWN) {
        			mPreview.zoomIn();
        		}
            break;
            
            case KeyEvent.KEYCODE_DPAD_CENTER: 
            	bKeyProcessed = true;
            	if (event.getAction() == KeyEvent.ACTION_DOWN) {
            		if (bSDCardOk) mPreview.snap();
            		else errorBeep();
            	}
            break;
            
            case KeyEvent.KEYCODE_CAMERA:
            	bKeyProcessed = true;
            	if (event.getAction() == KeyEvent.ACTION_DOWN) {
            		if (bSDCardOk) mPreview.snap();
            		else errorBeep();
            	}
            break;
            
            case KeyEvent.KEYCODE_C:
            	bKeyProcessed = true;
            	if (event.getAction() == KeyEvent.ACTION_DOWN) {
            		if (bSDCardOk) toggleContinuousSnapShot();
            		else errorBeep();
            	}
            break;
            
        }
        
        if ( ! bKeyProcessed ) {
        	bKeyProcessed = super.onKeyDown(keyCode, event);
        }
        
        return bKeyProcessed;
	}
	
	/**
	 * Only ACTION_DOWN is handled. The screen splits into thirds across: the left third focuses,
	 * the middle third snaps and the right third snaps at once, and the bottom quarter of the
	 * outer thirds zooms. At 480x320, x=100 y=250 lies in the left third below 240, so it zooms
	 * out.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		boolean bProcessed = false;

		switch (event.getAction()) {
        	
	        case MotionEvent.ACTION_DOWN: {
	        	
	        	int x = (int)event.getX();
	    		int y = (int)event.getY();
	    		
	    		if (System.getProperty("DEBUG","0").equals("1")) Log.i("dorvetix", "onTouchEvent() x=" + x + " y=" + y);
	    		
	        	// check to see if user has hit AutoFocus
	    		if (x <= screenWidth / 3) {
	    			if (y <= screenHeight / 4 * 3) mPreview.focus();
	    			else mPreview.zoomOut();
	    		}
	    		// The three x ranges do not overlap, so exactly one branch runs for each touch.
	    		if (x > screenWidth / 3 && x <= screenWidth / 3 * 2) {
	    			if (bSDCardOk) mPreview.snap();
	    			else errorBeep();
	    		}
	    		if (x > screenWidth / 3 * 2) {
	    			if (y <= screenHeight / 4 * 3) {
	    				if (bSDCardOk) mPreview.snapImmediate();
	    				else errorBeep();
	    			}
	    			else mPreview.zoomIn();
	    		}
	    		
	    		bProcessed = true;
			}
			break;
		
		}
		
		return bProcessed;
	}
	
	/**
	 * Plays a short beep at volume 100 on the voice-call stream and frees the generator, blocking
	 * the caller for about 100 ms.
	 */
	private void errorBeep() {
		ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
		toneG.startTone(ToneGenerator.TONE_PROP_BEEP);
		// The beep plays for a moment before it is stopped.
		try { Thread.sleep(100); } catch (InterruptedException e) {}
		toneG.stopTone();
		toneG.release();
	}
	
	/**
	 * Flips sequence capture, acquiring the wake lock when capture starts and releasing it when it
	 * stops, so the lock is held exactly while bContinuousSnapShot is true.
	 */
	private void toggleContinuousSnapShot() {
		if (bContinuousSnapShot) {
    		bContinuousSnapShot = false;
	        wl.release();
	        mPreview.stopContinuousSnapShot();
    	}
    	else {
    		bContinuousSnapShot = true;
    		wl.acquire();
	        mPreview.startContinuousSnapShot();
    	}
	}
	
	/**
	 * Started for a result so that onActivityResult can reload Preview's parameters.
	 */
	private void startSettings() {
		Intent intent = new Intent(this, Settings.class);
		startActivityForResult(intent, SETTINGS_ACTIVITY);
	}
	
	/**
	 * The default mapView value "Thumbnail Map" selects thumbnail mode; any other value selects
	 * the photo map.
	 */
	private void startImageMap() {
		Intent intent = new Intent(this, ImageMapActivityCombined.class);
		if (preferences.getString("mapView", "Thumbnail Map").equals("Thumbnail Map")) intent.putExtra("map_mode", ImageMapActivityCombined.MAP_MODE_THUMBNAILS);
		else intent.putExtra("map_mode", ImageMapActivityCombined.MAP_MODE_PHOTOMAP);
		startActivity(intent);
	}
	
	/**
	 * Opens the project's web page; a failure such as no app to handle it is only logged, and only
	 * in debug mode.
	 */
	private void startAboutView() {
		try {
			Intent viewIntent = new Intent("android.intent.action.VIEW");
			viewIntent.setData(Uri.parse("http://www.photo-app.example"));
			startActivity(viewIntent);
		} catch(Exception e) {
			if (System.getProperty("DEBUG","0").equals("1")) {
				Log.i("Exception startAboutView()", e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reloads Preview's parameters whenever Settings returns, whatever the result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

	    switch(requestCode) { 
	    case SETTINGS_ACTIVITY:
	    	if (System.getProperty("DEBUG","0").equals("1")) Log.i("dorvetix", "onActivityResult() SETTINGS_ACTIVITY completed... " + System.currentTimeMillis());
	    	if (mPreview != null) mPreview.reloadParameters();
	    break;
	    }
	}
	
	/**
	 * Each menu choice starts another TimerSnap thread with mPreview and the value 10000L.
	 */
	private void startTimer() {
		TimerSnap tn = new TimerSnap(mPreview, 10000L);
		tn.start();
	}
	
	/**
	 * Maps the imageView preference to a byte-array extra named sequence_name; any value other
	 * than the three known ones adds no extra.
	 */
	private void startListView() {
		
		Toast.makeText(getApplication(), "Loading Images...", Toast.LENGTH_LONG).show();
		
		Intent intent = new Intent(this, HistoryThumbNailListActivity.class);
		String imageView = preferences.getString("imageView", "Photos");
		if (imageView.equals("Photos")) intent.putExtra("sequence_name", "list_view".getBytes());
		else if (imageView.equals("Sequences")) intent.putExtra("sequence_name", "sequence_only".getBytes());
		else if (imageView.equals("Everything")) intent.putExtra("sequence_name", "everything".getBytes());
		startActivity(intent);
	}
	
	/**
	 * Adds six items, each with a digit and a letter shortcut, in the order shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuItem menuItem;
		
		menuItem = menu.add(0, LISTVIEW_ID, 0, "View");
		menuItem.setShortcut('1', 'v');
		menuItem.setIcon(R.drawable.view_bw_menu);
		
		menuItem = menu.add(0, MAP_VIEW_ID, 0, "Map View");
		menuItem.setShortcut('2', 'm');
		menuItem.setIcon(R.drawable.map_zine_bw_menu);
		
		menuItem = menu.add(0, SETTINGS_ID, 0, "Settings");
		menuItem.setShortcut('3', 's');
		menuItem.setIcon(R.drawable.settings_bw_menu);
		
		menuItem = menu.add(0, CONTINUOUS_CAPTURE_MENU_ID, 0, "Sequence Capture");
		menuItem.setShortcut('4', 'c');
		menuItem.setIcon(R.drawable.camera_loop);
		
		menuItem = menu.add(0, TIMER_ID, 0, "Timer");
		menuItem.setShortcut('5', 't');
		menuItem.setIcon(R.drawable.timer_bw_menu);
		
		menuItem = menu.add(0, ABOUT_VIEW_ID, 0, "About Dorvetix");
		menuItem.setShortcut('6', 'a');
		menuItem.setIcon(R.drawable.about_menu);
		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		

		return true;
	}

	/**
	 * Each ID added in onCreateOptionsMenu runs its action and reports the item as handled; others
	 * get the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) { 
					
		case CONTINUOUS_CAPTURE_MENU_ID:	toggleContinuousSnapShot();
											return true;
											
		case SETTINGS_ID: 		startSettings();
								return true;
								
		case ABOUT_VIEW_ID: 	startAboutView();
								return true;
		
		case MAP_VIEW_ID: 		startImageMap();
								return true;
		
		case LISTVIEW_ID: 		startListView();
								return true;
		
		
		case TIMER_ID: 			startTimer();
								return true;
		
        }
        
        return super.onOptionsItemSelected(item); 
	}

	
	/**
	 * Keeps the latest image URI in lastImageUri and logs it in debug mode.
	 */
	@Override
	public void lastImageUpdate(String imageUri) {
		lastImageUri = imageUri;
		if (System.getProperty("DEBUG","0").equals("1")) Log.i("dorvetix", "lastImageUpdate " + System.currentTimeMillis() + " " + lastImageUri);
		
	}

	/**
	 * Called from other threads too, such as StorageCheck and SDCardCheck; the text waits in
	 * toastMessage and the toast is shown from the handler's thread.
	 */
	@Override
	public void postToastMessage(String message) {
		toastMessage = message;
		mHandler.post(mPostToastMessage);
	}
	
	
}
