/*
 * Collects the latest device sensor readings into public fields and forwards orientation changes
 * to an OrientationCallBack. Orientation, accelerometer and magnetic field values arrive through
 * the older integer-based SensorListener callback, while light, proximity and temperature arrive
 * through SensorEventListener; startSensor registers both and stopSensor removes them. Each
 * orientation event also recomputes pitch and roll from the latest accelerometer Z and optionally
 * shifts roll by a fixed amount set at construction. It then passes the values to the callback
 * with GPS bearing, location and zoom from the GPS and Preview objects. The getters return what
 * the handlers stored last, as strings or as arrays led by a timestamp.
 */
package com.dorvetix;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorListener;
import android.hardware.SensorManager;

import java.util.List;

 class g1Sensor implements SensorListener, SensorEventListener {

	/**
	 * Set only when the sensor manager reports an accelerometer; startSensor and stopSensor do
	 * nothing while it is false, including for the light, proximity and temperature sensors.
	 */
	boolean bSensorPresent = false;
	public float SENSOR_ORIENTATION_X = 0.0f;
	public float SENSOR_ORIENTATION_Y = 0.0f;
	public float SENSOR_ORIENTATION_Z = 0.0f;
	public float SENSOR_ORIENTATION_TIMESTAMP = 0.0f;
	/**
	 * Derived on each orientation event by update, and with roll adjustment on also written first
	 * by rollAdjust; read through getPitch and getRoll.
	 */
	private float pitch = 0.0f;
	private float roll = 0.0f;
	
	public float SENSOR_ACCELEROMETER_X = 0.0f;
	public float SENSOR_ACCELEROMETER_Y = 0.0f;
	public float SENSOR_ACCELEROMETER_Z = 0.0f;
	public float SENSOR_ACCELEROMETER_TIMESTAMP = 0.0f;
	
	SensorManager sm = null;

	OrientationCallBack ocb = null;

	GPS gps = null;

	Preview preview = null;
	
	/**
	 * Fixed offset added to raw roll on orientation events; any nonzero value passed to the
	 * constructor turns the adjustment on through bSensorRollAdjust.
	 */
	float SensorRollAdjust = 0.0f;

	boolean bSensorRollAdjust = false;	
	
	/*
	 * This is called to create the sensor, passing the OrientationCallBack
	 * to notify of orientation changes
	 */
	public g1Sensor(Context c, OrientationCallBack callback, GPS g,
			Preview p, float r) {

		this.ocb = callback;

		this.gps = g;

		this.preview = p;
		
		SensorRollAdjust = r;
		
		if(SensorRollAdjust !=0 )
		{
			bSensorRollAdjust = true;
		}

		sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);

		if (sm != null) {
			// Are sensors available? if not set flag
			int sensors = sm.getSensors();
			// getSensors returns a bitmask of the legacy sensor constants, so the accelerometer
			// counts as present only when its bit is set.
			if ((sensors & SensorManager.SENSOR_ACCELEROMETER) == SensorManager.SENSOR_ACCELEROMETER)
				bSensorPresent = true;
		}

	}

	public boolean sensorAvailable() {
		return bSensorPresent;
	}

	public void startSensor() {

		if (bSensorPresent) {
			// Legacy registration takes a bitmask, so one call covers orientation, accelerometer
			// and magnetic field, and their values all arrive in onSensorChanged(int, float[]).
			sm.registerListener(this, SensorManager.SENSOR_ORIENTATION
					| SensorManager.SENSOR_ACCELEROMETER
					| SensorManager.SENSOR_MAGNETIC_FIELD,
					SensorManager.SENSOR_DELAY_NORMAL);
			
			
			List<Sensor> sensors = null;
		
			sensors =
					sm.getSensorList(Sensor.TYPE_LIGHT);
			if(sensors!=null)
			{
				// Only the first sensor of each type is registered, and its reference is kept so
				// stopSensor can unregister that exact sensor; a type with no sensor is skipped.
				if(sensors.size()>0)
				{
					// No real base on which sensor is chosen
					lightSensor =
							sensors.get(0);	
					
					sm.registerListener(this,
							lightSensor,
							SensorManager.SENSOR_DELAY_NORMAL);
				}
				
			}
			
			sensors =
					sm.getSensorList(Sensor.TYPE_PROXIMITY);
			if(sensors!=null)
			{
				if(sensors.size()>0)
				{
					// No real base on which sensor is chosen
					proximitySensor =
							sensors.get(0);						
					sm.registerListener(this,
							proximitySensor,
							SensorManager.SENSOR_DELAY_NORMAL);
				}			
			}
			
			sensors =
					sm.getSensorList(Sensor.TYPE_TEMPERATURE); 
			if(sensors!=null)
			{
				if(sensors.size()>0)
				{
					// No real base on which sensor is chosen
					temperatureSensor =					
							sensors.get(0);
					
					sm.registerListener(this,
							temperatureSensor,
							SensorManager.SENSOR_DELAY_NORMAL);	
				}
			}
			
		
		
		}

	}

	Sensor lightSensor = null;

	Sensor proximitySensor = null;

	Sensor temperatureSensor = null;

	public void stopSensor() {

		if (bSensorPresent) {
			// SENSOR_ALL removes every legacy registration made by startSensor; the newer-API
			// sensors need their own calls below.
			sm.unregisterListener(this, SensorManager.SENSOR_ALL);

			if(lightSensor!=null)
			{
				sm.unregisterListener(this, lightSensor);
			}
			
			if(proximitySensor!=null)
			{
				sm.unregisterListener(this, proximitySensor);
			}
			
			if(temperatureSensor!=null)
			{
				sm.unregisterListener(this, temperatureSensor);
			}			
			
			
			// Dropping the callback stops further orientationChanged calls; only the constructor
			// sets ocb, so after this a later startSensor updates fields but does not notify.
			ocb = null;
		}

	}

	public void onRotationChanged(int v) {

	}

	@Override
	public void onAccuracyChanged(int sensor, int accuracy) {

	}

	/* float[] for orientation (1), azimuth,Roll, Pitch */
	/* float[] for accelerometer (2), X,Y,Z */
	/* float[] for magnetic field (8), X,Y,Z */
	@Override
	public void onSensorChanged(int sensor, float[] values) {
		
		// Wall-clock time at arrival in milliseconds, kept in the timestamp fields and returned as
		// element 0 of the get*Data arrays.
		float currentTimeStamp = 0.0f;
		currentTimeStamp =   System.currentTimeMillis();
		
		switch (sensor) {
		
		case SensorManager.SENSOR_MAGNETIC_FIELD:
			SENSOR_MAGNETIC_FIELD_X = values[SensorManager.DATA_X];
			SENSOR_MAGNETIC_FIELD_Y = values[SensorManager.DATA_Y];
			SENSOR_MAGNETIC_FIELD_Z = values[SensorManager.DATA_Z];
			SENSOR_MAGNETIC_FIELD_TIMESTAMP = currentTimeStamp;
			break;	
		case SensorManager.SENSOR_ACCELEROMETER:
			SENSOR_ACCELEROMETER_X = values[SensorManager.DATA_X];
			SENSOR_ACCELEROMETER_Y = values[SensorManager.DATA_Y];
			SENSOR_ACCELEROMETER_Z = values[SensorManager.DATA_Z];
			SENSOR_ACCELEROMETER_TIMESTAMP = currentTimeStamp;
			break;
		
		case SensorManager.SENSOR_ORIENTATION:
			SENSOR_ORIENTATION_X = values[SensorManager.RAW_DATA_X];
			if(!bSensorRollAdjust)
			{
				SENSOR_ORIENTATION_Y = values[SensorManager.RAW_DATA_Y];	
			}
			else
			{
				// The adjustment uses raw pitch and the last stored accelerometer Z, which may
				// come from an earlier event or still be 0. With offset 5: accelerometer Z -3 and
				// raw pitch -30 give pitch 30, below 90, so 5 is added; with accelerometer Z 2 the
				// pitch is 150 and 5 is subtracted.
				SENSOR_ORIENTATION_Y = values[SensorManager.RAW_DATA_Y] + rollAdjust(values[SensorManager.RAW_DATA_Y], values[SensorManager.RAW_DATA_Z],SENSOR_ACCELEROMETER_Z);	
			}
			SENSOR_ORIENTATION_Z = values[SensorManager.RAW_DATA_Z];
			SENSOR_ORIENTATION_TIMESTAMP = currentTimeStamp;
			
			// Async data update so go callback
			if (ocb != null) {
				
				if (gps != null) {
					// Preview is dereferenced in both branches, so a callback needs a non-null
					// Preview alongside it; without a GPS object the bearing sent is 0.
					ocb.orientationChanged(
							SENSOR_ORIENTATION_X,
							SENSOR_ORIENTATION_Y,
							SENSOR_ORIENTATION_Z,
							// Send up accelerometer Z as useful
							SENSOR_ACCELEROMETER_Z,
							gps.getBearing(),preview.getGPSNETLoccation(),preview.getZoom());
				} else {
					ocb.orientationChanged(
							SENSOR_ORIENTATION_X,
							SENSOR_ORIENTATION_Y,
							SENSOR_ORIENTATION_Z,
							// Send up accelerometer Z as useful
							SENSOR_ACCELEROMETER_Z, 
							0.0f,preview.getGPSNETLoccation(),preview.getZoom());
				}
				
			}
			// Runs after the callback, so getPitch and getRoll reflect this event only once the
			// callback has returned.
			update(SENSOR_ORIENTATION_X,
					SENSOR_ORIENTATION_Y,
					SENSOR_ORIENTATION_Z,
					SENSOR_ACCELEROMETER_Z);	
			break;
		

		default:
			break;
		}
	
		 	

	}

	public String getOrientation() {
		// Az is X, P is Z and R is Y; spaces and dots become underscores, so a heading of 12.5
		// starts the string as Az12_5.
		return ("Az" + SENSOR_ORIENTATION_X + "P" + SENSOR_ORIENTATION_Z + "R"
				+ SENSOR_ORIENTATION_Y + "X" + SENSOR_ACCELEROMETER_X + "Y"
				+ SENSOR_ACCELEROMETER_Y + "Z" + SENSOR_ACCELEROMETER_Z)
				.replace(' ', '_').replace('.', '_');

	}

	public String getOrientationString() {
		// Only the heading is truncated to one decimal; pitch and roll print in full.
		return "Az" + round(SENSOR_ORIENTATION_X) + " P" + SENSOR_ORIENTATION_Z + " R"
				+ SENSOR_ORIENTATION_Y ;

	}
	
	public String getAccelerometerString() {
		return  "X" + SENSOR_ACCELEROMETER_X + " Y"
				+ SENSOR_ACCELEROMETER_Y + " Z" + SENSOR_ACCELEROMETER_Z;

	}

	public String getCompassDegree() {
		// The cast truncates toward zero, so 359.9 gives 359.
		return "" + (int) SENSOR_ORIENTATION_X;
	}

	public String getPitch() {
		return "" + (int) pitch;
	}

	public String getRoll() {
		return "" + (int) roll;
	}

	public float[] getAccelerometerData() {
		
		float[] data = { SENSOR_ACCELEROMETER_TIMESTAMP,
				SENSOR_ACCELEROMETER_X, SENSOR_ACCELEROMETER_Y,
				SENSOR_ACCELEROMETER_Z };

		return data;
	}

	public float[] getOrientationData() {
		
		float[] data = { SENSOR_ORIENTATION_TIMESTAMP,SENSOR_ORIENTATION_X, SENSOR_ORIENTATION_Y,
				SENSOR_ORIENTATION_Z };

		return data;
	}
	
	public float[] getMagneticFieldData() {
		
		float[] data = { SENSOR_MAGNETIC_FIELD_TIMESTAMP, SENSOR_MAGNETIC_FIELD_X, SENSOR_MAGNETIC_FIELD_Y,
				SENSOR_MAGNETIC_FIELD_Z };

		return data;
	}
	
	public float[] getLightData() {
		
		float[] data = { SENSOR_LIGHT_TIMESTAMP,SENSOR_LIGHT };

		return data;
	}
	
	public float[] getProximityData() {
		
		float[] data = { SENSOR_PROXIMITY_TIMESTAMP,SENSOR_PROXIMITY };

		return data;
	}
	
	public float[] getTemperatureData() {
		
		float[] data = { SENSOR_TEMPERATURE_TIMESTAMP,SENSOR_TEMPERATURE };

		return data;
	}
	
	private float round(float f) {

		// Truncates toward zero to one decimal: 123.47 gives 1234 then 123.4, and -1.25 gives -12
		// then -1.2.
		int i = (int) (f * 10);
		return i / (float) 10;

	}

	/**
	 * A is accelerometer Z and z is raw pitch: a negative A gives pitch -z, otherwise pitch is 180
	 * + z. For example, z -20 with A -9 gives pitch 20, while with A 9 it gives 160.
	 */
	private void update(float x, float y, float z, float A) {
		// Pitch
		if (A < 0) {
			// top is face up
			pitch = 0 - z;
		} else {
			// Compensate for bottom is face up
			pitch = 360 - (180 - z);
		}

		// Roll of 90 is up vertical, so reduce roll until
		// pitch gets to the point where roll is above 90 then
		// start to increase roll again
		if (pitch < 90) {
			// Below pitch 90 a negative roll is wrapped into 0 to 360, so y -15 gives 345; from 90
			// up roll is mirrored, so y 30 gives 150.
			if (y < 0) {
				roll = 360 + y;
			} else {
				roll = y;
			}
		} else {
			roll = 180 - y;
		}
	}
	
	/**
	 * Applies the same pitch rule as update, with y holding raw pitch and z accelerometer Z, and
	 * stores the result in pitch as a side effect that update overwrites later in the same event.
	 */
	private float rollAdjust(float x, float y, float z) {
		// Pitch
		if (z < 0) {
			// top is face up
			pitch = 0 - y;
		} else {
			// Compensate for bottom is face up
			pitch = 360 - (180 - y);
		}

		// The roll adjustment changes sign once the device is
		// pitched past 90
		if (pitch < 90) {
		
				return SensorRollAdjust;
			
		} else {
			return 0 - SensorRollAdjust;
		}
	}
	
	@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
		
		/**
		 * Latest readings from onSensorChanged(SensorEvent) and from the legacy magnetic field
		 * case; each stays 0 until its first event.
		 */
		public float SENSOR_LIGHT = 0.0f;
		public float SENSOR_LIGHT_TIMESTAMP = 0.0f;
		public float SENSOR_PROXIMITY = 0.0f;
		public float SENSOR_PROXIMITY_TIMESTAMP = 0.0f;
		public float SENSOR_TEMPERATURE = 0.0f;
		public float SENSOR_TEMPERATURE_TIMESTAMP = 0.0f;
		public float SENSOR_MAGNETIC_FIELD_X = 0.0f;
		public float SENSOR_MAGNETIC_FIELD_Y = 0.0f;
		public float SENSOR_MAGNETIC_FIELD_Z = 0.0f;
		public float SENSOR_MAGNETIC_FIELD_TIMESTAMP = 0.0f;
		
		/* light (5) single value */
		/* temperature (7) single value */
		/* proximity (8) single value */
		@Override
				public void onSensorChanged(SensorEvent event) {
					
					float currentTimeStamp = 0.0f;
					currentTimeStamp =   System.currentTimeMillis();
					
					// Newer-API events carry one reading in values[0] for these three types; other
					// types, including those on the legacy path, are ignored here.
					switch (event.sensor.getType()) {			
					
					case Sensor.TYPE_TEMPERATURE:
						SENSOR_TEMPERATURE = event.values[0];
						SENSOR_TEMPERATURE_TIMESTAMP = currentTimeStamp;
						break;
						
					case Sensor.TYPE_PROXIMITY:
						SENSOR_PROXIMITY = event.values[0];
						SENSOR_PROXIMITY_TIMESTAMP = currentTimeStamp;
						break;
						
					case Sensor.TYPE_LIGHT:
						SENSOR_LIGHT = event.values[0];
						SENSOR_LIGHT_TIMESTAMP = currentTimeStamp;
						break;

					default:
						break;
					}

				}
}
