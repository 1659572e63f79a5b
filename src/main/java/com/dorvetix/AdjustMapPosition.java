/*
 * Shows a satellite map centred on a location so the user can nudge it, then returns the adjusted
 * coordinates to the caller. onCreate reads latitude and longitude as byte-array strings, parses
 * them to degrees and builds the shared gpsLocation in microdegrees. It then adds
 * AdjustMapOverlay, centres the map and restores the saved zoom. Arrow touches, free taps and
 * D-pad keys set pixelX and pixelY, then call processMove. processMove converts that pixel to a
 * new gpsLocation, gives it to the overlay and recentres the map. A centre touch or D-pad centre
 * returns the adjusted point, Back returns the untouched input strings, and a menu item restores
 * the starting point. Logging here runs only when the DEBUG system property is "1".
 */
package com.dorvetix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import java.util.Date;

public class AdjustMapPosition extends MapActivity {
  /**
   * This is the menu item id. Menu.FIRST + 1 keeps it apart from the default item ids handled by
   * the superclass.
   */
  private static final int RESET_MAP_LOCATION = Menu.FIRST + 1;

  private MapController mc;
  FrameLayout frame;
  View zoomControls;

  MapView map = null;
  int zoomValue = 19;
  double dLatitude = 0;
  double dLongitude = 0;
  /**
   * These keep the exact input strings so Back can return them byte for byte, without the round
   * trip through double and microdegrees.
   */
  String gpsLatitude;
  String gpsLongitude;
  /**
   * pixelX and pixelY are the screen pixel that processMove turns into the next location. Every
   * caller sets both first.
   */
  int pixelX = 0;
  int pixelY = 0;
  int screenWidth = 0;
  int screenHeight = 0;
  int screenOrientation = 0;
  SharedPreferences preferences = null;
  private AdjustMapOverlay adjustMapOverlay;
  dorvetixApplication dorvetixApp = null;
  
  GeoPoint gpsLocation;
  
  /**
   * This tells the maps library that no route is shown on this map.
   */
  protected boolean isRouteDisplayed() {
    return false;
  }

  public boolean isLocationDisplayed() {
    return false;
  }

  @Override
    protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    dorvetixApp = ((dorvetixApplication) AdjustMapPosition.this.getApplication());
    
    Intent intent = getIntent();
    if (intent != null) {
      // Both extras must be present as byte arrays. They are decoded with the platform charset.
      gpsLatitude = new String(intent.getByteArrayExtra("gpsLatitude"));
      gpsLongitude = new String(intent.getByteArrayExtra("gpsLongitude"));
      // Unparsable text becomes 0 via getDoubleValue, so a bad extra puts the start point at 0
      // degrees.
      dLatitude = this.getDoubleValue(gpsLatitude);
      dLongitude = this.getDoubleValue(gpsLongitude);
    }
    
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    screenWidth = display.getWidth();
    screenHeight = display.getHeight();
    screenOrientation = display.getOrientation();
    if (System.getProperty("DEBUG", "0").equals("1")) Log.i("orientation", "" + screenOrientation);

    frame = new FrameLayout(getApplicationContext());

    map = new MapView(this, "YOUR_MAPS_API_KEY");
    map.setSatellite(true);

    // Degrees are scaled to microdegrees and truncated toward zero. For example, 51.5 becomes
    // 51500000.
    gpsLocation = new GeoPoint((int) (dLatitude * 1E6), (int) (dLongitude * 1E6));

    // With the value set to 1 here, the first branch runs, and the overlay gets width and height
    // as measured in portrait.
    screenOrientation = 1;
    if (screenOrientation == 1) {
      adjustMapOverlay = new AdjustMapOverlay(screenWidth, screenHeight, gpsLocation, map);
    } else {
      adjustMapOverlay = new AdjustMapOverlay(screenHeight, screenWidth, gpsLocation, map);
    }

    map.getOverlays().add(adjustMapOverlay);

    frame.addView(map);

    map.setBuiltInZoomControls(true);

    setContentView(frame);

    mc = map.getController();
    mc.animateTo(gpsLocation);
    
    preferences = getSharedPreferences(Constants.SharedPreferenceName, MODE_PRIVATE);
    
    // The zoom saved in onPause is restored here, with level 19 when none is stored yet.
    zoomValue = preferences.getInt("zoomValue", 19);
    mc.setZoom(zoomValue);
    map.displayZoomControls(true);
    
    adjustMapOverlay.setGeoPoint(gpsLocation);
	setTitle("Touch arrows then center to adjust location.");
  }

  @Override
    protected void onPause() {
	if (map != null) {
  	  // commit writes the current zoom to the shared preferences file now, so the next launch can
  	  // restore it.
  	  preferences.edit().putInt("zoomValue", map.getZoomLevel()).commit();
	}
    super.onPause();
    if (System.getProperty("DEBUG", "0").equals("1")) Log.e("AdjustMapPosition onPause()", (new Date()).toString());
  }

  /**
   * Any parse failure, including a null string, returns 0 rather than throwing.
   */
  private double getDoubleValue(String string) {
    double dResult = 0;
    
    try {
      dResult = Double.parseDouble(string);
    } catch (Exception e) {
      if (System.getProperty("DEBUG", "0").equals("1")) Log.e("getDouble", "Exception: for " + string);
      dResult = 0;
    }

    return dResult;
  }
  
  /**
   * Only ACTION_DOWN is consumed. Moves and releases fall through to the superclass.
   */
  @Override
    public boolean onTouchEvent(MotionEvent event) {
    float x = event.getX();
    float y = event.getY();
    boolean bTouchProcessed = false;

    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:

      // Tests run in order and the first match wins. The bottom 64-pixel band across the middle
      // half only shows the zoom controls.
      if ((int) y > (screenHeight - 64) && (int) x > (screenWidth / 4) && (int) x < (screenWidth * 3 / 4)) {
        map.displayZoomControls(true);
      } else if ((int) x > (screenWidth / 4 - 36) && (int) x < (screenWidth / 4 + 36) && (int) y > (screenHeight / 2 - 36)
          && (int) y < (screenHeight / 2 + 36)) {
        // A 72x72 box around the left arrow's quarter point picks a pixel 4 left of centre. On a
        // 320x480 screen, a tap in x 45 to 115 and y 205 to 275 sets (156, 240).
        pixelX = screenWidth / 2 - 4;
        pixelY = screenHeight / 2;
        processMove();
      } else if ((int) x > (screenWidth / 4 * 3 - 36) && (int) x < (screenWidth / 4 * 3 + 36) && (int) y > (screenHeight / 2 - 36)
          && (int) y < (screenHeight / 2 + 36)) {
        pixelX = screenWidth / 2 + 4;
        pixelY = screenHeight / 2;
        processMove();
      } else if ((int) x > (screenWidth / 2 - 36) && (int) x < (screenWidth / 2 + 36) && (int) y > (screenHeight / 4 - 36)
          && (int) y < (screenHeight / 4 + 36)) {
        pixelX = screenWidth / 2;
        pixelY = screenHeight / 2 - 4;
        processMove();
      } else if ((int) x > (screenWidth / 2 - 36) && (int) x < (screenWidth / 2 + 36) && (int) y > (screenHeight / 4 * 3 - 36)
          && (int) y < (screenHeight / 4 * 3 + 36)) {
        pixelX = screenWidth / 2;
        pixelY = screenHeight / 2 + 4;
        processMove();
      } else if ((int) x > (screenWidth / 2 - 36) && (int) x < (screenWidth / 2 + 36) && (int) y > (screenHeight / 2 - 36)
          && (int) y < (screenHeight / 2 + 36)) { // accept
          // The centre box accepts. Microdegrees become a decimal string, such as 51500000 to
          // "51.5", and are sent back as bytes under the same keys as the input.
          Intent intent = new Intent();
          intent.putExtra("gpsLatitude", ("" + (gpsLocation.getLatitudeE6() / 1E6)).getBytes());
          intent.putExtra("gpsLongitude", ("" + (gpsLocation.getLongitudeE6() / 1E6)).getBytes());
          setResult(Activity.RESULT_OK, intent);
          finish();
        } else { // centre on map
        // A tap outside every box moves the location to the tapped point, adjusted by the 24-pixel
        // shift in processMove.
        pixelX = (int) x;
        pixelY = (int) y;
        processMove();
      }
      bTouchProcessed = true;
      break;
    }

    if (bTouchProcessed == false) bTouchProcessed = super.onTouchEvent(event);
    return bTouchProcessed;
  }

  @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean bKeyProcessed = false;

    // The D-pad arrows repeat the on-screen arrows, one 4-pixel step from the centre each.
    switch (event.getKeyCode()) {
    case KeyEvent.KEYCODE_DPAD_LEFT:
      pixelX = screenWidth / 2 - 4;
      pixelY = screenHeight / 2;
      processMove();
      bKeyProcessed = true;
      break;
    case KeyEvent.KEYCODE_DPAD_RIGHT:
      pixelX = screenWidth / 2 + 4;
      pixelY = screenHeight / 2;
      processMove();
      bKeyProcessed = true;
      break;
    case KeyEvent.KEYCODE_DPAD_UP:
      pixelX = screenWidth / 2;
      pixelY = screenHeight / 2 - 4;
      processMove();
      bKeyProcessed = true;
      break;
    case KeyEvent.KEYCODE_DPAD_DOWN:
      pixelX = screenWidth / 2;
      pixelY = screenHeight / 2 + 4;
      processMove();
      bKeyProcessed = true;
      break;
    case KeyEvent.KEYCODE_DPAD_CENTER:
      Intent intent = new Intent();
      intent.putExtra("gpsLatitude", ("" + (gpsLocation.getLatitudeE6() / 1E6)).getBytes());
      intent.putExtra("gpsLongitude", ("" + (gpsLocation.getLongitudeE6() / 1E6)).getBytes());
      setResult(Activity.RESULT_OK, intent);
      finish();
      bKeyProcessed = true;
      break;
    // Back is consumed here, so the superclass never sees it. The caller still gets RESULT_OK,
    // with the start strings instead of a cancel.
    case KeyEvent.KEYCODE_BACK:
      // return the original, unadjusted location
      Intent intentBack = new Intent();
      intentBack.putExtra("gpsLatitude", gpsLatitude.getBytes());
      intentBack.putExtra("gpsLongitude", gpsLongitude.getBytes());
      setResult(Activity.RESULT_OK, intentBack);
      finish();
      bKeyProcessed = true;
      break;
    }

    if (bKeyProcessed == false) bKeyProcessed = super.onKeyDown(keyCode, event);

    return bKeyProcessed;

  }

  /**
   * fromPixels uses the current projection, so the ground distance of a 4-pixel step shrinks as
   * zoom rises. The map is then recentred on the result, ready for the next step from the centre.
   */
  private void processMove() {
    Projection projection = map.getProjection();

    // compensate for the 24 pixel offset used by the overlay's arrows
    gpsLocation = projection.fromPixels(pixelX, pixelY - 24);

    adjustMapOverlay.setGeoPoint(gpsLocation);
    mc.animateTo(gpsLocation);
  }

	@Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	  super.onCreateOptionsMenu(menu);
	  
	  // There is a single menu item, with shortcut keys 1 and a.
	  menu.add(0, RESET_MAP_LOCATION, 0, "Reset Map Location").setShortcut('1', 'a');

	  return true;
	}

	/* Called just before the menu is shown */
	@Override
	  public boolean onPrepareOptionsMenu(Menu menu) {
	  super.onPrepareOptionsMenu(menu);
	
	  return true;
	}

	@Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	  boolean result = true;

	  switch (item.getItemId()) {
	  case RESET_MAP_LOCATION:
	    // The location is rebuilt from the degrees parsed in onCreate, so earlier moves are
	    // discarded and the overlay and map return to the start.
	    gpsLocation = new GeoPoint((int) (dLatitude * 1E6), (int) (dLongitude * 1E6));
	    mc.animateTo(gpsLocation);
	    adjustMapOverlay.setGeoPoint(gpsLocation);
	    break;
	  default:
	    result = super.onOptionsItemSelected(item);
	    break;
	  }
	  
  return result;
  }

}
