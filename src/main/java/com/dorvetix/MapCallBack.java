package com.dorvetix;

import com.google.android.maps.GeoPoint;

/**
 * Called from the slideshow thread, not the UI thread.
 */
interface MapCallBack { 
	// implemented by the map activity to update the map based upon
	// which image is currently being displayed
    public void updateMap(GeoPoint loc, int index, int size, float orientation);
}
