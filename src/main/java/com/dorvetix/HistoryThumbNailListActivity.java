/*
 * Shows image metadata rows as a scrolling list with a thumbnail and a coloured label per row, and
 * offers per-image actions: view, share, delete, record or delete an audio note, and edit the
 * comment. The String sequence_name selects which rows loadHistoryData queries from MetaData: null
 * or "list_view", "sequence_only", "everything", or any other value taken as a sequence name. An
 * optional int array of row ids from the launching intent narrows those rows further. rows,
 * rowCount and bHasAudio are rebuilt together by loadHistoryData and read directly by the inner
 * ThumbNailAdapter, so any change to rows must go through that method before the adapter is
 * notified. On a fresh start in the list or everything modes, a HouseKeeper thread deletes rows
 * whose image files are gone and posts a reload back to the main thread.
 */
package com.dorvetix;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * List activity for one mode at a time; menu items switch the mode in place or launch other
 * activities and HDImageService, and every debug log is gated on the system property DEBUG being
 * "1".
 */
public class HistoryThumbNailListActivity extends ListActivity implements OnScrollListener 
{
	final static String TAG = "HistoryThumbNailListActivity";
	ThumbNailAdapter mAdapter;
	/**
	 * Rows currently shown; replaced as a whole by each loadHistoryData call and indexed by list
	 * position everywhere.
	 */
	ArrayList<dorvetixMetaDataSummary> rows = null;
	/**
	 * One flag per entry in rows, true when an audio file exists for that row's image; its length
	 * must match rowCount or getView and onListItemClick index past it.
	 */
	boolean[] bHasAudio = null;
	/**
	 * Stays -1 until the first load, then loadHistoryData sets it to 0.
	 */
	int rowIndex = -1;
	/**
	 * Cached rows.size(), used in labels ("[3/12]") and in the bounds checks of the posted
	 * selection runnables.
	 */
	int rowCount = 0;
	SharedPreferences preferences = null;
	/**
	 * Set true while the list is touch-scrolled or flung and false when it goes idle, by
	 * onScrollStateChanged.
	 */
	boolean mBusy = false;
	/**
	 * True from onCreate or onResume until onPause; HouseKeeper stops its loop when it turns
	 * false, and a completed delete reloads the list only while it is true.
	 */
	boolean bRunning = false;
	/**
	 * Audio path of the row last acted on; set before each audio dialog is shown and read again
	 * when its button is pressed.
	 */
	String currentAudioFileName = null;
	/**
	 * Recorder started by recordAudio and kept here until stopAudioRecording stops it.
	 */
	AudioRecorder ar = null;
	int screenW = 0;
	int screenH = 0;
	String sequence_name = null;
	/**
	 * Folder of the thumbnails shown in rows, ending with a separator so a file name can be
	 * appended; onResume picks the landscape or portrait folder.
	 */
	String thumbNailPath = null;
	Context context = null;
	/**
	 * Menu item ids passed to menu.add and matched in onOptionsItemSelected.
	 */
	private static final int DELETE_ID = 10;
	private static final int START_AUDIO_RECORDING_MENU_ID = 11;
	private static final int DELETE_AUDIO_RECORDING_MENU_ID = 12;
	private static final int VIEW_ID = 5;
	private static final int SLIDE_SHOW_ID = 13;
	private static final int EMAIL_ID = 14;
	private static final int MAKE_TOUR_ID = 15;
	private static final int UPDATE_IMAGE_COMMENT_ID = 16;
	private static final int CONTACT_VIEW_ID = 17;
	private static final int THUMBNAILS_ID = 17;
	private static final int PHOTO_VIEW_ID = 19;
	private static final int SEQUENCE_VIEW_ID = 20;
	private static final int EVERYTHING_VIEW_ID = 21;
	private static final int MAP_THUMBNAIL_VIEW_ID = 22;
	private static final int SCROLL_TOP_ID = 23;
	private static final int SCROLL_BOTTOM_ID = 24;
	/**
	 * Optional row ids from the intent; when present the loaded rows are filtered to them, the
	 * array is forwarded to launched activities, and the Image Views submenu is not built.
	 */
	int[] sequence = null;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from HouseKeeper run
	 * on the main thread.
	 */
	final Handler mHandler = new Handler();

	// Create runnable for posting. Reloads the list after the HouseKeeper removed rows of missing images
	final Runnable mPostReloadDataMessage = new Runnable() 
	{
		// Reloads with the current field value, so a mode switched while HouseKeeper ran is the
		// one reloaded.
		public void run() {
			loadHistoryData(sequence_name);
		}
	};

	dorvetixApplication dorvetixApp = null;

	boolean bRetainedInstance = false;
	Object retainedInstance = null;

	/**
	 * State handed across a configuration change: the active mode and the list position to
	 * restore.
	 */
	private static class Retain
	{
		public String sequenceName = null;
		public int listIndex = 0;
	}
	Retain retained = null;

	/**
	 * Position of the row most recently bound in getView; saved as the list index on rotation.
	 */
	int viewPosition = 0;


	/**
	 * Reads the mode and row ids from the intent, lets retained state override the mode, builds
	 * the list, loads rows and then either scrolls to the end and starts HouseKeeper or restores
	 * the retained position.
	 */
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);

		dorvetixApp = (dorvetixApplication)getApplication();
		context = getApplicationContext();

		// This is false on normal startup.
		// If an orientation change is being handled, this is set for retrieved sequence_name

		Intent intent = getIntent();
		if (intent != null) {
			try {
				// getByteArrayExtra returns null when the extra is absent, and new String(null)
				// throws NullPointerException, so a missing extra lands in the catch and leaves
				// the mode null, meaning the plain list view.
				sequence_name = new String(intent.getByteArrayExtra("sequence_name"));
			} 
			catch (Exception e) {
				sequence_name = null;
			}
			try {
				// getIntArrayExtra returns null when absent, which means no row-id filter.
				sequence = intent.getIntArrayExtra("sequence");
			} 
			catch (Exception e) {
				sequence = null;
			}
		}

		// After a rotation the retained mode replaces the intent's value, so a mode picked from
		// the menu survives the restart.
		retainedInstance = getLastNonConfigurationInstance ();
		if (retainedInstance != null) {
			bRetainedInstance = true;
			retained = (Retain)retainedInstance;
			sequence_name = retained.sequenceName;
		}
		else {
			bRetainedInstance = false;
			retained = new Retain();
			retained.sequenceName = sequence_name;
		}

		preferences = getSharedPreferences("com.dorvetix", Context.MODE_PRIVATE);

		// Landscape folder by default; onResume replaces it once the display size is known.
		thumbNailPath = dorvetixApp.SDCardPath + File.separator + Constants.PathThumbnails + File.separator;

		// requestWindowFeature must run before setContentView, as the platform requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must call this before setting List adapter
		setContentView(R.layout.history_thumbnail);

		// The view with id empty is shown in place of the list when the adapter has no rows.
		getListView().setEmptyView(findViewById(R.id.empty));
		getListView().setOnItemLongClickListener(
				new OnItemLongClickListener() {
					// Returns true to consume the long press, so the options dialog opens without
					// a normal item click.
					public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
						optionDialog(position);
						if(System.getProperty("DEBUG","0").equals("1"))Log.i("dorvetix","onItemLongClick() position=" + position);
						return true;
					}
				}
		);

		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE); 

		// Must exist before loadHistoryData runs, since that method calls notifyDataSetChanged on
		// it.
		mAdapter = new ThumbNailAdapter(this);

		// On the first start load the rows here. If starting with a saved instance
		// the orientation was changed so the rows are already loaded.
		if (rowIndex == -1) {
			// rowIndex starts at -1 in every new instance, so this load runs in each onCreate,
			// including after a rotation.
			loadHistoryData(sequence_name);
		}

		setListAdapter(mAdapter);

		// On a fresh start the three listing modes jump to the last row while a named sequence
		// opens at the top; HouseKeeper runs only for null, "list_view" and "everything". After a
		// rotation the retained list index is restored instead.
		if (!bRetainedInstance) {

			// Scroll to the end of the list
			//
			if (sequence_name == null || 			// Normal startup 
					sequence_name.equals("list_view") ||
					sequence_name.equals("sequence_only") ||
					sequence_name.equals("everything")) {
				selectLastRow();
			}
			// Clear up missing images...

			if (sequence_name == null || 			// Normal startup 
					sequence_name.equals("list_view") ||
					sequence_name.equals("everything")) {
				// Set before start so the thread's first bRunning check does not end it before
				// onResume has run.
				bRunning = true;
				// The constructor copies rows here on the main thread, so the thread works on this
				// snapshot even if the list is reloaded meanwhile.
				HouseKeeper hk = new HouseKeeper(context);
				hk.start();
			}
		}
		else {
			// Set to last viewed...
			selectIndexRow(retained.listIndex);
			bRetainedInstance = false;
		}
	}


	/**
	 * Saves the current mode and the last bound position for the next instance's onCreate.
	 */
	@Override
	public Object onRetainNonConfigurationInstance ()
	{
		retained.sequenceName = sequence_name;
		retained.listIndex = viewPosition;
		return retained;
	}


	/**
	 * Marks the activity running and chooses the thumbnail folder from the display shape.
	 */
	@Override
	public void onResume() 
	{
		super.onResume();

		bRunning = true;

		WindowManager w = getWindowManager(); 
		Display d = w.getDefaultDisplay(); 
		// Width greater than height selects the landscape folder; for example 800 by 480 selects
		// it and 480 by 800 selects the portrait one.
		screenW = d.getWidth(); 
		screenH = d.getHeight(); 
		if(System.getProperty("DEBUG","0").equals("1"))Log.v(TAG,"onResume() orientation " + d.getOrientation() );
		if(System.getProperty("DEBUG","0").equals("1"))Log.v(TAG,"onResume() screenW " + screenW );
		if(System.getProperty("DEBUG","0").equals("1"))Log.v(TAG,"onResume() screenH " + screenH );

		DisplayMetrics metrics = new DisplayMetrics();
		d.getMetrics(metrics);
		if(System.getProperty("DEBUG","0").equals("1"))Log.v(TAG,"onResume() DisplayMetrics w " + metrics.widthPixels + " h " + metrics.heightPixels);

		// Use landscape thumbnails
		if (screenW > screenH) {
			thumbNailPath = dorvetixApp.SDCardPath + File.separator + Constants.PathThumbnails + File.separator;
		}
		else {
			// Use the portrait thumbnails
			thumbNailPath = dorvetixApp.SDCardPath + File.separator + Constants.PathThumbnailsPortrait + File.separator;
		}
	}


	/**
	 * Clearing bRunning stops HouseKeeper at its next row and keeps a finished delete from
	 * reloading the list.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		bRunning = false;
	}


	// -----------------------------------------------------------------------------
	//	Starts the built in image viewer if possible
	// -----------------------------------------------------------------------------
	private void startImageView(int position) 
	{
		// Prefers the row's stored HD image URI; with no URI the HD path and file name are joined
		// as they are and opened as a file URI. If no viewer can start, the failure is only
		// logged.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType("image/jpeg");

		// Get the URI and check that it exists first
		String imageUri = mAdapter.getImageUri(position);
		// A blank or whitespace-only URI counts as missing.
		if (imageUri == null || imageUri.trim().equals(""))
		{
			// OK, no URI, so use the path and file name
			String fileName = rows.get(position).hd_image_path + rows.get(position).hd_image_file_name;
			if (fileName != null) {
				if(System.getProperty("DEBUG","0").equals("1"))Log.i("startImageView() file=",fileName);
				intent.setDataAndType(Uri.fromFile(new File(fileName)), "image/jpeg");
				try {
					startActivity(intent);
				} catch (Exception e) {
					if(System.getProperty("DEBUG","0").equals("1"))Log.i("Exception in startImageView() file=", fileName + " " + e.toString());
				}
			}

			// Finished
			return;	
		}
		else
		{
			if(System.getProperty("DEBUG","0").equals("1"))Log.i("startImageView() uri=",imageUri);
			intent.setData(Uri.parse(imageUri));
			try {
				startActivity(intent);
			} catch (Exception e) {
				if(System.getProperty("DEBUG","0").equals("1"))Log.i("Exception in startImageView() uri=", imageUri + " " + e.toString());
			}
		}
	}


	/**
	 * Replaces rows with the query for the given mode, applies the optional row-id filter, then
	 * resets rowIndex and rowCount and rebuilds the audio flags before notifying the adapter, so
	 * the adapter never sees a new rows list with stale counts.
	 */
	private void loadHistoryData(String sequence_name)
	{
		if (rows != null) {
			rows.clear();
			rows = null;
		}

		// null and "list_view" share one query; any value other than the three fixed names is
		// treated as a sequence name.
		if (sequence_name == null || sequence_name.equals("list_view")) {
			rows = MetaData.getListViewSummary(getContentResolver());
		}
		else if (sequence_name.equals("sequence_only")) {
			rows = MetaData.getSequenceOnlyRowsSummary(getContentResolver());
		}
		else if (sequence_name.equals("everything")) {
			rows = MetaData.getAllSummary(getContentResolver());
		}
		else {
			rows = MetaData.getAllSequenceRowsSummary(getContentResolver(), sequence_name);
		}

		// Filter out if the sequence array has been supplied
		if (sequence != null && rows != null) {
			// Filtering runs after the mode query, so the ids narrow whatever that mode returned.
			rows = filterSequenceRows(sequence, rows);
		}

		// Marks that a load has happened.
		rowIndex = 0;
		rowCount = rows.size();

		// Check for any existing audio recordings
		getCheckAudioList();

		// Must come last so getCount and getView read the new rows, rowCount and flags together.
		mAdapter.notifyDataSetChanged();
	}


	// This function returns all the 'sequence' specified rows.
	// The sequence holds the row_id's to keep, in the order of the rows.
	private ArrayList<dorvetixMetaDataSummary> filterSequenceRows(int[] sequence, ArrayList<dorvetixMetaDataSummary> ali)
	{
		// Walks rows and ids in step with one cursor each, so ids must appear in the same order as
		// the rows. For rows with ids 3, 5, 7, 9 and ids {5, 9}: 5 matches at the second row and 9
		// at the fourth, giving [5, 9]. With ids {9, 5}, 9 matches at the fourth row and the walk
		// ends there, giving [9].
		ArrayList<dorvetixMetaDataSummary> filtered = new ArrayList<dorvetixMetaDataSummary>();

		// Get an object with the current row_id
		int alsize = ali.size();
		int s = 0, sequenceLength = sequence.length;

		for (int a = 0; a < alsize; a++) {

			dorvetixMetaDataSummary imd = ali.get(a);

			// Match all the sequence rows required
			if (imd.row_id == sequence[s]) {
				// Row is a matching requested sequence row
				filtered.add(imd);

				// increment the sequence index
				s++;
				// Stops once every id has been matched, so the remaining rows are not examined.
				if (s >= sequenceLength)
					break;	// All sequence rows found?
			}
		}

		return filtered;
	}


	// Check for any existing audio recordings
	private void getCheckAudioList()
	{
		// Builds a fresh array sized to rowCount and checks each row's audio path on disk via
		// check4Audio.
		if (rows != null && rowCount > 0)
		{
			bHasAudio = new boolean[rowCount];
			for(int r=0; r<rowCount; r++)
			{
				String audioPath = dorvetixUtil.getAudioPath(rows.get(r).hd_image_file_name);
				String audioFile = check4Audio(audioPath);
				if (audioFile != null)
					bHasAudio[r] = true;
				else
					bHasAudio[r] = false;
			}
		}
	}


	// Set a specific index row as the selected view point
	final Handler mLastRowHandler = new Handler();
	/**
	 * Posts the selection to the main thread, waits 500 ms inside the runnable, then selects the
	 * row only if it is still within rowCount, since the list may have been reloaded in between.
	 */
	private void selectIndexRow(final int index) 
	{
		mLastRowHandler.post(new Runnable() {
			public void run() {
				// Allow for the callback already being done
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {}

				if (rowCount > 0 && index >= 0 && index < rowCount)
					setSelection(index);
			}
		});
	}


	// Set the last row as the selected view point
	private void selectLastRow() 
	{
		// Same posting and pause as selectIndexRow, targeting rowCount minus one; with no rows
		// nothing is selected.
		mLastRowHandler.post(new Runnable() {
			public void run() {
				// Allow for the callback already being done
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {}

				if (rowCount > 0)
					setSelection(rowCount-1);
			}
		});
	}


	// Set the first row as the selected view point
	private void selectFirstRow() 
	{
		// Same posting and pause, targeting row 0 when the list is not empty.
		mLastRowHandler.post(new Runnable() {
			public void run() {
				// Allow for the callback already being done
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {}

				if (rowCount > 0)
					setSelection(0);
			}
		});
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	{
	}


	/**
	 * Only the three scroll states update mBusy; touch and fling both count as busy.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			mBusy = false;
			break;

		case OnScrollListener.SCROLL_STATE_FLING:
			mBusy = true;
			break;

		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mBusy = true;
			break;
		}
	}


	private void showMessage(String message) 
	{
		// Uses the application context and the long duration.
		Toast.makeText(getApplication(), message, Toast.LENGTH_LONG).show();
	}


	// View audio
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		// Play back audio, if available
		if (bHasAudio != null && bHasAudio[position] == true) {
			// Existence is checked again at click time because the flag was computed when the list
			// was loaded.
			currentAudioFileName = dorvetixUtil.getAudioPath(rows.get(position).hd_image_file_name);
			String thumbNailAudio = check4Audio(currentAudioFileName);
			if (thumbNailAudio != null) {
				playbackAudio(thumbNailAudio);
			}
		}

		// If we are not in sequence view mode, then check if this row has a sequence number
		if (sequence_name == null || sequence_name.equals("list_view") || sequence_name.equals("sequence_only")) {
			// Rows with a positive sequence number open that sequence in a new instance of this
			// activity, but only from the list and sequence-only modes; the everything mode and
			// named sequences do nothing here.
			if (rows.get(position).sequence_number > 0) {
				// Start the ListView of images with the selected sequence in the list
				startSequenceView(rows.get(position).sequence_name);
			}
		}
	}

	// Plays the audio back asynchronously
	private void playbackAudio(String path)
	{
		// Hands the path to AsyncAudioPlayback and starts it; this method returns without waiting
		// for playback.
		AsyncAudioPlayback aap = new AsyncAudioPlayback(path);
		aap.start();
	}

	/**
	 * Records to currentAudioFileName, which the caller must have set; the dialog's Stop button
	 * calls stopAudioRecording. If start throws IOException the user gets a toast and a beep
	 * instead.
	 */
	private void recordAudio()
	{
		// Do the recording.
		if (currentAudioFileName != null) {
			ar = new AudioRecorder(currentAudioFileName);
			if(System.getProperty("DEBUG","0").equals("1"))Log.i("dorvetix","AudioRecorder start: " + currentAudioFileName);
			try {
				ar.start();
				audioDialog("Audio Recording - Press Stop when complete...", "Stop");
			} catch (IOException ioe) {
				if(System.getProperty("DEBUG","0").equals("1"))Log.i("dorvetix","AudioRecorder start Exception: " + ioe.getMessage());
				showMessage("Unable to start Audio Recording...");
				errorBeep();
			}
		}
	}


	/**
	 * A position of -1 means the menu path, which uses the list's selected item instead; with no
	 * selection the index is -1 and the user is told to select an image.
	 */
	private void startAudioRecording(int position)
	{
		int index = getListView().getSelectedItemPosition();
		if (position != -1)
			index = position;

		if (index >= 0 && index < rows.size()) {
			currentAudioFileName = dorvetixUtil.getAudioPath(rows.get(index).hd_image_file_name);
			if (currentAudioFileName != null) {
				// If there is an existing file ask if should overwrite
				String thumbNailAudio = check4Audio(currentAudioFileName);
				// An existing recording is only replaced after the user confirms in
				// audioOverwriteDialog, whose Yes calls recordAudio.
				if (thumbNailAudio != null) {
					audioOverwriteDialog("Overwrite existing Audio Recording ?", "Yes", "No");
				}
				else
					recordAudio();
			}
		}
		else {
			showMessage("Use trackball/dpad to select image for Audio Recording...");
			errorBeep();
		}
	}


	/**
	 * Resolves the row like startAudioRecording, and asks for confirmation only when an audio file
	 * actually exists; otherwise nothing happens.
	 */
	private void deleteAudioRecording(int position)
	{
		int index = getListView().getSelectedItemPosition();
		if (position != -1)
			index = position;

		if (index >= 0 && index < rows.size()) {

			currentAudioFileName = dorvetixUtil.getAudioPath(rows.get(index).hd_image_file_name);

			if (currentAudioFileName != null) {
				// If there is an existing file ask if it should be deleted
				String thumbNailAudio = check4Audio(currentAudioFileName);
				if (thumbNailAudio != null) {

					AlertDialog d = new AlertDialog.Builder(
							this)
					.setIcon(R.drawable.audio_recording_delete)
					.setTitle("Delete Audio Recording ?")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int whichButton) {
							// Checks the file again when Yes is pressed, then rebuilds the audio
							// flags after deleting it.
							if (dorvetixUtil.checkFileExists(currentAudioFileName)) {
								File f = new File(currentAudioFileName);
								f.delete();
								getCheckAudioList();
							}
						}
					}
					)
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int whichButton) {
							// No action
						}
					}
					).create();
					d.show();
				}
			}
		}
		else {
			showMessage("Use trackball/dpad to select image for Audio Recording...");
			errorBeep();
		}
	}


	private void errorBeep()
	{
		int streamType = 0;		// voice call stream
		int toneVolume = 100;
		// Creates a generator per beep and releases it afterwards, so nothing is held between
		// beeps; the caller waits about 100 ms while the tone plays.
		ToneGenerator tg = new ToneGenerator(streamType, toneVolume);
		tg.startTone(24);		// beep tone
		// The beep plays for a moment before it is stopped.
		try { Thread.sleep(100); } catch (InterruptedException e) {}
		tg.stopTone(); 
		tg.release();
	}


	private void stopAudioRecording()
	{
		// ar is cleared and the flags rebuilt only when stop succeeds; on IOException the recorder
		// stays referenced.
		if (ar != null) {
			try {
				ar.stop();
				ar = null;
				getCheckAudioList();
			} catch (IOException ioe) {
				if(System.getProperty("DEBUG","0").equals("1"))Log.i("dorvetix","AudioRecorder stop Exception: " + ioe.getMessage());
			}
		}
	}


	// Returns a path to an audio file that may exist on the SDCard
	private String check4Audio(String fullPath)
	{
		// Returns the given path when the file exists and null otherwise, so a non-null result
		// means the file is present.
		String audioPath = null;
		File file = new File(fullPath);
		if (file.exists()) {
			audioPath = fullPath;
		}
		if(System.getProperty("DEBUG","0").equals("1"))Log.i("dorvetix","check4Audio() = " + audioPath + " for " + fullPath);
		return audioPath;
	}


	// -----------------------------------------------------------------------------
	//	Delete, Update etc
	// -----------------------------------------------------------------------------

	private void optionDialog(final int position) 
	{
		// The choice is dispatched by comparing the picked label to these strings, so a renamed
		// entry must be renamed in the checks below too.
		final CharSequence[] items = {"View", "Share", "Delete", "Record Audio", "Delete Audio", "Update Comment"};
		// The dialog icon always comes from the landscape thumbnail folder, whatever the
		// orientation; a missing file gives a null bitmap.
		String fileName = dorvetixApp.SDCardPath + File.separator + Constants.PathThumbnails + File.separator + rows.get(position).hd_image_file_name;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Image Options");
		builder.setIcon(new BitmapDrawable(getScaledBitmapImage(fileName)));
		builder.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {

				if (items[item].equals("View"))
				{
					startImageView(position);
				}
				if (items[item].equals("Share"))
				{
					startEmailShare(position);
				}
				if (items[item].equals("Delete"))
				{
					tryImageDelete(position);
				}
				if (items[item].equals("Record Audio"))
				{
					startAudioRecording(position);
				}
				if (items[item].equals("Delete Audio"))
				{
					deleteAudioRecording(position);
				}
				if (items[item].equals("Update Comment"))
				{
					updateImageComment(position);
				}
			}
		}
		);
		AlertDialog alert = builder.create();
		alert.show();
	}

	// -----------------------------------------------------------------------------
	// Creates the menus
	// -----------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Items depend on the mode and row-id array at the time the menu is built;
		// onPrepareOptionsMenu does not add or remove any.
		super.onCreateOptionsMenu(menu);

		MenuItem mi;
		SubMenu subMenu;

		// Show the image views only in the list, everything and sequence views
		// If a sequence array has been supplied, don't show the button
		if (sequence_name == null || sequence_name.equals("list_view") || sequence_name.equals("everything") || sequence_name.equals("sequence_only"))
		{
			// A row-id filter hides the mode-switching submenu, so a filtered list cannot be
			// switched to another mode.
			if (sequence == null) {

				subMenu = menu.addSubMenu("Image Views");
				subMenu.setIcon(R.drawable.view_bw_menu);
				subMenu.setHeaderIcon(R.drawable.view_bw_menu);

				subMenu.add(0, CONTACT_VIEW_ID, 0, "Contact Sheets");

				{	subMenu.add(0, PHOTO_VIEW_ID, 0, "Photos"); }
				{	subMenu.add(0, SEQUENCE_VIEW_ID, 0, "Sequences"); }
				{	subMenu.add(0, EVERYTHING_VIEW_ID, 0, "Everything"); }

				subMenu.setHeaderIcon(R.drawable.view_bw_menu);
			}
		}

		subMenu = menu.addSubMenu("Map Views");
		subMenu.setIcon(R.drawable.map_zine_bw_menu);
		subMenu.setHeaderIcon(R.drawable.map_zine_bw_menu);
		subMenu.add(0, VIEW_ID, 0, "Photo Maps");
		subMenu.add(0, MAP_THUMBNAIL_VIEW_ID, 0, "Thumbnail Map");

		mi = menu.add(0, SLIDE_SHOW_ID, 0, "Slide Show");
		// First argument is the numeric-keypad shortcut, second the alphabetic one.
		mi.setShortcut('7', 'l');
		mi.setIcon(R.drawable.slideshow);

		mi = menu.add(0, EMAIL_ID, 0, "Share");
		mi.setShortcut('6', 's');
		mi.setIcon(R.drawable.share);

		mi = menu.add(0, DELETE_ID, 0, "Delete Image");
		mi.setShortcut('8', 'd');
		mi.setIcon(R.drawable.image_delete);

		mi = menu.add(0, START_AUDIO_RECORDING_MENU_ID, 0, "Record Audio");
		mi.setShortcut('3', 'r');
		mi.setIcon(R.drawable.audio_recording_on_air);

		mi = menu.add(0, DELETE_AUDIO_RECORDING_MENU_ID, 0, "Delete Audio");
		mi.setShortcut('4', 's');
		mi.setIcon(R.drawable.audio_recording_delete);

		// If we are NOT in ListViewMode then show the named button
		if (sequence_name != null && 
				!sequence_name.equals("list_view") &&
				!sequence_name.equals("everything") &&
				!sequence_name.equals("sequence_only")) {
			// Named sequences get the Earth Tour item, plain list views the non-sequence one, and
			// the everything and sequence-only modes get no tour item.
			mi = menu.add(0, MAKE_TOUR_ID, 0, "Make Earth Tour");
			mi.setShortcut('7', 't');
			mi.setIcon(R.drawable.maketour);
		}
		// If we are in plain ListViewMode then show the generic button
		else if (sequence_name == null ||
				sequence_name.equals("list_view")) {
			mi = menu.add(0, MAKE_TOUR_ID, 0, "Make Non Sequence Tour");
			mi.setShortcut('7', 't');
			mi.setIcon(R.drawable.maketour);
		}
		
		mi = menu.add(0, UPDATE_IMAGE_COMMENT_ID, 0, "Update Image Comment");
		mi.setShortcut('9', 'u');
		mi.setIcon(R.drawable.image_delete);

		menu.add(0, SCROLL_TOP_ID,0,"Scroll to Top" );
		menu.add(0,SCROLL_BOTTOM_ID,0, "Scroll to Bottom" );

		return true;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Menu actions pass -1 as position, so the per-image ones act on the list's selected item.
		switch (item.getItemId()) 
		{
		case DELETE_ID:
			tryImageDelete(-1);
			return true;
			
		case START_AUDIO_RECORDING_MENU_ID:
			startAudioRecording(-1);
			return true;
			
		case DELETE_AUDIO_RECORDING_MENU_ID:
			deleteAudioRecording(-1);
			return true;
			
		case VIEW_ID:
			startImageMap(sequence_name);
			return true;
			
		case MAP_THUMBNAIL_VIEW_ID:
			startThumbnailImageMap(sequence_name);
			return true;
			
		case SLIDE_SHOW_ID:
			startSlideShow(sequence_name);
			return true;
			
		case EMAIL_ID:
			startEmailShare(-1);
			return true;
			
		case MAKE_TOUR_ID:
			// A named sequence goes to makeTour. The item made for the list view gives the
			// non-sequence tour, also after the view was switched to another mode.
			if (sequence_name != null && !sequence_name.equals("list_view") &&
					!sequence_name.equals("everything") && !sequence_name.equals("sequence_only"))
				makeTour(sequence_name);
			else
				makeNonSequenceTour();
			return true;
			
		case UPDATE_IMAGE_COMMENT_ID:
			updateImageComment(-1);
			return true;
			
		// Switches the mode field to "everything" before opening the contact sheet activity with
		// that mode.
		case CONTACT_VIEW_ID:
			sequence_name = "everything";
			startThumbNailView(sequence_name);
			return true;
			
		// Photos and Everything reload in place and jump to the last row; Sequences reloads
		// without moving the selection.
		case PHOTO_VIEW_ID:
			sequence_name = "list_view";
			loadHistoryData(sequence_name);
			selectLastRow();
			return true;
			
		case SEQUENCE_VIEW_ID:
			sequence_name = "sequence_only";
			loadHistoryData(sequence_name);
			return true;
			
		case EVERYTHING_VIEW_ID:
			sequence_name = "everything";
			loadHistoryData(sequence_name);
			selectLastRow();
			return true;

		case SCROLL_TOP_ID:
			selectFirstRow();
			return true;
			
		case SCROLL_BOTTOM_ID:
			selectLastRow();
			return true;
		}

		// Unhandled ids go to the platform default.
		return super.onOptionsItemSelected(item);
	}


	// Views the sequence images as a thumbnail list
	private void startThumbNailView(String sequence_name)
	{
		// Extras use the same form this activity reads back in onCreate: the mode as bytes and the
		// row ids as an int array, each only when set.
		Intent i = new Intent(this, ContactThumbNailList.class);
		if (sequence_name != null)
			i.putExtra("sequence_name", sequence_name.getBytes());
		if (sequence != null) 
			i.putExtra("sequence", sequence);
		startActivity(i);
	}


	// Views the sequence images as a map
	private void startImageMap(String sequence_name)
	{
		Intent i = new Intent(this, ImageMapActivityCombined.class);
		if (sequence_name != null)
			i.putExtra("sequence_name", sequence_name.getBytes());
		if (sequence != null) 
			i.putExtra("sequence", sequence);
		// The map mode extra is the only difference from startThumbnailImageMap.
		i.putExtra("map_mode", ImageMapActivityCombined.MAP_MODE_PHOTOMAP);
		startActivity(i);
	}


	// Views the sequence images as a thumbnail image map (Map/Thumbnails)
	private void startThumbnailImageMap(String sequence_name)
	{
		Intent i = new Intent(this, ImageMapActivityCombined.class);
		if (sequence_name != null)
			i.putExtra("sequence_name", sequence_name.getBytes());
		if (sequence != null) 
			i.putExtra("sequence", sequence);
		i.putExtra("map_mode", ImageMapActivityCombined.MAP_MODE_THUMBNAILS);
		startActivity(i);
	}


	// Start HDImageService to make Earth Tours
	private void makeTour(String sequenceName)
	{
		// Asks HDImageService for a tour of the named sequence; both extras are byte arrays, and a
		// failure to start the service is only logged.
		try {
			Intent i = new Intent(this,HDImageService.class);
			i.putExtra("com.dorvetix.imageType", "tour".getBytes());
			i.putExtra("com.dorvetix.sequenceName", sequenceName.getBytes());
			startService(i);
		}
		catch (Exception e) {
			if(System.getProperty("DEBUG","0").equals("1"))Log.i("Exception starting HDImageService: ",e.toString());
		}
	}


	// Start HDImageService to make Earth Tours
	private void makeNonSequenceTour()
	{
		try {
			Intent i = new Intent(this,HDImageService.class);
			i.putExtra("com.dorvetix.imageType", "tour".getBytes());
			// Same request as makeTour with the fixed name NonSequence.
			i.putExtra("com.dorvetix.sequenceName", "NonSequence".getBytes());
			startService(i);
		}
		catch (Exception e) {
			if(System.getProperty("DEBUG","0").equals("1"))Log.i("Exception starting HDImageService: ",e.toString());
		}
	}


	// Launch new slideshow activity
	private void startSlideShow(String sequence_name)
	{
		Intent i = new Intent(this, SlideShow.class);
		if (sequence_name != null)
			i.putExtra("sequence_name", sequence_name.getBytes());
		if (sequence != null) 
			i.putExtra("sequence", sequence);
		startActivity(i);
	}


	// Share with built in share menu
	private void startEmailShare(int position)
	{
		// Resolves the row like the other actions and shares the HD file through a chooser as a
		// file URI, with the file name as both subject and text.
		int index = getListView().getSelectedItemPosition();
		if (position != -1)
			index = position;

		if (index >= 0 && index < rows.size()) {
			String fileName = "file://" + rows.get(index).hd_image_path + rows.get(index).hd_image_file_name;
			if(System.getProperty("DEBUG","0").equals("1"))Log.i("dorvetix","startEmailShare() " + fileName);

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("image/jpeg");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, rows.get(index).hd_image_file_name);
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(fileName));
			sendIntent.putExtra(Intent.EXTRA_TEXT, rows.get(index).hd_image_file_name);
			startActivity(Intent.createChooser(sendIntent, "Share:"));
		}
		else {
			showMessage("Use trackball/dpad to select image to share...");
			errorBeep();
		}
	}


	// Launch new sequence activity
	private void startSequenceView(String sequence_name)
	{
		// Passes only the sequence name, so the new list is not filtered by this instance's row
		// ids.
		showMessage("Loading Images...");
		Intent i = new Intent(getApplicationContext(), HistoryThumbNailListActivity.class);
		if (sequence_name != null)
			i.putExtra("sequence_name", sequence_name.getBytes());
		startActivity(i);
	}


	// *********************************************************************************
	//  Update the comment on this image
	// *********************************************************************************

	private void updateImageComment(final int item)
	{
		// The comment edited here is the row's sequence_name value, prefilled into the text box.
		int index = getListView().getSelectedItemPosition();
		if (item != -1)
			index = item;

		if (index >= 0 && index < rows.size()) {
			final int row = index;
			final EditText et = new EditText(context);
			et.setText(rows.get(row).sequence_name);
			AlertDialog d = new AlertDialog.Builder(this)
			.setView(et)
			.setTitle("Update Image Comment")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				    // Fetches the full record for the row id and writes it back with the new,
				    // trimmed comment.
				    updateImageComment(MetaData.getRow(context.getContentResolver(), rows.get(row).row_id), et.getText().toString().trim());
				}
			})
			.setNegativeButton("No",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// No action
				}
			}).create();	
			d.show();

		}
		else {
			showMessage("Use trackball/dpad to select image comment to update...");
			errorBeep();
		}				
	}


	/**
	 * Rebuilds every column of the record in ContentValues, replacing only sequence_name with the
	 * comment, updates the row by its content URI, then asks HDImageService to process that single
	 * row. Sensor and location numbers are stored as strings via concatenation and dates as epoch
	 * milliseconds from getTime.
	 */
	private void updateImageComment(dorvetixMetaData cgmd, String comment)
	{
        ContentValues cv = new ContentValues(); 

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

        cv.put("sequence_name", comment);
        cv.put("sequence_number", cgmd.sequence_number);

        // Location
        cv.put("gps_latitude", cgmd.gps_latitude);
        cv.put("gps_longitude", cgmd.gps_longitude);
        cv.put("gps_altitude", ""+cgmd.gps_altitude);
        cv.put("gps_bearing", ""+cgmd.gps_bearing);
        cv.put("gps_speed", ""+cgmd.gps_speed);
        cv.put("gps_accuracy", ""+cgmd.gps_accuracy);
        cv.put("gps_datetime", cgmd.gps_datetime.getTime());
        cv.put("net_latitude", ""+cgmd.net_latitude);
        cv.put("net_longitude", ""+cgmd.net_longitude);
        cv.put("net_accuracy", ""+cgmd.net_accuracy);
        cv.put("net_datetime", cgmd.net_datetime.getTime());

        // Orientation
        cv.put("accelerometer_x", ""+cgmd.accelerometer_x);
        cv.put("accelerometer_y", ""+cgmd.accelerometer_y);
        cv.put("accelerometer_z", ""+cgmd.accelerometer_z);
        cv.put("magnetic_field_x", ""+cgmd.magnetic_field_x);
        cv.put("magnetic_field_y", ""+cgmd.magnetic_field_y);
        cv.put("magnetic_field_z", ""+cgmd.magnetic_field_z);
        cv.put("orientation_x", ""+cgmd.orientation_x);
        cv.put("orientation_y", ""+cgmd.orientation_y);
        cv.put("orientation_z", ""+cgmd.orientation_z);

        //  Update image comment
        int updateCount = context.getContentResolver().update(Uri.parse("content://com.dorvetix.MetaData/MetaData/"+cgmd.row_id), cv, null, null);
        // Logs the number of rows the provider reports updated.
        if(System.getProperty("DEBUG","0").equals("1"))Log.i("content://com.dorvetix.MetaData/MetaData/"+cgmd.row_id,"update count=" + updateCount);
        
        try {
            Intent i = new Intent(context,HDImageService.class);
            i.putExtra("com.dorvetix.imageType", "single".getBytes());
            i.putExtra("com.dorvetix.rowId", (""+cgmd.row_id).getBytes());
            context.startService(i);
        }
        catch (Exception e) {
        	if(System.getProperty("DEBUG","0").equals("1"))Log.i("Exception starting HDImageService: ",e.toString());
        }
	}


	/**
	 * Resolves the row like the other actions and hands the landscape thumbnail path, used only as
	 * the dialog icon, to the confirmation dialog.
	 */
	private void tryImageDelete(int position)
	{
		int index = getListView().getSelectedItemPosition();
		if (position != -1)
			index = position;

		if (index >= 0 && index < rows.size()) {
			String fileName = dorvetixApp.SDCardPath + File.separator + Constants.PathThumbnails + File.separator + rows.get(index).hd_image_file_name;
			deleteImageFileDialog(fileName, index);
		}
		else {
			showMessage("Use trackball/dpad to select image to delete...");
			errorBeep();
		}
	}


	public void deleteImageFileDialog(final String imageFilePath, final int index)
	{
		// In sequence view mode the whole sequence of the row is deleted
		String title = "Delete Image ?";
		// In sequence-only mode Yes deletes every row of that row's sequence, so the title warns
		// about all images.
		if (sequence_name != null && sequence_name.equals("sequence_only")) {
			title = "Delete *ALL* Images ?";
		}

		AlertDialog d = new AlertDialog.Builder(
				this)
		.setIcon(new BitmapDrawable(getScaledBitmapImage(imageFilePath)))
		.setTitle(title)
		.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
			public void onClick(
					DialogInterface dialog,
					int whichButton) {

				// index is the list position captured when the dialog was built.
				deleteImageRow(index);
			}
		}
		)
		.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
			public void onClick(
					DialogInterface dialog,
					int whichButton) {
				// No action
			}
		}
		).create();
		d.show();
	}


	/**
	 * Deletes one row, or in sequence-only mode all rows sharing the row's sequence name. On
	 * success it flags contact sheets for recreation, starts HDImageService with a placeholder row
	 * id, and reloads the list only if the activity is still running.
	 */
	private void deleteImageRow(int i) 
	{
		boolean bDeletedOk = false;
		// In sequence view mode the whole sequence of the row is deleted
		if (sequence_name != null && sequence_name.equals("sequence_only")) {
			// Have to delete all sequence rows
			bDeletedOk = deleteImageSequenceRows(rows.get(i).sequence_name);
		}
		else
			bDeletedOk = dorvetixUtil.deleteImageRow(rows.get(i), context);

		if (bDeletedOk) {

			// Signal to recreate contact sheets on first activity resume
			preferences.edit().putString("recreate_contact_sheets", "true").commit();

			try {
				// Send a dummy rowId
				Intent si = new Intent(context,HDImageService.class);
				si.putExtra("com.dorvetix.imageType", "single".getBytes());
				si.putExtra("com.dorvetix.rowId", "dummy_parameter".getBytes());
				context.startService(si);
			}
			catch (Exception e) {
				if(System.getProperty("DEBUG","0").equals("1"))Log.i("Exception starting HDImageService: ",e.toString());
			}

			if (bRunning)
				loadHistoryData(sequence_name);
		}
	}


	// Delete all the rows with matching 'sequence name'.
	private boolean deleteImageSequenceRows(String sequence_name)
	{
		// Returns false when the sequence has no rows; otherwise returns the result of the last
		// attempt, stopping at the first failure.
		boolean bDeletedOk = false;
		ArrayList<dorvetixMetaDataSummary> sequenceRows = MetaData.getAllSequenceRowsSummary(getContentResolver(), sequence_name);
		if (sequenceRows != null && sequenceRows.size() > 0) {
			for (int i=0; i<sequenceRows.size(); i++) {
				bDeletedOk = dorvetixUtil.deleteImageRow(sequenceRows.get(i), context);
				if (!bDeletedOk)
					break;	// Error occurred...
			}
		}
		return bDeletedOk;
	}


	/**
	 * Decodes the whole file, then scales it to 128 by 75 pixels without filtering; returns null
	 * when the name is null, the file is missing, or decoding fails.
	 */
	private Bitmap getScaledBitmapImage(String fileName)
	{
		Bitmap b = null;
		FileInputStream fis = null;
		if(System.getProperty("DEBUG","0").equals("1"))Log.i("dorvetix","getScaledBitmapImage() " + fileName);
		String thumbNailFileName = fileName;
		if (thumbNailFileName != null) {
			File f = new File(thumbNailFileName);
			if (f != null && f.exists()) {
				try {
					fis = new FileInputStream(thumbNailFileName);
					if (fis != null) {
						b = BitmapFactory.decodeStream(fis);
						fis.close();
						Bitmap b2 = Bitmap.createScaledBitmap(b, 128, 75, false);
						b = b2;
					}
				} 
				catch (Exception e) {
					if(System.getProperty("DEBUG","0").equals("1"))Log.e("dorvetix","Exception getScaledBitmapImage() " + thumbNailFileName + " " + e.getMessage());
				}
			}
		}
		return b;
	}


	/**
	 * Background sweep over a snapshot of rows: a row is deleted only when both its HD image and
	 * its regular image are missing from disk. It checks bRunning before each row and posts one
	 * reload to the main thread at the end if anything was deleted while the activity still runs.
	 */
	class HouseKeeper extends Thread implements Runnable {

		Context context = null;
		// Its own copy of the rows, taken on the main thread, which may replace the list meanwhile.
		final ArrayList<dorvetixMetaDataSummary> houseRows = new ArrayList<dorvetixMetaDataSummary>(rows);

		public HouseKeeper(Context _context)
		{
			context = _context;
		}

		public void run() 
		{
			if(System.getProperty("DEBUG","0").equals("1"))Log.i("dorvetix","HouseKeeper() started");
			boolean bImageDeleted = false;
			for (int i=0; i<houseRows.size(); i++) {

				if (!bRunning)
					break;

				if (!dorvetixUtil.checkFileExists(houseRows.get(i).hd_image_path + houseRows.get(i).hd_image_file_name) && 
						!dorvetixUtil.checkFileExists(houseRows.get(i).image_path + houseRows.get(i).image_file_name) ) {
					// The |= keeps the flag true once any deletion has succeeded.
					bImageDeleted |= dorvetixUtil.deleteImageRow(houseRows.get(i), context);
				}
			}

			if (bImageDeleted && bRunning)
				mHandler.post(mPostReloadDataMessage);
		}
	}


	/**
	 * Single-button dialog; its button stops the recording started by recordAudio.
	 */
	public void audioDialog(String title, String message) 
	{
		AlertDialog d = new AlertDialog.Builder(
				this)
		.setIcon(R.drawable.audio_recording_on_air)
		.setTitle(title)
		.setPositiveButton(message,
				new DialogInterface.OnClickListener() {
			public void onClick(
					DialogInterface dialog,
					int whichButton) {
				stopAudioRecording();
			}
		}
		).create();
		d.show();
	}


	/**
	 * Yes starts recording over the existing file; No leaves it.
	 */
	private void audioOverwriteDialog(String title, 
			String button1Message, String button2Message)
	{
		AlertDialog d = new AlertDialog.Builder(
				this)
		.setIcon(R.drawable.audio_recording_delete)
		.setTitle(title)
		.setPositiveButton(button1Message,
				new DialogInterface.OnClickListener() {
			public void onClick(
					DialogInterface dialog,
					int whichButton) {
				recordAudio();
			}
		}
		)
		.setNegativeButton(button2Message,
				new DialogInterface.OnClickListener() {
			public void onClick(
					DialogInterface dialog,
					int whichButton) {
				// No action
			}
		}
		).create();
		d.show();
	}


	// -----------------------------------------------------------------------------
	//	List adapter
	// -----------------------------------------------------------------------------
	public class ThumbNailAdapter extends BaseAdapter 
	{
		/**
		 * Reads the outer rows, rowCount, bHasAudio and thumbNailPath directly, so each bind shows
		 * whatever loadHistoryData last set.
		 */
		LayoutInflater mInflater = null;
		private Context mContext;
		TableLayout loadingTable = null;

		ViewHolder holder = null;
		/**
		 * Label suffix for rows that have audio, recomputed in every getView call.
		 */
		String hasAudio = null;


		public ThumbNailAdapter(Context c) {
			mContext = c;
			mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}


		/**
		 * Depends on rows being non-null once loadHistoryData has run.
		 */
		public int getCount() {
			return rows.size();
		}


		public long getDBRowId(int position) {
			return rows.get(position).row_id;
		}


		public Object getItem(int position) {
			String itemStr = null;
			// Builds the label without the audio suffix; for position 2 of 12 with sequence number
			// 2 it starts "[3/12] #2 " followed by the date text.
			if (rows.get(position).sequence_number > 0)
				itemStr = "["+ (position+1)+"/"+rowCount+"] #" + rows.get(position).sequence_number + " " + rows.get(position).clock_datetime.toString(); 
			else
				itemStr = "["+ (position+1)+"/"+rowCount+"] " + rows.get(position).clock_datetime.toString();

			return itemStr;
		}


		/**
		 * Uses the list position as the id, not the database row id, which getDBRowId gives.
		 */
		public long getItemId(int position) {
			return position;
		}


		// Returns the HD image URI of the row, or null
		public String getImageUri(int position)
		{
			String uri = null;
			try {
				// Out-of-range positions give null, which startImageView treats as no URI.
				if (position >= 0 && position < rows.size()) {
					uri = rows.get(position).hd_image_uri;
					if(System.getProperty("DEBUG","0").equals("1"))Log.i("getImageUri() postion",position + " uri=" + uri);
				}
			}
			catch (Exception e) {
				uri = null;
			}
			return uri;
		}


		// create a new View for each row referenced by the Adapter
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			// Records the latest bound position, which is what gets retained as the list index on
			// rotation.
			viewPosition = position;

			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row
			if (convertView == null) {
				// Inflates only when the list has no recycled row to offer; a recycled row reuses
				// the holder stored in its tag.
				convertView = mInflater.inflate(R.layout.list_item_icon_text, null);

				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);

				// Cache the viewHolder object inside the fresh view
				convertView.setTag(holder);
			}
			else {
				// View already exists, grab holder instance from it
				holder = (ViewHolder) convertView.getTag();
			}

			// bHasAudio is indexed by the same position as rows, so both must come from the same
			// load.
			if (bHasAudio != null) {
				if (bHasAudio[position] == true)
					hasAudio = "  (>a";
				else
					hasAudio = "";
			}
			else
				hasAudio = "";

			// Sequence rows show their number and are blue when the sequence name contains
			// "_time_", red otherwise; rows without a sequence number are green.
			if (rows.get(position).sequence_number > 0) {
				holder.text.setText("["+ (position+1)+"/"+rowCount+"] #" + rows.get(position).sequence_number + " " + rows.get(position).clock_datetime.toString() + hasAudio); 
				if (rows.get(position).sequence_name.indexOf("_time_") != -1)
					holder.text.setTextColor(Color.BLUE);
				else
					holder.text.setTextColor(Color.RED);
			}
			else {
				holder.text.setText("["+ (position+1)+"/"+rowCount+"] " + rows.get(position).clock_datetime.toString() + hasAudio);  
				holder.text.setTextColor(Color.GREEN);
			}

			holder.text.setTypeface(Typeface.DEFAULT_BOLD);
			// The thumbnail is decoded from disk on every bind; a null bitmap leaves the icon
			// empty.
			holder.icon.setImageBitmap(loadBitmap(thumbNailPath + rows.get(position).hd_image_file_name));

			return convertView;
		}


		/**
		 * Decodes the full file; returns null when the file cannot be opened or read, and on
		 * OutOfMemoryError also requests a garbage collection. The finally block closes the stream
		 * if decoding did not already close it.
		 */
		private Bitmap loadBitmap(String fileName)
		{
			FileInputStream fis = null;
			Bitmap b = null;
			try {
				fis = new FileInputStream(fileName); 
				if (fis != null) {
					try {
						b = BitmapFactory.decodeStream(fis);
						fis.close();
						fis = null;
					}
					catch (OutOfMemoryError e) {
						b = null;
						if (System.getProperty("DEBUG","0").equals("1")) Log.i(TAG,"caught OutOfMemoryError Exception: " + e.toString());
						System.gc();
					}
				}
			}
			catch (Exception e) {
				if (System.getProperty("DEBUG","0").equals("1")) Log.i(TAG,"Exception: " + e.toString());
				b = null;
			}
			finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {}
				}
			}
			return b;
		}
	}


	/**
	 * Caches a row's text and icon views in the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder 
	{
		TextView text;
		ImageView icon;
	}
}
