package com.dorvetix;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Date;
import java.util.Random;

/**
 * Tracks network-provider fixes and keeps two copies: the real fix and a randomly shifted one.
 * Most getters return the shifted one.
 */
class NetworkLocation implements LocationListener {
	
	LocationManager lm = null;
	Location actualLocation = null;
	Location adjustedLocation = null;
	int inaccuracyMetres = 0;
	Random rand = null;
	int oneTenthInaccuracy = 0; 
	int nextRandomMetres = 0;
	double adjustedDegrees = 0;
	
	/**
	 * Equals 1 / 111319, one metre of longitude at the equator; 100 m gives about 0.000898
	 * degrees.
	 */
	static final double inaccuracyDegrees = 0.00000898319244693179; // Change in degrees for one metre
	static final double oneDegreeLatitudeAtEquatorMetres = 110574;
	static final double oneDegreeLongitudeAtEquatorMetres = 111319;
	

	
	// Constructor
	public NetworkLocation(Context context, int _inaccuracyMetres) {
		// Get the location manager
		lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		inaccuracyMetres = _inaccuracyMetres;
		// Integer division: 25 gives 2, and anything under 10 gives 0, so there is no minimum
		// shift.
		oneTenthInaccuracy = inaccuracyMetres / 10;
		rand = new Random(System.currentTimeMillis());
		// Initialize location
		if (lm != null) {
			actualLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			adjustedLocation = adjustLocation(actualLocation);
		}
		startLocationUpdates();
	}
	
	
	// 
	// Start Location Updates
	public void startLocationUpdates() {
		// At most one update every 6000 ms, with no minimum distance. This object stays registered
		// until stopLocationUpdates is called.
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000 * 6, 0, this);
	}
	
	
	// 
	// Stop Location Updates
	public void stopLocationUpdates() {
		lm.removeUpdates(this);
	}
	
	
	//
	//
	// LocationListener methods
	
	@Override
	public void onLocationChanged(Location location) {
		actualLocation = location;
		// A new random shift is drawn on every fix, so the shifted point jumps even when the real
		// one is still.
		adjustedLocation = adjustLocation(actualLocation);
	}
	
		
	@Override
	public void onProviderEnabled(String provider) {
	}
	

	@Override
	public void onProviderDisabled(String provider) {
	}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	//
	//
	// Other methods
	
	
	// return rounded location string
	public String getNetworkLocationString() {
		String out = "";
		if (adjustedLocation != null) {
			String lat = "n" + Location.convert(adjustedLocation.getLatitude(),Location.FORMAT_SECONDS);
			String lon = " e" + Location.convert(adjustedLocation.getLongitude(),Location.FORMAT_SECONDS);
			// Cuts seconds to two decimals without rounding, e.g. "n51:30:26.12345" becomes
			// "n51:30:26.12". The n/e prefix is fixed; negative values keep the minus sign from
			// convert. Whole seconds, with no '.', are left as they are.
			if (lat.lastIndexOf(".") >= 0 && (lat.lastIndexOf(".") + 3) < lat.length()) lat = lat.substring(0, lat.lastIndexOf(".") + 3);
			if (lon.lastIndexOf(".") >= 0 && (lon.lastIndexOf(".") + 3) < lon.length()) lon = lon.substring(0, lon.lastIndexOf(".") + 3);
			out = lat + lon;
		}
		return out;
	}
	
	
	
	// return decimal format location string
	public String getNetworkLocationDecimalString() {
		String out = "";
		if (adjustedLocation != null) {
			String lat = "n" + String.valueOf(adjustedLocation.getLatitude());
			String lon = " e" + String.valueOf(adjustedLocation.getLongitude());
			// Keeps six decimals by truncation, not rounding.
			if ((lat.lastIndexOf(".") + 7) < lat.length()) lat = lat.substring(0, lat.lastIndexOf(".") + 7);
			if ((lon.lastIndexOf(".") + 7) < lon.length()) lon = lon.substring(0, lon.lastIndexOf(".") + 7);
			out = lat + lon;
		}
		return out;
	}
	
	
	
	// Return location and time in one string
	public String getNetworkLocationString(boolean rawFormat) {
		String sLocation;
		Date time = new Date();
		String sTime = "C" + time.toString();
		if (adjustedLocation != null) {	
			StringBuffer location = new StringBuffer();
			location.append("N" + Location.convert(adjustedLocation.getLatitude(),Location.FORMAT_SECONDS)); // Latitude
			location.append(" E" + Location.convert(adjustedLocation.getLongitude(),Location.FORMAT_SECONDS)); // Longitude
			if (adjustedLocation.hasAltitude()) location.append(" A" + (adjustedLocation.getAltitude())); // Altitude
			if (adjustedLocation.hasAccuracy()) location.append(" D" + round(adjustedLocation.getAccuracy())); // Accuracy 
			if (adjustedLocation.hasSpeed()) {
				// 0.277 m/s is about 1 km/h, so 10 m/s gives 36.1.
				float speed_kph = round((float) (adjustedLocation.getSpeed() / 0.277)); // mps -> kph
				location.append(" S" + round(adjustedLocation.getSpeed()) + "m " + speed_kph + "k"); // Speed
			}
			if (adjustedLocation.hasBearing()) location.append(" B" + round(adjustedLocation.getBearing())); // Bearing
			location.append(" T" + new Date(adjustedLocation.getTime()).toString()); // Time of fix
			location.append(" " + sTime);
			sLocation = location.toString();
		} else {
			sLocation = sTime;
		}
		// Replaces these characters, e.g. "N51:30:26.1 E" becomes "N51_30_26-1_E".
		if (!rawFormat) {
			sLocation = sLocation.replace(':','_');
			sLocation = sLocation.replace('.','-');
			sLocation = sLocation.replace(' ','_');
			sLocation = sLocation.replace('+','_');
		}
		return sLocation;
	} // getNetworkLocationString
	
		
	// Get updated adjusted location
	public Location getUpdatedNetworkLocation() {
		actualLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		adjustedLocation = adjustLocation(actualLocation);
		return adjustedLocation;
	}
	
	
	// Get last known adjusted location
		public Location getNetworkLocation() {
			return adjustedLocation;
		}

	
	// Get last known network actual location
	public Location getActualNetworkLocation() {
		Location loc;
		if (actualLocation != null) {
			// Returns a copy, so callers cannot change the stored real fix; with no fix, it
			// returns an empty network location.
			loc = new Location(actualLocation);
		} else {
			loc = new Location(LocationManager.NETWORK_PROVIDER);
		}
		return loc;
	}
		
	
    // Adjust location to disperse them randomly
	private Location adjustLocation(Location accurate) {
		// The copy keeps actualLocation unchanged.
		Location adjustedLocation = (accurate != null) ? new Location(accurate) : null; // Keep the actual location unchanged
		if ((inaccuracyMetres > 0) && (accurate != null)) {
			// The draw is 0 to inaccuracyMetres-1 and is lifted by a tenth when small. With 100, a
			// draw of 3 becomes 13, so shifts range from 10 to 99 m.
			nextRandomMetres = rand.nextInt(inaccuracyMetres);
			if (nextRandomMetres < oneTenthInaccuracy) nextRandomMetres += oneTenthInaccuracy; // Make sure a minimum reading is not too small
			// The same size of shift is used for latitude and longitude, and only the signs are
			// chosen separately. A degree of longitude covers fewer metres away from the equator,
			// so the east-west shift shrinks there.
			adjustedDegrees = inaccuracyDegrees * nextRandomMetres;
			if (rand.nextInt(2) == 0) adjustedDegrees = 0 - adjustedDegrees; // Randomly make it negative or positive
			adjustedLocation.setLatitude(adjustedLocation.getLatitude() + adjustedDegrees);
			if (rand.nextInt(2) == 0) adjustedDegrees = 0 - adjustedDegrees; // Randomly make it negative or positive
			adjustedLocation.setLongitude(adjustedLocation.getLongitude() + adjustedDegrees);
		}
		return adjustedLocation;
	}

	
	// Get age of location
	public long getLocationAge() {
		long age = 0;
		// Age is in milliseconds from the fix time; it is 0 when there is no fix.
		if (adjustedLocation != null) age = System.currentTimeMillis() - adjustedLocation.getTime();
		return age;
	}
	
	
	
	// Round float
	private float round(float f) {
		// Truncates toward zero to one decimal: 3.79 gives 3.7, and -3.79 gives -3.7.
		int i = (int)(f * 10);
		return (float)i/10;
	}
	
	
} // class NetworkLocation
