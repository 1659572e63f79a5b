/*
 * Shows a horizontal progress bar that a remote service drives, and closes itself when the
 * reported value reaches 100. Each time the activity resumes, it binds to HDImageService. Once
 * connected, it registers mCallback through the IRemoteService interface. onPause unregisters the
 * callback and unbinds, so progress only flows while the screen is in the foreground. The
 * service's values are stored in progressValue, and mUpdateProgress applies them to the bar on the
 * main thread. Debug logging runs only when the system property DEBUG is "1".
 */
package com.dorvetix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.ProgressBar;

public class ServiceProgressActivity extends Activity {

    Context context;
	ProgressBar pb;
	
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected. onPause checks it for null
	 * so that it skips unregistering when the connection never came up.
	 */
	IRemoteService mService = null;			// remote service interface
	/**
	 * Written by the service callback and read by mUpdateProgress. A value of 100 ends the
	 * activity.
	 */
	int progressValue = 0;					// current progress %
	
	/**
	 * Created with the activity on the main thread, so Runnables posted to it run where views may
	 * be touched.
	 */
	final Handler handler = new Handler();	
	final Runnable mUpdateProgress = new Runnable() {
        public void run() {
        	if (pb != null) {
	    		pb.setProgress( progressValue );
	    		// Only the exact value 100 closes the screen.
	    		if (progressValue == 100) {
	    			finish();
	    		}
        	} else {
    			if (System.getProperty("DEBUG", "0").equals("1")) {
        		    Long timestamp = System.currentTimeMillis();
    				Log.i("ServiceProgressActivity", "pb == null ??? !!! " + timestamp );
    			}        		
        	}
        }
    };
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
    	context = getApplicationContext();
		if (System.getProperty("DEBUG", "0").equals("1")) {
		    Long timestamp = System.currentTimeMillis();
			Log.i("ServiceProgressActivity", "onCreate() " + timestamp );
		}
    }

    @Override
    protected void onResume() {
    	super.onResume();
        // Binding starts before the layout is set. Any update is posted to the main thread,
        // though, and runs only after onResume returns, so pb is assigned by the time the first
        // update runs.
        bindService(new Intent(context, HDImageService.class), mConnection, Context.BIND_AUTO_CREATE);
        setContentView(R.layout.progressbar);
        setTitle("<dorvetix/> Processing");
        pb = (ProgressBar) findViewById(R.id.progress_horizontal_1);
        
		if (pb == null) {
			if (System.getProperty("DEBUG", "0").equals("1")) {
			    Long timestamp = System.currentTimeMillis();
				Log.i("ServiceProgressActivity", "pb == null !!! in onResume() " + timestamp );
			}
		}
        
		if (System.getProperty("DEBUG", "0").equals("1")) {
		    Long timestamp = System.currentTimeMillis();
			Log.i("ServiceProgressActivity", "onResume() " + timestamp );
		}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
        if (mService != null) {
        	try {
    			mService.unregisterCallback(mCallback);
    		} catch (RemoteException e) {
    		}
        }
        unbindService(mConnection);
		if (System.getProperty("DEBUG", "0").equals("1")) {
		    Long timestamp = System.currentTimeMillis();
			Log.i("ServiceProgressActivity", "onPause() " + timestamp );
		}
    }
    
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Turns the raw binder into the IRemoteService proxy. A RemoteException from
            // registration is ignored here.
            mService = IRemoteService.Stub.asInterface(service);
            try {
    			mService.registerCallback(mCallback);
    		} catch (RemoteException e) {
    		}
    		if (System.getProperty("DEBUG", "0").equals("1")) {
    		    Long timestamp = System.currentTimeMillis();
    			Log.i("ServiceProgressActivity", "onServiceConnected() " + timestamp );
    		}
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
    		if (System.getProperty("DEBUG", "0").equals("1")) {
    		    Long timestamp = System.currentTimeMillis();
    			Log.i("ServiceProgressActivity", "onServiceDisconnected() " + timestamp );
    		}            
        }
    };
    
    private IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub() {
		public void valueChanged(int value) {
			// This can be called on a binder thread rather than the main thread. So only the field
			// is written here, and the bar update is posted to handler.
			progressValue = value; 
        	handler.post( mUpdateProgress );
    		if (System.getProperty("DEBUG", "0").equals("1")) {
    		    Long timestamp = System.currentTimeMillis();
    			Log.i("ServiceProgressActivity", "valueChanged() " + value + " " + timestamp );
    		}
		}
	};

	private static final int BUMP_MSG = 1;
	/**
	 * BUMP_MSG messages carry the progress in arg1. They follow the same rules as mUpdateProgress:
	 * update the bar, and finish at exactly 100.
	 */
	private Handler mHandler = new Handler() {
		@Override public void handleMessage(Message msg) {
			switch (msg.what) {
			case BUMP_MSG:
				if (pb != null) {
					pb.setProgress( msg.arg1 );
				}
				if (System.getProperty("DEBUG", "0").equals("1")) {
				    Long timestamp = System.currentTimeMillis();
					Log.i("ServiceProgressActivity", "handleMessage() " + msg.arg1 + " " + timestamp );
				}				
				if (msg.arg1 == 100) {
					finish();
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};
	
}
