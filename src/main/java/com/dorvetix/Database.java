/*
 * Stores one row of capture metadata per image in a SQLite file under the external storage
 * directory, and maps between those rows and dorvetixMetaData objects. The constructor opens the
 * file, creating it and the table when the open fails, and the other methods then work through the
 * shared db handle until close is called. Writes come in either as raw arguments (insertRow) or as
 * a whole object keyed by its row id (updateCGMD). Reads use one fixed 36-column projection, whose
 * positions fetchRow and fetchSequenceRows read by index. Dates are stored as epoch milliseconds,
 * and numeric readings held in text columns are parsed back with getFloat.
 */
package com.dorvetix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Wraps one SQLiteDatabase file on external storage that holds the single dorvetix table of
 * per-image capture metadata.
 */
public class Database {
	/**
	 * Opened once by the constructor and shared by every method; once close has run it is not
	 * reopened, so later calls through it fail.
	 */
	private SQLiteDatabase db;

	/**
	 * Schema for the single table. row_id is an integer primary key, so SQLite makes it an alias
	 * of the built-in rowid that updateCGMD filters on. Every other column is not null, so a write
	 * that puts a null into any of them is rejected. The timestamp columns receive epoch
	 * milliseconds as integers, not formatted date strings.
	 */
	final private static String CREATE_TABLE = "create table dorvetix ("
			+ "	row_id			  " 				+ "integer primary key autoincrement, " 
			+ " clock_datetime    " 				+ "timestamp not null, " 
			+ " image_uri 		  " 	  			+ "text not null, " 
			+ " image_path		  "				    + "text not null, " 
			+ " image_file_name   "					+ "text not null, " 
			+ " image_checksum    "				    + "text not null, " 
			+ " camera_parameters " 				+ "text not null, " 
			+ " hd_image_uri 	  " 	  			+ "text not null, " 
			+ " hd_image_path	  "				    + "text not null, " 
			+ " hd_image_file_name "				+ "text not null, " 
			+ " hd_image_checksum "				    + "text not null, " 
			+ " sequence_name     " 				+ "text not null, " 
			+ " sequence_number   " 				+ "integer not null, " 
			+ " gps_latitude 	  "			        + "text not null, " 
			+ " gps_longitude 	  " 	            + "text not null, " 
			+ " gps_altitude 	  " 	            + "text not null, " 
			+ " gps_bearing		  " 	            + "text not null, " 
			+ " gps_speed		  " 	            + "text not null, " 
			+ " gps_accuracy	  " 	            + "text not null, " 
			+ " gps_datetime      " 				+ "timestamp not null, " 
			+ " net_latitude 	  " 	            + "text not null, " 
			+ " net_longitude 	  " 		        + "text not null, " 
			+ " net_accuracy	  " 	            + "text not null, " 
			+ " net_datetime      " 				+ "timestamp not null, " 
			+ " accelerometer_x   "             	+ "text not null, " 
			+ " accelerometer_y   "             	+ "text not null, " 
			+ " accelerometer_z   "             	+ "text not null, " 
			+ " magnetic_field_x  "             	+ "text not null, " 
			+ " magnetic_field_y  "             	+ "text not null, " 
			+ " magnetic_field_z  "             	+ "text not null, " 
			+ " orientation_x  	  "             	+ "text not null, " 
			+ " orientation_y  	  "             	+ "text not null, " 
			+ " orientation_z  	  "             	+ "text not null, " 
			+ " light  	      	  "             	+ "text not null, " 
			+ " proximity  	      "             	+ "text not null, " 
			+ " temperature  	  "             	+ "text not null " 
			+ ");";


	/**
	 * Must match the name used in CREATE_TABLE, since every query and write goes through this
	 * constant.
	 */
	public final static String TABLE_NAME = "dorvetix";
	/**
	 * Log tag, used here only for the table-created message in the constructor; fetchSequenceRows
	 * logs under its own tag.
	 */
	private static final String TAG = "dorvetix.Database";

	/**
	 * The path is the external storage root, then Constants.PathDatabase, then dorvetix.db, joined
	 * with the platform separator.
	 */
	public Database(Context _context) {

		// setup the database
	    String dbPath = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+Constants.PathDatabase+File.separator+"dorvetix.db";

		// Any SQLiteException from the read-write open is taken to mean the file is absent. The
		// fallback creates the file and runs CREATE_TABLE, so the table is created only on this
		// path. A second failure inside the catch propagates out of the constructor.
		try {
			db = SQLiteDatabase.openDatabase(dbPath, null,
					SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {
			// the database does not exist yet, so create it along with the table
			db = SQLiteDatabase.openDatabase(dbPath, null,
					SQLiteDatabase.CREATE_IF_NECESSARY);
			db.execSQL(CREATE_TABLE);
			// Logs only when the JVM system property DEBUG is exactly "1"; any other value, or no
			// value, keeps this silent.
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.i( TAG, "table created: " + TABLE_NAME);
			}
		}
	}

	/**
	 * Exposes the shared handle. Work done through it bypasses the column mapping in this class,
	 * and closing it also closes it for every method here.
	 */
	public SQLiteDatabase getDatabase() {
		return db;
	}

	/**
	 * Releases the shared handle; this object cannot be reused afterwards because db is never
	 * reopened.
	 */
	public void close() {
		db.close();
	}
	
	// update the metadata
	public int updateCGMD( dorvetixMetaData cgmd ) {
		// place the values in the database
		ContentValues values = new ContentValues();
		
		// Overwrites all 35 data columns of the row whose rowid equals cgmd.row_id; row_id itself
		// is not written. Dates become epoch milliseconds through getTime, so a null Date throws
		// NullPointerException before the update runs.
		values.put("clock_datetime", cgmd.clock_datetime.getTime() );
		values.put("image_uri", cgmd.image_uri );
		values.put("image_path", cgmd.image_path );
		values.put("image_file_name", cgmd.image_file_name );
		values.put("image_checksum", cgmd.image_checksum );
		values.put("camera_parameters", cgmd.camera_parameters );
		values.put("hd_image_uri", cgmd.hd_image_uri );
		values.put("hd_image_path", cgmd.hd_image_path );
		values.put("hd_image_file_name", cgmd.hd_image_file_name );
		values.put("hd_image_checksum", cgmd.hd_image_checksum );
		values.put("sequence_name", cgmd.sequence_name );
		values.put("sequence_number", cgmd.sequence_number );
		values.put("gps_latitude", cgmd.gps_latitude );
		values.put("gps_longitude", cgmd.gps_longitude );
		values.put("gps_altitude", cgmd.gps_altitude );
		values.put("gps_bearing", cgmd.gps_bearing );
		values.put("gps_speed", cgmd.gps_speed );
		values.put("gps_accuracy", cgmd.gps_accuracy );
		values.put("gps_datetime", cgmd.gps_datetime.getTime() );
		values.put("net_latitude", cgmd.net_latitude );
		values.put("net_longitude", cgmd.net_longitude );
		values.put("net_accuracy", cgmd.net_accuracy );
		values.put("net_datetime", cgmd.net_datetime.getTime() );
		values.put("accelerometer_x", cgmd.accelerometer_x );
		values.put("accelerometer_y", cgmd.accelerometer_y );
		values.put("accelerometer_z", cgmd.accelerometer_z );
		values.put("magnetic_field_x", cgmd.magnetic_field_x );
		values.put("magnetic_field_y", cgmd.magnetic_field_y );
		values.put("magnetic_field_z", cgmd.magnetic_field_z );
		values.put("orientation_x", cgmd.orientation_x );
		values.put("orientation_y", cgmd.orientation_y );
		values.put("orientation_z", cgmd.orientation_z );
		values.put("light", cgmd.light );
		values.put("proximity", cgmd.proximity );
		values.put("temperature", cgmd.temperature );
		// Returns the number of rows changed: 1 when the row exists, 0 when row_id matches
		// nothing, for example the -1 that fetchRow sets for a missing row.
		return db.update(TABLE_NAME, values, "rowid=" +  cgmd.row_id, null);
	}

	// create a new row from the raw values passed to the database
	public long insertRow(Date clockDateTime, String imageURI, String imagePath,
			String imageFileName, String imageChecksum,
			String cameraParameters,
			
			String hdImageURI, String hdImagePath, String hdImageFileName,
			String hdImageChecksum,

			String sequenceName, int sequenceNumber,

			String gpsLatitude, String gpsLongitude, String gpsAltitude,
			String gpsBearing, String gpsSpeed, String gpsAccuracy,
			Date gpsDateTime, String netLatitude, String netLongitude,
			String netAccuracy, Date netDateTime,
			
			String accelerometer_x, String accelerometer_y, String accelerometer_z,
			String magnetic_field_x, String magnetic_field_y, String magnetic_field_z,
			String orientation_x, String orientation_y, String orientation_z,
			String light, String proximity, String temperature ) {

		// place the values in the database
		ContentValues initialValues = new ContentValues();
		
		// Arguments map one-to-one onto columns in parameter order. A null Date throws
		// NullPointerException here, and a null string breaks a not-null constraint when inserted.
		initialValues.put("clock_datetime", clockDateTime.getTime() );
		initialValues.put("image_uri", imageURI );
		initialValues.put("image_path", imagePath );
		initialValues.put("image_file_name", imageFileName );
		initialValues.put("image_checksum", imageChecksum );
		initialValues.put("camera_parameters", cameraParameters );
		initialValues.put("hd_image_uri", hdImageURI );
		initialValues.put("hd_image_path", hdImagePath );
		initialValues.put("hd_image_file_name", hdImageFileName );
		initialValues.put("hd_image_checksum", hdImageChecksum );
		initialValues.put("sequence_name", sequenceName );
		initialValues.put("sequence_number", sequenceNumber );
		initialValues.put("gps_latitude", gpsLatitude );
		initialValues.put("gps_longitude", gpsLongitude );
		initialValues.put("gps_altitude", gpsAltitude );
		initialValues.put("gps_bearing", gpsBearing );
		initialValues.put("gps_speed", gpsSpeed );
		initialValues.put("gps_accuracy", gpsAccuracy );
		initialValues.put("gps_datetime", gpsDateTime.getTime() );
		initialValues.put("net_latitude", netLatitude );
		initialValues.put("net_longitude", netLongitude );
		initialValues.put("net_accuracy", netAccuracy );
		initialValues.put("net_datetime", netDateTime.getTime() );
		initialValues.put("accelerometer_x", accelerometer_x );
		initialValues.put("accelerometer_y", accelerometer_y );
		initialValues.put("accelerometer_z", accelerometer_z );
		initialValues.put("magnetic_field_x", magnetic_field_x );
		initialValues.put("magnetic_field_y", magnetic_field_y );
		initialValues.put("magnetic_field_z", magnetic_field_z );
		initialValues.put("orientation_x", orientation_x );
		initialValues.put("orientation_y", orientation_y );
		initialValues.put("orientation_z", orientation_z );
		initialValues.put("light", light );
		initialValues.put("proximity", proximity );
		initialValues.put("temperature", temperature );
		
		// Returns the new row_id. SQLiteDatabase.insert reports a failure, such as a not-null
		// violation, by returning -1 rather than throwing.
		return db.insert(TABLE_NAME, null, initialValues);
	}

	public void deleteRow(long rowId) {
		// Deletes by primary key; an id with no row deletes nothing, and the caller is not told
		// because the count from delete is not returned.
		db.delete(TABLE_NAME, "row_id=" + rowId, null);
	}

	/**
	 * Returns a cursor positioned before its first row, with columns in the same order fetchRow
	 * reads them; the caller owns it and must close it. Because row_id is unique, the distinct
	 * flag does not change the result.
	 */
	public Cursor queryRow(long rowId) {
		Cursor c = db.query(true, TABLE_NAME, new String[] {
				"row_id",
				"clock_datetime",
				"image_uri",
				"image_path",
				"image_file_name",
				"image_checksum",
				"camera_parameters",
				"hd_image_uri",
				"hd_image_path",
				"hd_image_file_name",
				"hd_image_checksum",
				"sequence_name",
				"sequence_number",
				"gps_latitude",
				"gps_longitude",
				"gps_altitude",
				"gps_bearing",
				"gps_speed",
				"gps_accuracy",
				"gps_datetime",
				"net_latitude",
				"net_longitude",
				"net_accuracy",
				"net_datetime",
				"accelerometer_x",
				"accelerometer_y",
				"accelerometer_z",
				"magnetic_field_x",
				"magnetic_field_y",
				"magnetic_field_z",
				"orientation_x",
				"orientation_y",
				"orientation_z",
				"light",
				"proximity",
				"temperature" }, "row_id=" + rowId, null, null, null, null, null);
		return c;
	}

	/**
	 * Builds a new dorvetixMetaData from the matching row, turning the millisecond columns back
	 * into Date and the sensor text columns into numbers via getFloat.
	 */
	public dorvetixMetaData fetchRow(long rowId) {
		dorvetixMetaData row = new dorvetixMetaData();
		
		Cursor c = db.query(true, TABLE_NAME, new String[] {
				"row_id",
				"clock_datetime",
				"image_uri",
				"image_path",
				"image_file_name",
				"image_checksum",
				"camera_parameters",
				"hd_image_uri",
				"hd_image_path",
				"hd_image_file_name",
				"hd_image_checksum",
				"sequence_name",
				"sequence_number",
				"gps_latitude",
				"gps_longitude",
				"gps_altitude",
				"gps_bearing",
				"gps_speed",
				"gps_accuracy",
				"gps_datetime",
				"net_latitude",
				"net_longitude",
				"net_accuracy",
				"net_datetime",
				"accelerometer_x",
				"accelerometer_y",
				"accelerometer_z",
				"magnetic_field_x",
				"magnetic_field_y",
				"magnetic_field_z",
				"orientation_x",
				"orientation_y",
				"orientation_z",
				"light",
				"proximity",
				"temperature" }, "row_id=" + rowId, null, null, null, null, null);

		// The id is a primary key, so the count is 0 or 1. The indexes below depend on the
		// projection order above: adding or moving a column means renumbering every getter here
		// and in fetchSequenceRows.
		if (c.getCount() > 0) {
			c.moveToFirst();
			
			row.row_id = c.getLong( 0 );
			row.clock_datetime = new Date( c.getLong(1) );
			row.image_uri = c.getString( 2 );
			row.image_path = c.getString( 3 );
			row.image_file_name = c.getString( 4 );
			row.image_checksum = c.getString( 5 );
			row.camera_parameters = c.getString( 6 );
			row.hd_image_uri = c.getString( 7 );
			row.hd_image_path = c.getString( 8 );
			row.hd_image_file_name = c.getString( 9 );
			row.hd_image_checksum = c.getString( 10 );
			row.sequence_name = c.getString( 11 );
			row.sequence_number = c.getInt( 12 );
			// getFloat turns a null or unparseable stored string into 0, so a missing reading and
			// a real 0 read back the same.
			row.gps_latitude = getFloat( c.getString( 13) );
			row.gps_longitude = getFloat( c.getString( 14 ) );
			row.gps_altitude = getFloat( c.getString( 15 ) );
			row.gps_bearing = getFloat( c.getString( 16 ) );
			row.gps_speed = getFloat( c.getString( 17 ) );
			row.gps_accuracy = getFloat( c.getString( 18 ) );
			row.gps_datetime = new Date( c.getLong( 19) );
			row.net_latitude = getFloat( c.getString( 20 ) );
			row.net_longitude = getFloat( c.getString( 21 ) );
			row.net_accuracy = getFloat( c.getString( 22 ) );
			row.net_datetime = new Date( c.getLong( 23 ) );
			row.accelerometer_x = getFloat( c.getString( 24 ) );
			row.accelerometer_y = getFloat( c.getString( 25 ) );
			row.accelerometer_z = getFloat( c.getString( 26 ) );
			row.magnetic_field_x = getFloat( c.getString( 27 ) );
			row.magnetic_field_y = getFloat( c.getString( 28 ) );
			row.magnetic_field_z = getFloat( c.getString( 29 ) );
			row.orientation_x = getFloat( c.getString( 30 ) );
			row.orientation_y = getFloat( c.getString( 31 ) );
			row.orientation_z = getFloat( c.getString( 32 ) );
			row.light = getFloat( c.getString( 33 ) );
			row.proximity = getFloat( c.getString( 34 ) );
			row.temperature = getFloat( c.getString( 35 ) );
			
			c.close();
		} else {
			c.close();
			// Not-found marker: instead of returning null, the object comes back with row_id -1
			// and its other fields as the constructor left them. AUTOINCREMENT ids start at 1, so
			// -1 never clashes with a real row.
			row.row_id = -1;
		}
		return row;
	}
	
	/**
	 * Returns every row whose sequence_name equals the argument, or every row in the table when
	 * the argument is null. No orderBy is passed, so the list comes back in whatever order SQLite
	 * yields.
	 */
	public ArrayList<dorvetixMetaData> fetchSequenceRows( String sequenceName) {
		// create an array list to hold all of the rows we read from the database
		ArrayList<dorvetixMetaData> ret = new ArrayList<dorvetixMetaData>();

		try {
			Cursor c;
			String where = null;
			String[] whereArgs = null;
			
			if (sequenceName != null) {
				where = "sequence_name=?";
				whereArgs = new String[] { sequenceName };
			}
			
			c = db.query( TABLE_NAME, new String[] {
					"row_id",
					"clock_datetime",
					"image_uri",
					"image_path",
					"image_file_name",
					"image_checksum",
					"camera_parameters",
					"hd_image_uri",
					"hd_image_path",
					"hd_image_file_name",
					"hd_image_checksum",
					"sequence_name",
					"sequence_number",
					"gps_latitude",
					"gps_longitude",
					"gps_altitude",
					"gps_bearing",
					"gps_speed",
					"gps_accuracy",
					"gps_datetime",
					"net_latitude",
					"net_longitude",
					"net_accuracy",
					"net_datetime",
					"accelerometer_x",
					"accelerometer_y",
					"accelerometer_z",
					"magnetic_field_x",
					"magnetic_field_y",
					"magnetic_field_z",
					"orientation_x",
					"orientation_y",
					"orientation_z",
					"light",
					"proximity",
					"temperature" }, where, whereArgs, null, null, null, null);

			if (c.getCount() > 0) {
				int numRows = c.getCount();
				c.moveToFirst();
				// Reads exactly getCount() rows, advancing once per pass; for example, a sequence
				// with 3 stored rows yields a list of 3 objects.
				for (int i = 0; i < numRows; ++i) {
					dorvetixMetaData row = new dorvetixMetaData(); 
					row.row_id = c.getLong( 0 );
					row.clock_datetime = new Date( c.getLong(1) );
					row.image_uri = c.getString( 2 );
					row.image_path = c.getString( 3 );
					row.image_file_name = c.getString( 4 );
					row.image_checksum = c.getString( 5 );
					row.camera_parameters = c.getString( 6 );
					row.hd_image_uri = c.getString( 7 );
					row.hd_image_path = c.getString( 8 );
					row.hd_image_file_name = c.getString( 9 );
					row.hd_image_checksum = c.getString( 10 );
					row.sequence_name = c.getString( 11 );
					row.sequence_number = c.getInt( 12 );
					row.gps_latitude = getFloat( c.getString( 13) );
					row.gps_longitude = getFloat( c.getString( 14 ) );
					row.gps_altitude = getFloat( c.getString( 15 ) );
					row.gps_bearing = getFloat( c.getString( 16 ) );
					row.gps_speed = getFloat( c.getString( 17 ) );
					row.gps_accuracy = getFloat( c.getString( 18 ) );
					row.gps_datetime = new Date( c.getLong( 19) );
					row.net_latitude = getFloat( c.getString( 20 ) );
					row.net_longitude = getFloat( c.getString( 21 ) );
					row.net_accuracy = getFloat( c.getString( 22 ) );
					row.net_datetime = new Date( c.getLong( 23 ) );
					row.accelerometer_x = getFloat( c.getString( 24 ) );
					row.accelerometer_y = getFloat( c.getString( 25 ) );
					row.accelerometer_z = getFloat( c.getString( 26 ) );
					row.magnetic_field_x = getFloat( c.getString( 27 ) );
					row.magnetic_field_y = getFloat( c.getString( 28 ) );
					row.magnetic_field_z = getFloat( c.getString( 29 ) );
					row.orientation_x = getFloat( c.getString( 30 ) );
					row.orientation_y = getFloat( c.getString( 31 ) );
					row.orientation_z = getFloat( c.getString( 32 ) );
					row.light = getFloat( c.getString( 33 ) );
					row.proximity = getFloat( c.getString( 34 ) );
					row.temperature = getFloat( c.getString( 35 ) );
					
					ret.add(row);		
																
					c.moveToNext();
				}
				
			}
			c.close();
		} catch (SQLException e) {
			// On a SQLException the rows gathered so far are still returned, so an empty list can
			// mean either no match or a failed query.
			if (System.getProperty("DEBUG", "0").equals("1")) {
				Log.e("fetchSequenceRows( String sequenceName )", sequenceName + " " + e.toString());
			} 

		}
		return ret;
	}
	
	// parse a stored value, falling back to 0 when it is missing or not a number
	float getFloat( String num ) {
		float value = 0.0f;
		if( num != null ) {
			try {
				// Any parse failure leaves value at 0.0f; for example "12.5" gives 12.5f, while
				// "abc" gives 0.0f.
				value = Float.parseFloat( num );
			} catch( Exception e ) {
				
			}
		}
		return value;
	}

}
