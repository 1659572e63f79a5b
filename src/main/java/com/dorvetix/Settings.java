/*
 * Binds a tabbed settings screen to the private "com.dorvetix" preferences. onCreate inflates one
 * layout into the tab host, init then binds every widget and seeds it from stored values, and only
 * after that are the four tabs attached to scroll views from that layout. Spinner choices travel
 * through listeners into per-spinner String fields, while checkboxes and text fields are read
 * straight from the widgets; onPause writes both back one key at a time through putPref. Picture
 * sizes come from a stored comma list that is filtered by width before display. Logging throughout
 * is gated on the DEBUG Java system property, which is separate from the stored DEBUG preference.
 */
package com.dorvetix;

import android.app.TabActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * This is a tabbed settings screen that loads values from the "com.dorvetix" preferences into
 * spinners, checkboxes and text fields and writes them all back in onPause. Spinner keys store the
 * item text shown, except "DEBUG", which stores "1" or "0".
 */
public class Settings extends TabActivity {

	/**
	 * Opened in onCreate before init runs; every read and write in this class goes through this
	 * field, so it must be set before any helper is called.
	 */
	SharedPreferences preferences = null;

	LinearLayout outerLL;

	// Effects Spinner
	Spinner effectsSpinner;
	/**
	 * Each spinner below is paired with an adapter and a String field that its listener fills with
	 * the selected item's text. The field stays null until the listener fires, except the debug
	 * one, which init also sets directly. onPause saves from these fields, not from the spinners.
	 */
	ArrayAdapter<CharSequence> effectsAdapter;
	String effectsSpinnerValue;
	Spinner pictureSizeSpinner;
	ArrayAdapter<CharSequence> pictureSizeAdapter;
	String pictureSizeValue;
	Spinner whiteBalanceSpinner;
	ArrayAdapter<CharSequence> whiteBalanceAdapter;
	String whiteBalanceSpinnerValue;
	Spinner sequenceSpinner;
	ArrayAdapter<CharSequence> sequenceAdapter;
	String sequenceSpinnerValue;
	Spinner flashSpinner;
	ArrayAdapter<CharSequence> flashAdapter;
	String flashSpinnerValue;
	Spinner focusSpinner;
	ArrayAdapter<CharSequence> focusAdapter;
	String focusSpinnerValue;
	Spinner transitionSpinner;
	ArrayAdapter<CharSequence> transitionAdapter;
	String transitionSpinnerValue;
	Spinner imageViewSpinner;
	ArrayAdapter<CharSequence> imageViewAdapter;
	String imageViewSpinnerValue;
	Spinner mapViewSpinner;
	ArrayAdapter<CharSequence> mapViewAdapter;
	String mapViewSpinnerValue;
	Spinner debugSpinner;
	ArrayAdapter<CharSequence> debugAdapter;
	String debugSpinnerValue;
	Spinner bearingCompassSpinner;
	ArrayAdapter<CharSequence> bearingCompassAdapter;
	String bearingCompassSpinnerValue;
	/**
	 * Checkbox states are stored as the strings "true" and "false", not as booleans.
	 */
	CheckBox CheckBoxImageNightshotMode;
	CheckBox CheckBoxPhotoMapPaused;
	/**
	 * Text fields are read back in onPause without parsing or range checks, so whatever is typed,
	 * including nothing, becomes the stored string.
	 */
	EditText ImageQuality;
	EditText zoom;
	/**
	 * Bound in onCreate rather than init, because its label depends on the stored max-zoom value.
	 */
	TextView zoomTextView;
	LinearLayout zoomLayout;
	EditText ImageComment;
	EditText SlideShowDelay;
	EditText SensorRollAdjust;
	EditText SequenceTimeInterval;
	EditText SequenceGPSDistance;
	EditText FlyToCameraAltitude;
	EditText FlyToCameraTilt;
	EditText FlyToWait;
	EditText PhotoOverlayCameraAltitude;
	EditText PhotoOverlayCameraTilt;
	EditText PhotoOverlayRoll;

	/**
	 * Order matters here: open preferences, inflate the layout, run init, add the tabs, then
	 * adjust the zoom row.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = getSharedPreferences("com.dorvetix", MODE_PRIVATE);
		TabHost tabHost = getTabHost();
		// Inflating into the tab content view with attach set to true puts every tab's scroll view
		// into one hierarchy, so the findViewById calls in init and the content ids used by the
		// tabs below all resolve against it.
		LayoutInflater.from(this).inflate(R.layout.settings, tabHost.getTabContentView(), true);

		// init must run before the zoom check below, because it is init that assigns the zoom
		// field that the check hides; swapping the two would dereference a null field.
		init();
		tabHost.addTab(tabHost
				.newTabSpec("Camera")
				.setIndicator("Camera",
						getResources().getDrawable(R.drawable.camera_long))
				.setContent(R.id.CameraScrollView));
		tabHost.addTab(tabHost
				.newTabSpec("General")
				.setIndicator("General",
						getResources().getDrawable(R.drawable.general_long))
				.setContent(R.id.GeneralScrollView));
		// This tab's tag is "Capture" while its visible label is "Sequencing", so a lookup by tag
		// must use "Capture".
		tabHost.addTab(tabHost
                .newTabSpec("Capture")
                .setIndicator("Sequencing",
                        getResources().getDrawable(R.drawable.camera_loop_long))
                .setContent(R.id.CaptureScrollView));
		tabHost.addTab(tabHost
				.newTabSpec("GoogleEarth")
				.setIndicator("Google Earth",
						getResources().getDrawable(R.drawable.earth_icon_long))
				.setContent(R.id.GoogleEarthScrollView));
		
		zoomTextView = (TextView) findViewById(R.id.ZoomTextView);
		// A max-zoom of "0", which is also the default when the key is absent, hides both the
		// label and the field. Any other value, for example "30", gives the label "Zoom (0 ~30)"
		// followed by a row of dots.
		String maxZoom = preferences.getString("max-zoom", "0");
        if (!maxZoom.equals("0")){
        	zoomTextView.setText("Zoom (0 ~" + maxZoom + ")........................" );
        }else{
        	// Hiding the field does not stop onPause from writing its text back, so the stored
        	// zoom keeps the value that init loaded.
        	zoomTextView.setVisibility(View.GONE);
        	zoom.setVisibility(View.GONE);
        }

	}// onCreate()

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Values are loaded only in onCreate, so coming back to this screen after onPause shows the
	 * widget state still held in memory, not a fresh read of preferences.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Builds the picture size list from the comma-separated "picture-size-values" preference. It
	 * keeps the entries that limitSizesTo5MP accepts, trims each one, and falls back to the three
	 * built-in sizes when nothing is left. For example, "2592x1944, 3264x2448 ,1600x1200" yields
	 * ["2592x1944", "1600x1200"], because the width 3264 is over the limit.
	 */
	private String[] getPictureSizeValues() {
		String[] sizes;
		String[] pictureSizes = { "2048x1536", "1024x768", "512x384" };
		String str = preferences.getString("picture-size-values","2048x1536,1024x768,512x384");
		if (str != null) {
			String parts[] = str.split(",");
			parts = limitSizesTo5MP(parts);
			if (parts != null) {
				if (parts.length > 0) {
					sizes = new String[parts.length];
					for (int i = 0; i < parts.length; i++)
						sizes[i] = parts[i].trim();
				} else {
					sizes = pictureSizes;
				}
			} else {
				sizes = pictureSizes;
			}
		} else {
			sizes = pictureSizes;
		}
		// This loop only logs the final list; it does not change sizes.
		for (int i = 0; i < sizes.length; i++){
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.i("Settings pictureSizes=" + i, sizes[i]);
			}
		}
		return sizes;
	}

	/**
	 * Keeps each "WxH" entry whose width, the text before the first x, parses to 2592 or less.
	 * Survivors are collected into a comma-joined buffer and split again, which drops the trailing
	 * comma. A width that fails to parse counts as 0 through getIntValue and so is kept, for
	 * example "abcx1". The result is null only when the input is null.
	 */
	private String[] limitSizesTo5MP(String[] parts) {
		String[] sizes = null;
		if (parts != null) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < parts.length; i++) {
				String res[] = parts[i].split("x");
				if ((res != null) && (getIntValue(res[0].trim()) <= 2592)) {
					sb.append(parts[i].trim() + ",");
				}
			}
			// An empty buffer gives no sizes, so the caller's defaults are used.
			sizes = (sb.length() > 0) ? sb.toString().split(",") : new String[0];
		}
		return sizes;
	}

	/**
	 * Parses a trimmed decimal integer and returns 0 instead of throwing for text that is not a
	 * number, such as "abc" or a value beyond int range.
	 */
	private int getIntValue(String value) {
		int intValue = 0;
		try {
			intValue = Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
		}
		return intValue;
	}

	/**
	 * Binds each widget from the inflated layout and seeds it from preferences. Every spinner
	 * follows the same steps: adapter from a string-array resource or a list, drop-down layout,
	 * listener, then selection of the position whose item text equals the stored value. It must
	 * run after onCreate inflates the layout, since every findViewById here depends on it.
	 */
	private void init() {
		setTitle("<dorvetix/> Settings");

		effectsSpinner = (Spinner) findViewById(R.id.effectsSpinner);
		effectsAdapter = ArrayAdapter.createFromResource(this, R.array.effects,
				android.R.layout.simple_spinner_item);
		effectsAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		effectsSpinner.setAdapter(effectsAdapter);
		effectsSpinner.setOnItemSelectedListener(effectsSpinnerListener);
		// set default - store preferences
		effectsSpinner.setSelection(getSpinnerPosition(effectsAdapter,
				getPref("effect", "none")));

		pictureSizeSpinner = (Spinner) findViewById(R.id.pictureSizeSpinner);
		// The computed array is kept so that its first entry can serve as the default selection
		// when no picture-size has been stored yet.
		String[] pictureSizes = getPictureSizeValues();
		pictureSizeAdapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item, pictureSizes);
		pictureSizeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pictureSizeSpinner.setAdapter(pictureSizeAdapter);
		pictureSizeSpinner.setOnItemSelectedListener(pictureSizeSpinnerListener);
		// set default - store preferences
		pictureSizeSpinner.setSelection(getSpinnerPosition(pictureSizeAdapter,
				getPref("picture-size", pictureSizes[0])));

		whiteBalanceSpinner = (Spinner) findViewById(R.id.whiteBalanceSpinner);
		whiteBalanceAdapter = ArrayAdapter.createFromResource(this,
				R.array.whitebalance, android.R.layout.simple_spinner_item);
		whiteBalanceAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		whiteBalanceSpinner.setAdapter(whiteBalanceAdapter);
		whiteBalanceSpinner
				.setOnItemSelectedListener(whiteBalanceSpinnerListener);
		// set default - store preferences
		whiteBalanceSpinner.setSelection(getSpinnerPosition(
				whiteBalanceAdapter,
				getPref("whitebalance", "auto")));

		sequenceSpinner = (Spinner) findViewById(R.id.sequenceSpinner);
		sequenceAdapter = ArrayAdapter.createFromResource(this,
				R.array.sequenceMode, android.R.layout.simple_spinner_item);
		sequenceAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sequenceSpinner.setAdapter(sequenceAdapter);
		sequenceSpinner.setOnItemSelectedListener(sequenceSpinnerListener);
		// set default - store preferences
		sequenceSpinner.setSelection(getSpinnerPosition(sequenceAdapter,
				getPref("sequenceSpinner", "Time Interval")));

		flashSpinner = (Spinner) findViewById(R.id.flashSpinner);
		flashAdapter = ArrayAdapter.createFromResource(this, R.array.flashMode,
				android.R.layout.simple_spinner_item);
		flashAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		flashSpinner.setAdapter(flashAdapter);
		flashSpinner.setOnItemSelectedListener(flashSpinnerListener);
		// set default - store preferences
		flashSpinner.setSelection(getSpinnerPosition(flashAdapter,
				getPref("flash-mode", "auto")));

		focusSpinner = (Spinner) findViewById(R.id.focusSpinner);
		focusAdapter = ArrayAdapter.createFromResource(this, R.array.focusMode,
				android.R.layout.simple_spinner_item);
		focusAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		focusSpinner.setAdapter(focusAdapter);
		focusSpinner.setOnItemSelectedListener(focusSpinnerListener);
		// set default - store preferences
		focusSpinner.setSelection(getSpinnerPosition(focusAdapter,
				getPref("focus-mode", "auto")));

		transitionSpinner = (Spinner) findViewById(R.id.transitionSpinner);
		transitionAdapter = ArrayAdapter.createFromResource(this,
				R.array.transitionMode, android.R.layout.simple_spinner_item);
		transitionAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		transitionSpinner.setAdapter(transitionAdapter);
		transitionSpinner.setOnItemSelectedListener(transitionSpinnerListener);
		// set default - store preferences
		transitionSpinner.setSelection(getSpinnerPosition(transitionAdapter,
				getPref("transition", "Lap Dissolve")));

		imageViewSpinner = (Spinner) findViewById(R.id.imageViewSpinner);
		imageViewAdapter = ArrayAdapter.createFromResource(this,
				R.array.imageView, android.R.layout.simple_spinner_item);
		imageViewAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		imageViewSpinner.setAdapter(imageViewAdapter);
		imageViewSpinner.setOnItemSelectedListener(imageViewSpinnerListener);
		// set default - store preferences
		imageViewSpinner.setSelection(getSpinnerPosition(imageViewAdapter,
				getPref("imageView", "Photos")));

		mapViewSpinner = (Spinner) findViewById(R.id.mapViewSpinner);
		mapViewAdapter = ArrayAdapter.createFromResource(this, R.array.mapView,
				android.R.layout.simple_spinner_item);
		mapViewAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mapViewSpinner.setAdapter(mapViewAdapter);
		mapViewSpinner.setOnItemSelectedListener(mapViewSpinnerListener);
		// set default - store preferences
		mapViewSpinner.setSelection(getSpinnerPosition(mapViewAdapter,
				getPref("mapView", "Thumbnail Map")));

		debugSpinner = (Spinner) findViewById(R.id.debugSpinner);
		debugAdapter = ArrayAdapter.createFromResource(this, R.array.debug,
				android.R.layout.simple_spinner_item);
		debugAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		debugSpinner.setAdapter(debugAdapter);
		debugSpinner.setOnItemSelectedListener(debugSpinnerListener);
		// set default - store preferences
		if (getPref("DEBUG", "0").equals("0")) {
			// A stored "0" selects the "False" item and any other stored value selects "True".
			// debugSpinnerValue is set directly so that onPause has text to translate even if the
			// listener has not reported yet.
			debugSpinner.setSelection(getSpinnerPosition(debugAdapter, "False"));
			debugSpinnerValue = "False";
		} else {
			debugSpinner.setSelection(getSpinnerPosition(debugAdapter, "True"));
			debugSpinnerValue = "True";
		}

		bearingCompassSpinner = (Spinner) findViewById(R.id.bearingCompassSpinner);
		bearingCompassAdapter = ArrayAdapter.createFromResource(this,
				R.array.bearingCompass, android.R.layout.simple_spinner_item);
		bearingCompassAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bearingCompassSpinner.setAdapter(bearingCompassAdapter);
		bearingCompassSpinner
				.setOnItemSelectedListener(bearingCompassSpinnerListener);
		// set default - store preferences
		bearingCompassSpinner.setSelection(getSpinnerPosition(
				bearingCompassAdapter, getPref("bearingCompass", "Bearing")));

		CheckBoxImageNightshotMode = (CheckBox) this
				.findViewById(R.id.CheckBoxImageNightshotMode);
		// Only the exact string "true" checks the box; any other stored text leaves it unchecked.
		if (preferences.getString("nightshot-mode", "false").equals("true"))
			CheckBoxImageNightshotMode.setChecked(true);
		else
			CheckBoxImageNightshotMode.setChecked(false);

		CheckBoxPhotoMapPaused = (CheckBox) this
				.findViewById(R.id.CheckBoxPhotoMapPaused);
		if (preferences.getString("PhotoMapPaused", "false").equals("true"))
			CheckBoxPhotoMapPaused.setChecked(true);
		else
			CheckBoxPhotoMapPaused.setChecked(false);

		ImageQuality = (EditText) this.findViewById(R.id.ImageQuality);
		// One local holds each text value in turn. The defaults, such as quality "95" or slide
		// delay "3", apply only when a key has never been stored.
		String value = preferences.getString("jpeg-quality", "95");
		ImageQuality.setText(value);

		zoom = (EditText) this.findViewById(R.id.zoom);
		value = preferences.getString("zoom", "0");
		zoom.setText(value);

		ImageComment = (EditText) this.findViewById(R.id.ImageComment);
		value = preferences.getString("ImageComment", "");
		ImageComment.setText(value);

		SlideShowDelay = (EditText) this.findViewById(R.id.SlideShowDelay);
		value = preferences.getString("SlideShowDelay", "3");
		SlideShowDelay.setText(value);
		
		SensorRollAdjust = (EditText) this.findViewById(R.id.SensorRollAdjust);
		value = preferences.getString("SensorRollAdjust", "0");
		SensorRollAdjust.setText(value);

		SequenceTimeInterval = (EditText) this
				.findViewById(R.id.SequenceTimeInterval);
		value = preferences.getString("SequenceTimeInterval", "5");
		SequenceTimeInterval.setText(value);

		SequenceGPSDistance = (EditText) this
				.findViewById(R.id.SequenceGPSDistance);
		value = preferences.getString("SequenceGPSDistance", "100");
		SequenceGPSDistance.setText(value);

		FlyToCameraAltitude = (EditText) this
				.findViewById(R.id.FlyToCameraAltitude);
		value = preferences.getString("FlyToCameraAltitude", "10");
		FlyToCameraAltitude.setText(value);

		FlyToCameraTilt = (EditText) this.findViewById(R.id.FlyToCameraTilt);
		value = preferences.getString("FlyToCameraTilt", "90");
		FlyToCameraTilt.setText(value);

		FlyToWait = (EditText) this.findViewById(R.id.FlyToWait);
		value = preferences.getString("FlyToWait", "-10");
		FlyToWait.setText(value);

		PhotoOverlayCameraAltitude = (EditText) this
				.findViewById(R.id.PhotoOverlayCameraAltitude);
		value = preferences.getString("PhotoOverlayCameraAltitude", "7");
		PhotoOverlayCameraAltitude.setText(value);

		PhotoOverlayCameraTilt = (EditText) this
				.findViewById(R.id.PhotoOverlayCameraTilt);
		// This field defaults to an empty string, unlike its neighbours, so a first save without
		// typing stores empty text for it.
		value = preferences.getString("PhotoOverlayCameraTilt", "");
		PhotoOverlayCameraTilt.setText(value);

		PhotoOverlayRoll = (EditText) this.findViewById(R.id.PhotoOverlayRoll);
		value = preferences.getString("PhotoOverlayRoll", "0");
		PhotoOverlayRoll.setText(value);

	}// init()

	/**
	 * Installs a layout animation on panel in which each child slides horizontally into place,
	 * starting one of its own widths to the left, over 500 ms. The 0.1 delay is a fraction of that
	 * duration, so successive children start 50 ms apart.
	 */
	public static void setLayoutAnim_slidedownfromtop(ViewGroup panel,
			Context ctx) {

		// Passing true makes the animations in the set share its interpolator.
		AnimationSet set = new AnimationSet(true);

		// The four pairs are from-X, to-X, from-Y and to-Y, each relative to the view's own size;
		// only X moves, from -1.0 to 0.0.
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(500);
		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.1f);
		panel.setLayoutAnimation(controller);

	}

	/**
	 * Retrieve a stored preference, logging it in debug mode.
	 */
	private String getPref(String key, String defaultValue) {
		// The default is returned only when the key is absent; a stored value wins, even an empty
		// one.
		String retVal = preferences.getString(key, defaultValue);
		// The gate here is the DEBUG system property, not the DEBUG preference this screen writes,
		// so picking True in the debug spinner does not by itself enable this output.
		if (System.getProperty("DEBUG", "0").equals("1")) {
			Log.i("Preview preferences.getString(): key: ", key + " = " + retVal + " defaultValue =" + defaultValue);
		}
		return retVal;
	}

	/**
	 * The listeners are field initializers, so they exist from construction and are ready when
	 * init attaches them. Each one only copies the chosen item's text into its Value field;
	 * nothing is persisted until onPause. onNothingSelected leaves the previous value in place.
	 */
	private AdapterView.OnItemSelectedListener effectsSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView parent, View v, int position,
				long id) {
			effectsSpinnerValue = (String) effectsAdapter.getItem(position);
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.i("settings spinner", "effectsSpinnerListener " + position
						+ " value= " + effectsSpinnerValue);
			}
		}

		@Override
		public void onNothingSelected(AdapterView arg0) {
		}
	};

	private AdapterView.OnItemSelectedListener pictureSizeSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView parent, View v, int position,
				long id) {
			pictureSizeValue = (String) pictureSizeAdapter.getItem(position);
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.i("settings spinner", "pictureSizeSpinnerListener "
						+ position + " value= " + pictureSizeValue);
			}
		}

		@Override
		public void onNothingSelected(AdapterView arg0) {
		}
	};

	private AdapterView.OnItemSelectedListener whiteBalanceSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView parent, View v, int position,
				long id) {
			whiteBalanceSpinnerValue = (String) whiteBalanceAdapter
					.getItem(position);
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.i("settings spinner", "whiteBalanceSpinnerListener "
						+ position + " value= " + whiteBalanceSpinnerValue);
			}
		}

		@Override
		public void onNothingSelected(AdapterView arg0) {
		}
	};

	private AdapterView.OnItemSelectedListener sequenceSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView parent, View v, int position,
				long id) {
			sequenceSpinnerValue = (String) sequenceAdapter.getItem(position);
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.i("settings spinner", "sequenceSpinnerListener " + position
						+ " value= " + sequenceSpinnerValue);
			}
		}

		@Override
		public void onNothingSelected(AdapterView arg0) {
		}
	};

	private AdapterView.OnItemSelectedListener flashSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView parent, View v, int position,
				long id) {
			flashSpinnerValue = (String) flashAdapter.getItem(position);
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.i("settings spinner", "flashpinnerListener " + position
						+ " value= " + flashSpinnerValue);
			}
		}

		@Override
		public void onNothingSelected(AdapterView arg0) {
		}
	};

	private AdapterView.OnItemSelectedListener focusSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView parent, View v, int position,
				long id) {
			focusSpinnerValue = (String) focusAdapter.getItem(position);
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.i("settings spinner", "focusSpinnerListener " + position
						+ " value= " + focusSpinnerValue);
			}
		}

		@Override
		public void onNothingSelected(AdapterView arg0) {
		}
	};

	private AdapterView.OnItemSelectedListener transitionSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView parent, View v, int position,
				long id) {
			transitionSpinnerValue = (String) transitionAdapter
					.getItem(position);
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.i("settings spinner", "transitionSpinnerListener "
						+ position + " value= " + transitionSpinnerValue);
			}
		}

		@Override
		public void onNothingSelected(AdapterView arg0) {
		}
	};

	private AdapterView.OnItemSelectedListener imageViewSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView parent, View v, int position,
				long id) {
			imageViewSpinnerValue = (String) imageViewAdapter
					.getItem(position);
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.i("settings spinner", "imageViewSpinnerListener "
						+ position + " value= " + imageViewSpinnerValue);
			}
		}

		@Override
		public void onNothingSelected(AdapterView arg0) {
		}
	};
	
	private AdapterView.OnItemSelectedListener mapViewSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView parent, View v, int position,
				long id) {
			mapViewSpinnerValue = (String) mapViewAdapter
					.getItem(position);
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.i("settings spinner", "mapViewSpinnerListener "
						+ position + " value= " + mapViewSpinnerValue);
			}
		}

		@Override
		public void onNothingSelected(AdapterView arg0) {
		}
	};

	private AdapterView.OnItemSelectedListener debugSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView parent, View v, int position,
				long id) {
			// The item text stored here is translated in onPause: "True" becomes "1" and anything
			// else becomes "0".
			debugSpinnerValue = (String) debugAdapter.getItem(position);
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.i("debug spinner", "debugSpinnerListener " + position
						+ " value= " + debugSpinnerValue);
			}
		}

		@Override
		public void onNothingSelected(AdapterView arg0) {
		}
	};

	private AdapterView.OnItemSelectedListener bearingCompassSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView parent, View v, int position,
				long id) {
			bearingCompassSpinnerValue = (String) bearingCompassAdapter
					.getItem(position);
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.i("bearingCompassSpinner spinner",
						"bearingCompassSpinnerListener " + position
								+ " value= " + bearingCompassSpinnerValue);
			}
		}

		@Override
		public void onNothingSelected(AdapterView arg0) {
		}
	};

	/**
	 * Scans linearly for the first adapter item equal to s and returns its index, or -1 when none
	 * matches, as with a stored value that is no longer in the resource array. The comparison uses
	 * equals on the item, so it is case-sensitive.
	 */
	private int getSpinnerPosition(ArrayAdapter aa, String s) {
		int sPosition = -1;
		for (int i = 0; i < aa.getCount(); i++) {
			if (aa.getItem(i).equals(s)) {
				sPosition = i;
				break;
			}
		}
		return sPosition;
	}

	/**
	 * Writes every setting back through putPref, with one commit per key. The first three spinner
	 * keys are skipped while their value field is still null. The later spinner keys are guarded
	 * by the spinner field instead, so they are written with whatever their value field holds.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (effectsSpinnerValue != null)
			putPref("effect", effectsSpinnerValue);
		if (pictureSizeValue != null)
			putPref("picture-size", pictureSizeValue);
		if (whiteBalanceSpinnerValue != null)
			putPref("whitebalance", whiteBalanceSpinnerValue);
		if (sequenceSpinner != null)
			putPref("sequenceSpinner", sequenceSpinnerValue);
		if (flashSpinner != null)
			putPref("flash-mode", flashSpinnerValue);
		if (focusSpinner != null)
			putPref("focus-mode", focusSpinnerValue);
		if (transitionSpinner != null)
			putPref("transition", transitionSpinnerValue);
		if (imageViewSpinner != null)
			putPref("imageView", imageViewSpinnerValue);
		if (mapViewSpinner != null)
			putPref("mapView", mapViewSpinnerValue);
		// This maps back to the "1"/"0" form that init reads: "True" gives "1", and anything else,
		// including null, gives "0".
		if (debugSpinner != null)
			if ((debugSpinnerValue != null)
					&& debugSpinnerValue.equals("True"))
				putPref("DEBUG", "1");
			else
				putPref("DEBUG", "0");
		if (bearingCompassSpinner != null)
			putPref("bearingCompass", bearingCompassSpinnerValue);
		// The checkboxes are saved as "true" or "false", matching the exact-string test in init.
		if (CheckBoxImageNightshotMode.isChecked())
			putPref("nightshot-mode", "true");
		else
			putPref("nightshot-mode", "false");
		if (CheckBoxPhotoMapPaused.isChecked())
			putPref("PhotoMapPaused", "true");
		else
			putPref("PhotoMapPaused", "false");
		// Every text field is saved unconditionally, unlike the spinner keys above.
		putPref("jpeg-quality", ImageQuality.getText().toString());
		putPref("zoom", zoom.getText().toString());
		putPref("ImageComment", ImageComment.getText().toString());
		putPref("SlideShowDelay", SlideShowDelay.getText().toString());
		putPref("SensorRollAdjust", SensorRollAdjust.getText().toString());
		putPref("SequenceTimeInterval", SequenceTimeInterval.getText()
				.toString());
		putPref("SequenceGPSDistance", SequenceGPSDistance.getText().toString());
		putPref("FlyToCameraAltitude", FlyToCameraAltitude.getText().toString());
		putPref("FlyToCameraTilt", FlyToCameraTilt.getText().toString());
		putPref("FlyToWait", FlyToWait.getText().toString());
		putPref("PhotoOverlayCameraAltitude", PhotoOverlayCameraAltitude
				.getText().toString());
		putPref("PhotoOverlayCameraTilt", PhotoOverlayCameraTilt.getText()
				.toString());
		putPref("PhotoOverlayRoll", PhotoOverlayRoll.getText().toString());

	}

	/**
	 * Put the key/value pair into preferences.
	 */
	private void putPref(String key, String value) {
		// Each call opens a new editor, and commit() writes synchronously before returning, so
		// onPause performs a separate write per key on the main thread. The boolean that commit
		// returns is not checked.
		preferences.edit().putString(key, value).commit();
		// As in getPref, this logging follows the system property, not the stored DEBUG key.
		if (System.getProperty("DEBUG", "0").equals("1")) {
			Log.i("Settings putPref() ", key + " " + value);
		}
	}

}
