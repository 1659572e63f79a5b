/*
 * Runs a slide show of image files from external storage, choosing rows of metadata summaries by a
 * sequence name and an optional list of row ids. A background LapDissolver thread walks the list
 * by index. For each row it loads the image into currentBitmap, keeping a copy of the previous one
 * in lastBitmap, reports the location to the MapCallBack and starts any matching audio. It then
 * draws a cross-fade or zoom transition into frameBitmap, posting to the handler after each frame
 * so the view shows it. The view and the thread share index, bRunning, bPaused and the bitmaps
 * with no locking. onResume starts the thread and onPause lets it end; while paused,
 * performScrollLeft and performScrollRight step one image with a sliding animation, and both need
 * the thread to have been created.
 */
package com.dorvetix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

class LapDissolveImageView extends ImageView {

	String TAG = "LapDissolveImageView";
	int width = 0;
	int height = 0;
	/**
	 * Both delays are in milliseconds: frameDelay is the gap between transition frames, imageDelay
	 * how long an image is held, unless its audio runs longer.
	 */
	long frameDelay = 0;
	long imageDelay = 0;
	Context context = null;
	/**
	 * frameBitmap is what the view displays; every drawing ends on frameCanvas, while
	 * offscreenBitmap is where blended frames are composed before being copied over.
	 */
	Bitmap frameBitmap = null;
	Bitmap offscreenBitmap = null;
	/**
	 * lastBitmap is an immutable copy of the previous image and currentBitmap the image being
	 * shown; both are scaled to exactly width by height on load.
	 */
	Bitmap lastBitmap = null;
	Bitmap currentBitmap = null;
	Canvas frameCanvas = null;
	Canvas offscreenCanvas = null;
	LapDissolver lapDissolver = null;
	/**
	 * bRunning is cleared by onPause and ends every drawing loop; bPaused is set by toggle and
	 * stops the automatic advance.
	 */
	boolean bRunning = false;
	boolean bPaused = false;
    /**
     * Position in summaries, read and written both by public callers and by the worker thread.
     */
    int index = 0;
    /**
     * The Handler is bound to the thread that builds the view, so runnables posted from the worker
     * run there.
     */
    final Handler mHandler = new Handler();
    MapCallBack callBack = null;
	ArrayList<dorvetixMetaDataSummary> summaries;
	String fullPath = null;
	String current_hd_image_file_name = null;
	String sequence_name = null;
    int[] sequence = null;
    boolean bLapDissolve = false;
    
    /**
     * Posted after every drawn frame; setting the same bitmap again makes the view show its new
     * pixels.
     */
    final Runnable mUpdateImage = new Runnable() {
        public void run() {
            updateImage();
        }
    };
   
	/**
	 * Order matters here: init creates the bitmaps and loadNewSequenceDetails fills summaries
	 * before showImage(0) draws the first row. If frameBitmap could not be allocated, no first
	 * image is drawn.
	 */
	public LapDissolveImageView(Context _context, int _width, int _height, long _frameDelay, long _imageDelay, MapCallBack _mcb, String _sequence_name, int[] _sequence, boolean _bLapDissolve) {
		super(_context);
		context = _context;
		width = _width;
		height = _height;
		frameDelay  = _frameDelay;
		imageDelay = _imageDelay;
		callBack = _mcb;
		bLapDissolve = _bLapDissolve;

		// Ends with a separator so a bare file name can be appended directly.
		fullPath  =  Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Constants.PathThumbnails + File.separator;
		
		// create 2 bitmaps
		init();
		
		super.setAdjustViewBounds(true);
		super.setMaxWidth(width);
		super.setMaxHeight(height);

    	loadNewSequenceDetails(_sequence_name, _sequence);
    	
    	if (frameBitmap != null) showImage(0);
	}

	private void updateImage() {
  	   super.setImageBitmap(frameBitmap);
	}

	/**
	 * A null name is handled like "everything"; any unknown name is taken as a sequence to query.
	 * The index is reset to 0, but the running thread is not restarted and nothing is redrawn.
	 */
	public void loadNewSequenceDetails(String _sequence_name, int[] _sequence) {
    	// load in the sequence data

    	sequence_name = _sequence_name;
    	sequence = _sequence;
    	if (sequence_name == null || sequence_name.equals("everything")) {
    		summaries = MetaData.getAllSummary(context.getContentResolver()); 
    	} else if (sequence_name.equals("sequence_only")) {
    		summaries = MetaData.getSequenceOnlyRowsSummary(context.getContentResolver());
    	} else if (sequence_name.equals("list_view")) {
    		summaries = MetaData.getListViewSummary(context.getContentResolver());
    	} else { 
	   		// get all of the rows of the sequence  
	   		summaries = MetaData.getAllSequenceRowsSummary(context.getContentResolver(), sequence_name); 
    	}

    	// The row-id filter applies only when both a sequence and a query result exist.
    	if (sequence != null && summaries != null) {
    		summaries = filterSequenceRows(sequence, summaries);
    	}
    	    	
    	index = 0;
	}
	
	/**
	 * Makes a single forward pass with a pointer p into sequence: a row is kept only when its
	 * row_id equals the next expected id, so ids are matched in the order they appear in
	 * summaries. Example: rows 5,7,9 with sequence {7,9} keep 7 and 9; with {9,7} only 9 is kept,
	 * since 7 is never reached again.
	 */
	private ArrayList<dorvetixMetaDataSummary> filterSequenceRows(int[] sequence, ArrayList<dorvetixMetaDataSummary> summaries) {
		ArrayList<dorvetixMetaDataSummary> newSummaries = new ArrayList<dorvetixMetaDataSummary>();
		int last = summaries.size();
		int max = sequence.length;
		int p = 0;
		for (int i=0; i < last; i++) {
			dorvetixMetaDataSummary s = summaries.get(i);
			if (s.row_id == sequence[p]) {
				newSummaries.add(s);
				p++;
				// Stops scanning once every id in sequence has been matched.
				if (p >= max) break;
			}
		}
		return newSummaries;
	}

	/**
	 * Only clears the flag; the worker sees it at its next check and exits, at most after its
	 * current sleep or frame.
	 */
	public void onPause() {
		bRunning = false;
	}
	
	public void onResume() {
		// A second call while running does not start another thread, nor does a call soon after
		// onPause, while the last thread still sleeps: that one runs on. No thread is started for
		// an empty or missing list, and bRunning stays true in that case.
		if (bRunning == false) {
           bRunning = true;
           if (summaries != null && summaries.size() > 0 && (lapDissolver == null || !lapDissolver.isAlive())) {
        	   lapDissolver = new LapDissolver(this);
        	   lapDissolver.start();
           }
		}
	}
	
	/**
	 * Allocates two ARGB_8888 buffers at 4 bytes per pixel, e.g. 480 by 320 gives 614,400 bytes
	 * each. Only null buffers are created, so a repeat call is harmless; on OutOfMemoryError the
	 * bitmap stays null.
	 */
	private void init() {
        if (frameBitmap == null) {
    		try {
	            frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	            frameCanvas = new Canvas(frameBitmap);
	    	} catch (java.lang.OutOfMemoryError e) {
    	       frameBitmap = null;
	    	} 	
        }
        if (offscreenBitmap == null) {
    		try {
	            offscreenBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	            offscreenCanvas = new Canvas(offscreenBitmap);
	    	} catch (java.lang.OutOfMemoryError e) {
    	        offscreenBitmap = null;
	    	}        	 	
        }	
    }
	
	/**
	 * 0 resumes the automatic advance; any other value pauses it.
	 */
	public void toggle(int file_index) {
		// used to pause/resume the slide show images
		if (file_index == 0) {
			bPaused = false;
		} else {
			bPaused = true;
		}
	}
	
    public int getImageCount() { 
    	return summaries!= null ? summaries.size() : 0;
    }

    public int getIndex() {
	   return index;
    }
    
    /**
     * No bounds check here; the getters below return null when index is past the end.
     */
    public void setIndex(int _index) {
        index = _index;
    }
    
    public void incrementIndex() {
       index++;	
    }
    
    public dorvetixMetaDataSummary getCurrentImageMetaData() {
    	if (summaries!= null && summaries.size() > 0 && index < summaries.size()) { 
    	   return summaries.get(index);	
    	}
    	
    	return null;
    }
    
    public String getCurrentImageFileName() {
    	if (summaries!= null && summaries.size() > 0 && index < summaries.size()) { 
    	   // The path and the file name are joined with no separator added.
    	   return summaries.get(index).hd_image_path + summaries.get(index).hd_image_file_name;	
    	}
    	
    	return null;
    }
    
    public String getCurrentImageURI() {
    	if (summaries!= null && summaries.size() > 0 && index < summaries.size()) { 
    	    return summaries.get(index).hd_image_uri;
    	}
    	
    	return null;
    }
    
    /**
     * Uses the newer fix: network coordinates when net_datetime is after gps_datetime, else GPS;
     * equal times keep GPS. The result is a geo URI at zoom 17.
     */
    public String getMapLocation() {
    	String str = null;
    	
    	if (summaries!= null && summaries.size() > 0 && index < summaries.size()) { 

    		float latitude = summaries.get(index).gps_latitude;
    		float longitude = summaries.get(index).gps_longitude;
    		if (summaries.get(index).net_datetime.after(summaries.get(index).gps_datetime)) { 
    			latitude = summaries.get(index).net_latitude;
    			longitude = summaries.get(index).net_longitude;
    		}
    		
    		str = "geo:" + latitude + "," + longitude + "?z=17";

    	}

    	return str;
    }

    public String getStreetViewLocation() {
    	String str = null;
    	
    	if (summaries!= null && summaries.size() > 0 && index < summaries.size()) { 

    		float latitude = summaries.get(index).gps_latitude;
    		float longitude = summaries.get(index).gps_longitude;
    		if (summaries.get(index).net_datetime.after(summaries.get(index).gps_datetime)) { 
    			latitude = summaries.get(index).net_latitude;
    			longitude = summaries.get(index).net_longitude;
    		}
    		
    		// Heading is orientation_x plus 90, truncated, modulo 360: 300.5 gives 390, then 30.
    		// Java's % keeps the sign, so -100 gives -10.
    		int value  = (int)(summaries.get(index).orientation_x + 90.0f) % 360;
    		// Builds a street-view URI with the same location choice as getMapLocation, the
    		// heading above and orientation_y.
    		str = "google.streetview:cbll=" + latitude+","+longitude+"&cbp=1,"+value+",,"+summaries.get(index).orientation_y+",1&mz=20";
    	}
    	
    	return str;
    }

    /**
     * Draws row i straight into frameBitmap with no transition; the constructor uses it for the
     * first image, so frameCanvas must exist.
     */
    private void showImage(int i) {
		if (summaries!= null && summaries.size() > 0) { 
			
	        dorvetixMetaDataSummary info = summaries.get(i);

		    String thumbNailFile = fullPath + info.hd_image_file_name;
		    Rect dst = new Rect();
		    dst.left = 0; dst.top = 0; dst.right = width; dst.bottom = height;

	        currentBitmap = loadBitmap(thumbNailFile, width, height);

	        if (currentBitmap != null) {
	        	frameCanvas.drawBitmap(currentBitmap, null, dst, null);
	        }

		    // Hints the collector after decoding a large bitmap.
		    System.gc();
	        mHandler.post(mUpdateImage);
		}	
    }

	/**
	 * Copies the old image into lastBitmap before loading the new one into currentBitmap, so a
	 * transition has both. Returns the GPS position in microdegrees, e.g. 37.5 becomes 37500000;
	 * it ignores the network fix. For an i past the end it returns null, though lastBitmap is
	 * still updated.
	 */
	private GeoPoint loadImages(int i) {
		
		GeoPoint geopoint = null;
		
		if (summaries!= null && summaries.size() > 0) { 

		    if (currentBitmap != null) {
		    	try {
		           // If the copy fails, lastBitmap is null and the transitions draw only the new
		           // image.
		           lastBitmap = currentBitmap.copy(Bitmap.Config.ARGB_8888, false /*isMutable*/);	
		    	} catch (java.lang.OutOfMemoryError e) {
		    		lastBitmap = null;
		    		if (System.getProperty("DEBUG", "0").equals("1")) Log.i(TAG, "caught OutOfMemoryError Exception: " + e.toString());
		    		System.gc();
		    	} catch(Exception e) {
  		         if (System.getProperty("DEBUG", "0").equals("1")) Log.i(TAG, "Exception: " + e.toString());
  		         lastBitmap = null;		    			    		
		    	}
		    }
		
	        if (i < summaries.size()) {
	        	// Load image, decode it to a Bitmap 
		        dorvetixMetaDataSummary info = summaries.get(i);

			    String thumbNailFile = fullPath + info.hd_image_file_name;

			    // Stored for the caller, which derives the audio file name from it right after
			    // this call.
			    current_hd_image_file_name = info.hd_image_file_name;
			    
			    geopoint = new GeoPoint((int) (info.gps_latitude * 1E6f), 
                        (int) (info.gps_longitude * 1E6f));
        
			    currentBitmap = loadBitmap(thumbNailFile, width, height);
	        }
		}
		
        return geopoint;
	}
	
	/**
	 * Over 25 frames the old image is cropped inward, so it appears to zoom in, while the new one
	 * is drawn into a rectangle that grows from the center as its alpha rises. Example, width 480:
	 * step 9.6; at i=10 the old crop spans x 96 to 384 and the new image spans x 144 to 336.
	 */
	private void zoomDissolve() {
		
		int number_of_frames = 25;
        Rect dst = new Rect();
		Rect src = new Rect();
		// Integer division gives 10, so alpha only reaches 240; the opaque draw after the loop
		// completes the change.
		int alpha_divider = 256 / number_of_frames;
		
		double pixel_zoom_step = ((double)width / (double)(number_of_frames*2)); 
		double pixel_zoom_step2 = ((double)height / (double)(number_of_frames*2));
		
	    Paint paint = new Paint();

        for (int i=0; i < number_of_frames; i++) {
        	dst.left = 0; dst.top = 0; dst.right = width; dst.bottom = height;        	

        	src.left = (int)(i * pixel_zoom_step); 
        	src.top = (int)(i * pixel_zoom_step2);
        	src.right = (int)(width - (i * pixel_zoom_step));
        	src.bottom = (int)(height - (i * pixel_zoom_step2));
        	if (lastBitmap != null) offscreenCanvas.drawBitmap(lastBitmap, src, dst, null);

        	src.left = 0; src.top = 0; src.right = width; src.bottom = height;
        	
        	dst.left = (int)((number_of_frames-i) * pixel_zoom_step);
        	dst.top = (int)((number_of_frames-i) * pixel_zoom_step2);
        	dst.right = (int)(width - ((number_of_frames-i) * pixel_zoom_step)); 
        	dst.bottom = (int)(height - ((number_of_frames-i) * pixel_zoom_step2));
        	
        	paint.setAlpha(i * alpha_divider);
        	if (currentBitmap != null) offscreenCanvas.drawBitmap(currentBitmap, src, dst, paint);

        	dst.left = 0; dst.top = 0; dst.right = width; dst.bottom = height;
        	// src was reset to the full frame two steps above, so the whole offscreen frame is
        	// copied.
        	frameCanvas.drawBitmap(offscreenBitmap, src, dst, null);
        	
   	        mHandler.post(mUpdateImage);

   	        // early breakout if app shutdown called
   	        if (bRunning == false) break;
   	        
    	    sleeping(frameDelay);
        }
        
        // draw the current bitmap
        // do this only if the app has not been shutdown
        if (bRunning == true) {
          dst.left = 0; dst.top = 0; dst.right = width; dst.bottom = height;
          if (currentBitmap != null) frameCanvas.drawBitmap(currentBitmap, null, dst, null);
          mHandler.post(mUpdateImage);
        }
	}
	
    /**
     * Each frame first repaints the opaque old image, then the new one at alpha i*10, so alpha
     * never builds up between frames. When offscreenCanvas is missing nothing is drawn, but the
     * frame still sleeps.
     */
    private void lapDissolve() {
    	   	
		int number_of_frames = 25;
		int alpha_divider = 256 / number_of_frames; // = 10
		
	    Paint paint = new Paint();
	        
        for (int i=0; i < number_of_frames; i++) {
        	if (offscreenCanvas != null) {
        	   if (lastBitmap != null)  offscreenCanvas.drawBitmap(lastBitmap, 0, 0, null);
               paint.setAlpha(i * alpha_divider);
               if (currentBitmap != null) offscreenCanvas.drawBitmap(currentBitmap, 0, 0, paint);
               frameCanvas.drawBitmap(offscreenBitmap, 0, 0, null);
               mHandler.post(mUpdateImage);
        	}
    	   
	        // early breakout if app shutdown called
	        if (bRunning == false) break;

	        sleeping(frameDelay);
        }
        
       // draw the current bitmap only if the app has not been shutdown
       if (bRunning == true) {
          // Final opaque draw, since the loop stops at alpha 240.
          if (currentBitmap != null) frameCanvas.drawBitmap(currentBitmap, 0, 0, null);
         mHandler.post(mUpdateImage);
       }
    }
    
    /**
     * Only sets a flag on the worker, which acts on it only while paused, within about 200 ms;
     * lapDissolver must already exist.
     */
    public void performScrollRight() {
    	lapDissolver.ScrollRight();
    }

    /**
     * 16 frames, 16 ms apart, each moving both images width/16 to the left. Example, width 480:
     * step 30, and at i=4 the old image is at x -120 and the new one at x 360. The loop ends at
     * i=15, so the final draw sets the new image at 0.
     */
    private void ScrollRight() {
		int number_of_frames = 16;
        Rect dst = new Rect();
		double pixel_scroll_step = (double)width / (double)number_of_frames; 
		
        for (int i=0; i < number_of_frames; i++) {
 	        if (lastBitmap != null ) frameCanvas.drawBitmap(lastBitmap, 0-(int)(i *pixel_scroll_step), 0, null);
 	        if (currentBitmap != null) frameCanvas.drawBitmap(currentBitmap, width-(int)(i *pixel_scroll_step), 0, null); 
        	
 	        mHandler.post(mUpdateImage);

 	        // early breakout if app shutdown called
 	        if (bRunning == false) break;
 	        
    	    sleeping(16);
        }
        
        // draw the current bitmap
        // do this only if the app has not been shutdown
        if (bRunning == true) {
          dst.left = 0; dst.top = 0; dst.right = width; dst.bottom = height;
          if (currentBitmap != null) frameCanvas.drawBitmap(currentBitmap, null, dst, null);
          mHandler.post(mUpdateImage);
        }
    }


    public void performScrollLeft() {
    	lapDissolver.ScrollLeft();   	
    } 
    
    /**
     * Mirror of ScrollRight: the old image moves right and the new one enters from x -(width -
     * i*step).
     */
    private void ScrollLeft() {
		int number_of_frames = 16;
        Rect dst = new Rect();
		double pixel_scroll_step = (double)width / (double)number_of_frames;
		
        for (int i=0; i < number_of_frames; i++) {
        	if (lastBitmap != null ) frameCanvas.drawBitmap(lastBitmap, (int)(i *pixel_scroll_step), 0, null);
  	        if (currentBitmap != null)  frameCanvas.drawBitmap(currentBitmap, 0-(width-(int)(i *pixel_scroll_step)), 0, null);
  	           	
   	        mHandler.post(mUpdateImage);

   	        // early breakout if app shutdown called
   	        if (bRunning == false) break;
   	        
    	    sleeping(16);
        }
        
       // draw the current bitmap
       // do this only if the app has not been shutdown
       if (bRunning == true) {
         dst.left = 0; dst.top = 0; dst.right = width; dst.bottom = height;
         if (currentBitmap != null) frameCanvas.drawBitmap(currentBitmap, null, dst, null);
         mHandler.post(mUpdateImage);
       }
    } 
   
    /**
     * An interrupt is swallowed, so the sleep may simply end early.
     */
    private void sleeping(long mills) {
        try {
            Thread.sleep(mills);
        } catch (InterruptedException e) {
        }
    }
    
    /**
     * Decodes the whole file, then scales it to exactly width by height, not keeping the aspect
     * ratio. Returns null for a missing file, a failed decode or OutOfMemoryError; errors are
     * logged only when the system property DEBUG is "1". fs is nulled after closing so finally
     * does not close it twice.
     */
    private Bitmap loadBitmap(String file, int width, int height) {
   	   Bitmap bm = null;
   	   FileInputStream fs = null;
   	   
   	   try {
	      fs = new FileInputStream(file);

	      if (fs  != null) {
	         bm = BitmapFactory.decodeStream(fs);
	         bm = Bitmap.createScaledBitmap(bm, width, height, true);
	         fs.close();
	         fs = null;
	      }
   	  } catch (java.lang.OutOfMemoryError e) {
   		  if (System.getProperty("DEBUG", "0").equals("1")) Log.i(TAG, "caught OutOfMemoryError Exception: " + e.toString());
   		  bm = null;
   		  System.gc();
   	  } catch (Exception e) {
	      if (System.getProperty("DEBUG", "0").equals("1"))  	Log.i(TAG, "Exception: " + e.toString());
	      bm = null;
	   } finally {
	      if (fs != null) { 
	       try {
		      fs.close();
	       } catch (IOException e) {
	       }
	      } 
   	  }
   	  
   	  return bm;
    }
   
    /**
     * Reads index and summaries of the enclosing view directly, and its flags and bitmaps through
     * view, which onResume sets to that same view.
     */
    class LapDissolver extends Thread implements Runnable { 
    	String TAG = "LapDissolver";
    	LapDissolveImageView view = null;
    	/**
    	 * Set from outside the thread by the perform methods and cleared by this thread when it
    	 * handles them.
    	 */
    	boolean bScrollRight = false;
    	boolean bScrollLeft = false;
    	
        public LapDissolver(LapDissolveImageView _view) {
        	view = _view;
        }
        
        public void ScrollRight() {
        	bScrollRight = true;
        }

        public void ScrollLeft() {
        	bScrollLeft = true;
        }
        
    	public void run() {
        	// Restarts at the first row if index sits one past the end.
        	if (index == summaries.size()) index = 0;
   		   	// Kept across loop passes and set each time a row is shown.
   		   	long iDelay = 0;
        	while (view.bRunning == true) {	
        		if (view.bPaused == false) {
            		try {
                    	if (index < summaries.size()) {
           		    	   // loadImages must run first, since it sets current_hd_image_file_name,
           		    	   // which the audio lookup on the next line uses.
           		    	   view.callBack.updateMap(view.loadImages(index), index, summaries.size(), summaries.get(index).orientation_x);                  		    

           		    	   String audio_filename = getAudioPath(view.current_hd_image_file_name);
           		    	   String thumbnail_audio = check4Audio(audio_filename);
           		    	   if (thumbnail_audio != null) {
           		    		   long duration = playbackAudio(thumbnail_audio);
           		    		   // The hold time is the audio duration only when it is known and
           		    		   // longer: imageDelay 3000 with audio 5200 gives 5200; with audio
           		    		   // 1800 it gives 3000.
           		    		   if (duration != -1 && duration > imageDelay) iDelay = duration; else iDelay = imageDelay;
           		    	   } else {
           		    		   iDelay = imageDelay;
           		    	   }
           		    	   
                  		   // bLapDissolve picks the cross-fade; otherwise the zoom transition
                  		   // runs.
                  		   if (bLapDissolve == true) view.lapDissolve(); else view.zoomDissolve();
                    	}
				    } catch(Exception e) {
		   	   		   if (System.getProperty("DEBUG", "0").equals("1")) Log.i(TAG, "LapDissolver.run() Exception: " + e.toString());
		   	   		   // A row that fails to show is skipped: the index moves on after the delay.
				    }
  
                    if (index >= summaries.size()) index = 0;
        		} else {
        			// Scroll requests are served only while paused; if both are set, right goes
        			// first and left stays pending for the next pass.
        			if (bScrollRight == true) {
        				bScrollRight = false;
     		    	    doScrollRight();
        			} else {
        				if (bScrollLeft == true) {
        					bScrollLeft = false;
         		    	    doScrollLeft();
        				}
        			}
        		}
        		
    	        // early breakout if app shutdown called
                if (view.bRunning == false) break;
                
   	        	System.gc();

                // wait for the image delay before moving to the next image
                if (view.bPaused == false) {
                   sleeping(iDelay);
                   // Advances only after the delay, so the row just shown stays on screen for
                   // iDelay; a pause during the delay keeps it as the current row.
                   if (view.bPaused == false) index++;
                   if (index >= summaries.size()) index = 0;
                } else {
            	   // This 200 ms poll bounds how long a scroll request or a resume waits.
            	   sleeping(200);
                }
        	}
    	}
   	
     	private void sleeping(long mills) {
    	    try {
    	        Thread.sleep(mills);
    	    } catch (InterruptedException e) {
    	    }
    	}

    	/**
    	 * Advances with wrap-around (size 5: index 4 becomes 0), loads the image, updates the map
    	 * and starts audio without using its duration, then runs the slide on this thread.
    	 */
    	public void doScrollRight() {
		    index++;
		    if (index >= summaries .size()) index = 0;	    
		    view.callBack.updateMap(view.loadImages(index),  index,summaries.size(), summaries.get(index).orientation_x);
		    String audio_filename = getAudioPath(view.current_hd_image_file_name);
		    String thumbnail_audio = check4Audio(audio_filename);
		    if (thumbnail_audio != null) {
			   playbackAudio(thumbnail_audio);
		    }
	        view.ScrollRight();
		}
		
		public void doScrollLeft () {
	   		 index--;
	         // Stepping back from 0 wraps to the last row.
	         if (index < 0) index = summaries .size() - 1;
	         view.callBack.updateMap(view.loadImages(index),  index,summaries.size(), summaries.get(index).orientation_x);
	         String audio_filename = getAudioPath(view.current_hd_image_file_name);
	         String thumbnail_audio = check4Audio(audio_filename);
	         if (thumbnail_audio != null) {
			   playbackAudio(thumbnail_audio);
		     }
            view.ScrollLeft();
		}
		

        //-----------------------------------------------------------------------------
        // play an audio file
        // note the playback will happen within an Async Thread
        //-----------------------------------------------------------------------------    
        private long playbackAudio(String thumbnail_audio) {
			// The duration is read before playback starts and returned as given; run() ignores -1.
			AsyncAudioPlayback a = new AsyncAudioPlayback(thumbnail_audio);
			long duration  = a.getDuration();
            a.start();  
        
            return duration;
        }
	
        //-----------------------------------------------------------------------------
        // see if there is an audio file associated with this image
        // if there is return the audio path + filename to the caller
        // if not then return null
        //-----------------------------------------------------------------------------
        private String check4Audio(String audio_filename) {
            // Tests only that the file exists, not whether it can be played.
            String audio_found = null; 	
        	File f = new File(audio_filename);
    	  	if (f.exists()) {
    	  		audio_found = audio_filename;
    	  	}
    	  	
    	  	if (System.getProperty("DEBUG", "0").equals("1")) Log.i("dorvetix", "check4Audio() = " + audio_found + " for " + audio_filename);
    	  	return audio_found;
        
        }
        
    	/**
    	 * Takes the base name up to the first dot: "img_01.jpg" gives "img_01.3gp" and "a.b.jpg"
    	 * gives "a.3gp".
    	 */
    	private String getAudioPath(String filename) {
    		// audio file has the image file's base name with a .3gp extension
    		String audio_path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + 
    		                    Constants.PathAudio + File.separator + filename.substring(0, filename.indexOf(".")) + ".3gp";
    		return audio_path;		
    	}

    }
}
