package com.dorvetix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Started service that runs image jobs from start intents one at a time on a worker thread,
 * reports progress to bound clients, and kills its own process when destroyed.
 */
public class HDImageService extends Service {
	/**
	 * The same id is used for notify and cancel, so repeated starts update one notification and
	 * stop() removes it.
	 */
	int notifyUniqueNumber = 123456;
	
    private NotificationManager mNM;
    SharedPreferences preferences = null;
    
    // Instantiate the wake lock objects.
	PowerManager pm;
	PowerManager.WakeLock wl;
	
	Queue<ServiceRequest> serviceQueue = null;
	
	public int thumbNailWidth = 512;
	public int thumbNailHeight = 384;
	
	QueueProcessor queueProcessor = null;

	// This is used to determine whether the app is being used as a paid version or not
	public boolean bRegistered = true;

	String FlyToCameraAltitude;
	String FlyToCameraTilt;
	String FlyToWait;
	String PhotoOverlayCameraAltitude;
	String PhotoOverlayCameraTilt;
	String PhotoOverlayRoll;
	String BearingCompass;

	/**
	 * This is a list of callbacks that have been registered with the service.  Note that this is package scoped.
     */
    final RemoteCallbackList<IRemoteServiceCallback> mCallbacks
    					= new RemoteCallbackList<IRemoteServiceCallback>();
	
    @Override
    public void onCreate() {
    	// Settings are read once here. QueueProcessor copies these values when it is created, and
    	// every job uses those copies.
    	preferences = getSharedPreferences("com.dorvetix", Context.MODE_PRIVATE);  // Fetch the global preferences
    	
		thumbNailWidth = preferences.getInt("jpeg-thumbnail-width", 512);
		thumbNailHeight = preferences.getInt("jpeg-thumbnail-height", 384);
		
		FlyToCameraAltitude = preferences.getString("FlyToCameraAltitude", "10");
		FlyToCameraTilt = preferences.getString("FlyToCameraTilt", "90");
		FlyToWait = preferences.getString("FlyToWait", "2");
		PhotoOverlayCameraAltitude = preferences.getString("PhotoOverlayCameraAltitude", "6");
		PhotoOverlayCameraTilt = preferences.getString("PhotoOverlayCameraTilt", "");
		PhotoOverlayRoll = preferences.getString("PhotoOverlayRoll", "");
		BearingCompass = preferences.getString("bearingCompass", "Bearing");

		// Run in demo mode?
		if(preferences.getString("install_registered", "false").equals("false")) {
			bRegistered = false;
			// Unregistered installs wait 20 seconds before stopping instead of 3 (see stop()).
			registerDelay = 17;
		}
		
		// Logs only when the system property DEBUG is "1".
		if(System.getProperty("DEBUG", "0").equals("1")) {
			Log.i("HDImageService","FlyToCameraAltitude "+FlyToCameraAltitude);
		}
		if(System.getProperty("DEBUG", "0").equals("1")) {
			Log.i("HDImageService","FlyToCameraTilt "+FlyToCameraTilt);
		}
		if(System.getProperty("DEBUG", "0").equals("1")) {
			Log.i("HDImageService","FlyToWait "+FlyToWait);
		}
		if(System.getProperty("DEBUG", "0").equals("1")) {
			Log.i("HDImageService","PhotoOverlayCameraAltitude "+PhotoOverlayCameraAltitude);
		}
		if(System.getProperty("DEBUG", "0").equals("1")) {
			Log.i("HDImageService","PhotoOverlayCameraTilt "+PhotoOverlayCameraTilt);
		}
		if(System.getProperty("DEBUG", "0").equals("1")) {
			Log.i("HDImageService","PhotoOverlayRoll "+PhotoOverlayRoll);
		}
		
        
        // Get the notification manager service
        mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Get the power manager service
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// Create a dim wake lock and grab it
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "dorvetix");
		// Acquired once per service instance and released in onDestroy. SCREEN_DIM keeps the
		// screen on, dimmed, while jobs run, and ON_AFTER_RELEASE keeps it on briefly after
		// release.
		wl.acquire();

		if(System.getProperty("DEBUG", "0").equals("1")) {
	        Log.i("HDImageService", "onCreate() "+System.currentTimeMillis());
		}
    }

    /* When we start we check if the queueProcess is running
	 * If not, start it with the current request, e.g.: single, sequence or tour
	 * If it is running, add this request to the queue
	 * 
     */
    @Override
    public void onStart(Intent intent, int startId) {
    	super.onStart(intent, startId);
    	
		ServiceRequest serviceRequest = new ServiceRequest(intent, startId);
		// A start with no queue (the first, or one after the worker found the queue empty) creates
		// the queue and a worker thread. Later starts just enqueue, and the worker picks those
		// requests up because it loops until the queue is empty. The queue is shared with the
		// worker, so it is only touched while holding this service.
		synchronized (this) {
			lastStartId = startId;
			if(serviceQueue == null) {
				serviceQueue = new LinkedList<ServiceRequest>();
				serviceQueue.add(serviceRequest);  // Put the request on the queue
				queueProcessor = new QueueProcessor(this, getApplicationContext(), FlyToCameraAltitude, FlyToCameraTilt, FlyToWait, PhotoOverlayCameraAltitude, PhotoOverlayCameraTilt, PhotoOverlayRoll, BearingCompass);  // Start the queue processor
				queueProcessor.start();
			}
			else 
				serviceQueue.add(serviceRequest);  // Just put this request on the queue
		}
	    showNotification();  // Show the service icon in the notification area
    }
    
    /**
     * Releases the wake lock, then kills the whole process, which ends any worker thread still
     * running. Nothing placed after killProcess will run.
     */
    @Override
    public void onDestroy() {
        // Unregister all callbacks.
    	mCallbacks.kill();
    	
		// Release wake lock
		wl.release();

		if(System.getProperty("DEBUG", "0").equals("1")) {
	        Log.i("HDImageService", "onDestroy() "+System.currentTimeMillis());
		}
		
		// Kill process, use this force-close methodology
		android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        if (IRemoteService.class.getName().equals(intent.getAction())) {
        	return mBinder;
        }
        return mBinder;
    }
    
    /**
     * Processes the queued image requests one at a time
     */
	private class QueueProcessor extends Thread implements Runnable,FinishedCallBack {
		// Set by the job's thread and polled by this one.
		volatile boolean bHDImageCompleted = true;
		volatile boolean bAbort = false;
		
		HDImageService hdis = null;

		Context context = null;

		String FlyToCameraAltitude;
		String FlyToCameraTilt;
		String FlyToWait;
		String PhotoOverlayCameraAltitude;
		String PhotoOverlayCameraTilt;
		String PhotoOverlayRoll;
		String BearingCompass;

		public QueueProcessor(HDImageService _hdis, Context _context, String _FlyToCameraAltitude, String _FlyToCameraTilt, String _FlyToWait, String _PhotoOverlayCameraAltitude, String _PhotoOverlayCameraTilt, String _PhotoOverlayRoll, String _BearingCompass) {
			hdis = _hdis;
			context = _context;

			FlyToCameraAltitude = _FlyToCameraAltitude;
			FlyToCameraTilt = _FlyToCameraTilt;
			FlyToWait = _FlyToWait;
			PhotoOverlayCameraAltitude = _PhotoOverlayCameraAltitude;
			PhotoOverlayCameraTilt = _PhotoOverlayCameraTilt;
			PhotoOverlayRoll = _PhotoOverlayRoll;
			BearingCompass = _BearingCompass;
		}
		
		public void run() {
			
			// Loops until the queue drains or a job reports abort, then stops the service from
			// this thread. This means stop()'s delay blocks only the worker.
			ServiceRequest sr;
			while ((sr = nextRequest()) != null) {

				// onStart can receive a null intent. Such requests, and ones without an image
				// type, are dropped.
				if(sr.intent == null) continue;
				
				byte[] imageTypeBytes = sr.intent.getByteArrayExtra("com.dorvetix.imageType");
				if(imageTypeBytes == null) continue;
				// The bytes are decoded with the platform default charset.
				String imageType = new String(imageTypeBytes);
				
				String parameter = null;
				// "single" carries a row id and "sequence" or "tour" a sequence name. Any other
				// type passes a null parameter.
				if(imageType.equals("single")) {
					parameter = new String(sr.intent.getByteArrayExtra("com.dorvetix.rowId"));  // Will be one image file id
				}
				if(imageType.equals("sequence") || imageType.equals("tour")) {
					parameter = new String(sr.intent.getByteArrayExtra("com.dorvetix.sequenceName"));  // Will be a sequence name
				}
				
				// Wait for HDImage generation to finish before proceeding
				bHDImageCompleted = false;
				
				// Run the HDImage build
				CreateHDImage hdi = new CreateHDImage(this, context, imageType, parameter);
				hdi.setGoogleEarthParms(FlyToCameraAltitude, FlyToCameraTilt, FlyToWait, PhotoOverlayCameraAltitude, PhotoOverlayCameraTilt, PhotoOverlayRoll, BearingCompass);
				hdi.setThumbNailSize(thumbNailWidth, thumbNailHeight);				
				
				// Recreate contact sheets?
				boolean bRecreateContactSheets = false;
				// One-shot flag: it is cleared with commit before the job starts, so only this one
				// job recreates contact sheets.
				if(preferences.getString("recreate_contact_sheets", "false").equals("true")) {
					preferences.edit().putString("recreate_contact_sheets", "false").commit();
					bRecreateContactSheets  = true;
				}
				if(bRecreateContactSheets) {
					hdi.setRecreateContactSheets(bRecreateContactSheets);
				}

				hdi.setPreferences(preferences);
				
				// This is used to determine whether the app is being used as a paid version or not
				if(!bRegistered) {
					hdi.setRegistered(bRegistered);
				}
				
				// Set the Jpeg conversion value
				int quality = getIntPref("jpeg-quality", 95);
				// Falls back to 95 when the preference is missing or is not an integer.
				hdi.setImageQuality(quality);
				
				// Started only after bHDImageCompleted was cleared. Clearing it afterwards could
				// overwrite the completion of a fast job, and the wait below would never end.
				hdi.start();

				if(System.getProperty("DEBUG", "0").equals("1")) {
			        Log.i("HDImageService", "serviceQueue "+System.currentTimeMillis()+" "+imageType+" "+parameter);
				}
				
				// Wait for the HDImage generation to complete
				wait4HDImageCompleted();
				
				// Did user request abort?
				if(bAbort == true) break;
			}
			
			// Stop the service
			hdis.stop();
		}
		
	    private int getIntPref(String key, int defaultValue) {
	    	int value = defaultValue;
	    	
	    	try {
	    		// Any parse failure, including a non-numeric string, leaves defaultValue.
	    		value = Integer.parseInt(getPref(key, defaultValue+""));	    		
	    	}
	    	catch(Exception e) {
	    	}

	    	return value;
	    }

	    private String getPref(String key, String defaultValue) {
	    	String value = preferences.getString(key, defaultValue);

			if(System.getProperty("DEBUG", "0").equals("1")) {
	    		Log.i("preferences.getString(): key: ", key+" = "+value+" defaultValue ="+defaultValue);
			}

	    	return value;
	    }
	    
	    /**
	     * Loop while waiting for the HDImage to be completed
	     */
		private void wait4HDImageCompleted() {
			// Polls every 500 ms until imageCompleted sets the flag. Interruptions are ignored and
			// there is no timeout.
			while (true) {
				if (!bHDImageCompleted) {
					try {
		    			Thread.sleep(500);  // Wait
					}
					catch(Exception e) {
					}
					continue;
				}
				break;
			}			
		}
		
		/**
		 * Inform the client what the progress of the operation is
		 * 
		 * @param nPercent - percentage done so far
		 */
		public void progessUpdate(int nPercent) {
			// beginBroadcast must be paired with finishBroadcast. Callbacks whose process has died
			// throw RemoteException and are skipped.
			int N = mCallbacks.beginBroadcast();
	        for (int i=0; i<N; i++) {
	             try {
	                 mCallbacks.getBroadcastItem(i).valueChanged(nPercent);
	             } catch (RemoteException e) {
	                 // The callback is dead.
	             }
	        }
	        mCallbacks.finishBroadcast();
		}		
		
		/**
		 * Called when a convert has been completed
		 */
		public void imageCompleted(String fileName) {
			if(fileName != null) {
				// "abort" ends the queue loop after this job, and any remaining requests are
				// discarded.
				if(fileName.equals("abort")) {  // Don't do any more processing, quit
					bAbort = true;
				}
			}
			// Set last, so that the waiting loop finds bAbort already updated when it resumes.
			bHDImageCompleted = true;
			if(System.getProperty("DEBUG", "0").equals("1")) {
			    Log.i("HDImageService", "imageCompleted() "+System.currentTimeMillis());
			}

			return;
	    }		
	}

	/**
	 * The worker's next request, or null when the queue is empty; the queue is then dropped, so
	 * that the next start makes a new queue and worker.
	 */
	private synchronized ServiceRequest nextRequest() {
		if (serviceQueue.isEmpty()) serviceQueue = null;
		return (serviceQueue == null) ? null : serviceQueue.remove();
	}
	
	/**
	 * Stores the unparsed request from the Intent
	 *
	 */
	private class ServiceRequest {
		int startId = 0;
		Intent intent;
	
		public ServiceRequest(Intent _intent, int _startId) {
			intent = _intent;
			startId = _startId;
		} 
	}
	
    /**
     * Binder used by the progress activity or any other client to register callbacks
     */
    private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {
        public void registerCallback(IRemoteServiceCallback cb) {
            // Null callbacks are ignored.
            if (cb != null) mCallbacks.register(cb);
        }
        
        public void unregisterCallback(IRemoteServiceCallback cb) {
            if (cb != null) mCallbacks.unregister(cb);
        }
    };	
    
    /**
     * Show a notification while this service is running
     */
	private void showNotification() {
        // Use the same text for the ticker and the expanded notification
        CharSequence text = "<dorvetix/>";

        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(R.drawable.xine_notify, text,
                System.currentTimeMillis());

        // Tapping the notification opens ServiceProgressActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, ServiceProgressActivity.class), 0);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, text,
                text, contentIntent);

        mNM.notify(notifyUniqueNumber, notification);
	}
	
	int registerDelay = 0;  
	
	// The id of the latest start, which stop() hands to stopSelf.
	int lastStartId = 0;
	
	/**
	 * Stop the service
	 */
	private void stop() {
		try {
			// Requests still queued after an abort are dropped, and any start from here on makes
			// a new queue and worker.
			int stopId;
			synchronized (this) {
				serviceQueue = null;
				stopId = lastStartId;
			}
			// The notification is removed first. The thread then sleeps (registerDelay + 3)
			// seconds, which is 3 s when registered and 20 s in demo mode, before stopSelf. A start
			// that came in meanwhile is newer than stopId, so the service stays for its worker.
			mNM.cancel(notifyUniqueNumber);
			try {
				Thread.sleep((registerDelay + 3) * 1000);  // Delay longer if not registered
			}
			catch(Exception e) {
			}
			// Stop service
			stopSelf(stopId);
			if(System.getProperty("DEBUG", "0").equals("1")) {
			    Log.i("HDImageService", "stop()");
			}
		}
		catch(Exception e) {
			// Failures are only logged, and only when DEBUG is set.
			if(System.getProperty("DEBUG", "0").equals("1")) {
			    Log.i("HDImageService", "exception stop()"+System.currentTimeMillis()+" "+e.toString());
			}
		}
	}
}
