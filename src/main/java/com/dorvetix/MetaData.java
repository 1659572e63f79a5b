/*
 * Reads image and sensor metadata rows from the com.dorvetix.MetaData content provider into
 * dorvetixMetaData or dorvetixMetaDataSummary objects, and writes one set of ContentValues out as
 * an XML fragment or document. Each public getter builds a content URI for one view of the data:
 * one row by id, all rows, the list view, one named sequence, non-sequence rows or sequence rows.
 * It queries with either every column or dorvetixMetaDataSummary.projection, then passes the
 * cursor to one of three private readers, which copy fields by column position and close the
 * cursor when done. When the cursor is null or the query throws an SQLException, the list getters
 * return an empty list and getRow returns null.
 */
package com.dorvetix;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Xml;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

/**
 * Static helpers that read rows from the com.dorvetix.MetaData content provider into
 * dorvetixMetaData or dorvetixMetaDataSummary objects, and turn ContentValues into XML.
 */
public class MetaData {
	
	/**
	 * Element names that createXMLString writes, one per entry, in this order. The 36 names also
	 * match the positions processCursor and processCursorSingleRow read, from row_id at 0 through
	 * temperature at 35. Those queries pass a null projection, though, so they depend on the
	 * provider's column order rather than on this array.
	 */
	public static String [] columns = {"row_id", "clock_datetime",
			"image_uri", "image_path",
			"image_file_name", "image_checksum", 
			"camera_parameters", 
			"hd_image_uri", "hd_image_path", 
			"hd_image_file_name", "hd_image_checksum", 
			"sequence_name", "sequence_number", 
			"gps_latitude", "gps_longitude", 
			"gps_altitude", "gps_bearing", "gps_speed",
			"gps_accuracy", "gps_datetime", 
			"net_latitude", "net_longitude", 
			"net_accuracy", "net_datetime", 
			"accelerometer_x", "accelerometer_y", "accelerometer_z", 
			"magnetic_field_x", "magnetic_field_y", "magnetic_field_z", 
			"orientation_x", "orientation_y", "orientation_z", 
			"light", "proximity", 
			"temperature"
	};
	

	
	
	//
	// All columns
	public static dorvetixMetaData getRow(ContentResolver cr, long id) {
		// Starts as null and stays null if the cursor is null or empty, or if the query throws, so
		// callers must test the result for null.
		dorvetixMetaData dorvetixMetaData = null;
		try {  
			Uri rowUri = Uri.parse("content://com.dorvetix.MetaData/MetaData/" + id);
			Cursor cursor = cr.query(rowUri, null, null, null, null);
			if (cursor != null) {
				dorvetixMetaData = processCursorSingleRow(cursor);
			} // cursor != null
		} catch (android.database.SQLException e) {
			// Errors are logged only when the JVM system property DEBUG is exactly "1"; otherwise,
			// including when it is unset and defaults to "0", the exception is dropped silently.
			if (System.getProperty("DEBUG","0").equals("1")) android.util.Log.e("MetaData.getRow() exception", e.toString());
		}
		return dorvetixMetaData;
	}
	
	
	
	//
	// All columns
	public static ArrayList<dorvetixMetaData> getAll(ContentResolver cr) {
		// Begins empty so that a null cursor or a failed query still returns a non-null list.
		ArrayList<dorvetixMetaData> rows = new ArrayList<dorvetixMetaData>();
		try {  
			Uri allRowsUri = Uri.parse("content://com.dorvetix.MetaData/MetaData");
			// The sort string is handed to the provider unchanged; with no ASC or DESC, an SQL
			// ORDER BY sorts ascending, so the oldest clock_datetime comes first.
			Cursor cursor = cr.query(allRowsUri, null, null, null, "clock_datetime");
			if (cursor != null) {
				rows = processCursor(cursor);
			} // cursor != null
		} catch (android.database.SQLException e) {
			if (System.getProperty("DEBUG","0").equals("1")) android.util.Log.e("MetaData.getAll() exception", e.toString());
		}
		return rows;
	}	

	//
	// Summary columns
	public static ArrayList<dorvetixMetaDataSummary> getAllSummary(ContentResolver cr) {
		ArrayList<dorvetixMetaDataSummary> rows = new ArrayList<dorvetixMetaDataSummary>();
		try {  
			Uri allRowsUri = Uri.parse("content://com.dorvetix.MetaData/MetaData");
			// processCursorSummary reads positions 0 to 17, so dorvetixMetaDataSummary.projection
			// must list its columns in that order.
			Cursor cursor = cr.query(allRowsUri, dorvetixMetaDataSummary.projection, null, null, "clock_datetime");
			if (cursor != null) {
				rows = processCursorSummary(cursor);
			} // cursor != null
		} catch (android.database.SQLException e) {
			if (System.getProperty("DEBUG","0").equals("1")) android.util.Log.e("MetaData.getAll() exception", e.toString());
		}
		return rows;
	}	
	
	
	//
	// List view - all columns
	public static ArrayList<dorvetixMetaData> getListView(ContentResolver cr) {
		ArrayList<dorvetixMetaData> rows = new ArrayList<dorvetixMetaData>();
		try {  
			// The ListView path selects rows on the provider side; because the result goes to the
			// full-column reader, that path must return the same columns in the same order as the
			// MetaData path.
			Uri allRowsUri = Uri.parse("content://com.dorvetix.MetaData/ListView");
			Cursor cursor = cr.query(allRowsUri, null, null, null, "clock_datetime");
			if (cursor != null) {
				rows = processCursor(cursor);
			} // cursor != null
		} catch (android.database.SQLException e) {
			if (System.getProperty("DEBUG","0").equals("1")) android.util.Log.e("MetaData.getListView() exception", e.toString());
		}
		return rows;
	}
	

	//
	// List view - Summary columns
	public static ArrayList<dorvetixMetaDataSummary> getListViewSummary(ContentResolver cr) {
		ArrayList<dorvetixMetaDataSummary> rows = new ArrayList<dorvetixMetaDataSummary>();
		try {  
			Uri allRowsUri = Uri.parse("content://com.dorvetix.MetaData/ListView");
			Cursor cursor = cr.query(allRowsUri, dorvetixMetaDataSummary.projection, null, null, "clock_datetime");
			if (cursor != null) {
				rows = processCursorSummary(cursor);
			} // cursor != null
		} catch (android.database.SQLException e) {
			if (System.getProperty("DEBUG","0").equals("1")) android.util.Log.e("MetaData.getListView() exception", e.toString());
		}
		return rows;
	}
	
	
	//
	// All columns
	public static ArrayList<dorvetixMetaData> getAllSequenceRows(ContentResolver cr, String sequenceName) {
		ArrayList<dorvetixMetaData> rows = new ArrayList<dorvetixMetaData>();
		try {  
			// sequenceName is appended as given, not encoded, so it must be a single path segment;
			// a null name appends the text "null". Sorting by sequence_number returns the rows in
			// their numbered order within that sequence.
			Uri allRowsUri = Uri.parse("content://com.dorvetix.MetaData/SequenceName/" + sequenceName);
			Cursor cursor = cr.query(allRowsUri, null, null, null, "sequence_number");
			if (cursor != null) {
				rows = processCursor(cursor);
			} // cursor != null
		} catch (android.database.SQLException e) {
			if (System.getProperty("DEBUG","0").equals("1")) android.util.Log.e("MetaData.getAllSequenceRows() exception", e.toString());
		}
		return rows;
	}
	

	//
	// Summary columns
	public static ArrayList<dorvetixMetaDataSummary> getAllSequenceRowsSummary(ContentResolver cr, String sequenceName) {
		ArrayList<dorvetixMetaDataSummary> rows = new ArrayList<dorvetixMetaDataSummary>();
		try {  
			Uri allRowsUri = Uri.parse("content://com.dorvetix.MetaData/SequenceName/" + sequenceName);
			Cursor cursor = cr.query(allRowsUri, dorvetixMetaDataSummary.projection, null, null, "sequence_number");
			if (cursor != null) {
				rows = processCursorSummary(cursor);
			} // cursor != null
		} catch (android.database.SQLException e) {
			if (System.getProperty("DEBUG","0").equals("1")) android.util.Log.e("MetaData.getAllSequenceRows() exception", e.toString());
		}
		return rows;
	}
	
	
	//
	// All columns
	public static ArrayList<dorvetixMetaData> getAllNonSequenceRows(ContentResolver cr) {
		ArrayList<dorvetixMetaData> rows = new ArrayList<dorvetixMetaData>();
		try {  
			// Which rows count as non-sequence is decided by the provider behind this path; this
			// method only reads what it returns, oldest first.
			Uri allRowsUri = Uri.parse("content://com.dorvetix.MetaData/NonSequence");
			Cursor cursor = cr.query(allRowsUri, null, null, null, "clock_datetime");
			if (cursor != null) {
				rows = processCursor(cursor);
			} // cursor != null
		} catch (android.database.SQLException e) {
			if (System.getProperty("DEBUG","0").equals("1")) android.util.Log.e("MetaData.getAllNonSequenceRows() exception", e.toString());
		}
		return rows;
	}
	

	//
	// Summary columns
	public static ArrayList<dorvetixMetaDataSummary> getAllNonSequenceRowsSummary(ContentResolver cr) {
		ArrayList<dorvetixMetaDataSummary> rows = new ArrayList<dorvetixMetaDataSummary>();
		try {  
			Uri allRowsUri = Uri.parse("content://com.dorvetix.MetaData/NonSequence");
			Cursor cursor = cr.query(allRowsUri, dorvetixMetaDataSummary.projection, null, null, "clock_datetime");
			if (cursor != null) {
				rows = processCursorSummary(cursor);
			} // cursor != null
		} catch (android.database.SQLException e) {
			if (System.getProperty("DEBUG","0").equals("1")) android.util.Log.e("MetaData.getAllNonSequenceRows() exception", e.toString());
		}
		return rows;
	}
	
	
	//
	// All columns
	public static ArrayList<dorvetixMetaData> getSequenceOnlyRows(ContentResolver cr) {
		ArrayList<dorvetixMetaData> rows = new ArrayList<dorvetixMetaData>();
		try {  
			// Unlike getAllSequenceRows, this path is not limited to one name and sorts by
			// clock_datetime, so rows from different sequences can interleave by time.
			Uri allRowsUri = Uri.parse("content://com.dorvetix.MetaData/Sequence");
			Cursor cursor = cr.query(allRowsUri, null, null, null, "clock_datetime");
			if (cursor != null) {
				rows = processCursor(cursor);
			} // cursor != null
		} catch (android.database.SQLException e) {
			if (System.getProperty("DEBUG","0").equals("1")) android.util.Log.e("MetaData.getSequenceOnlyRows() exception", e.toString());
		}
		return rows;
	}
	

	//
	// Summary columns
	public static ArrayList<dorvetixMetaDataSummary> getSequenceOnlyRowsSummary(ContentResolver cr) {
		ArrayList<dorvetixMetaDataSummary> rows = new ArrayList<dorvetixMetaDataSummary>();
		try {  
			Uri allRowsUri = Uri.parse("content://com.dorvetix.MetaData/Sequence");
			Cursor cursor = cr.query(allRowsUri, dorvetixMetaDataSummary.projection, null, null, "clock_datetime");
			if (cursor != null) {
				rows = processCursorSummary(cursor);
			} // cursor != null
		} catch (android.database.SQLException e) {
			if (System.getProperty("DEBUG","0").equals("1")) android.util.Log.e("MetaData.getSequenceOnlyRows() exception", e.toString());
		}
		return rows;
	}
	
	
	
	
	// Process a Cursor for all columns
	private static ArrayList<dorvetixMetaData> processCursor(Cursor cursor) {
		ArrayList<dorvetixMetaData> rows = new ArrayList<dorvetixMetaData>();
		try {
			// getCount is read once and the loop runs exactly that many times, stepping with
			// moveToNext after each row, so the cursor position is never tested; an empty cursor
			// goes straight to close.
			if (cursor.getCount() > 0) {
				int num = cursor.getCount();
				cursor.moveToFirst();
				for (int i = 0; i < num; i++) {
					dorvetixMetaData row = new dorvetixMetaData();
					// Indices follow the provider's column order, which must match the order in
					// columns: row_id at 0 through temperature at 35. A table with its columns in
					// another order would fill the wrong fields without any error.
					row.row_id = cursor.getLong(0);
					// new Date always yields an object, so the three date fields are never null,
					// even when the stored value is missing.
					row.clock_datetime = new Date(cursor.getLong(1));
					row.image_uri = cursor.getString(2);
					row.image_path = cursor.getString(3);
					row.image_file_name = cursor.getString(4);
					row.image_checksum = cursor.getString(5);
					row.camera_parameters = cursor.getString(6);
					row.hd_image_uri = cursor.getString(7);
					row.hd_image_path = cursor.getString(8);
					row.hd_image_file_name = cursor.getString(9);
					row.hd_image_checksum = cursor.getString(10);
					row.sequence_name = cursor.getString(11);
					row.sequence_number = cursor.getInt(12);
					// Sensor columns are read as strings and parsed by getFloat, so a null or
					// unparsable value becomes 0 instead of throwing. A true reading of 0 and a
					// missing one therefore look the same.
					row.gps_latitude = getFloat(cursor.getString(13));
					row.gps_longitude = getFloat(cursor.getString(14));
					row.gps_altitude = getFloat(cursor.getString(15));
					row.gps_bearing = getFloat(cursor.getString(16));
					row.gps_speed = getFloat(cursor.getString(17));
					row.gps_accuracy = getFloat(cursor.getString(18));
					row.gps_datetime = new Date(cursor.getLong(19));
					row.net_latitude = getFloat(cursor.getString(20));
					row.net_longitude = getFloat(cursor.getString(21));
					row.net_accuracy = getFloat(cursor.getString(22));
					row.net_datetime = new Date(cursor.getLong(23));
					row.accelerometer_x = getFloat(cursor.getString(24));
					row.accelerometer_y = getFloat(cursor.getString(25));
					row.accelerometer_z = getFloat(cursor.getString(26));
					row.magnetic_field_x = getFloat(cursor.getString(27));
					row.magnetic_field_y = getFloat(cursor.getString(28));
					row.magnetic_field_z = getFloat(cursor.getString(29));
					row.orientation_x = getFloat(cursor.getString(30));
					row.orientation_y = getFloat(cursor.getString(31));
					row.orientation_z = getFloat(cursor.getString(32));
					row.light = getFloat(cursor.getString(33));
					row.proximity = getFloat(cursor.getString(34));
					row.temperature = getFloat(cursor.getString(35));
					rows.add(row);
					cursor.moveToNext();
				}
			} // cursor.getCount > 0
			// close sits inside the try after the loop, so on the normal path the cursor is
			// released here and the getters do not close it themselves.
			cursor.close();
		} catch (android.database.SQLException e) {
			// After an SQLException, the rows added before the failure are still returned, so the
			// list can be shorter than getCount.
			if (System.getProperty("DEBUG","0").equals("1")) android.util.Log.e("MetaData.processCursor() exception", e.toString());
		}
		return rows;
		
	}
	
	
	// Process a Cursor for summary columns
	private static ArrayList<dorvetixMetaDataSummary> processCursorSummary(Cursor cursor) {
		ArrayList<dorvetixMetaDataSummary> rows = new ArrayList<dorvetixMetaDataSummary>();
		try {
			if (cursor.getCount() > 0) {
				int num = cursor.getCount();
				cursor.moveToFirst();
				for (int i = 0; i < num; i++) {
					dorvetixMetaDataSummary row = new dorvetixMetaDataSummary();
					// Summary positions differ from processCursor's, e.g. sequence_number is at 9
					// here but at 12 there, because this reader takes no checksum,
					// camera-parameter or most sensor fields.
					row.row_id = cursor.getLong(0);
					row.clock_datetime = new Date(cursor.getLong(1));
					row.image_uri = cursor.getString(2);
					row.image_path = cursor.getString(3);
					row.image_file_name = cursor.getString(4);
					row.hd_image_uri = cursor.getString(5);
					row.hd_image_path = cursor.getString(6);
					row.hd_image_file_name = cursor.getString(7);
					row.sequence_name = cursor.getString(8);
					row.sequence_number = cursor.getInt(9);
					row.gps_latitude = getFloat(cursor.getString(10));
					row.gps_longitude = getFloat(cursor.getString(11));
					row.gps_datetime = new Date(cursor.getLong(12));
					row.net_latitude = getFloat(cursor.getString(13));
					row.net_longitude = getFloat(cursor.getString(14));
					row.net_datetime = new Date(cursor.getLong(15));
					// Only orientation_x and orientation_y are taken for the summary; position 17
					// is the last one read.
					row.orientation_x = getFloat(cursor.getString(16));
					row.orientation_y = getFloat(cursor.getString(17));
					rows.add(row);
					cursor.moveToNext();
				}
			} // cursor.getCount > 0
			cursor.close();
		} catch (android.database.SQLException e) {
			if (System.getProperty("DEBUG","0").equals("1")) android.util.Log.e("MetaData.processCursorSummary() exception", e.toString());
		}
		return rows;
	}
	
	
	// Process a Cursor for a single row and all columns
	private static dorvetixMetaData processCursorSingleRow(Cursor cursor) {
		// Stays null for an empty cursor, which is how getRow reports a missing id.
		dorvetixMetaData row = null;
		try {
			if (cursor.getCount() > 0) {
				// Only the first row is read; if the URI matched more than one row, the others are
				// ignored.
				cursor.moveToFirst();
				row = new dorvetixMetaData();
				row.row_id = cursor.getLong(0);
				row.clock_datetime = new Date(cursor.getLong(1));
				row.image_uri = cursor.getString(2);
				row.image_path = cursor.getString(3);
				row.image_file_name = cursor.getString(4);
				row.image_checksum = cursor.getString(5);
				row.camera_parameters = cursor.getString(6);
				row.hd_image_uri = cursor.getString(7);
				row.hd_image_path = cursor.getString(8);
				row.hd_image_file_name = cursor.getString(9);
				row.hd_image_checksum = cursor.getString(10);
				row.sequence_name = cursor.getString(11);
				row.sequence_number = cursor.getInt(12);
				row.gps_latitude = getFloat(cursor.getString(13));
				row.gps_longitude = getFloat(cursor.getString(14));
				row.gps_altitude = getFloat(cursor.getString(15));
				row.gps_bearing = getFloat(cursor.getString(16));
				row.gps_speed = getFloat(cursor.getString(17));
				row.gps_accuracy = getFloat(cursor.getString(18));
				row.gps_datetime = new Date(cursor.getLong(19));
				row.net_latitude = getFloat(cursor.getString(20));
				row.net_longitude = getFloat(cursor.getString(21));
				row.net_accuracy = getFloat(cursor.getString(22));
				row.net_datetime = new Date(cursor.getLong(23));
				row.accelerometer_x = getFloat(cursor.getString(24));
				row.accelerometer_y = getFloat(cursor.getString(25));
				row.accelerometer_z = getFloat(cursor.getString(26));
				row.magnetic_field_x = getFloat(cursor.getString(27));
				row.magnetic_field_y = getFloat(cursor.getString(28));
				row.magnetic_field_z = getFloat(cursor.getString(29));
				row.orientation_x = getFloat(cursor.getString(30));
				row.orientation_y = getFloat(cursor.getString(31));
				row.orientation_z = getFloat(cursor.getString(32));
				row.light = getFloat(cursor.getString(33));
				row.proximity = getFloat(cursor.getString(34));
				row.temperature = getFloat(cursor.getString(35));
			} // cursor.getCount > 0
			cursor.close();
		} catch (android.database.SQLException e) {
			if (System.getProperty("DEBUG","0").equals("1")) android.util.Log.e("MetaData.processCursor() exception", e.toString());
		}
		return row;
		
	}
	
	
	/**
	 * Shared parser for the three readers: null, or any text Float.parseFloat rejects, gives 0.
	 * For example, "12.5" gives 12.5f, while "" or "abc" gives 0; "NaN" and "Infinity" parse and
	 * pass through unchanged.
	 */
	static float getFloat(String s) {
		float f = 0;
		if (s != null) {
			try {
				f = Float.parseFloat(s);
			} catch (Exception e) {}
		}
		return f;
	}
	
	
	
	// ConentValues to XML String
	public static String createXMLString(ContentValues cv_meta_data_xml, boolean append) {
		
		// A new serializer and StringWriter on each call keep calls independent; the method
		// returns the written text, or null if any serializer step throws.
		XmlSerializer serializer = Xml.newSerializer();
	    StringWriter writer = new StringWriter();
	    try {
			serializer.setOutput(writer);
			
			// With append true, the XML declaration is omitted so the fragment can be joined after
			// other output; with false, the output opens with a UTF-8 declaration marked
			// standalone.
			if (!append) serializer.startDocument("UTF-8", true);
			
			// The wrapper element is named after the sequence number, e.g. "7" gives <dorvetix7>;
			// a missing key gives "imageotagnull".
			String tag = "dorvetix" + cv_meta_data_xml.getAsString("sequence_number");
			serializer.startTag("", tag);
			// Every name in columns is written, whether or not cv_meta_data_xml holds it; a missing
			// or null value gives an empty element.
			for (int i = 0; i < columns.length; i++) {
				serializer.startTag("", columns[i]);
				String value = cv_meta_data_xml.getAsString(columns[i]);
				// text escapes markup characters such as < and &, so values need no escaping
				// before they are passed in.
				serializer.text(value == null ? "" : value);
				serializer.endTag("", columns[i]);
			}
			serializer.endTag("", tag);
			
			// endDocument runs even when append is true, because it closes any open tags and
			// flushes the serializer; without it the StringWriter may hold only part of the
			// output.
			serializer.endDocument();

	    } catch (Exception e) {
			if (System.getProperty("DEBUG","0").equals("1")) android.util.Log.i("Exception createXMLString(): ", e.toString());
	    	// Null rather than partial text tells the caller the XML could not be built.
	    	return null;
	    }

		return writer.toString();
	}
	
	

	
	
}
