package com.dorvetix;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Rendered photos as the app leaves them (image, HD image, thumbnails, xml and a provider row),
 * and the waits the tests share.
 */
final class Fixtures {
	static long clock = 1772359200000L; // 2026-03-01 10:00 UTC

	private Fixtures() {
	}

	static File root() {
		return Environment.getExternalStorageDirectory();
	}

	static File file(String folder, String name) {
		return new File(root(), folder + File.separator + name);
	}

	static void folders() {
		for (String folder : new String[] {Constants.PathDatabase, Constants.PathImages, Constants.PathXML, Constants.PathKML,
				Constants.PathAudio, Constants.PathThumbnailsPortrait, Constants.PathMapThumbnails, Constants.PathContactPortrait,
				Constants.PathContactThumbnails}) {
			new File(root(), folder).mkdirs();
		}
	}

	static void jpeg(File file, int width, int height, int color) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** A rendered photo taken 10 s after the one before; returns its row id. */
	static long rendered(String sequence, int number, double latitude, double longitude, int color) throws IOException {
		clock += 10000;
		String name = dorvetixUtil.getDateTimeString(new java.util.Date(clock));
		String hd = "dorvetix_" + name + ".jpg";
		jpeg(file(Constants.PathImages, name + ".jpg"), 640, 480, color);
		jpeg(file(Constants.PathImages, hd), 640, 376, color);
		// The widths HDImageService renders from the screen size that Preview stores.
		int width = thumbnailWidth(), height = preferences().getInt("jpeg-thumbnail-height", 384);
		jpeg(file(Constants.PathThumbnails, hd), width, thumbnailHeight(width), color);
		jpeg(file(Constants.PathThumbnailsPortrait, hd), height, thumbnailHeight(height), color);
		jpeg(file(Constants.PathMapThumbnails, hd), width / 10, thumbnailHeight(width / 10), color);
		jpeg(file(Constants.PathContactThumbnails, hd), width / 5, thumbnailHeight(width / 5), color);
		ContentValues row = ProviderTest.row(name + ".jpg", sequence, number, latitude, longitude);
		row.put("clock_datetime", clock);
		row.put("hd_image_file_name", hd);
		row.put("hd_image_uri", "content://media/external/images/media/" + (clock / 1000));
		long id = Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(Provider.CONTENT_URI, row).getLastPathSegment());
		row.put("row_id", id);
		try (FileOutputStream out = new FileOutputStream(file(Constants.PathXML, "dorvetix_" + name + ".xml"))) {
			out.write(MetaData.createXMLString(row, false).getBytes());
		}
		return id;
	}

	static SharedPreferences preferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.dorvetix", Context.MODE_PRIVATE);
	}

	static int thumbnailWidth() {
		return preferences().getInt("jpeg-thumbnail-width", 512);
	}

	/** A thumbnail's height for its width, at the 640x376 HD image's ratio. */
	static int thumbnailHeight(int width) {
		return width * 376 / 640;
	}

	static String hdName(long rowId) {
		return MetaData.getRow(RuntimeEnvironment.getApplication().getContentResolver(), rowId).hd_image_file_name;
	}

	static File audio(long rowId) throws IOException {
		File audio = new File(dorvetixUtil.getAudioPath(hdName(rowId)));
		java.nio.file.Files.write(audio.toPath(), new byte[] {0, 0, 0, 0x18, 'f', 't', 'y', 'p', '3', 'g', 'p', '4'});
		return audio;
	}

	static int color(int i) {
		int[] colors = {Color.rgb(200, 60, 60), Color.rgb(60, 160, 60), Color.rgb(60, 90, 200), Color.rgb(220, 180, 40)};
		return colors[i % colors.length];
	}

	/** One step of a wait, such as idling the main looper. */
	interface Step {
		void run() throws InterruptedException;
	}

	/** Idles the main looper until the condition holds, or fails after the given time. */
	static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
		waitFor(what, millis, () -> shadowOf(Looper.getMainLooper()).idle(), condition);
	}

	/** Runs the step until the condition holds, or fails after the given time. */
	static void waitFor(String what, long millis, Step step, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step.run();
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Whether any other thread is running code of a class whose name starts with one of these. */
	static boolean threadsIn(String... classes) {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() == Thread.currentThread()) continue;
			for (StackTraceElement frame : thread.getValue()) {
				for (String name : classes) if (frame.getClassName().startsWith(name)) return true;
			}
		}
		return false;
	}

	/** A private field of the app's object, as the test reads it. */
	static Object getField(Object target, String name) throws Exception {
		java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}
}
