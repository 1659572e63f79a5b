/*
 * Starts the camera activity under Robolectric with the host's camera and surfaces, and checks its
 * start-up. That covers the folders on external storage, a .nomedia file in each thumbnail and
 * contact folder, the saved device id, the component that starts running after two seconds, the
 * refused snap without a card, the About page, and the crash report. A crash is made by letting an
 * exception escape a plain thread, which must leave a stack trace file; the next start offers the
 * trace by email and deletes the file whichever button is pressed. start keeps the activity
 * controller so that a test can pause and resume the screen.
 */
package com.dorvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dorvetix.host.Host;
import com.dorvetix.host.HostCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.time.Duration;

/** The camera screen starts, reports a crash of the last run, and shows About. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

	@Before
	public void setUp() {
		Host.prepare();
	}

	org.robolectric.android.controller.ActivityController<dorvetix> controller;

	private dorvetix start() {
		controller = Robolectric.buildActivity(dorvetix.class).setup();
		dorvetix activity = controller.get();
		Host.createSurfaces(activity);
		return activity;
	}

	@Test
	public void startMakesFoldersSavesDeviceIdAndRunsOverlayAfterTwoSeconds() {
		dorvetix activity = start();
		File root = Environment.getExternalStorageDirectory();
		for (String folder : new String[] {Constants.PathAudio, Constants.PathDatabase, Constants.PathImages,
				Constants.PathKML, Constants.PathXML}) {
			assertTrue(folder, new File(root, folder).isDirectory());
		}
		for (String hidden : new String[] {Constants.PathThumbnails, Constants.PathThumbnailsPortrait,
				Constants.PathMapThumbnails, Constants.PathContact, Constants.PathContactPortrait,
				Constants.PathContactThumbnails}) {
			// A .nomedia file keeps Android's media scanner from listing the images in that
			// folder.
			assertTrue(hidden, new File(root, hidden + File.separator + ".nomedia").isFile());
		}
		assertEquals(Host.DEVICE_ID, Fixtures.preferences()
				.getString("IMEI", null));

		assertFalse(activity.ov.bRunning);
		// bRunning turns true only after two seconds of main-looper time, so it is still false
		// right after setup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(activity.ov.bRunning);
		assertTrue(activity.findViewById(android.R.id.content) != null);
	}

	@Test
	public void withTheCardRemovedASnapIsRefusedWithABeepAndTheFoldersComeWithTheCard() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		dorvetix activity = start();
		Camera camera = getCamera(activity);
		// The SD card check runs on its own thread and toasts about a second in.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Insert SD card...", ShadowToast.getTextOfLatestToast());

		int tonesBefore = ShadowToneGenerator.getPlayedTones().size();
		long now = SystemClock.uptimeMillis();
		// A touch at the top centre snaps. With no card the camera takes no picture and one tone
		// plays instead.
		activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, activity.screenWidth / 2f, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((HostCamera) Shadow.extract(camera)).picturesTaken);
		assertEquals(tonesBefore + 1, ShadowToneGenerator.getPlayedTones().size());

		// The card goes in while the screen is away; back on it, the folders are made.
		File images = new File(Environment.getExternalStorageDirectory(), Constants.PathImages);
		assertFalse(images.exists());
		controller.pause();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller.resume();
		// Resuming checks the storage state again and makes the folders once the card is mounted.
		assertTrue(images.isDirectory());
	}

	static Camera getCamera(dorvetix activity) throws Exception {
		// mPreview is private, so it is read by reflection to reach the camera that the host
		// shadows.
		java.lang.reflect.Field preview = dorvetix.class.getDeclaredField("mPreview");
		preview.setAccessible(true);
		return ((Preview) preview.get(activity)).mCamera;
	}

	private File trace() {
		// The trace is written below the external storage root when an exception escapes a thread,
		// and the next start looks for it there.
		return new File(Environment.getExternalStorageDirectory(), "com.dorvetix" + File.separator + "dorvetix_stack.trace");
	}

	private void crash() throws InterruptedException {
		start();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("lens cap on");
			}
		});
		// join returns only after the thread's uncaught exception has been handled, so the file
		// check after it does not race the write.
		thread.start();
		thread.join();
		assertTrue(trace().isFile());
	}

	@Test
	public void aCrashIsOfferedByEmailOnTheNextStartAndItsTraceDeleted() throws Exception {
		crash();
		dorvetix next = start();
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Send Error Message To Developer ?", shadowOf(dialog).getTitle().toString());
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(next).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The email body carries the exception's line from the trace and the device id.
		assertTrue(text, text.contains("java.lang.IllegalStateException: lens cap on"));
		assertTrue(text, text.contains(Host.DEVICE_ID));
		assertFalse(trace().exists());
	}

	@Test
	public void decliningTheCrashReportDeletesItsTraceToo() throws Exception {
		crash();
		start();
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Declining also deletes the trace, so the offer is not repeated on later starts.
		assertFalse(trace().exists());
	}

	@Test
	public void aboutOpensTheWebPage() {
		dorvetix activity = start();
		shadowOf(activity).clickMenuItem(10);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.photo-app.example", view.getDataString());
	}
}
