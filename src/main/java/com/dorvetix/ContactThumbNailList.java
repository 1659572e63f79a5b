/*
 * Lists contact sheets, one row per sheet image file on storage, where each sheet stands for a
 * block of metadata rows: 25 rows in landscape and 24 in portrait. onCreate takes the sequence
 * name from the intent, or from the retained instance after a configuration change, and loads
 * summary rows through MetaData. doOnResume then counts the sheet files and picks the folder,
 * block size and row count for the current orientation; the adapter reads those fields in getCount
 * and getView. A tap cuts that sheet's block of row ids out of rows and opens
 * HistoryThumbNailListActivity. The menu opens the map, the slide show or a sheet rebuild.
 */
package com.dorvetix;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ContactThumbNailList extends ListActivity implements OnScrollListener {

	static final String TAG = "ContactThumbNailList";

    /**
     * Summary rows for the chosen sequence, set by loadHistoryData; getImageIndex indexes them by
     * sheet position times modulo.
     */
    ArrayList<dorvetixMetaDataSummary> rows = null;	
	/**
	 * onCreate loads data only while this is -1, and loadHistoryData sets it to 0.
	 */
	int rowIndex = -1;
	int rowCount = 0;
	SharedPreferences preferences = null;	
	boolean mBusy = false; 
	
	boolean bRunning = false;
	String currentAudioFileName = null;
	AudioRecorder ar = null;
	
	int screenW = 0;
	int screenH = 0;
	
	String sequence_name = null;
	String thumbNailPath = null;
	
	Context context = null;
	
	/**
	 * Metadata rows per contact sheet; doOnResume sets it to 25 in landscape and 24 in portrait,
	 * and both the row label and the tapped block depend on it.
	 */
	int modulo = 25;
	
	dorvetixApplication dorvetixApp = null;
	
	/**
	 * Set while onCreate restores a retained instance, so it restores the saved row instead of
	 * jumping to the last one.
	 */
	boolean bRetainedInstance = false;
	Object retainedInstance = null;
	Retain retained = null;
	
	/**
	 * The position most recently passed to getView, which is saved as listIndex on a configuration
	 * change, so the restored row is the last one drawn.
	 */
	int viewPosition = 0;
	private static final int VIEW_ID = 2;
	private static final int SLIDE_SHOW_ID = 3;
	private static final int REBUILD_THUMBNAILS_ID = 4;

	ThumbNailAdapter mAdapter;
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        dorvetixApp = (dorvetixApplication) getApplication();

        context = getApplicationContext();
        
    	Intent intent = getIntent();
    	if (intent != null) {
	    	try {
	    		// The extra is a byte array; when it is missing, new String(null) throws and the
	    		// name becomes null, which loadHistoryData treats as list view.
	    		sequence_name = new String(intent.getByteArrayExtra("sequence_name"));
	    	} catch (Exception e) {
	    		sequence_name = null;
	    	}
    	}
    	
    	// A retained instance overrides the intent, so the sequence survives a rotation.
    	retainedInstance = getLastNonConfigurationInstance();
    	if (retainedInstance != null) {
    		bRetainedInstance = true;
    		retained = (Retain) retainedInstance;
    		sequence_name = retained.sequenceName;
    	} else {
    		bRetainedInstance = false;
    		retained = new Retain();
    		retained.sequenceName = sequence_name;
    	}
    	
		preferences = getSharedPreferences("com.dorvetix", Context.MODE_PRIVATE);
		thumbNailPath = dorvetixApp.SDCardPath +File.separator + Constants.PathContact;
		
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.history_thumbnail);
		
   	 getListView().setEmptyView(findViewById(R.id.empty));   	 

        
    	 // Returning true consumes the long press, so no item click follows it.
    	 getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
 			@Override
 			public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
 								
        		return true;
 			}
          });

    			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    	 // doOnResume runs here so that imageCount, modulo and thumbNailPath are set before the
    	 // adapter is created and first asked for its count.
    	 if (rowIndex == -1) {
    		 loadHistoryData(sequence_name);
    		 doOnResume();
    	 }
		mAdapter = new ThumbNailAdapter(this);
		mAdapter.notifyDataSetChanged();
		
		setListAdapter(mAdapter);
					
		// After a rotation the saved row is selected again; otherwise the newest sheet is
		// selected.
		if (bRetainedInstance) {
			selectIndexRow(retained.listIndex);
			bRetainedInstance = false;
		} else {
			selectLastRow();			
		}
    }
	
	@Override
	public Object onRetainNonConfigurationInstance() {		
		// Saves the sequence name and last drawn position so that the new instance can restore
		// them in onCreate.
		retained.sequenceName = sequence_name;
		retained.listIndex = viewPosition;
		
		return retained;
	}
	
    @Override
    public void onResume() {
        super.onResume();
        doOnResume();
        // The sheet count may have changed while away, so the list reads it again.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }
    
    private void doOnResume() {
    
        WindowManager w = getWindowManager();
	    // Setting the DEBUG system property to "1" turns on the verbose logging used throughout
	    // this class.
	    String DEBUG = System.getProperty("DEBUG", "0");

		Display d = w.getDefaultDisplay();
	    screenW = d.getWidth();
	    screenH = d.getHeight();

		if( DEBUG.equals("1") ) Log.v(TAG,"onResume() orientation " + d.getOrientation());
		if( DEBUG.equals("1") ) Log.v(TAG,"onResume() screenW " + screenW);
		if( DEBUG.equals("1") ) Log.v(TAG,"onResume() screenH " + screenH);

		DisplayMetrics metrics = new DisplayMetrics();
		d.getMetrics(metrics);
		if( DEBUG.equals("1") ) Log.v(TAG,"onResume() DisplayMetrics w " + metrics.widthPixels + " h " + metrics.heightPixels);

		getFiles();		
		
		// Orientation is judged by comparing width with height: an 800x480 display counts as
		// landscape and uses PathContact, blocks of 25 and contactCount rows; a 480x800 display
		// uses the portrait folder, blocks of 24 and contactPortraitCount rows.
		if( screenW > screenH ) {
			thumbNailPath = dorvetixApp.SDCardPath + File.separator + Constants.PathContact + File.separator + "contact_sheet_";
			modulo = 25; 
			imageCount = contactCount; 			
		} else {
			thumbNailPath = dorvetixApp.SDCardPath + File.separator + Constants.PathContactPortrait + File.separator + "contact_sheet_";
			modulo = 24; 
			imageCount = contactPortraitCount; 
		}		
	    
    }
    
    @Override
	protected void onPause() {
		super.onPause();		
		bRunning = false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
		
	/**
	 * Number of list rows, which is the sheet file count for the current orientation; it starts at
	 * 1 until doOnResume replaces it.
	 */
	int imageCount = 1;
	int contactCount = 0;
	int contactPortraitCount = 0;
	/**
	 * Counts the regular files whose absolute path contains "contact_sheet_", once in the
	 * landscape folder and once in the portrait folder. When listFiles returns null, for example
	 * because the folder is missing, that folder's count keeps its earlier value.
	 */
	private void getFiles() {
		
		File dir = new File(dorvetixApp.SDCardPath + File.separator + Constants.PathContact);
		File[] files = dir.listFiles();
				
		if( files != null ) {
			File f = null;
			contactCount = 0;
			contactPortraitCount = 0;
			for (int i = 0; i < files.length; i++)
			{
				f = files[i];
				
				if( f.isFile() ) {					
					if( f.getAbsolutePath().indexOf("contact_sheet_") != -1 ) {					
						contactCount++;
					}
				}
			}				
		}
		
		dir = new File(dorvetixApp.SDCardPath + File.separator + Constants.PathContactPortrait);
		files = dir.listFiles();
				
		if( files != null ) {
			File f = null;
			contactPortraitCount = 0;
			for (int i = 0; i < files.length; i++)
			{
				f = files[i];								
				
				if( f.isFile() ) {					
					if( f.getAbsolutePath().indexOf("contact_sheet_") != -1 ) {					
						contactPortraitCount++;					
					}
				}
			}				
		}
				 
	}
	    
	private void loadHistoryData(String sequence_name) {
		
		if( rows != null ) { 			
			rows.clear();
			rows = null;
		}
		
		// A null name or "list_view" loads the list view summary; "sequence_only" and "everything"
		// pick their own queries, and any other name is taken as a sequence name.
		if( sequence_name != null &&  ( ! sequence_name.equals("list_view") ) ) {					
			
			if( sequence_name.equals("sequence_only") ) {
				rows = MetaData.getSequenceOnlyRowsSummary(getContentResolver());	
			} else if( sequence_name.equals("everything") ) {
				rows = MetaData.getAllSummary(getContentResolver());	
			} else {
				rows = MetaData.getAllSequenceRowsSummary(getContentResolver(), sequence_name);
			}
		} else {
			rows = MetaData.getListViewSummary(getContentResolver());
		}
		
		rowIndex = 0;
		// rows must be non-null here; the MetaData call is relied on to return a list.
		rowCount = rows.size();
		
	}

	/**
	 * The runnable runs on the main thread, so the 500 ms sleep holds that thread before the
	 * selection is applied. The selection is skipped unless the index is one of the sheets'
	 * rows.
	 */
	private void selectIndexRow(final int index) {

		Runnable action = new Runnable() {
        	public void run() {
        		try {
        			Thread.sleep(500);
        		} catch (java.lang.InterruptedException ex) {
        			// ignore
        		}
        						    	            		
        		if( imageCount > 0 && index >= 0 && index < imageCount ) {
        			setSelection(index);
        		}
        	}
    	};
		mLastRowHandler.post(action);
	}

	/**
	 * Selects the newest sheet, position imageCount - 1: with four sheet files, position 3.
	 */
	private void selectLastRow() {

		Runnable action = new Runnable() {
        	public void run() {
        		try {
        			Thread.sleep(500);
        		} catch (java.lang.InterruptedException ex) {
        			// ignore
        		}
        						    	            		
        		if( imageCount > 0 ) {
        			setSelection(imageCount - 1);
        		}
        	}
    	};
		mLastRowHandler.post(action);
	}
	/**
	 * Created when the activity is built on the main thread, so the posted selection runnables run
	 * on that thread.
	 */
	final Handler mLastRowHandler = new Handler();
	
	public void onScroll(AbsListView arg0, int first, int total, int last) { }
		
    public void onScrollStateChanged(AbsListView view, int state) {
        // Track whether the list is currently moving
        switch (state) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                mBusy = false;
                break;

            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                mBusy = true;
                break;

            case OnScrollListener.SCROLL_STATE_FLING:
                mBusy = true;
                break;
        }
    }
    
	public void onListItemClick(ListView l, View v, int position, long id) {
				
		// The list position is a sheet index, not a metadata row index; startSequenceView converts
		// it.
		startSequenceView(sequence_name, position);
				
	}
	
	/**
	 * Collects the row_id of rows start to start+count-1, skipping indexes at or past rowCount,
	 * and returns null when none remain. For example, with rowCount 60, start 50 and count 25 it
	 * returns the 10 ids of rows 50 to 59.
	 */
	private int[] getImageIndex( int start, int count ) {
		int [] indexes = null;
		ArrayList<Long> al = new ArrayList<Long>();
				
		for( int i = start; i < start + count; i++) {			
			String DEBUG = System.getProperty("DEBUG", "0");
			if( DEBUG.equals("1") ) Log.i("dorvetix","getImageIndex(" + i + ") rowCount " + rowCount);
			if( i < rowCount )	{
				al.add(Long.valueOf(rows.get(i).row_id));
			}
		}
		
		if( al.size() > 0 ) {
			indexes = new int[al.size()];
			for(int i = 0; i < al.size(); i++) {
				indexes[i] = al.get(i).intValue();				
				String DEBUG = System.getProperty("DEBUG", "0");
				if( DEBUG.equals("1") ) Log.i("dorvetix","getImageIndex(" + i + ") " + indexes[i]);
			}		
		}
		
		return indexes;
	}
	
	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
	    MenuItem item = menu.add(0, REBUILD_THUMBNAILS_ID, 0, "Rebuild Contact Sheets");
	    item.setShortcut('3', 'r');
	    item.setIcon(R.drawable.rebuild_contact_bw_menu);
		
		item = menu.add(0, VIEW_ID, 0, "Map View");
		item.setShortcut('4', 'v');
		item.setIcon(R.drawable.map_zine_bw_menu);
		
	    item = menu.add(0, SLIDE_SHOW_ID, 0, "Slide Show");
	    item.setShortcut('7', 'l');
	    item.setIcon(R.drawable.slideshow);
	    
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case VIEW_ID:
			startImageMap(sequence_name);
	        return true;
	    case SLIDE_SHOW_ID:
			startSlideShow(sequence_name);
	        return true;
	    case REBUILD_THUMBNAILS_ID:
	    	startRebuildThumbnails();
	        return true;
	    }

	    return super.onOptionsItemSelected(item);
	}

	private void startRebuildThumbnails() {
		
		try {
			// commit() finishes writing the flag before the rebuild service is started.
			preferences.edit().putString("recreate_contact_sheets", "true").commit();
		
			Intent pictureIntent = new Intent(context, HDImageService.class);
		
			// Both extras are sent as byte arrays, the same form this activity uses to read
			// sequence_name.
			pictureIntent.putExtra("com.dorvetix.imageType", "single".getBytes());
			pictureIntent.putExtra("com.dorvetix.rowId", "rebuild".getBytes());
			context.startService(pictureIntent);
			
		} catch (Exception e) {
		    String DEBUG = System.getProperty("DEBUG", "0");
			if( DEBUG.equals("1") ) Log.i("Exception starting HDImageService: ",e.toString());	
		}
	}

	private void startImageMap(String sequence_name) {
        Intent intent = new Intent(ContactThumbNailList.this, ImageMapActivityCombined.class);		
		
		// The "mapView" preference chooses the map mode, and thumbnails are the default when it is
		// unset.
		if( preferences.getString("mapView", "Thumbnail Map").equals("Thumbnail Map") ) {			
			intent.putExtra("map_mode", ImageMapActivityCombined.MAP_MODE_THUMBNAILS);
		} else {			
			intent.putExtra("map_mode", ImageMapActivityCombined.MAP_MODE_PHOTOMAP);
		}
        
        startActivity(intent);
	}
	
	private void startSlideShow(String sequence_name) {
        Intent intent = new Intent(ContactThumbNailList.this, SlideShow.class);		
				
		if( sequence_name != null ) {					
			intent.putExtra("sequence_name", sequence_name.getBytes());
		}
		
		startActivity(intent);
	}
	private void startSequenceView(String sequence_name, int position) {
				
		Toast.makeText(getApplication(), "Loading Images...", Toast.LENGTH_LONG).show();

		Intent intent = new Intent(getApplicationContext(), HistoryThumbNailListActivity.class);
				
		if( sequence_name != null ) {					
			intent.putExtra("sequence_name", sequence_name.getBytes());
		}
		
		// A tap on sheet 2 with modulo 25 asks for rows 50 to 74, which are cut short at rowCount.
		int [] sequence = getImageIndex((position * modulo), modulo);
		
		// Without any ids, the activity is still started, but with no "sequence" extra.
		if( sequence != null ) {			
			intent.putExtra("sequence", sequence);
		} else {
		    String DEBUG = System.getProperty("DEBUG", "0");
			if( DEBUG.equals("1") ) Log.i("dorvetix","startSequenceView() HistoryThumbNailListActivity sequence is null");
		}
		
		startActivity(intent);
		
	}
		
	/**
	 * getCount gives imageCount rows, and row n shows the sheet file thumbNailPath + n + ".jpg".
	 */
	public class ThumbNailAdapter extends BaseAdapter {
        
		LayoutInflater mInflater = null;
		TableLayout loadingTable = null;
		
		Bitmap bitmap = null;
		
        public ThumbNailAdapter(Context c) {
            mContext = c;

            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public int getCount() {
        	return imageCount;
        }
        
		public void removeAllItems() {
					
		}
		
        public void addAllItems(ArrayList<dorvetixMetaData> rows) {
		    String DEBUG = System.getProperty("DEBUG", "0");
						
			for( int i = 0;  i < rows.size(); i++ ) {
				if( DEBUG.equals("1") ) Log.i("dorvetix","addAllItems() " + rows.get(i).hd_image_file_name);
			}
		}

        /**
         * The item is the position as a string, and the id is the position itself.
         */
        public Object getItem(int position) {
            return position + "";
        }

        public long getItemId(int position) {
            return position;
        }
        
        public String getImageUri(int position) {
        	return rows.get(position).hd_image_uri;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

        	viewPosition = position;
        	
    		ViewHolder holder;            	            	
            
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_icon_text, null);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ViewHolder) convertView.getTag();
            }
            
            holder.text.setTextColor(Color.GREEN);
       	 	// The label gives the 1-based metadata range of the sheet: position 0 with modulo 25
       	 	// shows "[1/25]", and position 1 shows "[26/50]"; the upper bound is not clipped to
       	 	// rowCount.
       	 	holder.text.setText("[" + ((position * modulo) + 1) + "/" + ( (position + 1) * modulo ) + "]");
   	 		holder.text.setTypeface(Typeface.DEFAULT_BOLD);
            
       	 	// The sheet is decoded from file on every getView call, with no caching.
       	 	bitmap = loadBitmap(thumbNailPath + position + ".jpg");
	    							
			if( bitmap != null ) {
				holder.icon.setImageBitmap(bitmap);
			} else {				
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);				
				// A recycled row must not keep another sheet's picture.
				holder.icon.setImageBitmap(null);
			}        
			return convertView;
        }
        
        /**
         * Returns null when the file is missing, cannot be decoded or runs out of memory; after
         * running out of memory it asks for garbage collection. The finally block closes the
         * stream on every path.
         */
        private Bitmap loadBitmap(String path) {        	
    	    String DEBUG = System.getProperty("DEBUG", "0");
    	    
    		Bitmap bm = null;		
    		
    		if( DEBUG.equals("1") ) Log.e(TAG,"loadBitmap() " + path);
    		
    		FileInputStream in = null;
    		
                    try {
                    	if( (in = new FileInputStream(path)) != null ) {
                    		bm = BitmapFactory.decodeStream(in);                                
                            in.close();
                            in = null;
                        }
                                        
                    } catch (OutOfMemoryError e) { // Catching the exception in case an out of memory occurs.
                        if (DEBUG.equals("1")) Log.i("ContactThumbNailList","caught OutOfMemoryError Exception: " + e.toString() );
                        bm = null;
                        System.gc();
                    } catch (Exception e) {
                        if (DEBUG.equals("1")) Log.i("ContactThumbNailList","Exception: " + e.toString() );
                        bm = null;
                    } finally {
                        if ( in != null ) {
						try
						{
							in.close();
						}
						catch (IOException e)
						{							
						}
                        }
                    }
        	    
        	    return bm;        	
        	}
                
        private Context mContext;
        
    }
    
    
    /**
     * Caches a row's child views in the row's tag so that findViewById runs only when a row is
     * first inflated.
     */
    static class ViewHolder {
        TextView text;
        ImageView icon;
    }
    
    /**
     * State carried across a configuration change via onRetainNonConfigurationInstance. Static,
     * so that it holds no reference to the activity it leaves.
     */
    private static class Retain {
    	
    	public String sequenceName = null;
    	public int listIndex = 0;
    	
    	public Retain() {    		
    	}
    	
    }
}
