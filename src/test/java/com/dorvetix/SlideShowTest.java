/*
 * Runs the slide show in landscape over three rendered rows of different colours, started from the
 * history list's menu as a user would. The first case follows timing, audio, pause, fling, seek
 * and tap-to-open. The second breaks one row and checks that it is skipped and that a quick pause
 * and resume leaves one LapDissolver thread. The third checks the transition setting. The
 * controller is kept so tearDown can pause the show and wait for its threads to end.
 */
package com.dorvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dorvetix.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The slide show. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class SlideShowTest {
	Application app;
	List<Long> ids = new ArrayList<Long>();
	ActivityController<SlideShow> controller;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		Fixtures.folders();
		app = RuntimeEnvironment.getApplication();
		// A 1 s slide delay keeps waits short; Lap Dissolve is the transition the first two cases
		// expect.
		Fixtures.preferences().edit().putString("SlideShowDelay", "1")
				.putString("transition", "Lap Dissolve").commit();
		// Each row gets its own colour; ids keeps the row ids in insertion order, the order the
		// show's indexes follow below.
		for (int i = 0; i < 3; i++) ids.add(Fixtures.rendered("<dorvetix/>", 0, 51.5, -0.12, Fixtures.color(i)));
	}

	@After
	public void tearDown() throws InterruptedException {
		if (controller != null) controller.pause();
		// Pausing first lets the show's threads end; up to 5 s is allowed for that.
		Fixtures.waitFor("the slide show to stop", 5000, () -> !Fixtures.threadsIn("com.dorvetix.LapDissolveImageView", "com.dorvetix.AsyncAudioPlayback", "com.dorvetix.ImageMapActivityCombined"));
	}

	/** Opens the slide show from the history list's menu, as a user does. */
	SlideShow open() throws Exception {
		return open(fromTheList());
	}

	/** The history list's menu item "Slide Show": the start it gives. */
	Intent fromTheList() throws Exception {
		HistoryThumbNailListActivity list = Robolectric.buildActivity(HistoryThumbNailListActivity.class,
				new Intent(app, HistoryThumbNailListActivity.class).putExtra("sequence_name", "list_view".getBytes())).setup().get();
		// Menu item 13 is Slide Show.
		shadowOf(list).clickMenuItem(13);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(SlideShow.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	SlideShow open(Intent intent) {
		controller = Robolectric.buildActivity(SlideShow.class, intent).setup();
		return controller.get();
	}

	void touch(SlideShow show, android.view.View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		// With no view the event goes to the activity's own onTouchEvent; idling the main looper
		// then runs whatever the touch posted.
		if (view == null) show.onTouchEvent(event); else view.dispatchTouchEvent(event);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void fling(SlideShow show, float fromX, float toX) {
		long now = SystemClock.uptimeMillis();
		// Down, move and up 10 ms apart along y 100; right to left steps forward and left to right
		// steps back, as the first case expects.
		show.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		show.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		show.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, 100, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void slideShowStepsThroughTheRowsAndItsControlsPauseSeekAndFling() throws Exception {
		List<DataSource> played = Collections.synchronizedList(new ArrayList<DataSource>());
		// Every source the player opens is recorded and reported as 3 s long.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(3000, 0);
		});
		// Only the second row gets an audio note.
		Fixtures.audio(ids.get(1));
		SlideShow show = open();
		assertTrue(show.bLapDissolve);
		assertEquals(3, show.ldiv.getImageCount());
		Fixtures.waitFor("the second image", 5000, () -> show.ldiv.getIndex() == 1);
		Fixtures.waitFor("the second image's audio", 5000, () -> !played.isEmpty());
		assertEquals(DataSource.toDataSource(dorvetixUtil.getAudioPath(Fixtures.hdName(ids.get(1)))), played.get(0));
		// The image with audio stays up for the 3 s of its audio, not the 1 s delay.
		Thread.sleep(2000);
		// After 2 s more the show still holds index 1, kept by the 3 s note rather than the 1 s
		// delay; the bar reads 2 because it counts from 1.
		assertEquals(1, show.ldiv.getIndex());
		assertEquals(2, show.seekBar.getProgress());
		Host.render(show, Host.output("slide-show.png"));

		// A touch on tsb toggles pause; the same touch at the end resumes.
		touch(show, show.tsb, MotionEvent.ACTION_DOWN, 5, 5);
		assertTrue(show.ldiv.bPaused);
		// An image already on its delay finishes it (3 s at most), then the show stands still.
		Thread.sleep(3500);
		int paused = show.ldiv.getIndex();
		assertEquals("the image shown when paused stays the current one", 1, paused);
		Thread.sleep(1500);
		assertEquals(paused, show.ldiv.getIndex());
		fling(show, 400, 100);
		// From index 1 a step right gives (1 + 1) % 3, which is 2.
		Fixtures.waitFor("a step right", 3000, () -> show.ldiv.getIndex() == (paused + 1) % 3);
		fling(show, 100, 400);
		Fixtures.waitFor("a step left", 3000, () -> show.ldiv.getIndex() == paused);

		// The bar counts images from 1: its end is the third image.
		show.seekBar.setProgress(3);
		// Progress 3 maps to index 2.
		show.onStopTrackingTouch(show.seekBar);
		assertEquals(2, show.ldiv.getIndex());

		// A tap on the activity itself opens the current row's HD URI with ACTION_VIEW.
		touch(show, null, MotionEvent.ACTION_DOWN, 200, 20);
		Intent view = shadowOf(show).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(MetaData.getRow(app.getContentResolver(), ids.get(2)).hd_image_uri, view.getDataString());
		touch(show, show.tsb, MotionEvent.ACTION_DOWN, 5, 5);
		assertFalse(show.ldiv.bPaused);
	}

	static long showThreads() {
		// Counts only live LapDissolver threads.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof LapDissolveImageView.LapDissolver && t.isAlive()).count();
	}

	@Test
	public void aRowThatCannotShowIsSkippedAndAQuickPauseAndResumeKeepsOneShowRunning() throws Exception {
		// The start intent is taken before the row is changed.
		Intent start = fromTheList();
		// A name with no extension has no audio name, so the second row fails to show.
		android.content.ContentValues noExtension = new android.content.ContentValues();
		noExtension.put("hd_image_file_name", "dorvetix_noextension");
		app.getContentResolver().update(android.net.Uri.parse("content://com.dorvetix.MetaData/MetaData/" + ids.get(1)), noExtension, null, null);
		SlideShow show = open(start);
		Fixtures.waitFor("the third image", 6000, () -> show.ldiv.getIndex() == 2);
		// Pause and resume back to back; exactly one show thread must remain right away and after
		// the show moves on.
		controller.pause().resume();
		assertEquals(1, showThreads());
		Fixtures.waitFor("the show to go on", 6000, () -> show.ldiv.getIndex() != 2);
		assertEquals(1, showThreads());
	}

	@Test
	public void zoomDissolveIsChosenByTheTransitionSetting() throws Exception {
		Fixtures.preferences().edit().putString("transition", "Zoom Dissolve").commit();
		// Zoom Dissolve leaves bLapDissolve false.
		assertFalse(open().bLapDissolve);
	}
}
