/*
 * Takes snapshots by time, on its own thread. After a 5 s start delay it calls preview.snap()
 * every delay milliseconds while preview.bContinuousSnapShot stays true, then takes one last snap
 * and reports completion.
 */
package com.dorvetix;

import android.util.Log;

class ContinuousSnapShot extends Thread implements Runnable {
    long delay = 0;
    Preview preview = null;

    public ContinuousSnapShot(Preview _preview, long _delay) {
        preview = _preview;
        delay = _delay;
    }

    public void run() {
        // Delays below 100 ms are raised to 100 ms: a request for 50 gives 100.
        if( delay < 100 ) delay = 100;
    	
    	try {
			Thread.sleep(5000);
		} catch (Exception e) {
		}
         
	        while( preview.bContinuousSnapShot == true ) {
	    		// A tick that finds a snap still in progress is skipped and not retried before the
	    		// next delay.
	    		if( preview.bSnapShotComplete == true ) {
			        try {
						preview.snap();						
					} catch (Exception e) {
					    String DEBUG = System.getProperty("DEBUG", "0");
						if( DEBUG.equals("1") ) Log.i("Exception ContinuousSnapShot run(): ",e.toString());
					}
			    }
	    	            
	            try {
					Thread.sleep(delay);
				} catch (Exception e) {
				}
	        }
	    
	    if( preview.bSnapShotComplete == true ) {
			try {
				preview.snap();
			} catch (Exception e) {
			    String DEBUG = System.getProperty("DEBUG", "0");
				if( DEBUG.equals("1") ) Log.i("Exception ContinuousSnapShot run(): ",e.toString());
			}
		}
    
	    preview.notifyContinuousSnapShotCompleted();
    }
    
}
