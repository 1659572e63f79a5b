/*
 * Rebuilds the table from XML metadata files. It deletes the database file, reads every .xml file
 * in a folder from oldest to newest, and inserts one row per file through the content resolver
 * into Provider. A file is skipped when it yields no first record or when that record's image is
 * absent on disk. A missing HD image is replaced by the regular image.
 */
package com.dorvetix;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class RestoreDatabase {

	public static void reloadDatabase(Context mContext,String xmlPath, String dbPath) {

		//DELETE ANY EXISTING DATABASE
		String dbFileName = null;
		// A slash is added only when dbPath lacks one, so "/data/app" and "/data/app/" both give
		// "/data/app/dorvetix.db".
		if(!dbPath.endsWith("/")) {
			dbFileName = dbPath + "/dorvetix.db";
		}
		else {
			dbFileName = dbPath + "dorvetix.db";
		}
		try {
			File dbFile = new File(dbFileName);
			if(dbFile.exists()) dbFile.delete();
		} catch (Exception e) {
			if(System.getProperty("DEBUG", "0").equals("1")) Log.e("reloadDatabase() Exception", e.toString());
		}

		//COLLECT THE XML FILES
		File mLogPath = new File(xmlPath);
		// listFiles returns null when the path is not a readable directory; getXMLFiles then
		// returns an empty list and nothing is inserted.
		File[] filesAll = mLogPath.listFiles();
		ArrayList<File> files = getXMLFiles(filesAll);

		//GET CONTENT_URI READY FOR INSERT
		final Uri CONTENT_URI = Uri.parse("content://" + Provider.PROVIDER_NAME + "/" + "MetaData");

		//ITERATE FILES AND IF VALID INSERT DATA INTO DATABASE
		XMLReader xr = new XMLReader();
		for (int i=0; i < files.size(); i++) {
			File xmlFile = files.get(i);
			if(System.getProperty("DEBUG", "0").equals("1")) Log.i("reloadDatabase() xmlFile["+i+"]", xmlFile.getAbsolutePath() + " " + new Date(xmlFile.lastModified()).toString());
			ArrayList<dorvetixMetaData> alcgmd = xr.readXMLArray(xmlFile.getAbsolutePath());
			if(alcgmd != null && alcgmd.size()>0) {
				// Only the first record of each file is stored; any further records in the same
				// file are ignored.
				dorvetixMetaData cgmd = alcgmd.get(0);
				if(cgmd == null) continue;
				if(checkImageExists(cgmd)) {
					ContentValues cv = new ContentValues();
					// Dates are stored as epoch milliseconds via getTime.
					cv.put("clock_datetime", cgmd.clock_datetime.getTime());
					cv.put("image_uri", cgmd.image_uri);
					cv.put("image_path", cgmd.image_path);
					cv.put("image_file_name", cgmd.image_file_name);
					cv.put("image_checksum", cgmd.image_checksum);
					cv.put("camera_parameters", cgmd.camera_parameters);
					cv.put("hd_image_uri", cgmd.hd_image_uri);
					// The HD URI and checksum still come from the HD fields even when the path and
					// name fall back to the small image.
					if(checkHDImageExists(cgmd)) {
						cv.put("hd_image_path", cgmd.hd_image_path);
						cv.put("hd_image_file_name", cgmd.hd_image_file_name);
					}
					else { //INTEGRITY: NEED TO REPLACE WITH SMALLER IMAGE (WHICH WE KNOW EXISTS) IN ORDER FOR VIEW TO WORK
						cv.put("hd_image_path", cgmd.image_path);
						cv.put("hd_image_file_name", cgmd.image_file_name);
					}
					cv.put("hd_image_checksum", cgmd.hd_image_checksum);
					cv.put("sequence_name", cgmd.sequence_name);
					cv.put("sequence_number", cgmd.sequence_number);
					// Location and sensor values are stored as text, converted by concatenation
					// with an empty string.
					cv.put("gps_latitude", "" + cgmd.gps_latitude);
					cv.put("gps_longitude", "" + cgmd.gps_longitude);
					cv.put("gps_altitude", "" + cgmd.gps_altitude);
					cv.put("gps_bearing", "" + cgmd.gps_bearing);
					cv.put("gps_speed", "" + cgmd.gps_speed);
					cv.put("gps_accuracy", "" + cgmd.gps_accuracy);
					cv.put("gps_datetime", cgmd.gps_datetime.getTime());
					cv.put("net_latitude", "" + cgmd.net_latitude);
					cv.put("net_longitude", "" + cgmd.net_longitude);
					cv.put("net_accuracy", "" + cgmd.net_accuracy);
					cv.put("net_datetime", cgmd.net_datetime.getTime());
					cv.put("accelerometer_x", "" + cgmd.accelerometer_x);
					cv.put("accelerometer_y", "" + cgmd.accelerometer_y);
					cv.put("accelerometer_z", "" + cgmd.accelerometer_z);
					cv.put("magnetic_field_x", "" + cgmd.magnetic_field_x);
					cv.put("magnetic_field_y", "" + cgmd.magnetic_field_y);
					cv.put("magnetic_field_z", "" + cgmd.magnetic_field_z);
					cv.put("orientation_x", "" + cgmd.orientation_x);
					cv.put("orientation_y", "" + cgmd.orientation_y);
					cv.put("orientation_z", "" + cgmd.orientation_z);
					cv.put("light", "" + cgmd.light);
					cv.put("proximity", "" + cgmd.proximity);
					cv.put("temperature", "" + cgmd.temperature);
					// The resolver routes this to the provider for Provider.PROVIDER_NAME, whose
					// insert returns the new row URI or null.
					Uri uri = mContext.getContentResolver().insert(CONTENT_URI, cv);
					long rowId = 0;
					try {
						// The id is parsed from the last segment, such as 42 from .../MetaData/42;
						// if the URI is null or the segment is not a number, the exception is
						// ignored and rowId stays 0.
						rowId = Long.parseLong(uri.getLastPathSegment());
					} catch (Exception e) {}
					if(System.getProperty("DEBUG", "0").equals("1")) Log.i(CONTENT_URI.toString(), "insert rowId=" + rowId + " uri=" + uri.toString());
				}
			}
		}

	}

	/**
	 * Returns false when the record or either field is null; otherwise it tests whether the file
	 * exists on disk.
	 */
	private static boolean checkHDImageExists(dorvetixMetaData cgmd) {
		boolean bExists = false;
		if((cgmd == null) || (cgmd.hd_image_path == null) || (cgmd.hd_image_file_name == null)) {
			if(System.getProperty("DEBUG", "0").equals("1")) Log.i("checkHDImageExists()", "?" + bExists);
			return bExists;
		}
		// The path is joined to the name without adding a separator, so "/sdcard/pics/" and
		// "a.jpg" give "/sdcard/pics/a.jpg"; a path without a trailing slash names a different
		// file.
		File f = new File(cgmd.hd_image_path + cgmd.hd_image_file_name);
		bExists = f.exists();
		if(System.getProperty("DEBUG", "0").equals("1")) Log.i("checkHDImageExists()", cgmd.hd_image_path + cgmd.hd_image_file_name + " " + bExists);
		return bExists;
	}
	
	private static boolean checkImageExists(dorvetixMetaData cgmd) {
		boolean bExists = false;
		if((cgmd == null) || (cgmd.image_path == null) || (cgmd.image_file_name == null)) {
			if(System.getProperty("DEBUG", "0").equals("1")) Log.i("checkImageExists()", "?" + bExists);
			return bExists;
			}
		// Built the same way as in the HD check, by joining path and name directly.
		File f = new File(cgmd.image_path + cgmd.image_file_name);
		bExists = f.exists();
		if(System.getProperty("DEBUG", "0").equals("1")) Log.i("checkImageExists()", cgmd.image_path + cgmd.image_file_name + " " + bExists);
		return bExists;
	}

	/**
	 * Keeps entries that are not directories and whose path ends in ".xml". The match is
	 * case-sensitive, so "a.XML" is left out.
	 */
	private static ArrayList<File> getXMLFiles(File[] files) {
		ArrayList<File> mFiles = new ArrayList<File>();
		if(files == null) return mFiles;
		for (int i=0; i < files.length; i++) {
			if(files[i].isDirectory()) continue;
			if(files[i].getAbsolutePath().endsWith(".xml")) mFiles.add(files[i]);
		}
		// oldest first, ties broken by name
		Collections.sort(mFiles, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				// Directories were already dropped, so pairs normally take the file branch; the
				// directory branches would put folders first, ordered by upper-cased name.
				if (f1.isDirectory() && f2.isDirectory())
					return f1.getName().toUpperCase().compareTo(f2.getName().toUpperCase());
				if (f1.isFile() && f2.isFile()) {
					if (f1.lastModified() > f2.lastModified())
						return 1;
					else if (f1.lastModified() < f2.lastModified())
						return -1;
					else
						return f1.getName().toUpperCase().compareTo(f2.getName().toUpperCase());
				}
				if (f1.isDirectory() && f2.isFile())
					return -1;
				return 1;
			}
		});
		return mFiles;
	}


}
