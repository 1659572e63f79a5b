/*
 * Takes snapshots by distance moved, on its own thread. It first waits until the GPS fix is at
 * most 9999 ms old, notifying the preview while it waits. Then it snaps once and again each time
 * the device has moved at least metres from the last snap point, polling every 250 ms. It stops
 * when another thread clears preview.bContinuousSnapShot, then takes a final snap and reports
 * completion. It snaps only while preview.bSnapShotComplete shows that the previous snap has
 * finished.
 */
package com.dorvetix;

import android.location.Location;
import android.util.Log;

class ContinuousGPSSnapShot extends Thread implements Runnable {
    
    Preview preview = null;
    float metres = (float) 0.0;
    
    Location previousLocation = null;
    Location currentLocation = null;

    public ContinuousGPSSnapShot(Preview _preview, float _metres) {
        preview = _preview;
        metres = _metres;
    }

    public void run() {
     
       
		// A negative distance is raised to 0, so every poll can snap.
		if( metres < 0 ) metres = 0;
				                    
	    previousLocation = preview.mGPS.getActualGPSLocation();
	    
	    long l1 = System.currentTimeMillis();
	    long l2 = previousLocation.getTime();
	    // A fix whose time stamp is more than 9999 ms old counts as stale.
	    if( (l1 - l2) > 9999 ) {
		    int i = 10;
	    	// Polls once a second until the fix is fresh or continuous mode is turned off; an
	    	// interrupted sleep ends the wait early.
	    	while( ( (l1 - l2) > 9999 ) && (preview.bContinuousSnapShot == true) ) {

	    		// Notify on the first pass, then every eleventh pass while waiting for a fix
	    		if( i > 9 ) {	    			
	    			preview.notifyWaitingforGPS();
	    			i = 0;
	    		} else {
	    			i++;
	    		}
	    		
		    	try {          	
		        	Thread.sleep(1000);  
		        	if( preview != null ) {
        		    	previousLocation = preview.mGPS.getActualGPSLocation();
		        	} else {
		        		break;
		        	}
		        } catch(Exception e) {
		        	break;
		        }
		        
		        l1 = System.currentTimeMillis();
	    	    l2 = previousLocation.getTime();
	    	    
	    	}
	    } else {
	    	// If the fix is already fresh, the first snap waits 5 s instead.
	    	try {    			
	            Thread.sleep(5000);
            } catch(Exception e) {
            }
	    }
	        	
	                
	    // A fix still stale here means continuous mode was switched off while waiting: no snap.
	    if( preview != null && (l1 - l2) <= 9999 ) {
			
	    	if( preview.bSnapShotComplete == true ) {
		        try {
					preview.snap();									
					// Distance is measured from where this first snap was taken.
					previousLocation = preview.mGPS.getActualGPSLocation();
				} catch (Exception e) {
				    String DEBUG = System.getProperty("DEBUG", "0");
					if( DEBUG.equals("1") ) Log.i("Exception ContinuousGPSSnapShot run(): ",e.toString());
				}			
		    }
		    
	        try {          	
	        	Thread.sleep(1000);            	                    
	        } catch(Exception e) {
	        }			    	    
	   
		    while( preview.bContinuousSnapShot == true ) {
			    
				currentLocation = preview.mGPS.getActualGPSLocation();
				
				// distanceTo is in metres. With metres = 10, a 12 m move snaps and makes this
				// point the new reference; while a snap is still in progress the reference stays
				// put, so the distance keeps growing.
				if( currentLocation.distanceTo(previousLocation) >= metres && preview.bSnapShotComplete == true ) {
			        try {
						preview.snap();									
					} catch (Exception e) {
					    String DEBUG = System.getProperty("DEBUG", "0");
						if( DEBUG.equals("1") ) Log.i("Exception ContinuousGPSSnapShot run(): ",e.toString());
					}
					
					previousLocation = currentLocation;
				}
		        try {          	
		        	Thread.sleep(250);            	                    
		        } catch(Exception e) {
		        }
		    }
		    // One last snap after stopping, if none is in progress.
		    if( preview.bSnapShotComplete == true ) {
				try {
					preview.snap();
				} catch (Exception e) {
				    String DEBUG = System.getProperty("DEBUG", "0");
					if( DEBUG.equals("1") ) Log.i("Exception ContinuousGPSSnapShot run(): ",e.toString());
				}
			}
		    
		    // Completion is reported only from this branch, which runs when a fresh fix was
		    // reached.
		    preview.notifyContinuousSnapShotCompleted();
	    }
	    
    }
  }
