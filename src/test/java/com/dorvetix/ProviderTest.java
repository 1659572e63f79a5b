/*
 * Exercises the metadata content provider through a ContentResolver under Robolectric. setUp makes
 * the database folder, and row builds a full metadata row. The test inserts four rows, reads them
 * back through each query path, updates one through its item URI, then deletes by item and by
 * selection. ServiceTest reuses row, so its columns must match what the provider and service read.
 */
package com.dorvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.dorvetix.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The content provider over com.dorvetix/.database/dorvetix.db. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
	ContentResolver resolver;

	@Before
	public void setUp() {
		Host.prepare();
		// The database folder must exist beforehand; the database file itself is expected to
		// appear only with the first insert.
		new File(Environment.getExternalStorageDirectory(), Constants.PathDatabase).mkdirs();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** A row as Preview stores it. */
	static ContentValues row(String fileName, String sequenceName, int sequenceNumber, double latitude, double longitude) {
		ContentValues cv = new ContentValues();
		cv.put("clock_datetime", System.currentTimeMillis());
		cv.put("image_uri", "imageURI???");
		// The path ends with a separator, so path plus image_file_name gives the full file name;
		// the HD columns name the same folder and file.
		cv.put("image_path", Environment.getExternalStorageDirectory() + File.separator + Constants.PathImages + File.separator);
		cv.put("image_file_name", fileName);
		cv.put("image_checksum", "");
		cv.put("camera_parameters", "picture-size=2048x1536");
		cv.put("hd_image_uri", "hdURI???");
		cv.put("hd_image_path", Environment.getExternalStorageDirectory() + File.separator + Constants.PathImages + File.separator);
		cv.put("hd_image_file_name", fileName);
		cv.put("hd_image_checksum", "");
		cv.put("sequence_name", sequenceName);
		cv.put("sequence_number", sequenceNumber);
		// Sensor and location values go in as strings, with latitude and longitude copied into
		// both the gps and net columns; MetaData.getRow hands gps_latitude back as a float, as the
		// update check below shows.
		for (String[] kv : new String[][] {{"gps_latitude", "" + latitude}, {"gps_longitude", "" + longitude},
				{"gps_altitude", "46.0"}, {"gps_bearing", "90.0"}, {"gps_speed", "1.5"}, {"gps_accuracy", "5.0"},
				{"net_latitude", "" + latitude}, {"net_longitude", "" + longitude}, {"net_accuracy", "30.0"},
				{"accelerometer_x", "0.5"}, {"accelerometer_y", "0.2"}, {"accelerometer_z", "-9.7"},
				{"magnetic_field_x", "1.0"}, {"magnetic_field_y", "2.0"}, {"magnetic_field_z", "3.0"},
				{"orientation_x", "120.0"}, {"orientation_y", "-20.0"}, {"orientation_z", "-40.0"},
				{"light", "300.0"}, {"proximity", "5.0"}, {"temperature", "21.0"}}) {
			cv.put(kv[0], kv[1]);
		}
		cv.put("gps_datetime", System.currentTimeMillis());
		cv.put("net_datetime", System.currentTimeMillis());
		return cv;
	}

	private int count(String path) {
		// No projection, selection or order is given, so the count is whatever the path alone
		// selects; the cursor is closed before returning.
		Cursor c = resolver.query(Uri.parse("content://com.dorvetix.MetaData/" + path), null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void insertQueryUpdateAndDeleteThroughEveryUri() {
		File db = new File(Environment.getExternalStorageDirectory(), Constants.PathDatabase + File.separator + "dorvetix.db");
		assertFalse(db.exists());
		Uri single = resolver.insert(Provider.CONTENT_URI, row("2026-01-01_10-00-00_000.jpg", "<dorvetix/>", 0, 51.5, -0.12));
		assertTrue(db.exists());
		resolver.insert(Provider.CONTENT_URI, row("2026-01-01_10-01-00_000.jpg", "seq_a", 1, 51.5, -0.12));
		resolver.insert(Provider.CONTENT_URI, row("2026-01-01_10-01-05_000.jpg", "seq_a", 2, 51.5, -0.12));
		resolver.insert(Provider.CONTENT_URI, row("2026-01-01_10-02-00_000.jpg", "it's b", 1, 51.5, -0.12));

		assertEquals(4, count("MetaData"));
		assertEquals(1, count("MetaData/" + single.getLastPathSegment()));
		assertEquals(2, count("SequenceName/seq_a"));
		// Uri.encode turns the space into %20 and leaves the apostrophe, so a name with a quote
		// reaches the sequence lookup intact.
		assertEquals(1, count("SequenceName/" + Uri.encode("it's b")));
		// Three fits one entry for the row named <dorvetix/> plus one for each of the two sequence
		// names, matching the NonSequence count of 1 and Sequence count of 2.
		assertEquals(3, count("ListView"));
		assertEquals(1, count("NonSequence"));
		assertEquals(2, count("Sequence"));
		assertEquals(2, MetaData.getAllSequenceRows(resolver, "seq_a").size());

		ContentValues moved = new ContentValues();
		moved.put("gps_latitude", "48.85");
		assertEquals(1, resolver.update(single, moved, null, null));
		assertEquals(48.85f, MetaData.getRow(resolver, Long.parseLong(single.getLastPathSegment())).gps_latitude, 0.001f);

		assertEquals(1, resolver.delete(single, null, null));
		assertEquals(3, count("MetaData"));
		// The selection on the collection URI removes both seq_a rows, leaving only the it's b
		// row.
		assertEquals(2, resolver.delete(Provider.CONTENT_URI, "sequence_name = ?", new String[] {"seq_a"}));
		assertEquals(1, count("MetaData"));
	}
}
