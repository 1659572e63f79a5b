/*
 * Drives the camera screen in landscape through touches, keys, menu items, sensor readings and
 * location fixes. It checks what each capture leaves: the JPEG, the provider row, the XML file and
 * the HDImageService job. Photos are saved on a plain background thread, so each action goes
 * through awaitPhotoThreads. idle runs the main looper one task at a time and waits for any save
 * thread a task started before running the next. rows() reads the provider, jobs() drains started
 * services into a list kept for the whole test, and tearDown stops continuous capture and waits
 * for the capture threads so that none runs into the next test.
 */
package com.dorvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dorvetix.host.Host;
import com.dorvetix.host.HostCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The overlay and every way of taking pictures on the camera screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class CaptureTest {
	Application app;
	dorvetix activity;
	Preview preview;
	HostCamera camera;
	File root;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		// focusSucceeds is static and some tests turn it off, so each setUp turns it back on.
		HostCamera.focusSucceeds = true;
		app = RuntimeEnvironment.getApplication();
		root = Environment.getExternalStorageDirectory();
		// A 1 s interval and a 50 m distance keep the time and GPS sequences quick: frames come
		// within the waits below, and a move of about 100 m is enough for a second GPS frame.
		Fixtures.preferences().edit().putString("SequenceTimeInterval", "1")
				.putString("SequenceGPSDistance", "50").commit();
	}

	void start() throws Exception {
		activity = Robolectric.buildActivity(dorvetix.class).setup().get();
		Host.createSurfaces(activity);
		preview = (Preview) Fixtures.getField(activity, "mPreview");
		camera = (HostCamera) Shadow.extract(preview.mCamera);
		// The provider makes its database on first use; a query makes it before any save thread
		// inserts, as the photo list would.
		assertEquals(0, rows().size());
	}

	/** Stops capture and lets its threads finish, so that none reaches the next test. */
	@After
	public void tearDown() throws InterruptedException {
		if (preview != null) preview.stopContinuousSnapShot();
		// Waits up to 15 s, idling the looper between checks, because a sequence in progress may
		// still be posting and saving frames.
		waitFor("the capture threads", 15000, () -> !Fixtures.threadsIn("com.dorvetix.Preview", "com.dorvetix.Continuous", "com.dorvetix.TimerSnap"));
	}



	/**
	 * Does one thing on the main thread, then waits for the photo save threads that it started,
	 * and tells whether it started one. A photo beeps on the main thread (its shutter) and again
	 * on its save thread, and the host's record of played tones takes one beep at a time, so no
	 * beep may overlap a save thread's.
	 */
	static boolean awaitPhotoThreads(Runnable action) throws InterruptedException {
		// A snapshot of the live threads taken before the action, so only the threads the action
		// started are joined.
		java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
		action.run();
		boolean started = false;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// The save thread of Preview.saveImageMetaData is the app's only plain Thread, and it
			// keeps the default name; Java2D's own threads, started as the host camera encodes a
			// JPEG, are named.
			if (thread.getClass() != Thread.class || !thread.getName().startsWith("Thread-") || before.contains(thread)) continue;
			started = true;
			// Each save thread gets up to 10 s, and the assertion fails if it is still running
			// after that.
			thread.join(10000);
			assertFalse("a photo's save thread still runs", thread.isAlive());
		}
		return started;
	}

	/**
	 * Runs the main looper's due tasks one at a time, each after the photo threads of the last,
	 * until none is due or one has taken a photo (a sequence may have posted its next one).
	 */
	void idle() throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		boolean photo = false;
		while (!photo && !main.isIdle()) photo = awaitPhotoThreads(main::runOneTask);
	}

	void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
		// The condition is checked between idles, so posted work such as toasts, saves and started
		// jobs happens while the test waits.
		Fixtures.waitFor(what, millis, this::idle, condition);
	}

	void touch(float x, float y) throws InterruptedException {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		awaitPhotoThreads(() -> activity.onTouchEvent(down));
		idle();
	}

	void key(int code) throws InterruptedException {
		awaitPhotoThreads(() -> activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
		idle();
	}

	/** Rows of the provider as {image_file_name, sequence_name, sequence_number, gps_latitude, orientation_x}. */
	List<String[]> rows() {
		List<String[]> rows = new ArrayList<String[]>();
		// Besides the five columns named above, each entry also holds row_id at index 5, which the
		// capture test matches against a job's rowId.
		Cursor c = app.getContentResolver().query(Provider.CONTENT_URI, null, null, null, null);
		if (c == null) return rows;
		while (c.moveToNext()) {
			rows.add(new String[] {c.getString(c.getColumnIndex("image_file_name")), c.getString(c.getColumnIndex("sequence_name")),
					c.getString(c.getColumnIndex("sequence_number")), c.getString(c.getColumnIndex("gps_latitude")),
					c.getString(c.getColumnIndex("orientation_x")), c.getString(c.getColumnIndex("row_id"))});
		}
		c.close();
		return rows;
	}

	/**
	 * The shadow hands out each started service only once, so jobs are kept here and each jobs()
	 * call filters the whole history.
	 */
	final List<Intent> jobs = new ArrayList<Intent>();

	/** The HDImageService jobs started so far of one type. */
	List<Intent> jobs(String type) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) jobs.add(intent);
		List<Intent> ofType = new ArrayList<Intent>();
		for (Intent job : jobs) {
			// Any started service other than HDImageService fails the test here.
			assertEquals(HDImageService.class.getName(), job.getComponent().getClassName());
			if (extra(job, "com.dorvetix.imageType").equals(type)) ofType.add(job);
		}
		return ofType;
	}

	static String extra(Intent intent, String name) {
		return new String(intent.getByteArrayExtra(name));
	}

	void sendOrientation(float azimuth, float roll, float pitch) throws InterruptedException {
		Host.sense(azimuth, roll, pitch);
		idle();
	}

	void moveTo(double latitude, double longitude) throws InterruptedException {
		fix(LocationManager.GPS_PROVIDER, latitude, longitude, 0);
	}

	void fix(String provider, double latitude, double longitude, long ageMillis) throws InterruptedException {
		// A GPS delivers at most one fix each 500 ms of its clock, the network one each 6 s.
		awaitPhotoThreads(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7)));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		android.location.Location location = Host.fix(provider, latitude, longitude);
		// ageMillis moves the fix's time back, which lets a test make a GPS fix older than a
		// network fix.
		location.setTime(location.getTime() - ageMillis);
		shadowOf(lm).simulateLocation(location);
		idle();
	}

	@Test
	public void overlayShowsSensorReadingsAndTheGpsFix() throws Exception {
		start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		moveTo(51.5007, -0.1246);
		sendOrientation(120f, -20f, 40f);
		assertTrue(activity.ov.location, activity.ov.location.startsWith("N51.5007"));
		assertEquals(120f, activity.ov.compass, 0.01f);
		assertEquals(40f, activity.ov.pitch, 0.01f);
		assertEquals(340f, activity.ov.roll, 0.01f);
		Host.render(activity, Host.output("camera-overlay.png"));
	}

	@Test
	public void theOverlayDrawsOnNewerAndroidInItsRingAndLeavesTheCanvasAsItFoundIt() throws Exception {
		start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		java.lang.reflect.Field version = android.graphics.Canvas.class.getDeclaredField("sCompatibilityVersion");
		java.lang.reflect.Method setVersion = android.graphics.Canvas.class.getDeclaredMethod("setCompatibilityVersion", int.class);
		version.setAccessible(true);
		setVersion.setAccessible(true);
		int before = version.getInt(null);
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(activity.screenWidth, activity.screenHeight, android.graphics.Bitmap.Config.ARGB_8888);
		android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
		try {
			// Android 9 and later refuse the clip ops that only older versions took.
			setVersion.invoke(null, 28);
			activity.ov.draw(canvas);
		} finally {
			setVersion.invoke(null, before);
		}
		// The attitude indicator fills the ring from 90 to 106 px around the centre, which keeps
		// only the faint heading circle.
		int x = activity.screenWidth / 2, y = activity.screenHeight / 2 - 24;
		// The point 30,30 px off the centre is about 42 px out, inside the ring, and stays faint.
		// The point 69,69 px off is about 98 px out, within the 90 to 106 ring, and is drawn.
		assertTrue(android.graphics.Color.alpha(bitmap.getPixel(x + 30, y + 30)) < 64);
		assertTrue(android.graphics.Color.alpha(bitmap.getPixel(x + 69, y + 69)) > 100);
		// What is drawn after the overlay shows everywhere.
		canvas.drawColor(android.graphics.Color.RED);
		// If the overlay had left a clip or a transform on the canvas, the red fill would not
		// reach the centre pixel.
		assertEquals(android.graphics.Color.RED, bitmap.getPixel(activity.screenWidth / 2, activity.screenHeight / 2));
	}

	@Test
	public void locationStringsKeepWholeSecondsAndTheActualFixIsNotShifted() throws Exception {
		start();
		// 51.5 and -0.25 are whole seconds: 51:30:0 and -0:15:0.
		GPS gps = new GPS(app, 100);
		gps.onLocationChanged(Host.fix(LocationManager.GPS_PROVIDER, 51.5, -0.25));
		assertEquals(51.5, gps.getActualGPSLocation().getLatitude(), 0);
		assertEquals(-0.25, gps.getActualGPSLocation().getLongitude(), 0);
		assertTrue(gps.getGPSLocation().getLatitude() != 51.5);
		GPS exact = new GPS(app, 0);
		exact.onLocationChanged(Host.fix(LocationManager.GPS_PROVIDER, 51.5, -0.25));
		assertTrue(exact.getGPSLocationString(), exact.getGPSLocationString().startsWith("N51:30:0 E-0:15:0 A46"));
		NetworkLocation network = new NetworkLocation(app, 0);
		network.onLocationChanged(Host.fix(LocationManager.NETWORK_PROVIDER, 51.5, -0.25));
		assertEquals("n51:30:0 e-0:15:0", network.getNetworkLocationString());
	}

	@Test
	public void aServerDiedErrorDuringAShotReopensTheCameraAndTheNextShotIsSaved() throws Exception {
		start();
		android.hardware.Camera failed = preview.mCamera;
		// The shot waits for its focus when the camera's server dies.
		awaitPhotoThreads(() -> activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, activity.screenWidth / 2f, 10, 0)));
		// 100 is Camera.CAMERA_ERROR_SERVER_DIED. The preview opens a new camera in place of the
		// dead one and starts previewing again.
		preview.onError(100, failed);
		assertTrue(preview.mCamera != failed);
		assertTrue(shadowOf(preview.mCamera).isPreviewing());
		idle();
		touch(activity.screenWidth / 2f, 10);
		waitFor("the next photo's row", 5000, () -> rows().size() == 1);
	}

	@Test
	public void aSnapWithNoCameraLeavesTheGateOpen() throws Exception {
		start();
		android.hardware.Camera opened = preview.mCamera;
		// With no camera the snap does nothing, but it must not keep its gate closed, so the next
		// touch with the camera restored takes exactly one picture.
		preview.mCamera = null;
		touch(activity.screenWidth / 2f, 10);
		preview.mCamera = opened;
		touch(activity.screenWidth / 2f, 10);
		assertEquals(1, camera.picturesTaken);
	}

	@Test
	public void touchDpadCentreAndCameraKeyEachTakeAPhotoWithItsRowXmlAndHdJob() throws Exception {
		start();
		moveTo(51.5007, -0.1246);
		sendOrientation(200f, 5f, 30f);
		// Each key waits for its photo's HD job, sent after the photo's last beep.
		touch(activity.screenWidth / 2f, 10);
		waitFor("first photo and HD job", 5000, () -> rows().size() == 1 && jobs("single").size() == 1);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		waitFor("second photo and HD job", 5000, () -> rows().size() == 2 && jobs("single").size() == 2);
		key(KeyEvent.KEYCODE_CAMERA);
		waitFor("third photo and HD job", 5000, () -> rows().size() == 3 && jobs("single").size() == 3);
		// Jobs can arrive in any order, so their row ids are compared as a set.
		java.util.Set<String> jobRows = new java.util.HashSet<String>();
		for (Intent job : jobs("single")) jobRows.add(extra(job, "com.dorvetix.rowId"));

		List<String[]> rows = rows();
		for (int i = 0; i < 3; i++) {
			String[] row = rows.get(i);
			File jpeg = new File(root, Constants.PathImages + File.separator + row[0]);
			assertTrue(jpeg.length() > 0);
			byte[] head = java.nio.file.Files.readAllBytes(jpeg.toPath());
			// 0xFF 0xD8 is the JPEG start-of-image marker.
			assertEquals((byte) 0xFF, head[0]);
			assertEquals((byte) 0xD8, head[1]);
			String name = row[0].substring(0, row[0].length() - 4);
			String xml = new String(java.nio.file.Files.readAllBytes(
					new File(root, Constants.PathXML + File.separator + "dorvetix_" + name + ".xml").toPath()));
			assertTrue(xml, xml.contains(row[0]));
			// Single shots have sequence number 0, the latitude of the last fix, and the azimuth
			// 200 sent above stored as orientation_x.
			assertEquals("0", row[2]);
			assertTrue(row[3], row[3].startsWith("51.5007"));
			assertEquals("200.0", row[4]);
			assertTrue(jobRows.contains(row[5]));
		}
		// Image names give the capture time down to milliseconds, as four-digit year, month and
		// day, then hour, minute, second and three digits of milliseconds.
		assertTrue(rows.get(0)[0], rows.get(0)[0].matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_\\d{3}\\.jpg"));
	}

	@Test
	public void aFailedFocusTakesNoPictureAndBeeps() throws Exception {
		start();
		HostCamera.focusSucceeds = false;
		int tones = ShadowToneGenerator.getPlayedTones().size();
		touch(activity.screenWidth / 2f, 10);
		assertEquals(0, camera.picturesTaken);
		assertTrue(ShadowToneGenerator.getPlayedTones().size() > tones);
		// The gate reopens, so the next snap goes through.
		HostCamera.focusSucceeds = true;
		touch(activity.screenWidth / 2f, 10);
		assertEquals(1, camera.picturesTaken);
	}

	@Test
	public void rightThirdSnapsWithoutFocusAndLeftThirdOnlyFocuses() throws Exception {
		start();
		HostCamera.focusSucceeds = false;
		// The right edge snaps without focusing, so it takes a picture even while focus fails. The
		// left edge only focuses and afterwards leaves bFocusOnly false.
		touch(activity.screenWidth - 5, 10);
		assertEquals(1, camera.picturesTaken);
		waitFor("the photo row", 5000, () -> rows().size() == 1);
		touch(5, 10);
		assertEquals(1, camera.picturesTaken);
		assertFalse(preview.bFocusOnly);
	}

	@Test
	public void zoomStaysWithinZeroAndMaxZoom() throws Exception {
		start();
		key(KeyEvent.KEYCODE_DPAD_UP);
		// Up at zoom 0 stays at 0. Each down adds one, and MAX_ZOOM + 2 presses stop at MAX_ZOOM,
		// which is set on the camera and stored in the zoom preference. A touch in the bottom left
		// corner then takes one off, and one in the bottom right corner adds it back.
		assertEquals(0, preview.getZoom());
		for (int i = 0; i < HostCamera.MAX_ZOOM + 2; i++) key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(HostCamera.MAX_ZOOM, preview.getZoom());
		assertEquals(HostCamera.MAX_ZOOM, preview.mCamera.getParameters().getInt("zoom"));
		assertEquals("" + HostCamera.MAX_ZOOM, Fixtures.preferences().getString("zoom", null));
		touch(5, activity.screenHeight - 5);
		assertEquals(HostCamera.MAX_ZOOM - 1, preview.getZoom());
		touch(activity.screenWidth - 5, activity.screenHeight - 5);
		assertEquals(HostCamera.MAX_ZOOM, preview.getZoom());
	}

	@Test
	public void timerSnapsAfterTenSeconds() throws Exception {
		start();
		shadowOf(activity).clickMenuItem(6);
		// Eight seconds in, no picture has been taken yet; the wait that follows allows up to
		// about 13 s in all for the 10 s timer.
		Thread.sleep(8000);
		idle();
		assertEquals(0, camera.picturesTaken);
		waitFor("the timer's photo", 5000, () -> camera.picturesTaken == 1);
	}

	@Test
	public void timeIntervalSequenceNumbersItsFramesAndSendsOneSequenceJob() throws Exception {
		start();
		// Menu item 1 starts the time sequence, and the C key later stops it, which sends the
		// single sequence job.
		shadowOf(activity).clickMenuItem(1);
		waitFor("two frames", 12000, () -> rows().size() >= 2);
		key(KeyEvent.KEYCODE_C);
		waitFor("the sequence job", 5000, () -> jobs("sequence").size() == 1);
		String sequence = extra(jobs("sequence").get(0), "com.dorvetix.sequenceName");
		assertTrue(sequence, sequence.startsWith("dorvetix_" + Host.DEVICE_ID + "_time_"));
		int number = 0;
		for (String[] row : rows()) {
			// The sequence's frames are numbered from 1 in row order, with no gaps.
			if (row[1].equals(sequence)) assertEquals(++number, Integer.parseInt(row[2]));
		}
		assertTrue(number >= 2);
	}

	@Test
	public void gpsSequenceWaitsForAFreshFixAndSnapsOnDistance() throws Exception {
		Fixtures.preferences().edit().putString("sequenceSpinner", "GPS Distance").commit();
		// The last fix is stale: the sequence waits for GPS.
		android.location.Location stale = Host.fix(LocationManager.GPS_PROVIDER, 51.5, -0.12);
		// At 60 s old, the last known fix counts as stale, so the sequence waits for a new one.
		stale.setTime(System.currentTimeMillis() - 60000);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, stale);
		start();
		key(KeyEvent.KEYCODE_C);
		waitFor("the waiting message", 3000, () -> "Waiting for GPS...".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, camera.picturesTaken);
		moveTo(51.5, -0.12);
		waitFor("the first frame", 5000, () -> rows().size() == 1);
		// Although the time interval is 1 s, no second frame comes at the same position within 1.5
		// s, because in GPS Distance mode frames depend on distance.
		Thread.sleep(1500);
		assertEquals(1, rows().size());
		moveTo(51.5009, -0.12); // about 100 m north
		waitFor("the second frame", 5000, () -> rows().size() == 2);
		String[] first = rows().get(0);
		assertTrue(first[1], first[1].startsWith("dorvetix_" + Host.DEVICE_ID + "_gps_"));
		assertEquals("1", first[2]);
		assertEquals("2", rows().get(1)[2]);
		key(KeyEvent.KEYCODE_C);
		waitFor("the sequence job", 5000, () -> jobs("sequence").size() == 1);
		assertEquals(first[1], extra(jobs("sequence").get(0), "com.dorvetix.sequenceName"));
	}

	@Test
	public void theWidestPictureSizeUpTo2592IsChosenAndShot() throws Exception {
		start();
		Fixtures.preferences().edit().remove("picture-size")
				.remove("picture-size-values").commit();
		// 3264x2448 is wider than 2592 and is passed over. Among the sizes of width 2592, the
		// choice checked here is 2592x1944.
		preview.mCamera.getParameters().set("picture-size-values", "2048x1536,2592x1944,3264x2448,2592x1458");
		preview.reloadParameters();
		assertEquals("2592x1944", Fixtures.preferences().getString("picture-size", null));
		touch(activity.screenWidth - 5, 10);
		waitFor("the photo's row", 5000, () -> rows().size() == 1);
		java.awt.image.BufferedImage jpeg = javax.imageio.ImageIO.read(new File(root, Constants.PathImages + File.separator + rows().get(0)[0]));
		assertEquals(2592, jpeg.getWidth());
		assertEquals(1944, jpeg.getHeight());
	}

	@Test
	public void gpsIsPreferredUnlessTheNetworkFixIsMoreThanThreeSecondsNewer() throws Exception {
		start();
		fix(LocationManager.NETWORK_PROVIDER, 48.8584, 2.2945, 0);
		// A GPS fix 2 s older than the network fix is still used. At 5 s older, beyond 3 s, the
		// network string, with its lower-case n and e, is used instead.
		fix(LocationManager.GPS_PROVIDER, 51.5007, -0.1246, 2000);
		assertTrue(preview.getGPSNETLoccation(), preview.getGPSNETLoccation().startsWith("N51.5007 E-0.1246"));
		fix(LocationManager.NETWORK_PROVIDER, 48.8584, 2.2945, 0);
		fix(LocationManager.GPS_PROVIDER, 51.5007, -0.1246, 5000);
		assertEquals("n48.8584 e2.2945", preview.getGPSNETLoccation());
	}
}
