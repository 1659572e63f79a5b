/*
 * Reads an optional image sequence from the launching intent, plus the delay and transition
 * preferences. It then builds a LapDissolveImageView and overlays it with a play/pause
 * TwoStateButton and a seek bar. Horizontal flings page the view, and a press in the upper part of
 * the screen opens the current image in an external viewer. Releasing the seek bar jumps to the
 * chosen image. The view reports its position through updateMap, which keeps the bar in step, and
 * the activity's pause and resume are forwarded to the view.
 */
package com.dorvetix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.google.android.maps.GeoPoint;

/**
 * Full-screen slide show of images with a play/pause button and a seek bar.
 */
public class SlideShow extends Activity implements MapCallBack, SeekBar.OnSeekBarChangeListener {
	private static String TAG = "dorvetix";
	
	SharedPreferences preferences    = null;
	Context mContext                 = null;

	int screenW                      = 0; 
	int screenH                      = 0;
	int screenO                      = 0;
	int buttonState                  = 0;

	int screenWidth                  = 0; 
	int screenHeight                 = 0;
	int screenOrientation            = 0;
	
	LinearLayout ll_0                = null;
	LinearLayout ll_1                = null;
	LinearLayout ll_2                = null;	
	LinearLayout ll_3                = null;
	TwoStateButton tsb               = null;
	SeekBar seekBar                  = null;
	LapDissolveImageView ldiv        = null; 
	
	String sequence_name             = null;
	int[] sequence                   = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        Intent intent = getIntent();
        if (intent != null) {
        	try {
        		// getByteArrayExtra returns null when the extra is absent, and new String(null)
        		// throws. A missing name therefore ends up as null through the catch.
        		sequence_name = new String(intent.getByteArrayExtra("sequence_name"));
        	} catch (Exception e) {
        		sequence_name = null;
        	}
        	try {
        		sequence = intent.getIntArrayExtra("sequence");
        	} catch (Exception e) {
        		sequence = null;
        	}        	
        }
            
		gestureDetector = new GestureDetector(new mGestureDetector());
		
		// requestWindowFeature must be called before any content view is set, and init() sets the
		// content only afterwards.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		
		DisplayMetrics metrics = new DisplayMetrics();
		d.getMetrics(metrics);
		
		// Captured once here and used for the view width and for the control positions in
		// getFrameView.
		screenW = d.getWidth();
		screenH = d.getHeight();
		
		if (System.getProperty("DEBUG", "0").equals("1")) {
			Log.i("DisplayMetrics", "w " + metrics.widthPixels + " h" + metrics.heightPixels );
		}
		
		preferences = getSharedPreferences("com.dorvetix", MODE_PRIVATE);
		
        // Stored as a string. A non-numeric value such as "abc" falls back to 3 seconds through
        // getIntValue.
        String value = preferences.getString("SlideShowDelay", "3");
        delaySecs = getIntValue(value, 3);
        String transition = preferences.getString("transition", "Zoom Dissolve");
        // Only the exact string "Zoom Dissolve" turns the lap dissolve off. Every other value,
        // including unknown ones, turns it on.
        if (transition.equals("Zoom Dissolve")) {
        	bLapDissolve = false;
        } else {
        	bLapDissolve = true;
        }
        
		init();

	} // onCreate
	
	/**
	 * Parses a decimal integer and returns defaultValue on any NumberFormatException, which also
	 * covers null input.
	 */
	private int getIntValue(String number, int defaultValue) {
        int value;
		try {
			value = Integer.parseInt(number);
		} catch (NumberFormatException e) {
			value = defaultValue;
		}
		return value;
	}
	
	/**
	 * These initializers run at construction, before onCreate overwrites both fields from the
	 * preferences.
	 */
	int delaySecs = 3;
	boolean bLapDissolve = true;
	private void init() {
		// The view height is the width times about 0.581, so an 800-pixel-wide screen gives 464
		// after truncation. The delay is passed in milliseconds, so 3 seconds becomes 3000. ldiv
		// must exist before the layout is built, because getFrameView adds it and reads its image
		// count.
		ldiv = new LapDissolveImageView(getApplicationContext(), screenW, (int)(screenW * 0.581018519), 25, delaySecs*1000, this, sequence_name, sequence, bLapDissolve);
        setContentView(getFrameView(getApplicationContext(), this));

	} // init
	
	@Override
	public void onResume() {
		super.onResume();
		if (ldiv != null) {
			ldiv.onResume();
		}
		// startGallery unlocks the orientation for the viewer, so landscape is locked again on
		// return.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	} // onResume
	
	@Override
	public void onPause() {
		super.onPause();
		if (ldiv != null) {
			ldiv.onPause();
		}
	} // onPause
	
	GestureDetector gestureDetector = null;
	View.OnTouchListener gestureListener = null;
    
	class mGestureDetector extends SimpleOnGestureListener {
  		
  		/**
  		 * Distances are in pixels and the velocity in pixels per second.
  		 */
  		private static final int SWIPE_MIN_DISTANCE = 120;
  		private static final int SWIPE_MAX_OFF_PATH = 250;
  		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

      	@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
  			
  			try {
  				// A fling that drifts more than 250 pixels vertically is not treated as a swipe at
  				// all.
  				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) return false;
  				
  				// right to left swipe
  				if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
  					// Example: starting at x=500 and ending at x=300 covers 200 pixels, more than
  					// 120. With a horizontal speed above 200, the view scrolls right.
  					ldiv.performScrollRight();
  		    		if (System.getProperty("DEBUG", "0").equals("1")) {
  		    			Log.d(TAG, "Right to left fling");
  		    		}
  					return true;
  				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) { // left to right swipe
  					ldiv.performScrollLeft();
  		    		if (System.getProperty("DEBUG", "0").equals("1")) {
  		    			Log.d(TAG, "Left to right fling");
  		    		}
  					return true;
  				} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) { // top to bottom swipe
  		    		// Vertical flings are consumed but only logged.
  		    		if (System.getProperty("DEBUG", "0").equals("1")) {
  		    			Log.d(TAG, "Top to Bottom fling");
  		    		}
  					return true;
  				} else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) { // bottom to top swipe
  		    		if (System.getProperty("DEBUG", "0").equals("1")) {
  		    			Log.d(TAG, "Bottom to Top fling");
  		    		}
  					return true;
  				}
  			} catch (Exception e) {
  				// nothing
  			}
  			// Reached when no direction matched, or when any exception was thrown during the
  			// checks.
  			return false;
  		}
  	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bTouchProcessed = false;
		// Flings take priority, and only events the detector did not consume reach the press
		// handling below.
		if (gestureDetector.onTouchEvent(event)) {
			bTouchProcessed = true;
		} else {
			int y = (int)event.getY();
			int touchevent = event.getAction();
			switch (touchevent) {
			  case MotionEvent.ACTION_DOWN:
		    		// a touch in the upper half opens the current image in the viewer
		    		if (y < (screenH / 2) - 24) {
		    			// With screenH 480 the cut-off is 216. A press at y=200 opens the viewer,
		    			// while one at y=300 falls through to the default handling.
		    			startGallery(ldiv.getCurrentImageURI());
		    			bTouchProcessed = true;
		    		}  				
				break;
			  case MotionEvent.ACTION_UP:	
				break;
			  case MotionEvent.ACTION_MOVE:	
				break;
			}
			if (!bTouchProcessed) {
				bTouchProcessed = super.onTouchEvent(event);
			}
		}
		return bTouchProcessed;
	} // onTouchEvent

	/**
	 * Does nothing for a null URI. Before launching, the orientation is unlocked so the viewer can
	 * rotate. A failure to start, such as no app handling the intent, is swallowed and logged only
	 * in debug mode.
	 */
	private void startGallery(String imageUri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType("image/jpeg");
		if (imageUri != null) {
			intent.setDataAndType(Uri.parse(imageUri), "image/jpeg");
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.i("startGallery", imageUri);
			}						
			try {
					startActivity(intent);
			} catch (Exception e) {
				if (System.getProperty("DEBUG", "0").equals("1")) {
					Log.i("startGallery() Exception", e.toString() );
				}						
			}
		}
	}

	@Override
	public void updateMap(GeoPoint gp, int index, int size, float compass) {
		if (seekBar != null) {
			seekBar.setProgress( index + 1 );
		}
	}
	
	/**
	 * Builds a stacked layout: the image row on top and, below it, a row with the optional button
	 * and the seek bar. It assigns tsb and seekBar, replacing any earlier instances.
	 */
	public View getView(Context context, SlideShow _ss) {

		ll_0 = new LinearLayout(context);
		ll_0.setPadding( 0, 0, 0, 0 );
		ll_0.setOrientation( LinearLayout.VERTICAL );
		ll_0.setGravity( Gravity.CENTER );
		
		ll_1 = new LinearLayout(context);
		ll_1.setOrientation( LinearLayout.HORIZONTAL );
		ll_1.setGravity( Gravity.CENTER );
		ll_1.addView( ldiv );
		
        ll_3 = new LinearLayout(context);
        ll_3.setOrientation(LinearLayout.HORIZONTAL);
        ll_3.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll_3.setMinimumWidth(320);
        ll_3.setMinimumHeight(28);
       
		// If the button images cannot be loaded for lack of memory, the layout is built without
		// the button and a garbage collection is requested.
		try {
		    tsb = new TwoStateButton(context, R.drawable.player_play, R.drawable.player_pause);
		    tsb.setOnTouchListener(new Button.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
							boolean bHandled = false;
			                switch(event.getAction()) {
							  // Only ACTION_DOWN toggles. The button's new state, 0 or 1, is
							  // handed to the view, and other actions return false.
							  case MotionEvent.ACTION_DOWN:
									ldiv.toggle( tsb.toggle() );
		                			bHandled = true;
							}
							return bHandled;
					}
	    			  });
		    tsb.setAdjustViewBounds(true);
		    tsb.setMaxWidth(48);
		    tsb.setMaxHeight(48);
		    tsb.setPadding(-2,-2,-2,-2);
		} catch (OutOfMemoryError oom) {
			tsb = null;
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.i(TAG, "caught OutOfMemoryError Exception: " + oom.toString());
			}
			System.gc();
		}
		seekBar = new SeekBar( context );
		seekBar.setOnSeekBarChangeListener( _ss );
        // The maximum equals the image count, so index + 1 from updateMap reaches the end on the
        // last image.
        seekBar.setMax( ldiv.getImageCount() ); 
        seekBar.setProgress( 0 );
        seekBar.setPadding( 3, seekBar.getPaddingTop(), seekBar.getPaddingRight(), seekBar.getPaddingBottom() );
        seekBar.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        if (tsb != null) {
        	ll_3.addView( tsb );
        }
        ll_3.addView( seekBar );
		ll_0.addView( ll_1 );		
		ll_0.addView( ll_3 );
		return ll_0;
	} // getView
	
	/**
	 * Layout used by init. The image view fills a FrameLayout, and an AbsoluteLayout on top places
	 * the controls in a 28-pixel strip along the bottom edge.
	 */
	public View getFrameView(Context context, SlideShow _ss) {
		FrameLayout fl = new FrameLayout(context);
		fl.addView( ldiv );
		try {
		    tsb = new TwoStateButton(context, R.drawable.player_play, R.drawable.player_pause);
		    tsb.setOnTouchListener(new Button.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
							boolean bHandled = false;
			                switch(event.getAction()) {
							  case MotionEvent.ACTION_DOWN:
									ldiv.toggle( tsb.toggle() );
		                			bHandled = true;
							}
							return bHandled;
					}
	    			  });
		    tsb.setAdjustViewBounds(true);
		    tsb.setMaxWidth(48);
		    tsb.setMaxHeight(48);
		    tsb.setPadding(-2,-2,-2,-2);
		} catch (OutOfMemoryError oom) {
			tsb = null;
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.i(TAG, "caught OutOfMemoryError Exception: " + oom.toString());
			}
			System.gc();
		}
		seekBar = new SeekBar( context );
		seekBar.setOnSeekBarChangeListener( _ss );
        seekBar.setMax( ldiv.getImageCount() ); 
        seekBar.setProgress( 0 );
        seekBar.setPadding( 3, seekBar.getPaddingTop(), seekBar.getPaddingRight(), seekBar.getPaddingBottom() );
        seekBar.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
        AbsoluteLayout al = new AbsoluteLayout( context );
        if (tsb != null) {
        	// The 28 by 28 button sits in the bottom-left corner, and the seek bar fills the rest
        	// of the strip. On an 800 by 480 screen, the button is at (0, 452) and the bar starts
        	// at x=28 with width 772.
        	al.addView(tsb, new AbsoluteLayout.LayoutParams(28, 28, 0, screenH-28));
        }
        al.addView(seekBar, new AbsoluteLayout.LayoutParams(screenW-28, 28, 28, screenH-28));
	    
        fl.addView( al );
		return fl;
	}
	
	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
		// The slide show jumps only when the drag ends, not while the thumb is moving. The bar
		// shows index + 1, from 1 to the image count.
		ldiv.setIndex( Math.max(seekbar.getProgress() - 1, 0) );
	}
	
} // SlideShow
