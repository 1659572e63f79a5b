package com.dorvetix;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * 
 * Activity displays sequence of images using photo maps and Google MAP view.
 *
 */
public class ImageMapActivityCombined extends MapActivity implements MapCallBack, SeekBar.OnSeekBarChangeListener {

	// Toggle mode constants.
	public static final int MAP_MODE_THUMBNAILS = 0;
	public static final int MAP_MODE_PHOTOMAP = 1;
	
    // Menu item ids
	private final static int ADJUST_MAP_LOCATION = 2;
    private final static int TOGGLE_SATELLITE_MAP_VIEW = 3;
    private final static int TOGGLE_STREET_MAP_VIEW = 4;
	
    // Swipe constants
    private static final int SWIPE_MIN_DISTANCE	     = 120;
    /**
     * Distances are in pixels and velocity in pixels per second, as GestureDetector reports them.
     */
    private static final int SWIPE_MAX_OFF_PATH		 = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    
    // Request constants
	static final int POSITION_ACTIVITY = 9786;
    
    // Default zoom value
	private static int zoomValue = 19;    

	// log TAG
	private static String TAG = "dorvetix";
	
	/*
	 * private data
 	*/
	 
	// Adjusted gps co-ordinate (lattitude/longitude) 
	// adjusted from when the image was originally taken using
	// Google satellite map view.
	double dAdjustedGPSLatitude;
	double dAdjustedGPSLongitude;	

    // Google map view
    MapView map;
    
    // Map controller
    private MapController mc;
    
    // Store the gps index array for each image
    // used to display the small icons.   
    public GeoPoint[] gpsLocations;
    
    // Image map overlay showing icons 
    private ImageMapOverlay imageMapOverlay;
    
	// Shared preferences
	SharedPreferences preferences = null;
	
    // Application context
    Context context = null;
    
	// Screen width
	int screenW = 0;
	
	// Screen height
	int screenH = 0;
	
	// Screen orientation
	int screenO = 0;
	
	// Two state button for Pause/Resume control
	int buttonState = 0;
	
	// Layout 0
	LinearLayout ll_0 = null;
	     
	// Layout 1
	LinearLayout ll_1 = null;
	     
	// Layout 2
	LinearLayout ll_2 = null;
	     
	// Layout 3
	LinearLayout ll_3 = null;
	  
	// Two state button
	TwoStateButton tsb = null;
	
	// Seek bar for showing the images in the latest sequence.
	SeekBar seekBar = null;
	
    // Lap dissolve image view
	LapDissolveImageView ldiv = null;
    
    // Suspend process
    boolean bSuspended = false;

	// meta data interface object
	dorvetixMetaData imd = null;
	
	// Brief image meta data
	dorvetixMetaDataSummary imds = null;
	
    // Title
    String titleText = "Map View: ";
    
	// The name of the latest sequence in the database.
    String sequence_name = null;

    // Gesture detector
    GestureDetector gestureDetector = null;
   	View.OnTouchListener gestureListener = null;
   	
    // Slide show delay in seconds
	int delaySecs = 3;
	
	// Sequence of image records
	int[] sequence = null;
	
	// Type of animation to use when changing photomaps
	boolean bLapDissolve = true;
	
    // Compass value
    float compass = 0.0f;
    
    // Compass declination
    int declination = 0;
    
    // Map mode, default thumbnails (0) or photomap (1)
	private int MapMode = MAP_MODE_THUMBNAILS;
	
	// Starting map mode
	private int startingMapMode = MapMode;
	
    /**
     * Created on the UI thread, so posted runnables such as setTitle run there.
     */
    final Handler mHandler = new Handler();
    
    // Create runnable for posting
    final Runnable mUpdateTitle = new Runnable() {
        // titleText is read when the runnable runs, so the latest title posted wins.
        public void run() {
            setTitle(titleText);
        }
    };
    
	final Runnable mDelayedToggle = new Runnable() {
		public void run() {
			// This runs 500 ms after posting, so ldiv and tsb are checked again at that time.
			if (ldiv != null && tsb != null) {
				// Toggle the photomap.
				ldiv.toggle(tsb.toggle());
			}
		}
	};
	
	// List of file names from the dorvetixMetaData table
	ArrayList<dorvetixMetaDataSummary> rows = null;
	
	// The current row index 
	int rowIndex = -1;
	
	// The row count 
	int rowCount = 0;
	
	/**
	 * Half the display width and height, recomputed by setUpDisplay on each resume.
	 */
	int centerX = 0;
	int centerY  = 0;
	
	// Application object for holding state
	dorvetixApplication dorvetixApp = null;

	// Indicates that the onRetainNonConfigurationInstance has been called.
	boolean bRetainedInstance = false;
	
	// Store retained instance state data.
	Object retainedInstance = null;
	
	// Indicates that the photomap should start paused (from the preferences).
	boolean bPhotoMapPaused = false;

	// Save the value when the ImageMapActivity is put into the background
	// to be passed back when resuming.
	Retain retained = null;
	
	// Debounce flag prevents starting Google Maps twice.
	boolean bStartedStreetView = false;
	
	// Fling co-ordinates
	float x1 = 0.0f;
    float y1 = 0.0f;
    float x2 = 0.0f;
    float y2 = 0.0f;
    float moveMapX = 0.0f;
    float moveMapY = 0.0f;
    
    @Override
    protected boolean isRouteDisplayed() {
      return false;
    }

    /**
     * Called when the activity is first created.
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
    */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        // Get a reference to the application object
        dorvetixApp = (dorvetixApplication)getApplication();
        
        Intent intent = getIntent();

		if (intent != null) {
			// The following can be passed in to the intent
			// to control the dsplay properties.
			
			try {
				// A missing extra gives a null array, and new String(null) throws
				// NullPointerException. The catch turns that into a null sequence_name.
				sequence_name = new String(intent.getByteArrayExtra("sequence_name"));
			} catch (Exception e) {
				// Only interested if it is passed in
				sequence_name = null;
			}
			
			try {
				sequence = intent.getIntArrayExtra("sequence");
			} catch (Exception e) {
				// Only interested if it is passed in.
				sequence = null;
			}
			
			try {
				MapMode = intent.getIntExtra("map_mode",MAP_MODE_THUMBNAILS);
				startingMapMode = MapMode;
			} catch (Exception e) {
				// Only interested if it is passed in.
			}
		}
		
		// Check for, and use retained instance data if
		// it is available.
		retainedInstance = getLastNonConfigurationInstance();
		
		if (retainedInstance != null) {
			bRetainedInstance = true;
			retained = (Retain)retainedInstance;
			// zoomValue is static, so the retained zoom also carries into later instances of this
			// activity.
			zoomValue = retained.zoomLevel;
		} else {
			bRetainedInstance = false;
			// The following data needs to be saved when
			// the ImageMapActivity is put into the background
			// and restored in onResume().
			retained = new  Retain();
		}

        // Instantiate the gesture detector.
        gestureDetector = new GestureDetector(new mGestureDetector());      
        
        // Get the screen co-ordinates
        setUpDisplay();
        
		// Get handle to application interface preferences
		preferences = getSharedPreferences("com.dorvetix",Context.MODE_PRIVATE);
				
		// Slide show delay in seconds.
		String value = preferences.getString("SlideShowDelay", "3");
		// A non-numeric delay preference falls back to 3 seconds.
		delaySecs = getIntValue(value, 3);

		// Any transition value other than "Zoom Dissolve" selects the lap dissolve.
		if (preferences.getString("transition", "Zoom Dissolve").equals("Zoom Dissolve")) {
			bLapDissolve = false;
		} else {
			bLapDissolve = true;
		}
		
		if (preferences.getString("PhotoMapPaused", "false").equals("true")) {
			bPhotoMapPaused = true;
		}
		
		// Get the images in the selected sequence
		loadHistoryData(sequence_name);
		
		// Get the gps locations for the markers		
		getGPSLocations();	
		
		// Asynchronously load the image thumbnails
		// only if the ImageMapActivity has been launched
		// in thumbnails mode. We also need to check that the
		// bitmap images haven't been created already when
		// returning from the AdjustMapPosition activity.
		if (startingMapMode == MAP_MODE_THUMBNAILS && dorvetixApp.thumbNails == null) {
			// Thumbnails are held on the application object, so they outlive this activity. The
			// null check avoids reloading them when the activity is recreated.
			getMapImageThumbNails();
		}
		
		// If no sequence array is passed
		// in the intent and map mode is MAP_MODE_THUMBNAILS, we create one with the last row id.
		if (MapMode == MAP_MODE_THUMBNAILS && sequence == null && rows != null) {
			// At this point rows were filtered only by a sequence passed in the intent. The
			// default one-element sequence is built afterwards, so it never filters rows. Empty
			// rows leave sequence null.
			sequence = new int[1];
			if (rows.size() > 0) {
				sequence[0] = (int) rows.get(rows.size() - 1).row_id;
			} else {
				sequence = null;
			}
		}	
		
        // init() needs sequence for ldiv and gpsLocations for the map and overlay, so it must run
        // after the calls above.
        init();
        // context is set only after init(). startMapPosition and updateImageLocation use it, so
        // they must run after onCreate returns.
        context = getApplicationContext();      
    }
    
    /**
     * Save certain map parameters so they can be restored when we
     * return from a satellite map position change and to maintain
     * the map position on device orientation.
     * @return Map parameters bundled in a retain class.
     */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// centerX/centerY are half the display size from setUpDisplay, not the map view's size.
		if (map != null) {
			// Get the gps coordinates at the centre of the display
			retained.gpsLocation = map.getProjection().fromPixels(centerX,centerY);
			// Get the current map zoom value.
			retained.zoomLevel = map.getZoomLevel();
		}
		// The same Retain object is returned every time and handed back through
		// getLastNonConfigurationInstance.
		return retained;
	}
    
    /**
     * @param number
     * @param defaultValue
     * @return The parsed integer, or the default value.
     */
    private int getIntValue(String number, int defaultValue) {
        int value;
        try {
            // Integer.parseInt also throws NumberFormatException for null, so a missing value
            // gives the default.
            value = Integer.parseInt(number);
        }catch(NumberFormatException nfe) {
            value = defaultValue;
        }
        return value;
    }
    
    private void init() {

    	// Below, ldiv is screenW wide and screenW * 0.581018519 high, truncated, e.g. 480 gives
    	// 278. The slide delay is in milliseconds, so 3 s becomes 3000.
    	bSuspended = false;
    	
        // Create an instance of the lap dissolve image view.
        ldiv = new LapDissolveImageView(
        		getApplicationContext(),
        		screenW,(int)(screenW * 0.581018519),
        		25L,delaySecs*1000,
        		this,
        		sequence_name,        		
        		sequence,
        		bLapDissolve);
        
        map = new MapView(this, "YOUR_MAPS_API_KEY");
        // getView adds ldiv and map to the layouts, so both must exist before this call.
        setContentView(getView(getApplicationContext(),this));
        
        map.setMinimumWidth(screenW);
        map.setMinimumHeight(screenH / 2);
        map.setBuiltInZoomControls(true);        
        map.forceLayout();
        
        // Wire up the zoom controls
        mc = map.getController();
        // zoomValue may hold the zoom retained across a configuration change.
        mc.setZoom(zoomValue);
        
        // If no gps locations, default to Greenwich.
        if (gpsLocations == null)
        {
        	point = new GeoPoint(51477654, 0);
        } else {
        	// Centres on the last location, the same last row used for the default sequence.
        	point = gpsLocations[gpsLocations.length - 1];
        }
        
        mc.animateTo(point);
        
        // Set the map center from the last non configuration instance
        // if it exists.
        if (bRetainedInstance && retained.gpsLocation != null) {
        	 // When a retained centre exists, this second animateTo replaces the first target.
        	 mc.animateTo(retained.gpsLocation);
        }
        
        // Add the gps locations overlay. Need to
        // do this otherwise the gps locations were
        // only applied after the map orientation changed.
        
        imageMapOverlay = new ImageMapOverlay(screenW,screenH / 2, gpsLocations, map);
        // The overlay keeps the same gpsLocations array, so markers and rows stay index-aligned.
        map.getOverlays().add(imageMapOverlay);
        
        map.displayZoomControls(true);
    }
    
    /**
     * Update the layout for the map mode.
     * @param mode
     */
    private void setUpMapMode(int mode)
	{
		if (mode == MAP_MODE_THUMBNAILS)
		{
			// Follow the sensor orientation
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			
			// Make LDIV and seekbar invisible
			ll_1.setVisibility(View.GONE);
			ll_3.setVisibility(View.GONE);
			
			if(ldiv != null) ldiv.onPause();		
			
			titleText = "Map Thumbnails";
			// Title changes go through the handler with a short delay rather than calling setTitle
			// directly.
			mHandler.postDelayed(mUpdateTitle, 100);
		} else {
			// Lock to portrait orientation
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			// Make LDIV and seekbar visible
			ll_1.setVisibility(View.VISIBLE);
			ll_3.setVisibility(View.VISIBLE);
			if(ldiv != null) 
			{
				ldiv.onResume();
				if (seekBar != null)
				{
					seekBar.setProgress(0);
					// The maximum is the image count. updateMap sets progress to index + 1, so the
					// last image reaches the maximum.
					seekBar.setMax(ldiv.getImageCount());
				}
			}
		}
		ll_1.invalidate();
		ll_3.invalidate();
	}
   
    @Override
    public void onResume() {
    	
    	super.onResume();
    	
    	doResume();
    	
    }
   
    /**
 	 * Restore the display and the layout for the current map mode.
 	 */
    private void doResume() {
    	

    	bSuspended = false;
    	
    	setUpDisplay();
		
    	setUpMapMode(MapMode);
        
        // With the paused preference, the photomap is resumed first and then toggled to paused 500
        // ms later.
        if (bPhotoMapPaused) {
        	// On a delayed 1/2 second thread, toggle the photomap.
        	mHandler.postDelayed(mDelayedToggle, 500);          	
        }
 	}
    
    /**
     * Read the screen size and orientation.
     */
    private void setUpDisplay() {

        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay(); 
    
        screenO = getResources().getConfiguration().orientation;
        
    	screenW = d.getWidth();
    	screenH = d.getHeight();
    	
    	centerX = screenW / 2;
    	centerY = screenH / 2;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
	    
	    doPause();
	    
	}
    
    private void doPause() {

    	bSuspended = true;
    	
		// Pause the lap dissolve image view
		if (ldiv != null) {
			ldiv.onPause();
		}
	
    }
       
    /**
     * Load the history from the database.
     * @param sequence_name
     */
    private void loadHistoryData(String sequence_name) {
		
    	if (rows != null)
    	{
    		rows.clear();
    		rows = null;
    	}
    	
    	// A null name and "list_view" load the same list.
    	if (sequence_name == null || sequence_name.equals("list_view"))
    	{
    		rows = MetaData.getListViewSummary(getContentResolver());
    	} else if (sequence_name.equals("sequence_only")) {
    		rows = MetaData.getSequenceOnlyRowsSummary(getContentResolver());
    	} else if (sequence_name.equals("everything")) {
    		rows = MetaData.getAllSummary(getContentResolver());
    	} else {
    		rows = MetaData.getAllSequenceRowsSummary(getContentResolver(), sequence_name);
    	} 
    	
    	// Filter the sequence rows if necessary
    	if (sequence != null && rows != null)
    	{
    		rows = filterSequenceRows(sequence, rows);
    	}
    	
    	rowIndex = 0;
    	// rowIndex restarts at 0 for every load.
    	rowCount = rows.size();
	}
    
    /**
     * Filter out unwanted sequence members
     * @param sequence
     * @param ali
     * @return dorvetixMetaDataSummary arrayList
     */
    private ArrayList<dorvetixMetaDataSummary> filterSequenceRows(int[] sequence, ArrayList<dorvetixMetaDataSummary> ali)
    {
    	ArrayList<dorvetixMetaDataSummary> returnList = new ArrayList<dorvetixMetaDataSummary>();
    	
    	int alsize = ali.size();
    	int sequencelength = sequence.length;
    	
    	// Walks both lists in step: q only advances on a match, so each sequence id is looked for
    	// after the previous match. The ids must therefore appear in the same order as the rows in
    	// ali. The sequence must be non-empty, because sequence[0] is read on the first pass.
    	for (int i = 0, q = 0; i < alsize; i++)
    	{
    		dorvetixMetaDataSummary imd = ali.get(i);
    		if (imd.row_id == sequence[q])
    		{
    			returnList.add(imd);
    			if (++q >= sequencelength) {
    				break;
    			}
    		}
    	}
    	
    	return returnList;	
    }
 
    /**
     * Build the map locations from the loaded rows.
     */
    private void getGPSLocations() {
 
    	if (rowCount > 0) {
    		gpsLocations = new GeoPoint[rowCount];
    		for (int i = 0; i < rowCount; i++) {
    			// Degrees become the integer microdegrees a GeoPoint takes, e.g. 51.477654 becomes
    			// 51477654. With no rows, gpsLocations keeps its earlier value, which is null on
    			// first creation, and init() then uses its default point.
    			gpsLocations[i] = new GeoPoint((int)(rows.get(i).gps_latitude  * 1e6f),(int)(rows.get(i).gps_longitude  * 1e6f));
    		}
    	} 
    }
    
    /**
     * load the thumbnail bitmap images in a background 
     * worker thread.
     */
    private void getMapImageThumbNails() {
 
    	// Allocate memory for the bitmaps
    	dorvetixApp.thumbNails = new Bitmap[rowCount];
    		
        AsyncBitmapLoader abl = new AsyncBitmapLoader();
        abl.start();  		
    }
    
    /**
     * Load the bitmap from the thumbnail image file.
     * 
     * @param thumbNailFileName
     * @return Bitmap scaled bitmap image.
     */
    private Bitmap getScaledBitmapImage(String thumbNailFileName) {

    	Bitmap b = null;

    	if (thumbNailFileName != null) {

    		File f = new File(thumbNailFileName);
    		if (f != null) { 
    			
    			if (f.exists()) {
    	        	try {
    	        		FileInputStream fis = new FileInputStream(thumbNailFileName);

    	    			if (fis != null) {  	    			

    	    				// decodeStream returns null for data it cannot decode. Along with a
    	    				// missing file and the caught errors, this means the method returns
    	    				// null rather than throwing.
    	    				b = BitmapFactory.decodeStream(fis);

    	    				fis.close();
    	    			}
    	        	} catch (Exception e) {
    	        		// Log the error in the LogCat
    	        		if(System.getProperty("DEBUG", "0").equals("1")) {
    	        			Log.e("dorvetix", "Exception getScaledBitmapImage() " + thumbNailFileName + " " + e.getMessage());
    	        		}
    	        	} catch (OutOfMemoryError oom) {
    					if(System.getProperty("DEBUG", "0").equals("1")) {
    						Log.i("dorvetix", "caught OutOfMemoryError Exception: " + oom.toString());   				
    					}	
    				}
    	        } 
    		}

    	}

    	return b;
    }	
    
    /**
     * Handle touches on the zoom control area, the photomap and the map.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {    	
    	boolean bTouchProcessed = false;
    	
    	// Check if the fling has worked.
        if (gestureDetector.onTouchEvent(event))
        {
            bTouchProcessed = true;
        } else {
        	
	    	// Area for the map navigation controls
	    	bTouchProcessed = false;
	    	// Get the pixel co-ordinates
	    	float x = event.getX();
	    	float y = event.getY();	    	

	    	switch (event.getAction())
	    	{  	
		    	// The bottom 64 px strip is split by quarters of the width. With screenW = 480, x
		    	// < 120 zooms out, x > 360 zooms in, and 120 < x < 360 keeps the controls shown. A
		    	// tap at exactly 120 or 360 falls through.
		    	case MotionEvent.ACTION_UP:
		    		
		    		// Check if the zoom controls are being selected
					if ((int)y > screenH - 64)
					{
						if ((int)x > screenW / 4 && (int)x < (screenW / 4) * 3)
						{
							// Stop the map zoom controls from hiding
							map.displayZoomControls(true);
							bTouchProcessed = true;
							return bTouchProcessed;
						}
						else if ((int)x < screenW / 4)
						{
							// Zoom out
							mc.zoomOut();
							bTouchProcessed = true;
							return bTouchProcessed;
						}
						else if ((int)x > (screenW / 4) * 3)
						{
							// Zoom in
							mc.zoomIn();
							bTouchProcessed = true;
							return bTouchProcessed;
						}
					}
					
					// The upper photo area lies above screenH/2 - 24 and the map area below
					// screenH/2 + 24. On an 800 px screen that means y < 376 opens the gallery and
					// y > 424 opens maps. The 48 px band between them and x <= 24 are ignored.
					if (MapMode == MAP_MODE_PHOTOMAP) {
						// Check if the images are being touched
						if ((int) y < (screenH / 2) - 24 && x > 24) {
							startGallery(ldiv.getCurrentImageURI());
							bTouchProcessed = true;
		
						} else if ((int) y > (screenH / 2) + 24 && x > 24) {
		
							// Avoid starting GoogleMaps twice.
							if (!bStartedStreetView) {
								// onLongPress sets the flag when it opens street view, so the
								// ACTION_UP that ends the same press does not open maps too. Every
								// ACTION_UP clears it again.
								startMapsApplication();
							}
						}
					}

					// Reset the duplicate start debounce flag
					bStartedStreetView = false;
					
			    	break;
	    	}	
        }
        
    	// For compatability with MapActivity    	
    	if (!bTouchProcessed) {
    		// Touches not claimed above go to MapActivity so the map still pans and zooms.
    		bTouchProcessed = super.onTouchEvent(event);
    	}
 
    	return bTouchProcessed;
    }

    GeoPoint point;
   
    /**
     * Move the map.
     * 
     * @param x
     * @param y
     * @param velocityX
     * @param velocityY
     */
    private void moveMap(float x, float y, float velocityX, float velocityY) {

    	Projection projection = map.getProjection();
    	// The fling delta is added to the display centre, so the map follows the finger. A drag
    	// from x = 300 to x = 200 gives x = 100, moving the centre from 240 to 340 px on a 480 px
    	// wide display.
    	GeoPoint gpsLocation = projection.fromPixels(centerX + (int)x	,centerY + (int)y);
    	
    	moveMapX = x;
    	moveMapY = y;
   
    	mc.animateTo(gpsLocation);
    }
    
    /**
     * 
     * Show the photomap for the selected icon.
     * 
     * For landscape orientation a slide show is started instead.   
     * 
     * @param indexes
     */
    private void showPhotoMap(int[] indexes) {
    	
    	// Only portrait shows the photomap inline; landscape opens SlideShow instead.
    	if (screenO == Configuration.ORIENTATION_PORTRAIT)
    	{
    		if (ldiv != null)
    		{
    			// First pause the existing anmination
    			ldiv.onPause();
    			    			
    			try {
    				// Blocks the UI thread for 200 ms between pausing ldiv and replacing its
    				// sequence.
    				Thread.sleep(200);
    			} catch (InterruptedException e) {
    			}
    			
    			ldiv.loadNewSequenceDetails(sequence_name, indexes);
    			
    			ldiv.onResume();

    		} else {
    		        
   	           	// Create an instance of the lap dissolve image view.
   	       	    ldiv = new LapDissolveImageView(
   	        		getApplicationContext(),
   	        		screenW,(int)(screenW * 0.581018519),
   	        		25L,delaySecs*1000,
   	        		this,
   	        		sequence_name,        		
   	        		indexes,
   	        		bLapDissolve);
   	       	    
   	       	    ldiv.onResume();
    		}
    		
    		// Restore the pause/resume button state if necessary.
    		if (tsb.getState() != 0) {
    			// A non-zero button state is toggled once and the new state passed to ldiv.
    			ldiv.toggle(tsb.toggle());
    		}
    		
    		// Set the map mode property
    		MapMode = MAP_MODE_PHOTOMAP;
    		
    		// Update the layout for the map mode
    		setUpMapMode(MapMode);
    		
			// Applies the paused preference to the newly loaded sequence the same way doResume
			// does.
			if (bPhotoMapPaused) {
				// On a delayed 1/2 second thread, toggle the photomap.
				mHandler.postDelayed(mDelayedToggle, 500);
			}
    	} else {
    		// Put up a slideshow.
    		startSlideShow(sequence_name,indexes);
    	}
    }
    
    /**
     * Start the slide show activity.
     * 
     * @param sequence_name
     * @param sequence
     */
    private void startSlideShow(String sequence_name, int[] sequence) {
    	
        Intent intent = new Intent(this, SlideShow.class);
        
        if (sequence_name != null)
        {
        	intent.putExtra("sequence_name", sequence_name.getBytes());
        }
        
        if (sequence != null)
        {
            intent.putExtra("sequence", sequence);
        }
    	
        startActivity(intent);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
    	
    	boolean bKeyProcessed = false;
    	
		switch(event.getKeyCode()){       
		    case KeyEvent.KEYCODE_BACK:
		        if (event.getAction()==KeyEvent.ACTION_DOWN){
		        	// finish() does not return early. If MapMode is also photomap, the code below
		        	// still toggles the mode and consumes the key.
		        	if (startingMapMode == MAP_MODE_PHOTOMAP)
		        	{
		        		finish();
		        	}
		        	
		        	if (MapMode == MAP_MODE_PHOTOMAP)
		        	{
						if(ldiv != null) ldiv.onPause();		
		        		toggleMapMode();
		        		bKeyProcessed = true;
		        	} else {
		        		bKeyProcessed = false;
		        	}
		        	
		        	// Back in thumbnails mode frees the thumbnails off the UI thread. The key is
		        	// then left unprocessed so the default back handling runs.
		        	if (!bKeyProcessed) {
		        		AsyncBitmapUnLoader abul = new AsyncBitmapUnLoader();
		        		abul.start();
		        	}
		        }
		        break;
		        
		    case KeyEvent.KEYCODE_DPAD_CENTER:
		    	
		        if (event.getAction()==KeyEvent.ACTION_DOWN) {
		        	
		        	// DPAD centre is consumed in both starting modes but only toggles when the
		        	// activity began in thumbnails mode.
		        	if (startingMapMode == MAP_MODE_THUMBNAILS) {
		        	
			        	// Toggle the map mode
			        	toggleMapMode();
			        	
		        	}
		        }
		        
	    		bKeyProcessed = true;
		        
		        break;	
		        
			default :
				bKeyProcessed = false;
		}
		
		if (!bKeyProcessed) {
			bKeyProcessed = super.onKeyDown(keyCode, event);
		}
		
		return bKeyProcessed;    	
    }
    
    /**
     * Toggle map mode between photos map and thumb nails
     * map mode.
     */
    private void toggleMapMode() {
    	
    	// Unlike setUpMapMode, this neither pauses ldiv nor resets the seek bar. The back-key path
    	// pauses ldiv itself before calling it.
    	if (MapMode == MAP_MODE_THUMBNAILS)
    	{
    		MapMode = MAP_MODE_PHOTOMAP;
    	} else {
    		MapMode = MAP_MODE_THUMBNAILS;
    	}
    	
    	if (MapMode == MAP_MODE_THUMBNAILS)
    	{
    		// Follow the sensor orientation
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			
			// Make LDIV and seekbar invisible
			ll_1.setVisibility(View.GONE);
			ll_3.setVisibility(View.GONE);
			
			titleText = "Map Thumbnails";
			mHandler.postDelayed(mUpdateTitle, 100);
    		
    	} else {
    		// Lock to portrait orientation
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			// Make LDIV and seekbar visible
			ll_1.setVisibility(View.VISIBLE);
			ll_3.setVisibility(View.VISIBLE);
			if(ldiv != null) {
				ldiv.onResume();
			}
    	}
    	
    	ll_1.invalidate();
    	ll_3.invalidate();
    }

    /**
     * Initiate an intent to use the phone's default 
     * gallery/image browser to view the latest image.
     * 
     */
    private void startGallery(String imageUri)
    {
    	
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("image/jpeg");
        
        if (imageUri!=null){
        
        	try {        		
        		intent.setData(Uri.parse(imageUri));
        		
        		// Follow the sensor orientation
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        		
            	if(System.getProperty("DEBUG", "0").equals("1")) {
            		Log.i("startGallery", imageUri);
            	}
            	
            	// Start the gallery
                startActivity(intent);
                
        	} catch (Exception e) {
        		if(System.getProperty("DEBUG", "0").equals("1")) {
        			Log.e("startGallery()", imageUri + " " + e.toString());
        		}
        	}       

        }
    }
    
    /**
     * Start Google Maps with the currently selected gps  
     * location. 
     */
    private void startMapsApplication() {

    	String mapLocation = null;
    	
        try {

        	mapLocation = ldiv.getMapLocation();
        	
        	if (mapLocation != null)
        	{
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
	        	Uri u = Uri.parse(mapLocation);
	        	intent.setData(u);
	        	startActivity(intent);
        	}
        	
        } catch (Exception e) {
        	
    		if(System.getProperty("DEBUG", "0").equals("1")) {
    			Log.e("startMapsApplication()", mapLocation + " " + e.toString());
    		}
        }

    }
    
    /**
     * Start Google Maps asking for Street view with the currently selected gps  
     * location. 
     */
    private void startStreetView() {

    	String mapLocation = null;
    	
        try {

        	mapLocation = ldiv.getStreetViewLocation();
        	
        	if (mapLocation != null)
        	{
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
	        	Uri u = Uri.parse(mapLocation);
	        	intent.setData(u);
	        	startActivity(intent);
        	}
        	
        } catch (Exception e) {
        	
    		if(System.getProperty("DEBUG", "0").equals("1")) {
    			Log.e("startStreetView()", mapLocation + " " + e.toString());
    		}
        }

    }
    
    /*
     *  Process result from the AdjustMapPosition activity.
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode,resultCode,data);
    	
    	if(System.getProperty("DEBUG", "0").equals("1")) {
    		Log.i("ImageMapActivity", "onActivityResult() " + requestCode + " " + resultCode);
    	}
    	
    	if (requestCode == POSITION_ACTIVITY) {
    		// The layout for the current map mode is restored before the returned coordinates are
    		// handled.
    		doResume();
    		if (data != null) {
    			String adjustedGPSLatitude = new String(data.getByteArrayExtra("gpsLatitude"));
    			String adjustedGPSLongitude = new String(data.getByteArrayExtra("gpsLongitude"));

            	if(System.getProperty("DEBUG", "0").equals("1")) {
        			Log.i(TAG, "onActivityResult() POSITION_ACTIVITY adjusted lattitude = " + dAdjustedGPSLatitude + " longitude =" + dAdjustedGPSLongitude);
            	}
    			
    			if (imds != null) {
    				
    	        	if(System.getProperty("DEBUG", "0").equals("1")) {
    	    			Log.i(TAG, "onActivityResult() original lattitude = " + imds.gps_latitude + " longitude =" + imds.gps_longitude);
    	        	}
    	        	
    				// Compares string forms, e.g. 51.4776 becomes "51.4776". The row is rewritten
    				// only when either text differs.
    				if (!adjustedGPSLatitude.equals(imds.gps_latitude + "") || 
    					!adjustedGPSLongitude.equals(imds.gps_longitude + "")) {
    				
    					updateImageLocation(adjustedGPSLatitude, adjustedGPSLongitude, MetaData.getRow(getContentResolver(),imds.row_id));
    				}
    			} else {
    				// Some error ???
    				if(System.getProperty("DEBUG", "0").equals("1")) {
    					Log.e(TAG, "onActivityResult() imd is null some error ???");
    				}
    			}
    		}
    	}
    }
    
    /**
     * Display the current gps position of the currently selected image
     * on the Google Satellite map. Present the ability to ajust
     * the position.   
     */
    public void startMapPosition() {
		
    	// Get the meta data of the current image
       	imds = ldiv.getCurrentImageMetaData();
       	
       	// imds stays set while AdjustMapPosition runs, because onActivityResult compares against
       	// it.
       	if (imds != null) {

       		// Stop the active lap dissolve image view
       		doPause();
       		
	   		Intent intent = new Intent(context, AdjustMapPosition.class);
	        
	   		// Coordinates travel as bytes of their decimal text, and onActivityResult reads them
	   		// back in the same form.
	   		intent.putExtra("gpsLatitude", (imds.gps_latitude + "").getBytes());
	   		intent.putExtra("gpsLongitude", (imds.gps_longitude + "").getBytes());
	   		startActivityForResult(intent, POSITION_ACTIVITY);
       	}
    }

    private void toggelSatelliteMapView() {
    	if (map != null) {
    		if (!map.isSatellite()) {
    			map.setSatellite(true);
    		} else {
    			map.setSatellite(false);
    		}
    	}
    }
    
    private void toggelStreetMapView() {
    	if (map != null) {
    		if (!map.isStreetView()) {
    			map.setStreetView(true);
    		} else {
    			map.setStreetView(false);
    		}
    	}
    }
    
    /**
     * System callback to set up the menu.
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.clear();
		MenuItem menuItem;
		
		// The adjust item needs the current photomap image, so it is offered only in photomap
		// mode.
		if (MapMode == MAP_MODE_PHOTOMAP) {
			menuItem = menu.add(0, ADJUST_MAP_LOCATION, Menu.NONE, "Adjust Map Location");
			menuItem.setIcon(R.drawable.maketour);
			menuItem.setShortcut('1', 'a');
		}
		
		menuItem = menu.add(0, TOGGLE_SATELLITE_MAP_VIEW, Menu.NONE, "Toggle Satellite View");
		menuItem.setShortcut('2', 't');
		menuItem.setIcon(R.drawable.togglesatellite);
		menuItem = menu.add(0, TOGGLE_STREET_MAP_VIEW, Menu.NONE, "Toggle Street View");
		menuItem.setIcon(R.drawable.toggle_street);
		menuItem.setShortcut('3', 'u');
	    
	    return true;
	}
	
    /**
     * System callback to set up the menu.
     */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	    
	/**
	 * System callback for when a menu item has been selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
	    switch (item.getItemId())
        {
        
         case ADJUST_MAP_LOCATION:
        	// Stop the active lap dissolve image view
        	startMapPosition();
         	return true;
         	
		    case TOGGLE_SATELLITE_MAP_VIEW :

		    	toggelSatelliteMapView();
			    
        		return true;
        		
		    case TOGGLE_STREET_MAP_VIEW :

		    	toggelStreetMapView();
			    
		    	return true;
        }
        return super.onOptionsItemSelected(item);
	}
	
    
	/**
     * Update the co-ordinates of the image in the data base.
     * 
     * @param adjustedGPSLatitude
     * @param adjustedGPSLongitude
     * @param cgmd
     */
    private void updateImageLocation(String adjustedGPSLatitude, String adjustedGPSLongitude, dorvetixMetaData cgmd) {
    	
		ContentValues cv = new ContentValues();
			
		// The whole row is written back from cgmd. Only latitude and longitude take new values,
		// and numeric sensor fields are stored as strings.
		cv.put("row_id", cgmd.row_id);
		cv.put("clock_datetime", cgmd.clock_datetime.getTime());
		cv.put("image_uri", cgmd.image_uri);
		cv.put("image_path", cgmd.image_path);
		cv.put("image_file_name", cgmd.image_file_name);
		cv.put("image_checksum", cgmd.image_checksum);
		cv.put("camera_parameters", cgmd.camera_parameters);
		cv.put("hd_image_uri", cgmd.hd_image_uri);
		cv.put("hd_image_path", cgmd.hd_image_path);
		cv.put("hd_image_file_name", cgmd.image_file_name);
		cv.put("hd_image_checksum", cgmd.hd_image_checksum);
		cv.put("sequence_name", cgmd.sequence_name);
		cv.put("sequence_number", cgmd.sequence_number);
		
		cv.put("gps_latitude", adjustedGPSLatitude);
		cv.put("gps_longitude", adjustedGPSLongitude);
		cv.put("gps_altitude", cgmd.gps_altitude + "");
		cv.put("gps_bearing", cgmd.gps_bearing + "");
		cv.put("gps_speed", cgmd.gps_speed + "");
		cv.put("gps_accuracy", cgmd.gps_accuracy + "");
		cv.put("gps_datetime", cgmd.gps_datetime.getTime());
		
		cv.put("net_latitude", cgmd.net_latitude + "");
		cv.put("net_longitude", cgmd.net_longitude + "");
		cv.put("net_accuracy", cgmd.net_accuracy + "");
		cv.put("net_datetime", cgmd.net_datetime.getTime());
		
		cv.put("accelerometer_x", cgmd.accelerometer_x + "");
		cv.put("accelerometer_y", cgmd.accelerometer_y + "");
		cv.put("accelerometer_z", cgmd.accelerometer_z + "");
		
		cv.put("magnetic_field_x", cgmd.magnetic_field_x + "");
		cv.put("magnetic_field_y", cgmd.magnetic_field_y + "");
		cv.put("magnetic_field_z", cgmd.magnetic_field_z + "");
		
		cv.put("orientation_x", cgmd.orientation_x + "");
		cv.put("orientation_y", cgmd.orientation_y + "");
		cv.put("orientation_z", cgmd.orientation_z + "");
		
		
		// Targets the single row by appending its id to the content URI.
		int updateCount = context.getContentResolver().update(Uri.parse("content://com.dorvetix.MetaData/MetaData/" + cgmd.row_id), cv, null, null);
		
		if(System.getProperty("DEBUG", "0").equals("1")) {
			Log.i("content://com.dorvetix.MetaData/MetaData/" + cgmd.row_id, "update count=" + updateCount);
		}
		
		// Start the image service (just to update the HD image only).
        try {
            
            Intent intent = new Intent(context, HDImageService.class);
            // The service gets the image type and row id as byte arrays of their text.
            intent.putExtra("com.dorvetix.imageType", "single".getBytes());  
            intent.putExtra("com.dorvetix.rowId", (cgmd.row_id + "").getBytes());
            context.startService(intent);
            
        } catch (Exception e) {
        	
        	if(System.getProperty("DEBUG", "0").equals("1")) {
        		Log.i("Exception starting HDImageService: ", e.toString()); 
        	}
        }
	    
	    
    }
    
    /**
     * Update all the compoents when an icon has been selected. 
     * 
     * @param gp
     * @param index
     * @param size
     * @param _compass
     */
    @Override
    public void updateMap(GeoPoint gp, int index, int size, float _compass) {
    	
    	compass = _compass;
    	
    	try {

    		if (gp != null && mc != null) {

    			// point is also what the overlay uses to draw the position dot and compass arrow.
    			point = gp;
    			mc.animateTo(point);

    		}

    		if (seekBar != null) {

    			// Progress is 1-based: the first image sets 1.
    			seekBar.setProgress(index + 1);

    		}

    		titleText = "Map View # " + (index + 1) + " / " + size;

    		// The title shows a 1-based position, e.g. "Map View # 3 / 10".
    		mHandler.postDelayed(mUpdateTitle, 1000);

    	} catch (Exception e) {
    		if(System.getProperty("DEBUG", "0").equals("1")) {
    			Log.i("Exception updateMap()", e.toString());
    		}
    	}
    }
    
    /**
     * Return a reference to the multi-layout view.
     * 
     * @param context
     * @param _ima The ImageMapActivity object
     * @return View
     */
    public View getView(Context context, ImageMapActivityCombined _ima) {

    	// The following logic accommodates horizontal and vertical orientations.
    	
    	// Layout 0 is at the top level   	
    	ll_0 = new LinearLayout(context);  	
    	ll_0.setPadding(0,0,0,0);
    	ll_0.setOrientation(LinearLayout.VERTICAL);
    	ll_0.setGravity(Gravity.CENTER);    	
    	
    	ll_1 = new LinearLayout(context);
    	ll_1.setOrientation(LinearLayout.HORIZONTAL);
		ll_1.setGravity(Gravity.CENTER);
		ll_1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ll_1.addView(ldiv);

		ll_2 = new LinearLayout(context);
		ll_2.setOrientation(LinearLayout.HORIZONTAL);
		ll_2.setGravity(Gravity.CENTER);
		ll_2.addView(map);

		ll_3 = new LinearLayout(context);
		ll_3.setOrientation(LinearLayout.HORIZONTAL);
		ll_3.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ll_3.setMinimumWidth(320);
		
		tsb = new TwoStateButton(context, R.drawable.player_play, R.drawable.player_pause);
		tsb.setOnTouchListener( new View.OnTouchListener() {
		    public boolean onTouch(View arg0, MotionEvent arg1) {
		    	
		        boolean bHandled = false;
		        
				switch(arg1.getAction())
				{
				// Only ACTION_DOWN is consumed; other touch actions return false.
				case MotionEvent.ACTION_DOWN:
					
					// Toggle the photomap.
					ldiv.toggle(tsb.toggle());
					bHandled = true;
					
					break;
				}
				
				return bHandled;			
		    }
		});
		
		tsb.setAdjustViewBounds(true);
		tsb.setMaxWidth(48);
		tsb.setMaxHeight(48);
		// Negative padding lets the button's image extend slightly past its bounds.
		tsb.setPadding(-2, -2, -2, -2);
		
		seekBar = new SeekBar(context);
		// Register the ImageMapActivity object
		// to receive the seekbar updates. 
		seekBar.setOnSeekBarChangeListener(_ima);
		// ldiv must already exist, since its image count sets the range.
		seekBar.setMax(ldiv.getImageCount());
		seekBar.setProgress(0);
		
		// Ensure that the left padding value is not 0.
		seekBar.setPadding(3,seekBar.getPaddingTop(),seekBar.getPaddingRight(),seekBar.getPaddingBottom());
		
		seekBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));		

		ll_3.addView(tsb);
		ll_3.addView(seekBar);
		
		// From top to bottom the order is photo view, controls, then map.
		ll_0.addView(ll_1);
		ll_0.addView(ll_3);
		ll_0.addView(ll_2);
	
    	return ll_0;
    }
    
    /**
     * Deployed when the progress bar is changed 
     * progress can be set programatically too.
     */
	 public void onProgressChanged(SeekBar seekBar, int progress, boolean userInput)
	 {

	 }
	  
	  public void onStartTrackingTouch(SeekBar seekBar)
	  {
	  }
	  
	  /**
	   * Move the photomap to the selected image.
	   */
	  public void onStopTrackingTouch(SeekBar seekbar)
	  {	

		  // Progress runs from 0 to the image count and is passed to ldiv unchanged.
		  ldiv.setIndex(seekbar.getProgress());
	  }
	  
	 /**
	  * Inner class implementing a Google Map Overay. 
	  *
	  */
     class ImageMapOverlay extends Overlay {
	
		Paint paintTransparentRed  = new Paint(); 
		Paint paintTransparentGreen = new Paint(); 
		Paint paintTransparentBlue = new Paint();

		GeoPoint geoPoint;
		
		int width = 0;
		int height = 0;
		
		int zoom = 0;
		
		Path path = null;
		
		GeoPoint[] geoPoints;
		Point[] screenPixels;
		
		MapView map;
		
		public ImageMapOverlay(int _width, int _height, GeoPoint[] _points, MapView _map) {
			width = _width;
			height = _height;
			
			paintTransparentRed.setARGB(64, 255, 0, 0);
			paintTransparentGreen.setARGB(64, 0, 255, 0);
			// Blue uses alpha 128 against 64 for red and green, so the current-position dot stands
			// out over the markers.
			paintTransparentBlue.setARGB(128, 0, 0, 255);
			paintTransparentBlue.setAntiAlias(true);
			
			geoPoints  = _points;
			map = _map;
	
			if (geoPoints != null)
			{
				// Reusable Point buffers, one per location, are filled by toPixels on every draw
				// and hit test. When geoPoints is null they stay null and both loops are skipped.
				screenPixels = new  Point[geoPoints.length];
				for (int i = 0; i < geoPoints.length; i++)
				{
					screenPixels[i] = new Point();
				}
			}
			
	    	// Specify a path shape
	    	path = new Path();
	    	// The arrow is drawn around the origin with its tip at (0, -24) and a notch at (0, 8).
	    	// This lets translate/rotate place it on the current point.
	    	path.moveTo(0f, -24.0f);
	    	path.lineTo(-8f, 16.0f);
	    	path.lineTo(0.0f, 8.0f);
	    	path.lineTo(8f, 16.0f);
	    	path.close();
			
		}
		
		/**
		 * Return an array of image index details
		 * @param x
		 * @param y
		 * @return row ids of the icons at the touched position, or null
		 */
		public int[] getImageIndex(int x, int y) {
			int[] indexes = null;
			
			ArrayList<Long> al = new ArrayList<Long>();
			
			Projection projection = map.getProjection();
		       
			if (geoPoints != null) {
				for (int i = 0; i < geoPoints.length; i++)
				{
					// With the tolerances below, the hit box is 101 x 61 px centred on the marker.
					// Every marker whose box holds the point is returned, in array order, so
					// overlapping markers all open together.
					projection.toPixels(geoPoints[i], screenPixels[i]);
					
					if(System.getProperty("DEBUG", "0").equals("1")) {
	    				Log.d("ImageMapOverlay.getImageIndex()", "x " + x + " y " + y + " screenPixels[" + i + "].x " + screenPixels[i].x + " y " + screenPixels[i].y);
					}
					
					// +/- horizontal tolerance of 50, +/- vertical tolerance of 30.
					if (x >= screenPixels[i].x - 50 && x <= screenPixels[i].x + 50 &&
						y >= screenPixels[i].y - 30  && y <= screenPixels[i].y + 30)
					{
						// Stores the row id, not the index. This relies on geoPoints[i] having
						// been built from rows.get(i) in getGPSLocations, so both arrays share one
						// order.
						al.add(new Long(rows.get(i).row_id));
					}
				}
			}
	
			if (al.size() > 0) {
				indexes = new int[al.size()];
				for (int i = 0; i < al.size(); i++)
				{
					indexes[i] = al.get(i).intValue();
				}
			}
			
			return indexes;
			
		}


		@Override
		public void draw(Canvas canvas, MapView mapView, 
			boolean bShadow) 
		{
			super.draw(canvas, mapView, bShadow);
		
			if(!bShadow)
			{
				// General
				if (MapMode == MAP_MODE_PHOTOMAP) {
				
					// Draw blue circle at current gps
					int[] screenCoords = new int[2];
					
	
	                Point screenPixels = new Point();
	                Projection projection = mapView.getProjection();
	                // This is the outer point field, the last location passed to animateTo, not
	                // one of geoPoints.
	                projection.toPixels(point, screenPixels);
	                screenCoords[0] = screenPixels.x;
	                screenCoords[1] = screenPixels.y;
					
					canvas.drawCircle(screenCoords[0], screenCoords[1], 4f, paintTransparentBlue); 
					
	                
					int alpha = 128;
					int red = 255;
					int green = 0;
					int blue = 0;
					
					// Draw the compass arrow
					Paint paint = new Paint();
					paint.setARGB(alpha, red, green, blue);
			        // Canvas rotation is clockwise in degrees, and the path tip points up the
			        // screen. A compass of 0 gives 90 and points right; a compass of 300 gives 30.
			        canvas.save();
			        canvas.translate(screenCoords[0], screenCoords[1]);
			        canvas.rotate(((compass + 90) % 360), 0, 0);
			
			        canvas.drawPath(path, paint);
			        canvas.restore();
			
				} else {

			        Projection projection = mapView.getProjection();
			        
			        int mapHeight = mapView.getHeight();
			        int mapWidth = mapView.getWidth();
			        
			            // Draw geographical location marks
			        
			            // Obtain the geo locations to draw on the map
			            if (geoPoints != null) {
			               for (int i = 0; i < geoPoints.length; i++)
			               {		             
			            	   projection.toPixels(geoPoints[i], screenPixels[i]);    
	                            
			            	   // The marker radius is half the zoom level with integer division,
			            	   // so zoom 19 gives 9 px.
			            	   zoom = map.getZoomLevel() / 2;	            	                
			            	   
			                   // The bounds are inclusive, so markers exactly on the map edge are
			                   // still drawn.
			                   if ((screenPixels[i].x >= 0) && 
			        	           (screenPixels[i].y >= 0) &&
			        	           (screenPixels[i].x <= mapWidth) &&
			        	           (screenPixels[i].y <= mapHeight)) { 
				            		canvas.drawCircle(screenPixels[i].x, screenPixels[i].y, zoom, paintTransparentRed);
				            		// Draw the scaled bitmaps if they exist           		
				            		if (dorvetixApp.thumbNails != null && 
				            			i < dorvetixApp.thumbNails.length &&
				            			dorvetixApp.thumbNails[i] != null) {
				            			// The bitmap's top-left corner sits on the marker, so the
				            			// thumbnail extends down and right of it. Entries still
				            			// null while loading are skipped above.
				            			canvas.drawBitmap(dorvetixApp.thumbNails[i], screenPixels[i].x, screenPixels[i].y, null);
				            		}
			                   }
			               }
			            }
				}
			}
			
		}

     }
  
     /**
      * Gesture detector for handling fling gestures
      * for navigation through the photo gallery.
      *
      */
    class mGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent me) {
			
			boolean bProcessed = false;
	
			int x = (int) me.getX();
			// The hit test runs 48 px higher than the touch. For example, a tap at y = 300 is
			// matched against markers near y = 252.
			int y = (int) me.getY() - 48; // correction for the height of the zoom controller
			
			int index = 0;
			
			int[] indexes = imageMapOverlay.getImageIndex(x,y);
			
			// Get the selected index
			if (indexes != null) { 
				
				// Display the photo map.
				showPhotoMap(indexes);
				
				bProcessed = true;
				
			} else {
			
				if (System.getProperty("DEBUG", "0").equals("1")) {
					Log.d(TAG, "onSingleTapUp() x " + x + " y " + y + " index " + index);
				}
				
				bProcessed = false;
			}

	    	return bProcessed;
		}
    	
	   	@Override
    	public void onLongPress(MotionEvent e) {
			
			// Check if the long touch was on the lower half of the screen
			if (MapMode == MAP_MODE_PHOTOMAP) {
				// Only a long press in the lower (map) half opens street view. Setting the flag
				// stops the following ACTION_UP from also opening maps.
				if (e.getY() > screenH / 2) {
					bStartedStreetView = true;
					startStreetView();
				} else {
					bStartedStreetView = false;
				}
			}
		}

		@Override
    	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
    		
    		try {

    			// In thumbnails mode every fling pans the map and is consumed. In photomap mode a
    			// fling counts only if it drifts no more than 250 px vertically and travels over
    			// 120 px at over 200 px/s on its axis. For example, dx = -150 at 400 px/s scrolls
    			// left. Vertical swipes are consumed but do nothing.
    			if (MapMode == MAP_MODE_THUMBNAILS) {
					x1 = e1.getX();
					y1 = e1.getY();
					x2 = e2.getX();
					y2 = e2.getY();
					
					moveMap(e1.getX() - e2.getX(), e1.getY() - e2.getY(), velocityX, velocityY);
								
					return true;
    			} else if (MapMode == MAP_MODE_PHOTOMAP) {

	                //use this section if you want to avoid accidental side movement
	                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	                {
		                return false; // too much side movement
	                }

	                // right to left swipe
	                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
	                {
		                ldiv.performScrollRight();
	                		
	                    if (System.getProperty("DEBUG", "0").equals("1")) {
	                    	Log.d(TAG, "Right to left fling");
	                    }
	                		
	                	return true;
	                }  
	                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
	                {
	                	// swipe left to right
	                    ldiv.performScrollLeft();
	                		
	                    if (System.getProperty("DEBUG", "0").equals("1")) {
	                    	Log.d(TAG, "Left to right fling");
	                    }
	                		
	                	return true;
	                }

	                else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
	                {
	                	// swipe top to bottom

	                    if (System.getProperty("DEBUG", "0").equals("1")) {
	                    	Log.d(TAG, "Top to Bottom fling");
	                    }
	                	
	                	return true;
	                }                
	                else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
	                {
	                	// swipe bottom to top
	                	
	                    if (System.getProperty("DEBUG", "0").equals("1")) {
	                    	Log.d(TAG, "Bottom to Top fling");
	                    }
	                	                	
	                	return true;
	                }  
    			}
            } catch (Exception e) {
                // nothing
            }
            // Any exception, such as a null start event, ends here and reports the fling as
            // unhandled.
            return false;    		
    	}
    }
    
    /**
     * Load the bitmaps in a background
     * worker thread.
     *
     */
    private class AsyncBitmapLoader extends Thread implements Runnable
    {
    	
    	// The array made for this loader, kept here because the unloader may drop the shared one.
    	final Bitmap[] thumbNails = dorvetixApp.thumbNails;
    	
    	public AsyncBitmapLoader(){}
    	
		@Override
    	public void run() {
    		// Background thread to do the work before continuing.
			
			String path = dorvetixApp.SDCardPath + File.separator + Constants.PathMapThumbnails + File.separator;
			
			// thumbNails was sized to rowCount, so index i matches rows.get(i). Entries are filled
			// one by one while draw() reads the same array, and a failed load leaves null.
			for (int i = 0; i < thumbNails.length; i++) {
				
				thumbNails[i] = getScaledBitmapImage(path + rows.get(i).hd_image_file_name);
			}
        }
    }
    
    /**
     * Recycle and null the bitmaps in a background
     * worker thread. Call the Garbage Collector to free
     * up thhe memory allocated by the bitmap images.
     *
     */
    private class AsyncBitmapUnLoader extends Thread implements Runnable
    {
    	
    	public AsyncBitmapUnLoader(){}
    	
		@Override
    	public void run() {
    		// Background thread to do the work before continuing.
			
			if (dorvetixApp.thumbNails != null) {

				for (int i = 0; i < dorvetixApp.thumbNails.length; i++) {

					if (dorvetixApp.thumbNails[i] != null)
					{
						// Each bitmap is recycled before its slot is cleared. Nulling the array
						// then lets the next onCreate reload thumbnails.
						dorvetixApp.thumbNails[i].recycle();
						dorvetixApp.thumbNails[i] = null;
					}
				}
				
				dorvetixApp.thumbNails = null;
			}
			
		    // Call the Garbage Collector now that we
		    // can free up the memory that the images
		    // allocated to scaled bitmaps.
		    System.gc();			
        }
    }
    
    /**
     * Class to store retained values to be 
     * be passed on orientation changes and state restoration.
     *
     */
    private static class Retain {
    	
    	/**
    	 * This stays null until onRetainNonConfigurationInstance runs with a map. While it is
    	 * null, init() keeps its own starting centre.
    	 */
    	public GeoPoint gpsLocation = null;
    	public int zoomLevel = 0;
    	
    	public Retain(){
    		// Default constructor
    	}
    }
}
