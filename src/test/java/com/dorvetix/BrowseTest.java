/*
 * Drives the photo history screens through Robolectric against fixture rows: the thumbnail list
 * reached from the camera screen's menu, its long-press options dialog, its menu, and the contact
 * sheet list it opens. setUp prepares the host, folders and preferences, then starts the camera
 * screen once in landscape. Each test fills the content provider through rows() or sheets(), opens
 * a screen with openList, open or openSheets, and checks row texts, colours, started activities
 * and started service intents. open waits for the list's housekeeping thread and lays the list out
 * before any assertion, and each opened list is checked by readable so that a row that is cut off
 * or wrapped fails at once.
 */
package com.dorvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvetix.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The history list, its options and menu, and the contact sheets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class BrowseTest {
	Application app;
	SharedPreferences preferences;
	/**
	 * Provider row ids of the fixture photos made by rows(): one single photo, two frames of the
	 * time sequence, one frame of the GPS sequence, and one photo whose image files are deleted
	 * straight after rendering.
	 */
	long single, time1, time2, gps1, gone;
	/**
	 * These names follow the dorvetix_ plus device id plus _time_ or _gps_ pattern that
	 * CaptureTest checks on sequences the camera makes, so the list treats these rows as sequence
	 * frames.
	 */
	String timeSequence = "dorvetix_" + Host.DEVICE_ID + "_time_2026-03-01_10-00-00_000";
	String gpsSequence = "dorvetix_" + Host.DEVICE_ID + "_gps_2026-03-01_11-00-00_000";

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		Fixtures.folders();
		app = RuntimeEnvironment.getApplication();
		preferences = Fixtures.preferences();
		// Photos are taken on the camera screen, which the manifest holds in landscape; its Preview stores
		// the screen size that HDImageService renders the thumbnails at.
		boolean portrait = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// The qualifier is changed only around the camera screen's start and is then put back, so
		// a test run in portrait still opens the history list in portrait.
		if (portrait) RuntimeEnvironment.setQualifiers("+land");
		Robolectric.buildActivity(dorvetix.class).setup();
		if (portrait) RuntimeEnvironment.setQualifiers("+port");
	}

	void rows() throws Exception {
		// Going by the values passed here, the arguments are the comment or sequence name, the
		// frame number (0 for a single photo, as CaptureTest sees for single shots), latitude,
		// longitude and a fill colour.
		single = Fixtures.rendered("<dorvetix/>", 0, 51.5, -0.12, Fixtures.color(0));
		time1 = Fixtures.rendered(timeSequence, 1, 51.5, -0.12, Fixtures.color(1));
		time2 = Fixtures.rendered(timeSequence, 2, 51.5, -0.12, Fixtures.color(1));
		// The GPS frame sits at 51.51 rather than 51.5, about 1.1 km north of the other rows.
		gps1 = Fixtures.rendered(gpsSequence, 1, 51.51, -0.12, Fixtures.color(2));
		gone = Fixtures.rendered("<dorvetix/>", 0, 51.5, -0.12, Fixtures.color(3));
		// Only the single photo gets an audio file, which is why row 0's text ends with the audio
		// mark and why Record Audio on it asks before overwriting.
		Fixtures.audio(single);
		for (String folder : new String[] {Constants.PathImages}) {
			// Both the HD name and the same name without its first nine characters are deleted, so
			// the gone row has no image file left and opening the list removes its provider row.
			new File(Fixtures.file(folder, Fixtures.hdName(gone)).getPath()).delete();
			new File(Fixtures.file(folder, Fixtures.hdName(gone).substring(9)).getPath()).delete();
		}
	}

	/** Opens the history list from the camera screen's menu "View", as a user does. */
	HistoryThumbNailListActivity openList() throws Exception {
		dorvetix camera = Robolectric.buildActivity(dorvetix.class).setup().get();
		shadowOf(camera).clickMenuItem(9);
		// Robolectric only records a started intent and does not start the next activity, so open
		// builds the list from that intent itself.
		Intent intent = shadowOf(camera).getNextStartedActivity();
		assertEquals(HistoryThumbNailListActivity.class.getName(), intent.getComponent().getClassName());
		return open(intent);
	}

	HistoryThumbNailListActivity open(Intent intent) throws Exception {
		HistoryThumbNailListActivity list = Robolectric.buildActivity(HistoryThumbNailListActivity.class, intent).setup().get();
		// Assertions such as the removal of the gone row depend on the housekeeping thread having
		// finished, so this waits up to 5 s until no thread of that class is alive.
		Fixtures.waitFor("the housekeeping", 5000, () -> !Fixtures.threadsIn("com.dorvetix.HistoryThumbNailListActivity$HouseKeeper"));
		// Idling the main looper then runs whatever the housekeeping posted back, before the list
		// is laid out and measured.
		shadowOf(Looper.getMainLooper()).idle();
		Host.layout(list);
		readable(list.getListView());
		return list;
	}

	/** Each row on screen shows its thumbnail and its text on one whole line, within the list's width. */
	static void readable(ListView list) {
		// A list with rows must show at least one child and an empty list none, so a layout that
		// draws nothing fails here rather than letting the loop below pass with no rows to check.
		assertEquals(list.getAdapter().getCount() > 0, list.getChildCount() > 0);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.text);
			ImageView icon = (ImageView) list.getChildAt(i).findViewById(R.id.icon);
			String line = text.getText() + " in " + text.getWidth() + "x" + text.getHeight() + " beside " + icon.getWidth() + "x" + icon.getHeight();
			// Each row must fit on exactly one line, be tall enough for its text layout and end
			// inside the list. On failure the message gives the row's text and the sizes of its
			// text and icon.
			assertTrue(line, text.getLayout() != null && text.getLayout().getLineCount() == 1
					&& text.getHeight() >= text.getLayout().getHeight() && text.getRight() <= list.getWidth());
			assertTrue(line, icon.getDrawable() != null && icon.getWidth() > 0 && icon.getHeight() > 0 && icon.getRight() <= list.getWidth());
		}
	}

	static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built fresh from the adapter with no convertView, so rows that are off
			// screen are read too, which getChildAt would not give.
			View row = list.getAdapter().getView(i, null, list);
			texts.add(((TextView) row.findViewById(R.id.text)).getText().toString());
		}
		return texts;
	}

	static int textColor(ListView list, int i) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getCurrentTextColor();
	}

	@Test
	public void historyListShowsEachModeAndRemovesRowsWhoseFilesAreGone() throws Exception {
		rows();
		HistoryThumbNailListActivity list = openList();
		ListView view = list.getListView();
		List<String> texts = texts(view);
		// Of five rendered rows the gone one has been removed, leaving four. The default mode
		// lists three of them, Sequences lists two and Everything lists all four, as the menu
		// clicks below confirm.
		assertEquals(texts.toString(), 3, texts.size());
		assertTrue(texts.get(0), texts.get(0).startsWith("[1/3] "));
		assertTrue(texts.get(0), texts.get(0).endsWith("  (>a"));
		// Each row starts with its position and the count, as in [2/3], and a sequence frame adds
		// its frame number after that, as in #1.
		assertTrue(texts.get(1), texts.get(1).startsWith("[2/3] #1 "));
		assertEquals(Color.GREEN, textColor(view, 0));
		assertEquals(Color.BLUE, textColor(view, 1));
		assertEquals(Color.RED, textColor(view, 2));
		assertNotNull(((ImageView) view.getAdapter().getView(0, null, view).findViewById(R.id.icon)).getDrawable());
		// The gone row's image files were deleted in rows(), so opening the list has also deleted
		// its provider row.
		assertNull(MetaData.getRow(app.getContentResolver(), gone));
		Host.render(list, Host.output("history-list.png"));

		shadowOf(list).clickMenuItem(20); // Image Views / Sequences
		assertEquals(2, view.getAdapter().getCount());
		shadowOf(list).clickMenuItem(21); // Image Views / Everything
		assertEquals(4, view.getAdapter().getCount());

		// With the imageView preference set to Sequences, the camera screen's View entry passes
		// the literal sequence_only as the sequence name.
		preferences.edit().putString("imageView", "Sequences").commit();
		dorvetix camera = Robolectric.buildActivity(dorvetix.class).setup().get();
		shadowOf(camera).clickMenuItem(9);
		assertEquals("sequence_only", new String(shadowOf(camera).getNextStartedActivity().getByteArrayExtra("sequence_name")));
	}

	@Test
	public void anEmptyListShowsTheEmptyView() throws Exception {
		HistoryThumbNailListActivity list = openList();
		assertEquals(0, list.getListView().getAdapter().getCount());
		assertEquals(View.VISIBLE, list.findViewById(R.id.empty).getVisibility());
		assertEquals(View.GONE, list.getListView().getVisibility());
	}

	static AlertDialog dialog() {
		// Idling first lets any dialog show that was posted to the main looper run, so
		// getLatestDialog returns the dialog just opened rather than an older one.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses a row and picks an option of its dialog. */
	static void option(HistoryThumbNailListActivity list, int position, String option) {
		ListView view = list.getListView();
		// Calling the long-click listener directly skips touch handling, and the position is also
		// passed as the row id.
		view.getOnItemLongClickListener().onItemLongClick(view, null, position, position);
		AlertDialog options = dialog();
		assertEquals("Image Options", shadowOf(options).getTitle().toString());
		// Options are matched by their label, so these tests do not depend on the order of items
		// in the dialog.
		int index = java.util.Arrays.asList(shadowOf(options).getItems()).indexOf(option);
		shadowOf(options).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tappingARowPlaysItsAudioAndASequenceRowOpensThatSequence() throws Exception {
		rows();
		// The list is synchronized because the player is set up off the test thread, which is also
		// why the test waits for it below.
		List<org.robolectric.shadows.util.DataSource> played = java.util.Collections.synchronizedList(
				new ArrayList<org.robolectric.shadows.util.DataSource>());
		// Robolectric's MediaPlayer shadow needs media info for each data source it is given. This
		// provider records each source and reports a 1000 ms clip with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		HistoryThumbNailListActivity list = openList();
		shadowOf(list.getListView()).performItemClick(0);
		Fixtures.waitFor("the audio to play", 5000, () -> !played.isEmpty());
		assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(dorvetixUtil.getAudioPath(Fixtures.hdName(single))), played.get(0));
		// Tapping a non-sequence row only plays its audio and starts no activity.
		assertNull(shadowOf(list).getNextStartedActivity());

		// In the default mode row 2 is the GPS frame. Tapping it opens a new list limited to that
		// sequence, which holds only gps1.
		shadowOf(list.getListView()).performItemClick(2);
		Intent sequence = shadowOf(list).getNextStartedActivity();
		assertEquals(HistoryThumbNailListActivity.class.getName(), sequence.getComponent().getClassName());
		assertEquals(gpsSequence, new String(sequence.getByteArrayExtra("sequence_name")));
		assertEquals(1, open(sequence).getListView().getAdapter().getCount());
	}

	@Test
	public void viewShareAndDeleteFromTheOptions() throws Exception {
		rows();
		HistoryThumbNailListActivity list = openList();
		String hd = Fixtures.hdName(single);
		option(list, 0, "View");
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// View passes the row's stored HD image URI as the intent data, for another app to show.
		assertEquals(MetaData.getRow(app.getContentResolver(), single).hd_image_uri, view.getDataString());
		option(list, 0, "Share");
		// Share is wrapped in a chooser, and the ACTION_SEND intent itself is the chooser's
		// EXTRA_INTENT.
		Intent share = (Intent) shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(File.separator + hd));

		option(list, 0, "Delete");
		AlertDialog ask = dialog();
		assertEquals("Delete Image ?", shadowOf(ask).getTitle().toString());
		press(ask, DialogInterface.BUTTON_POSITIVE);
		// base is the HD name without its extension, which names the photo's XML and 3GP files.
		String base = hd.substring(0, hd.indexOf('.'));
		// A delete must remove every file kept for the photo: both image names, the four kinds of
		// thumbnail, its XML file and its audio file.
		for (File f : new File[] {Fixtures.file(Constants.PathImages, hd), Fixtures.file(Constants.PathImages, hd.substring(9)),
				Fixtures.file(Constants.PathThumbnails, hd), Fixtures.file(Constants.PathThumbnailsPortrait, hd),
				Fixtures.file(Constants.PathMapThumbnails, hd), Fixtures.file(Constants.PathContactThumbnails, hd),
				Fixtures.file(Constants.PathXML, base + ".xml"), Fixtures.file(Constants.PathAudio, base + ".3gp")}) {
			assertFalse(f.getPath(), f.exists());
		}
		assertNull(MetaData.getRow(app.getContentResolver(), single));
		// Deleting marks the contact sheets for rebuilding and starts a job of type single, the
		// same pair that the sheets' own rebuild menu item produces later.
		assertEquals("true", preferences.getString("recreate_contact_sheets", null));
		Intent job = shadowOf(app).getNextStartedService();
		assertEquals("single", new String(job.getByteArrayExtra("com.dorvetix.imageType")));
		// The default mode showed three rows, and one has been deleted, leaving two.
		assertEquals(2, list.getListView().getAdapter().getCount());

		// In Sequences mode a delete takes the whole sequence.
		shadowOf(list).clickMenuItem(20);
		// In Sequences mode row 0 is the time sequence, so both of its frames go while the GPS
		// frame stays.
		option(list, 0, "Delete");
		ask = dialog();
		assertEquals("Delete *ALL* Images ?", shadowOf(ask).getTitle().toString());
		press(ask, DialogInterface.BUTTON_POSITIVE);
		assertNull(MetaData.getRow(app.getContentResolver(), time1));
		assertNull(MetaData.getRow(app.getContentResolver(), time2));
		assertNotNull(MetaData.getRow(app.getContentResolver(), gps1));
	}

	@Test
	public void recordAudioAskBeforeOverwritingAndDeleteAudio() throws Exception {
		rows();
		HistoryThumbNailListActivity list = openList();
		// Row 1 is the first time frame, which has no audio yet, so recording starts at once with
		// no overwrite question.
		option(list, 1, "Record Audio");
		assertNotNull(list.ar);
		String path = shadowOf(list.ar.recorder).getOutputPath();
		// The recording goes to the audio path derived from the photo's HD name, the same path
		// that playback reads.
		assertEquals(new File(dorvetixUtil.getAudioPath(Fixtures.hdName(time1))).getPath(), path);
		AlertDialog stop = dialog();
		assertEquals("Stop", stop.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		press(stop, DialogInterface.BUTTON_POSITIVE);
		assertNull(list.ar);

		option(list, 0, "Record Audio");
		AlertDialog overwrite = dialog();
		assertEquals("Overwrite existing Audio Recording ?", shadowOf(overwrite).getTitle().toString());
		// Declining the overwrite starts no recording.
		press(overwrite, DialogInterface.BUTTON_NEGATIVE);
		assertNull(list.ar);

		option(list, 0, "Delete Audio");
		AlertDialog delete = dialog();
		assertEquals("Delete Audio Recording ?", shadowOf(delete).getTitle().toString());
		press(delete, DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(dorvetixUtil.getAudioPath(Fixtures.hdName(single))).exists());
	}

	@Test
	public void updateCommentStoresTheTextAndRerendersTheImage() throws Exception {
		rows();
		HistoryThumbNailListActivity list = openList();
		option(list, 0, "Update Comment");
		AlertDialog edit = dialog();
		EditText text = (EditText) shadowOf(edit).getView();
		// The editor opens with the row's current comment, which for this photo is the text it was
		// rendered with.
		assertEquals("<dorvetix/>", text.getText().toString());
		text.setText(" Greenwich ");
		// The text is trimmed before it is stored, so " Greenwich " is saved as Greenwich.
		press(edit, DialogInterface.BUTTON_POSITIVE);
		dorvetixMetaData row = MetaData.getRow(app.getContentResolver(), single);
		assertEquals("Greenwich", row.sequence_name);
		// After an update the image name equals the HD name, and a single job for this row id
		// re-renders the picture.
		assertEquals(row.image_file_name, row.hd_image_file_name);
		Intent job = shadowOf(app).getNextStartedService();
		assertEquals("single", new String(job.getByteArrayExtra("com.dorvetix.imageType")));
		assertEquals("" + single, new String(job.getByteArrayExtra("com.dorvetix.rowId")));
	}

	@Test
	public void menuActionsWithNothingSelectedGiveAMessageAndABeep() throws Exception {
		rows();
		HistoryThumbNailListActivity list = openList();
		// No row has been selected with a trackball or dpad, so each of these items toasts its
		// hint and plays a tone instead of acting.
		int[][] items = {{10, 0}, {11, 0}, {12, 0}, {14, 0}, {16, 0}};
		String[] messages = {"Use trackball/dpad to select image to delete...", "Use trackball/dpad to select image for Audio Recording...",
				"Use trackball/dpad to select image for Audio Recording...", "Use trackball/dpad to select image to share...",
				"Use trackball/dpad to select image comment to update..."};
		for (int i = 0; i < items.length; i++) {
			int tones = ShadowToneGenerator.getPlayedTones().size();
			shadowOf(list).clickMenuItem(items[i][0]);
			assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
			// Counting tones before each click checks that each item plays exactly one.
			assertEquals(tones + 1, ShadowToneGenerator.getPlayedTones().size());
		}
	}

	@Test
	public void historyMenuStartsEachScreenAndJob() throws Exception {
		rows();
		HistoryThumbNailListActivity list = openList();
		// Each entry holds a menu id, the screen that id starts, and the expected map_mode extra,
		// or null where map_mode is not checked.
		Object[][] screens = {{17, ContactThumbNailList.class, null}, {5, ImageMapActivityCombined.class, 1},
				{22, ImageMapActivityCombined.class, 0}, {13, SlideShow.class, null}};
		for (Object[] screen : screens) {
			// Each item is clicked on a freshly opened list, so the next started activity is that
			// item's intent alone.
			HistoryThumbNailListActivity fresh = openList();
			shadowOf(fresh).clickMenuItem((Integer) screen[0]);
			Intent intent = shadowOf(fresh).getNextStartedActivity();
			assertEquals(((Class<?>) screen[1]).getName(), intent.getComponent().getClassName());
			if (screen[2] != null) assertEquals(screen[2], intent.getIntExtra("map_mode", -1));
			// Only the contact sheet item passes everything as the sequence name, and the others
			// pass list_view.
			String expected = ((Integer) screen[0]) == 17 ? "everything" : "list_view";
			assertEquals(expected, new String(intent.getByteArrayExtra("sequence_name")));
		}
		// Item 15 starts a tour job. From the whole list its sequence name is NonSequence, and
		// from a sequence list it is that sequence's name.
		shadowOf(list).clickMenuItem(15);
		Intent tour = shadowOf(app).getNextStartedService();
		assertEquals("tour", new String(tour.getByteArrayExtra("com.dorvetix.imageType")));
		assertEquals("NonSequence", new String(tour.getByteArrayExtra("com.dorvetix.sequenceName")));
		HistoryThumbNailListActivity sequence = open(new Intent(app, HistoryThumbNailListActivity.class)
				.putExtra("sequence_name", gpsSequence.getBytes()));
		shadowOf(sequence).clickMenuItem(15);
		assertEquals(gpsSequence, new String(shadowOf(app).getNextStartedService().getByteArrayExtra("com.dorvetix.sequenceName")));

	}

	@Test
	public void scrollToTopAndBottom() throws Exception {
		// Twelve single photos give rows 0 to 11, and the list opens with row 11 visible. Item 23
		// scrolls to the top and item 24 back to the bottom.
		for (int i = 0; i < 12; i++) Fixtures.rendered("<dorvetix/>", 0, 51.5, -0.12, Fixtures.color(i));
		HistoryThumbNailListActivity list = openList();
		ListView view = list.getListView();
		assertEquals(11, view.getLastVisiblePosition());
		shadowOf(list).clickMenuItem(23);
		// The scroll takes effect only after the looper is idled and the list is laid out again,
		// so both happen before positions are read.
		shadowOf(Looper.getMainLooper()).idle();
		Host.layout(list);
		assertEquals(0, view.getFirstVisiblePosition());
		shadowOf(list).clickMenuItem(24);
		shadowOf(Looper.getMainLooper()).idle();
		Host.layout(list);
		assertEquals(11, view.getLastVisiblePosition());
	}

	/** 26 rendered photos and the two contact sheets each way that the service leaves for them. */
	List<Long> sheets() throws Exception {
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < 26; i++) ids.add(Fixtures.rendered("<dorvetix/>", 0, 51.5, -0.12, Fixtures.color(i)));
		for (int i = 0; i < 2; i++) {
			// 5x5 and 3x8 contact thumbnails, as CreateHDImage lays them out.
			int width = Fixtures.thumbnailWidth() / 5, height = Fixtures.thumbnailHeight(width);
			Fixtures.jpeg(Fixtures.file(Constants.PathContact, "contact_sheet_" + i + ".jpg"), 5 * width, 5 * height, Fixtures.color(i));
			Fixtures.jpeg(Fixtures.file(Constants.PathContactPortrait, "contact_sheet_" + i + ".jpg"), 3 * width, 8 * height, Fixtures.color(i));
		}
		return ids;
	}

	/**
	 * Kept so that a test can pause and resume the sheets screen it opened.
	 */
	org.robolectric.android.controller.ActivityController<ContactThumbNailList> sheetsController;

	ContactThumbNailList openSheets() throws Exception {
		HistoryThumbNailListActivity list = openList();
		shadowOf(list).clickMenuItem(17);
		sheetsController = Robolectric.buildActivity(ContactThumbNailList.class, shadowOf(list).getNextStartedActivity()).setup();
		ContactThumbNailList sheets = sheetsController.get();
		Host.layout(sheets);
		readable(sheets.getListView());
		return sheets;
	}

	static int[] ids(List<Long> ids, int from, int to) {
		// Copies ids from index from up to but not including to, as ints, the form of the sequence
		// extra. For example, ids(ids, 25, 26) gives only the 26th photo.
		int[] range = new int[to - from];
		for (int i = from; i < to; i++) range[i - from] = ids.get(i).intValue();
		return range;
	}

	@Test
	public void contactSheetsListOneRowPerSheetAndOpenTheirRows() throws Exception {
		List<Long> ids = sheets();
		ContactThumbNailList sheets = openSheets();
		// With 26 photos at 25 per landscape sheet, the first sheet holds photos 1 to 25 and the
		// second holds only photo 26, yet it is labelled with its full range.
		assertEquals(java.util.Arrays.asList("[1/25]", "[26/50]"), texts(sheets.getListView()));
		Host.render(sheets, Host.output("contact-sheets.png"));
		// A third sheet is made while the list is away; back, the list shows it.
		sheetsController.pause();
		Fixtures.jpeg(Fixtures.file(Constants.PathContact, "contact_sheet_2.jpg"), 100, 60, Fixtures.color(2));
		sheetsController.resume();
		Host.layout(sheets);
		// The list rereads the sheets on resume, so the file added while it was paused makes a
		// third row.
		assertEquals(3, sheets.getListView().getCount());
		shadowOf(sheets.getListView()).performItemClick(1);
		Intent rows = shadowOf(sheets).getNextStartedActivity();
		assertEquals(HistoryThumbNailListActivity.class.getName(), rows.getComponent().getClassName());
		// Tapping the second sheet opens a history list of the photo ids on it, here only the 26th
		// photo.
		assertTrue(java.util.Arrays.equals(ids(ids, 25, 26), rows.getIntArrayExtra("sequence")));
		assertEquals(1, open(rows).getListView().getAdapter().getCount());

		shadowOf(sheets).clickMenuItem(4);
		assertEquals("true", preferences.getString("recreate_contact_sheets", null));
		Intent rebuild = shadowOf(app).getNextStartedService();
		assertEquals("single", new String(rebuild.getByteArrayExtra("com.dorvetix.imageType")));
		shadowOf(sheets).clickMenuItem(2);
		Intent map = shadowOf(sheets).getNextStartedActivity();
		assertEquals(ImageMapActivityCombined.class.getName(), map.getComponent().getClassName());
		assertEquals(0, map.getIntExtra("map_mode", -1));
		shadowOf(sheets).clickMenuItem(3);
		Intent show = shadowOf(sheets).getNextStartedActivity();
		assertEquals(SlideShow.class.getName(), show.getComponent().getClassName());
		assertEquals("everything", new String(show.getByteArrayExtra("sequence_name")));
	}

	@Test
	@Config(qualifiers = "port")
	public void inPortraitASheetHolds24Rows() throws Exception {
		List<Long> ids = sheets();
		ContactThumbNailList sheets = openSheets();
		// At 24 per portrait sheet the second sheet starts at photo 25, so its list holds photos
		// 25 and 26.
		assertEquals(java.util.Arrays.asList("[1/24]", "[25/48]"), texts(sheets.getListView()));
		Host.render(sheets, Host.output("contact-sheets-portrait.png"));
		shadowOf(sheets.getListView()).performItemClick(1);
		Intent rows = shadowOf(sheets).getNextStartedActivity();
		assertTrue(java.util.Arrays.equals(ids(ids, 24, 26), rows.getIntArrayExtra("sequence")));
		Host.render(open(rows), Host.output("history-list-portrait.png"));
	}
}
