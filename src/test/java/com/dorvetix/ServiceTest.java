/*
 * Drives HDImageService under Robolectric end to end. photo writes a two-colour JPEG and inserts
 * its provider row, job builds a start intent whose extras are byte arrays, and run starts the
 * service, keeps its notification and blocks until that notification is gone and no CreateHDImage,
 * EXIFData or dorvetixStat thread is alive. Assertions then read the service's output: HD images,
 * thumbnails, contact sheets, XML, KML and KMZ tours, EXIF tags and preferences. The last tests
 * back rows up to XML and restore them through a fresh provider. The clock field is shared: each
 * photo advances it 10 s.
 */
package com.dorvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.GeomagneticField;
import android.media.ExifInterface;
import android.net.Uri;
import android.widget.ProgressBar;

import com.dorvetix.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/** The HD image service, its jobs, its progress screen, demo mode, backup. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	ContentResolver resolver;
	SharedPreferences preferences;
	File root;
	/**
	 * Base time in milliseconds for photo rows; photo adds 10 000 before each insert, so the first
	 * photo is 10 s past it and each further one 10 s later.
	 */
	long clock = 1772359200000L; // 2026-03-01 10:00 UTC

	@Before
	public void setUp() {
		Host.prepare();
		root = Fixtures.root();
		Fixtures.folders();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		preferences = Fixtures.preferences();
		// The same Host.DEVICE_ID is embedded in the sequence names the sequence and tour tests
		// build.
		preferences.edit().putString("IMEI", Host.DEVICE_ID).commit();
	}

	/** Lets the service's render threads finish (its worker may still be in its stop delay). */
	@After
	public void tearDown() throws InterruptedException {
		// Polls until renderThreadsAlive is false, giving up after 60 s; the service itself may
		// still be in its stop delay, which is not waited for.
		Fixtures.waitFor("the render threads", 60000, () -> !renderThreadsAlive());
	}

	static boolean renderThreadsAlive() {
		// Thread.getAllStackTraces sees live threads of every group, so service threads are found
		// wherever they started; it is costlier than the Thread.enumerate polling used in the
		// registration test.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof CreateHDImage || thread instanceof EXIFData || thread instanceof dorvetixStat) return true;
		}
		return false;
	}

	/** A photo as the camera saves it, with its provider row, taken 10 s after the one before. */
	long photo(String name, int width, int height, String sequence, int number) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Sky-blue top half over a green bottom half; the single-job test probes y 300 of the
		// 1536-high photo to find the blue half in the HD image.
		canvas.drawColor(Color.rgb(135, 206, 235));
		Paint ground = new Paint();
		ground.setColor(Color.rgb(79, 121, 66));
		canvas.drawRect(0, height / 2, width, height, ground);
		File jpeg = Fixtures.file(Constants.PathImages, name + ".jpg");
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Latitude grows 0.001 per sequence number: number 1 gives 51.5017, which the backup tests
		// expect after restore, and number 0 keeps 51.5007 for the declination check.
		ContentValues row = ProviderTest.row(name + ".jpg", sequence, number, 51.5007 + number * 0.001, -0.1246);
		clock += 10000;
		row.put("clock_datetime", clock);
		row.put("gps_datetime", clock);
		// The row id is the last segment of the URI the insert returns.
		return Long.parseLong(resolver.insert(Provider.CONTENT_URI, row).getLastPathSegment());
	}

	static Intent job(String type, String extra, String value) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HDImageService.class);
		// Values travel as byte arrays from String.getBytes; value is ignored when extra is null.
		intent.putExtra("com.dorvetix.imageType", type.getBytes());
		if (extra != null) intent.putExtra(extra, value.getBytes());
		return intent;
	}

	Notification notification;
	ServiceController<HDImageService> controller;

	/**
	 * Starts the service as Android does for a start intent, keeps its notification, and waits
	 * until its jobs are done: it then takes the notification down before its stop delay.
	 */
	HDImageService run(Intent intent) throws InterruptedException {
		// Flags 0 and start id 1, as for a first start; another start on the same controller needs
		// a new id, as the stop-delay test does.
		controller = Robolectric.buildService(HDImageService.class, intent).create().startCommand(0, 1);
		HDImageService service = controller.get();
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Read straight after the start, because the service removes the notification once its
		// jobs end.
		notification = shadowOf(nm).getNotification(service.notifyUniqueNumber);
		// Both conditions are needed: the notification goes before the stop delay, while render
		// threads may still be finishing.
		Fixtures.waitFor("the job", 60000, () -> shadowOf(nm).getNotification(service.notifyUniqueNumber) == null && !renderThreadsAlive());
		return service;
	}

	String text(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static int count(String text, String what) {
		int n = 0;
		// Searching again from i + 1 counts overlapping matches, so count("aaa", "aa") is 2.
		for (int i = text.indexOf(what); i >= 0; i = text.indexOf(what, i + 1)) n++;
		return n;
	}

	@Test
	public void singleJobRendersEveryRowWhoseHdNameStartsWith2() throws Exception {
		// The Make tag is set on the source JPEG so the HD copy's EXIF can be checked below.
		long big = photo("2026-03-01_10-00-10_000", 2048, 1536, "<dorvetix/>", 0);
		ExifInterface exif = new ExifInterface(Fixtures.file(Constants.PathImages, "2026-03-01_10-00-10_000.jpg").getAbsolutePath());
		exif.setAttribute("Make", "HTC");
		exif.saveAttributes();
		long small = photo("2026-03-01_10-00-20_000", 1600, 1200, "<dorvetix/>", 0);
		long rendered = photo("2026-03-01_10-00-30_000", 1024, 768, "<dorvetix/>", 0);
		ContentValues done = new ContentValues();
		done.put("hd_image_file_name", "dorvetix_2026-03-01_10-00-30_000.jpg");
		// This row's HD name already starts with dorvetix_, so the job must leave it alone; its HD
		// file is asserted absent.
		resolver.update(Uri.parse("content://com.dorvetix.MetaData/MetaData/" + rendered), done, null, null);

		// The job names only the second photo's row, yet the first photo must be rendered too.
		run(job("single", "com.dorvetix.rowId", "" + small));
		assertNotNull(notification);
		assertEquals(R.drawable.xine_notify, notification.icon);

		String hdName = "dorvetix_2026-03-01_10-00-10_000.jpg";
		Bitmap hd = BitmapFactory.decodeFile(Fixtures.file(Constants.PathImages, hdName).getAbsolutePath());
		assertEquals(2048, hd.getWidth());
		// Width is kept and height shrinks: 2048x1536 becomes 2048x1200 and 1600x1200 becomes
		// 1600x924, that is 336 and 276 rows fewer.
		assertEquals(1200, hd.getHeight());
		Bitmap hdSmall = BitmapFactory.decodeFile(Fixtures.file(Constants.PathImages, "dorvetix_2026-03-01_10-00-20_000.jpg").getAbsolutePath());
		assertEquals(1600, hdSmall.getWidth());
		assertEquals(924, hdSmall.getHeight());
		// The borders are shaded black and the picture area keeps the photo.
		assertTrue(Color.red(hd.getPixel(1000, 5)) < 40);
		// At y 300 the photo's sky-blue half shows through, with blue above 180.
		assertTrue(Color.blue(hd.getPixel(1000, 300)) > 180);
		assertFalse(Fixtures.file(Constants.PathImages, "dorvetix_2026-03-01_10-00-30_000.jpg").exists());

		for (String folder : new String[] {Constants.PathThumbnails, Constants.PathThumbnailsPortrait,
				Constants.PathMapThumbnails, Constants.PathContactThumbnails}) {
			assertTrue(folder, Fixtures.file(folder, hdName).isFile());
		}
		assertEquals(512, BitmapFactory.decodeFile(Fixtures.file(Constants.PathThumbnails, hdName).getAbsolutePath()).getWidth());

		dorvetixMetaData row = MetaData.getRow(resolver, big);
		assertEquals(hdName, row.hd_image_file_name);
		assertTrue(row.image_uri, row.image_uri.startsWith("content://media/external/images/media/"));
		assertTrue(row.hd_image_uri, row.hd_image_uri.startsWith("content://media/external/images/media/"));
		// Altitude 46 matches the gps_altitude that row() stores, and gps_datetime is the photo's
		// clock time; the whole-degree declination must land in both image_checksum and the
		// declination preference.
		int declination = (int) new GeomagneticField(51.5007f, -0.1246f, 46f, row.gps_datetime.getTime()).getDeclination();
		assertEquals("" + declination, row.image_checksum);
		assertEquals("" + declination, preferences.getString("declination", null));
		assertTrue(text(Fixtures.file(Constants.PathXML, "dorvetix_2026-03-01_10-00-10_000.xml")).contains(hdName));

		ExifInterface copied = new ExifInterface(Fixtures.file(Constants.PathImages, hdName).getAbsolutePath());
		// The HD copy keeps the source's Make with the <Dorvetix/> prefix added.
		assertEquals("<Dorvetix/> HTC", copied.getAttribute("Make"));

		// One rendered row is enough for a first contact sheet in both the landscape and portrait
		// folders.
		assertTrue(Fixtures.file(Constants.PathContact, "contact_sheet_0.jpg").isFile());
		assertTrue(Fixtures.file(Constants.PathContactPortrait, "contact_sheet_0.jpg").isFile());
	}

	@Test
	public void aFullLastContactSheetIsBuiltAndAnHdImageThatCannotBeWrittenLeavesItsRowUnrendered() throws Exception {
		renderedRows(24);
		// The 24 pre-rendered rows plus this one make 25.
		long last = photo("2026-03-01_10-00-10_000", 800, 600, "<dorvetix/>", 0);
		run(job("single", "com.dorvetix.rowId", "" + last));
		// 25 rows fill the first sheet exactly.
		assertTrue(Fixtures.file(Constants.PathContact, "contact_sheet_0.jpg").isFile());

		long blocked = photo("2026-03-01_10-00-20_000", 800, 600, "<dorvetix/>", 0);
		// A directory at the HD file's path makes the write fail, and the row must then keep its
		// original, unprefixed HD name.
		assertTrue(Fixtures.file(Constants.PathImages, "dorvetix_2026-03-01_10-00-20_000.jpg").mkdir());
		run(job("single", "com.dorvetix.rowId", "" + blocked));
		assertEquals("2026-03-01_10-00-20_000.jpg", MetaData.getRow(resolver, blocked).hd_image_file_name);
	}

	@Test
	public void aJobStartedWhileTheServiceWaitsToStopIsStillDone() throws Exception {
		photo("2026-03-01_10-00-10_000", 800, 600, "<dorvetix/>", 0);
		// A NonSequence tour writes one KML and one KMZ whose names carry a number, as the regex
		// in the tour test shows, so a second tour adds two files instead of overwriting.
		Intent tour = job("tour", "com.dorvetix.sequenceName", "NonSequence");
		run(tour);
		// Its worker now sleeps in the stop delay.
		assertEquals(2, new File(root, Constants.PathKML).list().length);
		// Start id 2 on the same controller delivers a second start while the first worker still
		// sleeps in its stop delay.
		controller.withIntent(tour).startCommand(0, 2);
		Fixtures.waitFor("the second job's tour", 10000, () -> new File(root, Constants.PathKML).list().length == 4);
	}

	/** Rows already rendered, each with only its contact thumbnail. */
	void renderedRows(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			// %02d gives seconds 00 up to n-1, so each name is distinct and already has the
			// dorvetix_ prefix of a rendered row.
			String name = String.format("dorvetix_2026-03-02_10-00-%02d_000.jpg", i);
			// Each contact thumbnail is 102x59, the cell size the sheet dimensions below are built
			// from.
			Fixtures.jpeg(Fixtures.file(Constants.PathContactThumbnails, name), 102, 59, Color.BLUE);
			resolver.insert(Provider.CONTENT_URI, ProviderTest.row(name, "<dorvetix/>", 0, 51.5, -0.12));
		}
	}

	@Test
	public void recreatingContactSheetsPagesThem25LandscapeAnd24PortraitAndClearsTheFlag() throws Exception {
		renderedRows(26);
		preferences.edit().putString("recreate_contact_sheets", "true").commit();
		// Row id 1 only starts the job; the recreate flag makes it rebuild every sheet from the 26
		// rows.
		run(job("single", "com.dorvetix.rowId", "1"));
		assertEquals("false", preferences.getString("recreate_contact_sheets", null));
		assertTrue(Fixtures.file(Constants.PathContact, "contact_sheet_1.jpg").isFile());
		assertFalse(Fixtures.file(Constants.PathContact, "contact_sheet_2.jpg").exists());
		Bitmap sheet = BitmapFactory.decodeFile(Fixtures.file(Constants.PathContact, "contact_sheet_0.jpg").getAbsolutePath());
		// Landscape sheets hold 5 by 5 cells, 510x295, so 26 rows give sheets 0 and 1 but no 2.
		assertEquals(5 * 102, sheet.getWidth());
		assertEquals(5 * 59, sheet.getHeight());
		assertTrue(Fixtures.file(Constants.PathContactPortrait, "contact_sheet_1.jpg").isFile());
		Bitmap portrait = BitmapFactory.decodeFile(Fixtures.file(Constants.PathContactPortrait, "contact_sheet_0.jpg").getAbsolutePath());
		// Portrait sheets hold 3 by 8 cells, 306x472, so 24 rows fill sheet 0 and the other 2 go
		// to sheet 1.
		assertEquals(3 * 102, portrait.getWidth());
		assertEquals(8 * 59, portrait.getHeight());
	}

	/** An audio note of the given length, as the recorder leaves it, known to the phone's player. */
	void audio(String hdName, int millis) throws Exception {
		// The audio name is the HD name cut at its first dot, plus .3gp.
		File audio = Fixtures.file(Constants.PathAudio, hdName.substring(0, hdName.indexOf('.')) + ".3gp");
		Files.write(audio.toPath(), new byte[] {0, 0, 0, 0x18, 'f', 't', 'y', 'p', '3', 'g', 'p', '4'});
		// The shadow player reports millis as the note's duration when the service opens the file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
	}

	@Test
	public void gpsSequenceJobRendersEveryFrameAndWritesItsTourKmlAndKmz() throws Exception {
		String sequence = "dorvetix_" + Host.DEVICE_ID + "_gps_2026-03-01_10-00-00_000";
		for (int i = 1; i <= 3; i++) photo("2026-03-01_10-00-" + (i * 10) + "_000", 800, 600, sequence, i);
		// Only frames 2 and 3 get 4 s notes, hence two SoundCues.
		audio("dorvetix_2026-03-01_10-00-20_000.jpg", 4000);
		audio("dorvetix_2026-03-01_10-00-30_000.jpg", 4000);
		run(job("sequence", "com.dorvetix.sequenceName", sequence));

		for (int i = 1; i <= 3; i++) assertTrue(Fixtures.file(Constants.PathImages, "dorvetix_2026-03-01_10-00-" + (i * 10) + "_000.jpg").isFile());
		String kml = text(Fixtures.file(Constants.PathKML, sequence + ".kml"));
		assertEquals(3, count(kml, "<gx:FlyTo>"));
		assertEquals(3, count(kml, "<PhotoOverlay>"));
		// A FlyTo lasts as long as the next frame's audio plus a second, else FlyToWait (2 s).
		List<String> durations = new ArrayList<String>();
		for (String part : kml.split("<gx:FlyTo>")) {
			if (part.contains("<gx:duration>")) durations.add(part.substring(part.indexOf("<gx:duration>") + 13, part.indexOf("</gx:duration>")));
		}
		// Frame 1 flies to frame 2, whose 4 s note gives 5.0; frame 2 to frame 3 likewise; frame 3
		// has no next frame and takes the default 2.
		assertEquals(java.util.Arrays.asList("5.0", "5.0", "2"), durations);
		assertEquals(2, count(kml, "<gx:SoundCue>"));
		assertTrue(kml.contains("<href>dorvetix_2026-03-01_10-00-30_000.3gp</href>"));

		try (ZipFile kmz = new ZipFile(Fixtures.file(Constants.PathKML, sequence + ".kmz"))) {
			// Six entries, among them the three frame images and the two notes.
			assertEquals(6, kmz.size());
			assertNotNull(kmz.getEntry("dorvetix_2026-03-01_10-00-10_000.jpg"));
			assertNotNull(kmz.getEntry("dorvetix_2026-03-01_10-00-30_000.3gp"));
		}
	}

	@Test
	public void timeSequenceGetsNoTourAndAnInvalidFrameAbortsTheSequence() throws Exception {
		String timed = "dorvetix_" + Host.DEVICE_ID + "_time_2026-03-01_10-00-00_000";
		photo("2026-03-01_10-00-10_000", 800, 600, timed, 1);
		run(job("sequence", "com.dorvetix.sequenceName", timed));
		assertTrue(Fixtures.file(Constants.PathImages, "dorvetix_2026-03-01_10-00-10_000.jpg").isFile());
		// A sequence with _time_ in its name gets its HD image but no KML or KMZ.
		assertEquals(0, new File(root, Constants.PathKML).list().length);

		String gps = "dorvetix_" + Host.DEVICE_ID + "_gps_2026-03-01_11-00-00_000";
		photo("2026-03-01_11-00-10_000", 800, 600, gps, 1);
		// The first frame's source is overwritten with text so it cannot be decoded; that source
		// must then be gone, frame 2 unrendered and again no tour written.
		Files.write(Fixtures.file(Constants.PathImages, "2026-03-01_11-00-10_000.jpg").toPath(), "not a jpeg".getBytes());
		photo("2026-03-01_11-00-20_000", 800, 600, gps, 2);
		run(job("sequence", "com.dorvetix.sequenceName", gps));
		assertFalse(Fixtures.file(Constants.PathImages, "2026-03-01_11-00-10_000.jpg").exists());
		assertFalse(Fixtures.file(Constants.PathImages, "dorvetix_2026-03-01_11-00-20_000.jpg").exists());
		assertEquals(0, new File(root, Constants.PathKML).list().length);
	}

	@Test
	public void tourJobsWriteKmlAndKmzWithoutRendering() throws Exception {
		preferences.edit().putString("FlyToWait", "-15").commit();
		String sequence = "dorvetix_" + Host.DEVICE_ID + "_gps_2026-03-03_10-00-00_000";
		for (int i = 1; i <= 3; i++) {
			String name = "2026-03-03_10-00-" + (i * 10) + "_000";
			photo(name, 800, 600, sequence, i);
			// Each source is copied as its HD file and the row updated with that name, so the rows
			// count as rendered and the tour has images to pack.
			Files.copy(Fixtures.file(Constants.PathImages, name + ".jpg").toPath(), Fixtures.file(Constants.PathImages, "dorvetix_" + name + ".jpg").toPath());
			ContentValues done = new ContentValues();
			done.put("hd_image_file_name", "dorvetix_" + name + ".jpg");
			resolver.update(Provider.CONTENT_URI, done, "image_file_name = ?", new String[] {name + ".jpg"});
		}
		photo("2026-03-03_11-00-00_000", 800, 600, "<dorvetix/>", 0);
		photo("2026-03-03_11-00-10_000", 800, 600, "<dorvetix/>", 0);
		run(job("tour", "com.dorvetix.sequenceName", sequence));
		String kml = text(Fixtures.file(Constants.PathKML, sequence + ".kml"));
		// A negative FlyToWait flies for the real time to the next frame (10 s), at most 15 s.
		assertEquals(2, count(kml, "<gx:duration>10.0</gx:duration>"));
		assertEquals(1, count(kml, "<gx:duration>15.0</gx:duration>"));
		assertTrue(Fixtures.file(Constants.PathKML, sequence + ".kmz").isFile());
		// No thumbnail exists, so the tour job did not render.
		assertFalse(Fixtures.file(Constants.PathThumbnails, "dorvetix_2026-03-03_10-00-10_000.jpg").exists());

		run(job("tour", "com.dorvetix.sequenceName", "NonSequence"));
		// The name filter leaves out the gps tour's files; one KML and one KMZ are expected.
		String[] nonSequence = new File(root, Constants.PathKML).list((dir, name) -> name.matches("dorvetix_NonSequence_\\d+\\.km[lz]"));
		assertEquals(2, nonSequence.length);
		// Whichever of the pair is listed first, replacing .kmz with .kml names the KML.
		String nonSequenceKml = text(new File(new File(root, Constants.PathKML), nonSequence[0].replace(".kmz", ".kml")));
		// Only the first of the two photos opens the tour with a bounce and a pause.
		assertEquals(2, count(nonSequenceKml, "<gx:FlyTo>"));
		assertEquals(1, count(nonSequenceKml, "<gx:flyToMode>bounce</gx:flyToMode>"));
		assertEquals(1, count(nonSequenceKml, "<gx:Wait>"));
		assertFalse(Fixtures.file(Constants.PathImages, "dorvetix_2026-03-03_11-00-00_000.jpg").exists());
	}

	@Test
	public void progressScreenFromTheNotificationFollowsTheJobAndClosesAt100() throws Exception {
		photo("2026-03-01_10-00-10_000", 2048, 1536, "<dorvetix/>", 0);
		photo("2026-03-01_10-00-20_000", 2048, 1536, "<dorvetix/>", 0);
		Intent start = job("single", "com.dorvetix.rowId", "1");
		// Created but not started, so the binding can be registered before any job runs.
		ServiceController<HDImageService> controller = Robolectric.buildService(HDImageService.class, start).create();
		HDImageService service = controller.get();
		// Android hands a binding client the running service's binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(service, HDImageService.class), service.onBind(new Intent(IRemoteService.class.getName())));
		controller.startCommand(0, 1);
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's content intent is what a user tap would launch.
		Intent open = shadowOf(shadowOf(nm).getNotification(service.notifyUniqueNumber).contentIntent).getSavedIntent();
		assertEquals(ServiceProgressActivity.class.getName(), open.getComponent().getClassName());

		ServiceProgressActivity progress = Robolectric.buildActivity(ServiceProgressActivity.class, open).setup().get();
		ProgressBar bar = (ProgressBar) progress.findViewById(R.id.progress_horizontal_1);
		List<Integer> seen = new ArrayList<Integer>();
		// Each poll records the bar only when it differs from the last recorded value, giving the
		// sequence of values the screen showed.
		Fixtures.waitFor("the progress screen to close", 60000, () -> {
			if (seen.isEmpty() || seen.get(seen.size() - 1) != bar.getProgress()) seen.add(bar.getProgress());
			return progress.isFinishing();
		});
		assertEquals(100, bar.getProgress());
		// With two photos to render, 50 is the halfway value.
		assertTrue(seen.toString(), seen.contains(50));
	}

	@Test
	public void anUnregisteredInstallPostsItsDetailsOnceAndWaits20sBeforeStopping() throws Exception {
		assertNull(preferences.getString("install_registered", null));
		photo("2026-03-01_10-00-10_000", 800, 600, "<dorvetix/>", 0);
		photo("2026-03-01_10-00-20_000", 800, 600, "<dorvetix/>", 0);
		java.util.Set<Thread> posts = java.util.Collections.synchronizedSet(new java.util.HashSet<Thread>());
		// The post's thread lives only milliseconds, so the watcher lists threads the cheap way:
		// those of its own group, which the service's threads, started from this test, share.
		Thread watcher = new Thread(() -> {
			Thread[] threads = new Thread[256];
			while (!Thread.currentThread().isInterrupted()) {
				int n = Thread.enumerate(threads);
				// The set holds distinct Thread objects, so one post seen over many polls counts
				// once.
				for (int i = 0; i < n; i++) if (threads[i] instanceof dorvetixStat) posts.add(threads[i]);
			}
		});
		watcher.start();
		HDImageService service = run(job("single", "com.dorvetix.rowId", "1"));
		watcher.interrupt();
		assertEquals(1, posts.size());
		long done = System.currentTimeMillis();
		// Fifteen seconds after the job the service must still be running, and it must stop within
		// 10 s more.
		Thread.sleep(15000);
		assertFalse(shadowOf(service).isStoppedBySelf());
		Fixtures.waitFor("the service to stop", 10000, () -> shadowOf(service).isStoppedBySelf());
		// done is taken only after run returns, once the delay has begun, so the bound of 17 s
		// sits below the 20 s in the name.
		assertTrue(System.currentTimeMillis() - done >= 17000);
		// The registration server is not reachable here, so the install stays in demo mode.
		assertNull(preferences.getString("install_registered", null));
		// A failed post must leave no dorvetix_stack.trace file in the com.dorvetix folder.
		assertFalse(new File(root, "com.dorvetix" + File.separator + "dorvetix_stack.trace").exists());
	}

	/** Backs every row up into a new folder. */
	File backup() {
		File backup = new File(root, "backup");
		backup.mkdirs();
		// The folder path is passed with a trailing separator.
		BackupDatabase.backup(RuntimeEnvironment.getApplication(), backup.getAbsolutePath() + File.separator);
		return backup;
	}

	/** Restores the backup in a new process, whose provider opens the database anew; returns the rows. */
	List<dorvetixMetaData> restore(File backup) {
		// A new provider under the same authority opens the database again, so rows come from the
		// restored file.
		Robolectric.buildContentProvider(Provider.class).create(Provider.PROVIDER_NAME);
		RestoreDatabase.reloadDatabase(RuntimeEnvironment.getApplication(), backup.getAbsolutePath(),
				new File(root, Constants.PathDatabase).getAbsolutePath());
		return MetaData.getAll(resolver);
	}

	@Test
	public void aRowWithAnEmptyColumnIsBackedUpAndItsXmlIndentedIsRestored() throws Exception {
		long id = photo("2026-03-01_10-00-20_000", 400, 300, "seq_a", 1);
		ContentValues cleared = new ContentValues();
		cleared.putNull("camera_parameters");
		resolver.update(Uri.parse("content://com.dorvetix.MetaData/MetaData/" + id), cleared, null, null);
		File backup = backup();
		File[] xml = backup.listFiles();
		assertEquals(1, xml.length);
		// Every tag goes onto its own indented line, so restore must accept whitespace between
		// elements.
		Files.write(xml[0].toPath(), text(xml[0]).replace("><", ">\n  <").getBytes(StandardCharsets.UTF_8));

		List<dorvetixMetaData> rows = restore(backup);
		assertEquals(1, rows.size());
		assertEquals("seq_a", rows.get(0).sequence_name);
		assertEquals(1, rows.get(0).sequence_number);
		assertEquals(51.5017f, rows.get(0).gps_latitude, 0.0001f);
	}

	@Test
	public void backupWritesOneXmlPerRowThatRestoreReadsBackForRowsWhoseImagesExist() throws Exception {
		photo("2026-03-01_10-00-10_000", 400, 300, "<dorvetix/>", 0);
		photo("2026-03-01_10-00-20_000", 400, 300, "seq_a", 1);
		photo("2026-03-01_10-00-30_000", 400, 300, "seq_a", 2);
		// The third row's source image is deleted before the backup.
		Fixtures.file(Constants.PathImages, "2026-03-01_10-00-30_000.jpg").delete();
		File backup = backup();
		// Backup still writes one XML per row, three here.
		assertEquals(3, backup.list().length);

		List<dorvetixMetaData> rows = restore(backup);
		// Restore skips the row whose image is gone, leaving two.
		assertEquals(2, rows.size());
		assertEquals("2026-03-01_10-00-10_000.jpg", rows.get(0).image_file_name);
		assertEquals("seq_a", rows.get(1).sequence_name);
		assertEquals(1, rows.get(1).sequence_number);
		assertEquals(51.5017f, rows.get(1).gps_latitude, 0.0001f);
	}
}
