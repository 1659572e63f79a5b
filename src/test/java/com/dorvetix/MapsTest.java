/*
 * Robolectric tests that drive the app's map screens through menu clicks, touches and key presses,
 * then check what the screens show and which intents they start. setUp renders three nearby photos
 * through Fixtures, each as its own provider row. Each test then opens either the thumbnail map
 * from the camera screen or the photo map from the history list. start records every activity
 * controller so that tearDown can pause them all and wait until no thread is still inside the
 * slide-show view, audio playback or map classes. The input helpers idle the main looper after
 * each event, so posted work has run before the assertions read state.
 */
package com.dorvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.dorvetix.host.Host;
import com.google.android.maps.GeoPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The thumbnail map, the photo map and adjusting a photo's map location. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {
	/**
	 * The Robolectric application, cast to dorvetixApplication where a test reads its thumbNails
	 * array.
	 */
	Application app;
	/**
	 * Row ids of the three rendered photos in insertion order, so ids.get(2) is the last photo, at
	 * 51.4830, -0.0060.
	 */
	List<Long> ids = new ArrayList<Long>();
	/**
	 * Every controller that start builds, kept so that tearDown can pause each one before it waits
	 * for their threads.
	 */
	List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		Fixtures.folders();
		app = RuntimeEnvironment.getApplication();
		// Stored as a string, as the app reads it. A short slide-show delay lets the photo-map
		// test see the second image within its 5 s wait.
		Fixtures.preferences().edit().putString("SlideShowDelay", "1").commit();
		// Same sequence and number for all three photos, each 10 s after the one before and a few
		// hundred metres apart, so at zoom 12 they fall under one tapped marker.
		ids.add(Fixtures.rendered("<dorvetix/>", 0, 51.4800, -0.0100, Fixtures.color(0)));
		ids.add(Fixtures.rendered("<dorvetix/>", 0, 51.4810, -0.0085, Fixtures.color(1)));
		ids.add(Fixtures.rendered("<dorvetix/>", 0, 51.4830, -0.0060, Fixtures.color(2)));
	}

	@After
	public void tearDown() throws InterruptedException {
		// Pausing comes first so each activity can stop its threads. The wait then polls all stack
		// traces, and a thread still inside one of these classes after 5 s fails the test rather
		// than running into the next one.
		for (ActivityController<?> controller : controllers) controller.pause();
		Fixtures.waitFor("the map's threads", 5000, () -> !Fixtures.threadsIn("com.dorvetix.LapDissolveImageView", "com.dorvetix.AsyncAudioPlayback", "com.dorvetix.ImageMapActivityCombined"));
	}

	<T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume, and the idle then runs
		// whatever those callbacks posted.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** The thumbnail map, opened from the camera screen's menu "Map View". */
	ImageMapActivityCombined thumbnailMap() throws Exception {
		dorvetix camera = start(dorvetix.class, new Intent(app, dorvetix.class));
		// Menu item 5 on the camera screen starts the map, and the intent it builds carries
		// map_mode 0.
		shadowOf(camera).clickMenuItem(5);
		Intent intent = shadowOf(camera).getNextStartedActivity();
		assertEquals(0, intent.getIntExtra("map_mode", -1));
		ImageMapActivityCombined map = start(ImageMapActivityCombined.class, intent);
		// The map's thumbnails arrive asynchronously; waiting for slot 2, the third photo's, keeps
		// marker assertions from running before it is filled.
		Fixtures.waitFor("the map thumbnails", 5000, () -> ((dorvetixApplication) app).thumbNails[2] != null);
		return map;
	}

	/** The photo map, opened from the history list's menu "Photo Maps". */
	ImageMapActivityCombined photoMap() throws Exception {
		HistoryThumbNailListActivity list = start(HistoryThumbNailListActivity.class,
				new Intent(app, HistoryThumbNailListActivity.class).putExtra("sequence_name", "list_view".getBytes()));
		shadowOf(list).clickMenuItem(5);
		return start(ImageMapActivityCombined.class, shadowOf(list).getNextStartedActivity());
	}

	static void touch(Activity activity, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A single event with no matching down or up, so a test can see what one action alone
		// starts.
		activity.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(Activity activity, float x, float y) {
		// Apart from the last tap, so that two taps are no double tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Down and up share one down time, with the up 50 ms later, so the pair reads as a short
		// tap and not a long press.
		long now = SystemClock.uptimeMillis();
		activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void key(Activity activity, int code) {
		// Only onKeyDown is sent; no key-up follows.
		activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Where the app's hit test looks for a marker: its map pixel, 48 px lower on the screen. */
	static Point markerTap(ImageMapActivityCombined map, int index) {
		Point p = map.map.getProjection().toPixels(map.gpsLocations[index], null);
		// For example, a marker projected to (240, 300) is tapped at (240, 348).
		p.y += 48;
		return p;
	}

	static boolean near(GeoPoint a, GeoPoint b) {
		// Within 20 E6 units (20 millionths of a degree, about 2 m of latitude) on both axes,
		// which absorbs rounding in projection and centring.
		return Math.abs(a.getLatitudeE6() - b.getLatitudeE6()) < 20 && Math.abs(a.getLongitudeE6() - b.getLongitudeE6()) < 20;
	}

	@Test
	public void thumbnailMapMarksEveryRowPansZoomsAndOpensThePhotoMapOfATappedMarker() throws Exception {
		ImageMapActivityCombined map = thumbnailMap();
		// The thumbnail map opens centred on the last rendered photo.
		assertTrue(near(map.gpsLocations[2], map.map.getMapCenter()));
		Host.render(map, Host.output("thumbnail-map.png"));

		GeoPoint before = map.map.getMapCenter();
		long now = SystemClock.uptimeMillis();
		// Dragging 100 px to the left shifts the view east, so the centre's longitude grows.
		map.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 300, 0));
		map.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 150, 300, 0));
		map.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100, 300, 0));
		assertTrue(map.map.getMapCenter().getLongitudeE6() > before.getLongitudeE6());

		int zoom = map.map.getZoomLevel();
		// A tap 5 px inside the bottom-left corner zooms out one level, and one inside the
		// bottom-right corner zooms back in.
		tap(map, 5, map.screenH - 5);
		assertEquals(zoom - 1, map.map.getZoomLevel());
		tap(map, map.screenW - 5, map.screenH - 5);
		assertEquals(zoom, map.map.getZoomLevel());

		// A tap just outside a marker's hit box opens nothing; one inside opens its photo map.
		Point marker = markerTap(map, 2);
		tap(map, marker.x + 60, marker.y);
		assertEquals(View.GONE, map.ll_1.getVisibility());
		tap(map, marker.x + 40, marker.y + 20);
		assertEquals(View.VISIBLE, map.ll_1.getVisibility());
		// A tapped marker's photo map holds that marker's row only, here the third photo's.
		assertEquals(1, map.ldiv.getImageCount());
		assertEquals((long) ids.get(2), map.ldiv.getCurrentImageMetaData().row_id);
	}

	@Test
	@Config(qualifiers = "land")
	public void inLandscapeATappedMarkerOpensASlideShowOfItsRows() throws Exception {
		ImageMapActivityCombined map = thumbnailMap();
		// At zoom 12 the three photos lie close together on screen, so tapping marker 1 hands all
		// three rows to the slide show.
		map.map.getController().setZoom(12);
		shadowOf(Looper.getMainLooper()).idle();
		Point marker = markerTap(map, 1);
		tap(map, marker.x, marker.y);
		Intent show = shadowOf(map).getNextStartedActivity();
		assertEquals(SlideShow.class.getName(), show.getComponent().getClassName());
		int[] rows = show.getIntArrayExtra("sequence");
		assertEquals(3, rows.length);
	}

	@Test
	public void photoMapFollowsTheSlideShowAndOpensImageMapsAndStreetView() throws Exception {
		ImageMapActivityCombined map = photoMap();
		// The slide show's thread moves the index first, then sets the title that the map posts.
		Fixtures.waitFor("the second image's title", 5000, () -> map.titleText.equals("Map View # 2 / 3"));
		// One more second of idling lets the posted title reach the activity. The index is then
		// read rather than assumed, since the slide show may have moved on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		int shown = map.ldiv.getIndex();
		assertEquals("Map View # " + (shown + 1) + " / 3", map.getTitle().toString());
		assertTrue(near(map.gpsLocations[shown], map.map.getMapCenter()));
		Host.render(map, Host.output("photo-map.png"));

		touch(map, MotionEvent.ACTION_UP, 100, 20);
		Intent image = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, image.getAction());
		assertTrue(image.getDataString().startsWith("content://media/external/images/media/"));

		// A touch-up 60 px below the middle opens a geo URI at zoom 17 for the shown photo, whose
		// coordinates all lie near 51.48, -0.00.
		touch(map, MotionEvent.ACTION_UP, 100, map.screenH / 2 + 60);
		Intent geo = shadowOf(map).getNextStartedActivity();
		assertTrue(geo.getDataString(), geo.getDataString().matches("geo:51\\.48[0-9]*,-0\\.00[0-9]*\\?z=17"));

		long now = SystemClock.uptimeMillis();
		// Holding the touch down at the same point for a second, with no up, starts Street View.
		// The later up must start nothing more.
		map.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, map.screenH / 2 + 60, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent street = shadowOf(map).getNextStartedActivity();
		assertTrue(street.getDataString(), street.getDataString().matches(
				"google\\.streetview:cbll=51\\.48[0-9]*,-0\\.00[0-9]*&cbp=1,210,,-20\\.0,1&mz=20"));
		map.onTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 100, map.screenH / 2 + 60, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(map).getNextStartedActivity());

		assertFalse(map.map.isSatellite());
		// Menu item 3 turns on satellite view and item 4 street view.
		shadowOf(map).clickMenuItem(3);
		assertTrue(map.map.isSatellite());
		shadowOf(map).clickMenuItem(4);
		assertTrue(map.map.isStreetView());

		// On the photo map BACK finishes the activity, unlike on the thumbnail map, where it only
		// hides the photo panel.
		key(map, KeyEvent.KEYCODE_BACK);
		assertTrue(map.isFinishing());
	}

	@Test
	public void backAndDpadCentreSwitchModesOfAThumbnailMap() throws Exception {
		ImageMapActivityCombined map = thumbnailMap();
		// DPAD_CENTER shows the photo panel ll_1, and BACK hides it again without finishing the
		// activity.
		key(map, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(View.VISIBLE, map.ll_1.getVisibility());
		key(map, KeyEvent.KEYCODE_BACK);
		assertEquals(View.GONE, map.ll_1.getVisibility());
		assertFalse(map.isFinishing());
	}

	@Test
	public void adjustMapLocationMovesThePointAndUpdatesTheRowOnAccept() throws Exception {
		ImageMapActivityCombined map = photoMap();
		// Menu item 2 starts AdjustMapPosition, passing the shown row's latitude as the bytes of
		// its decimal string.
		shadowOf(map).clickMenuItem(2);
		Intent adjustIntent = shadowOf(map).getNextStartedActivity();
		assertEquals(AdjustMapPosition.class.getName(), adjustIntent.getComponent().getClassName());
		dorvetixMetaDataSummary shown = map.imds;
		assertEquals(shown.gps_latitude + "", new String(adjustIntent.getByteArrayExtra("gpsLatitude")));

		AdjustMapPosition adjust = start(AdjustMapPosition.class, adjustIntent);
		GeoPoint start = adjust.gpsLocation;
		// DPAD left lowers the longitude and DPAD up raises the latitude. A touch three quarters
		// across, at half height, moves the point east.
		key(adjust, KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue(adjust.gpsLocation.getLongitudeE6() < start.getLongitudeE6());
		key(adjust, KeyEvent.KEYCODE_DPAD_UP);
		assertTrue(adjust.gpsLocation.getLatitudeE6() > start.getLatitudeE6());
		GeoPoint beforeTap = adjust.gpsLocation;
		touch(adjust, MotionEvent.ACTION_DOWN, adjust.screenWidth / 4 * 3, adjust.screenHeight / 2);
		assertTrue(adjust.gpsLocation.getLongitudeE6() > beforeTap.getLongitudeE6());

		// Menu.FIRST + 1 puts the point back at its starting location, checked here by latitude.
		shadowOf(adjust).clickMenuItem(android.view.Menu.FIRST + 1);
		assertEquals(start.getLatitudeE6(), adjust.gpsLocation.getLatitudeE6());
		key(adjust, KeyEvent.KEYCODE_DPAD_UP);
		GeoPoint moved = adjust.gpsLocation;
		// DPAD_CENTER accepts the point: the activity finishes with RESULT_OK and returns the
		// moved latitude in degrees (E6 / 1E6) as a string.
		key(adjust, KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(adjust.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(adjust).getResultCode());
		Intent accepted = shadowOf(adjust).getResultIntent();
		assertEquals("" + moved.getLatitudeE6() / 1E6, new String(accepted.getByteArrayExtra("gpsLatitude")));
		// Pausing the adjust activity saves its zoom to the preferences as zoomValue.
		controllers.get(controllers.size() - 1).pause();
		assertEquals(19, Fixtures.preferences().getInt("zoomValue", -1));

		// Handing the accepted result to the map writes the new latitude to the row and sets
		// hd_image_file_name to image_file_name. It also starts a service with imageType "single"
		// and the row id as bytes.
		shadowOf(map).receiveResult(adjustIntent, Activity.RESULT_OK, accepted);
		dorvetixMetaData row = MetaData.getRow(app.getContentResolver(), shown.row_id);
		assertEquals(moved.getLatitudeE6() / 1E6, row.gps_latitude, 0.000001);
		assertEquals(row.image_file_name, row.hd_image_file_name);
		Intent job = shadowOf(app).getNextStartedService();
		assertEquals("single", new String(job.getByteArrayExtra("com.dorvetix.imageType")));
		assertEquals("" + shown.row_id, new String(job.getByteArrayExtra("com.dorvetix.rowId")));
	}

	@Test
	public void backFromAdjustMapLocationLeavesTheRowUnchanged() throws Exception {
		ImageMapActivityCombined map = photoMap();
		shadowOf(map).clickMenuItem(2);
		Intent adjustIntent = shadowOf(map).getNextStartedActivity();
		long row = map.imds.row_id;
		String latitude = MetaData.getRow(app.getContentResolver(), row).gps_latitude + "";
		AdjustMapPosition adjust = start(AdjustMapPosition.class, adjustIntent);
		key(adjust, KeyEvent.KEYCODE_DPAD_UP);
		// BACK returns the original latitude even though DPAD up moved the point, so feeding that
		// result to the map leaves the row as it was and starts no service.
		key(adjust, KeyEvent.KEYCODE_BACK);
		Intent back = shadowOf(adjust).getResultIntent();
		assertEquals(latitude, new String(back.getByteArrayExtra("gpsLatitude")));
		shadowOf(map).receiveResult(adjustIntent, Activity.RESULT_OK, back);
		assertEquals(latitude, MetaData.getRow(app.getContentResolver(), row).gps_latitude + "");
		assertEquals(null, shadowOf(app).getNextStartedService());
	}
}
