/*
 * Holds one sensor reading: a time stamp, the GPS and network locations, and the latest value
 * arrays for six sensors. The constructor keeps the references it is given, so the array objects
 * are shared with the caller and are not copied.
 */
package com.dorvetix;

import android.location.Location;

class CurrentSensorData {

	 public float[] accelerometer;
	 public float[] magnetic_field;
	 public float[] orientation;
	 public float[] light;
	 public float[] proximity;
	 public float[] temperature;
	 
	 public Location gps;
	 public Location net;
	 
	 public long currentTimeStamp = 0;
			    	
	public CurrentSensorData(long _currentTimeStamp, Location _gps, Location _net, float[] _accelerometer, float[] _magnetic_field, 
			float[] _orientation, float[] _light, float[] _proximity, float[] _temperature) {
	
		currentTimeStamp = _currentTimeStamp;
		
		gps = _gps;
		net = _net;
				
		
		accelerometer = _accelerometer;
		magnetic_field = _magnetic_field;
		orientation = _orientation;
		light = _light;
		proximity = _proximity;
		temperature = _temperature;		 
	}
}
