package com.dorvetix;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Date;
import java.util.Random;

/**
 * Listens to the GPS provider and keeps the latest fix, shifted by a random offset of up to
 * inaccuracyMetres so that reported positions are coarsened.
 */
class GPS implements LocationListener {
	static final double oneDegreeLongitudeAtEquatorMetres = 111319;  // This is the number of metres in 1 degree of longitude at the equator
	static final double oneDegreeLatitudeAtEquatorMetres = 110574;  // This is the number of metres in 1 degree of latitude at the equator
	/**
	 * Degrees per metre, about 8.98e-6. This one factor is used for both latitude and longitude
	 * shifts.
	 */
	static final double inaccuracyDegrees = 1/oneDegreeLongitudeAtEquatorMetres;
	
	LocationManager lm = null;
	Location actualLocation = null;
	Location adjustedLocation = null;
	
	int inaccuracyMetres = 0;  // Maximum inaccuracy applied to the reported location
	
	Random rand = null;
	int oneTenthInaccuracy = 0;  // One tenth the inaccuracy
	int nextRandomMetres = 0;
	double adjustedDegrees = 0.0;
	
	public GPS(Context context, int _inaccuracyMetres) {
		lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		inaccuracyMetres = _inaccuracyMetres;
		// Integer division: 100 gives 10, but any value below 10 gives 0, so small inaccuracies
		// get no minimum offset.
		oneTenthInaccuracy = inaccuracyMetres / 10;
		rand = new Random(System.currentTimeMillis());
	    if (lm != null) {
	    	// This can return null when the provider has no fix yet. adjustLocation passes null
	    	// through, so adjustedLocation stays null until the first update.
	    	actualLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    	adjustedLocation = adjustLocation(actualLocation);
	    }
		startLocationUpdates();
	}
	
	public void startLocationUpdates() { 	
		// Asks for updates at most every 500 ms, with no minimum distance. This overload delivers
		// callbacks on the calling thread's Looper, so the object must be built on a thread that
		// has one, such as the main thread.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, this); 
	}
	
	public void stopLocationUpdates() {
		// Updates keep arriving until this is called.
		lm.removeUpdates(this); 
	}	
	
	public void onLocationChanged(Location location) { 
		// Called when a new location is found by the GPS location provider. 
		actualLocation = location;
		// Each new fix gets a fresh random offset, so the reported position moves around the true
		// one from update to update.
		adjustedLocation = adjustLocation(actualLocation);
	} 
	
	public void onProviderEnabled(String provider) { 
	} 
	
	public void onProviderDisabled(String provider) { 
	} 
	
	public void onStatusChanged(String provider, int status, Bundle extras) { 
	} 
	
	public String getGPSLocationString() {
		String locationString = "";
		if (adjustedLocation != null) {
			String strLatitude = "N";
			String strLongitude = " E";

			strLatitude = strLatitude + android.location.Location.convert(adjustedLocation.getLatitude(), Location.FORMAT_SECONDS);
			strLongitude = strLongitude + android.location.Location.convert(adjustedLocation.getLongitude(), Location.FORMAT_SECONDS);

			// Keeps two digits after the last '.', so "N51:30:26.46312" becomes "N51:30:26.46".
			// Shorter strings, and whole seconds with no '.', are left as they are.
			if(strLatitude.lastIndexOf(".") >= 0 && (strLatitude.lastIndexOf(".")+3) < strLatitude.length())
				strLatitude = strLatitude.substring(0, strLatitude.lastIndexOf(".")+3 );

			if(strLongitude.lastIndexOf(".") >= 0 && (strLongitude.lastIndexOf(".")+3) < strLongitude.length())
				strLongitude = strLongitude.substring(0, strLongitude.lastIndexOf(".")+3 );

			// Dividing metres per second by 0.277 gives roughly km/h. For example, 10 m/s becomes
			// 36.1 after truncating to a tenth, and the int cast below then drops the tenth.
			float kph = round((float)(adjustedLocation.getSpeed() / .277));
			
			// Int casts truncate toward zero, so an altitude of 12.9 m is shown as A12.
			String strAltitude = " A"+((int)adjustedLocation.getAltitude());
			String strBearing = " B"+((int)adjustedLocation.getBearing());
			String strSpeed = " S"+((int)kph);

			locationString = strLatitude + strLongitude + strAltitude + strBearing + strSpeed;
		}
		return locationString;
	}
	
	public String getGPSLocationDecimalString() {
		String locationString = "";
		if (adjustedLocation != null) {
			String strLatitude = "N";
			String strLongitude = " E";

			strLatitude = strLatitude + adjustedLocation.getLatitude();
			strLongitude = strLongitude + adjustedLocation.getLongitude();

			// Keeps six decimal places, so "N51.50735094" becomes "N51.507350".
			if((strLatitude.lastIndexOf(".")+7) < strLatitude.length())
				strLatitude = strLatitude.substring(0, strLatitude.lastIndexOf(".")+7 );

			if((strLongitude.lastIndexOf(".")+7) < strLongitude.length())
				strLongitude = strLongitude.substring(0, strLongitude.lastIndexOf(".")+7 );

			float kph = round((float)(adjustedLocation.getSpeed() / .277));
			
			String strAltitude = " A"+((int)adjustedLocation.getAltitude());
			String strBearing = " B"+((int)adjustedLocation.getBearing());
			String strSpeed = " S"+((int)kph);

			locationString = strLatitude + strLongitude + strAltitude + strBearing + strSpeed;
		}
		return locationString;
	}
	
	public String getGPSString(boolean bRawFormat) {

		// Device time is always included, so the result is never empty, even without a fix.
		String strCamera = "C"+new Date().toString();  // Current Android device time
		String strLocation = "";
		
		// Was a location being provided
		if (adjustedLocation != null) {
			StringBuffer locationMessage = new StringBuffer();
			locationMessage.append("N" + android.location.Location.convert(adjustedLocation.getLatitude(),
																		     Location.FORMAT_SECONDS));
			locationMessage.append(" E" +  android.location.Location.convert(adjustedLocation.getLongitude(),
																		   Location.FORMAT_SECONDS));
			
			// Each field is only added when the fix carries it, so the set of letters can differ
			// between fixes.
			if( adjustedLocation.hasAltitude() ) {
				locationMessage.append(" A"+ adjustedLocation.getAltitude());
			}
			
			if( adjustedLocation.hasAccuracy() ) {
				locationMessage.append(" D"+ round( adjustedLocation.getAccuracy()) );
			}
			
			if( adjustedLocation.hasSpeed() ) {
				final double SPEED_CONSTANT = 0.277;
				float kph = round( (float) ( adjustedLocation.getSpeed() / SPEED_CONSTANT ) );
				locationMessage.append(" S"+ round(adjustedLocation.getSpeed()) +  "m " + kph + "k"); // metres/second & kilometres/hour
			}
			
			if( adjustedLocation.hasBearing() ) {
				locationMessage.append(" B"+ round(adjustedLocation.getBearing()));
			}
			
			locationMessage.append(" T" + new Date(adjustedLocation.getTime()).toString());
			locationMessage.append( " " + strCamera );
			strLocation = locationMessage.toString();
		}
		else {
			strLocation = strCamera;
		}

		// If not raw format, replace separator characters so the string can be used as a name
		if(!bRawFormat) {
			// For example, "N51:30:26.4" becomes "N51_30_26-4". Every space, colon, dot and plus
			// sign in the dates is replaced as well.
			strLocation = strLocation.replace(':', '_').replace('.', '-').replace(' ', '_').replace('+', '_');
		}		
		
		return strLocation;
	}
	
	public Location getUpdatedGPSLocation() {
		// This replaces the stored fix even when the provider returns null, after which the
		// getters report no location.
		actualLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		adjustedLocation = adjustLocation(actualLocation);
		return adjustedLocation;
	}
	
	public Location getGPSLocation() {
		return adjustedLocation;
	}
	
	public Location getActualGPSLocation() {
		if (actualLocation != null) {
			// Returns a copy, or an empty GPS-provider Location at 0,0 when there is no fix. Never
			// returns null.
			return new Location(actualLocation);
		}
		return new Location(LocationManager.GPS_PROVIDER);
	}
	
	/* This method takes an accurate location and potentially gives back
	 * a less accurate one.  Parameter to control the accuracy is the inaccuracy
	 * in metres.  Specifying a value of zero for the inaccuracy gives back the accurate location.
	 * The method uses get the inaccuracy range and then gets a random number of
	 * metres from that range but that random number must be at least one tenth of the inaccuracy
	 * range.  It then applies that range to the latitude and longitude using an assumed constant
	 * number of metres for a single degree at the equator.
	 * It randomises whether the latitude and/or logitude is increased or decreased
	 * accordingly.  If the inaccuracy range is zero then it gives back the same location.
	 */
	private Location adjustLocation(Location accurate) {
		// The copy keeps actualLocation unchanged.
		Location adjustedLocation = (accurate != null) ? new Location(accurate) : null;  // Assume no adjustment
		
		// Is the location valid and will it be adjusted (to less accuracy)
		if(adjustedLocation != null && inaccuracyMetres > 0) {
			// nextInt needs a positive bound, which the check above guarantees. With 100 this
			// yields 0..99, and values below 10 become 10..19, so the offset is 10..99 m and
			// 10..19 is twice as likely as other values. With 1 the offset is always 0.
			nextRandomMetres = rand.nextInt(inaccuracyMetres);  // Set next random metres to zero to inaccuracyMetres
			
			if(nextRandomMetres < oneTenthInaccuracy) {  // Is next random metres less than one tenth of the inaccuracy value
				nextRandomMetres += oneTenthInaccuracy;  // Make it at least one tenth of inaccuracy metres
			}
			// Convert random metres to degrees
			adjustedDegrees = nextRandomMetres * inaccuracyDegrees; 
			// For example, 50 m is about 0.000449 degrees. The same magnitude is applied to
			// latitude and longitude.
			if(rand.nextInt(2) == 0) {  // Now randomly either negate the above or not
				adjustedDegrees = 0 - adjustedDegrees;  // Negate the calculated accuracy degrees
			}
			adjustedLocation.setLatitude(adjustedLocation.getLatitude() + adjustedDegrees);  // Adjust the latitude
			// This second flip makes the longitude sign independent of the latitude sign, so all
			// four diagonal directions are equally likely.
			if(rand.nextInt(2) == 0) {  // Now randomly either negate the above or not
				adjustedDegrees = 0 - adjustedDegrees;  // Negate the calculated accuracy degrees
			}
			adjustedLocation.setLongitude(adjustedLocation.getLongitude() + adjustedDegrees);  // Adjust the longitude
		}
		return adjustedLocation;
	}
	
	public long getLocationAge() {
		long age = 0L;
		
		if(adjustedLocation != null) {
			// Milliseconds since the fix time. Returns 0 when there is no location.
			age = System.currentTimeMillis() - adjustedLocation.getTime();
		}
		
		return age;
	}
	
	public float getBearing() {
		// -1 marks "no value", because real bearings are 0 to 360 and speeds are never negative.
		float bearing = -1.0f;
        if(adjustedLocation != null && adjustedLocation.hasBearing()) {
        	bearing = adjustedLocation.getBearing();
        }
        return bearing;
	}
	
	public float getSpeed() {
		float speed = -1.0f;
        if(adjustedLocation != null && adjustedLocation.hasSpeed()) {
        	speed = adjustedLocation.getSpeed();
        }
        return speed;		
	}
	
	private float round(float toRound) {
		 // Truncates toward zero instead of rounding: 12.37 gives 12.3 and -12.37 gives -12.3.
		 // Products beyond int range saturate at Integer.MAX_VALUE or MIN_VALUE, and NaN gives 0.
		 final int ten = 10;
		 // Truncate to a tenth 
		 int temp = (int)(toRound * ten); 
		 return ((float) (temp) / ten); 
	}	
}
