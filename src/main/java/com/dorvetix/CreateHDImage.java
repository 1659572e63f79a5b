/*
 * Renders annotated HD copies of the camera photos recorded in the MetaData content provider, then
 * writes thumbnails, contact sheets, one XML file per row and KML/KMZ tours to external storage. A
 * caller builds the thread, applies the setters for quality, thumbnail size, preferences and tour
 * parameters, then starts it; run takes one of two paths by image type: updateALLDBRows for every
 * row whose HD name still starts with "2", or getSequenceDetails for one sequence or tour. For
 * each row, processImage draws the overlays and thumbnails and records the HD size, then
 * updateMediaScanner scans both files, writes the row back and saves its XML. Media scanner
 * callbacks arrive on another thread and pass their results through volatile flags and shared
 * fields, so scans are issued and awaited one at a time.
 */
package com.dorvetix;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.hardware.GeomagneticField;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Extending Thread means start() runs run() on a worker thread; the two scanner callbacks below
 * only set fields, which the worker polls.
 */
class CreateHDImage extends Thread implements Runnable,MediaScannerConnection.MediaScannerConnectionClient
{
	Context context = null;
	String imageType = null;
	String parameter = null;
	String sequenceName = null;
	FinishedCallBack fcb = null;

	/**
	 * "sequence" and "tour" both set bSequence; bTour also makes getSequenceDetails skip rendering
	 * and only rebuild the KML and KMZ from the rows as stored.
	 */
	boolean bSequence = false;
    boolean bTour = false;
	// Set on the scanner's thread and polled on this one.
	volatile boolean bMSCConnected = false;
	/**
	 * Reset to false before each scanFile and set by onScanCompleted; mscPath and mscURI hold only
	 * the latest result, so a second scan must not start before the first is awaited.
	 */
	volatile boolean bMSCCompleted = false;
	String mscPath;
	Uri mscURI;

	/**
	 * Number of rows the current pass will handle, used as the divisor for progress percentages.
	 */
	int updateRowCount = 0;

	ContentResolver cr = null;

	/**
	 * Both radii are 80 px, the size of the dial drawn in the top right corner; circleBorder is
	 * the width of the ring kept by the clip, e.g. 80 - 12 gives an inner radius of 68.
	 */
	static final int radius = 80;
	static final int circleRadius = 80;
	static final int circleBorder = 12;
	/**
	 * Set by processImage after each render and read by updateMediaScanner for EXIFData, so they
	 * describe the most recently rendered image and processImage must run first.
	 */
	int hdImageWidth = 0;
	int hdImageHeight = 0;
	/**
	 * Root for every output folder in Constants; each path here is built as this root, a separator
	 * and a folder name.
	 */
	public String SDCardPath = null;

	String pitch,roll,FlyToWait;
	/**
	 * Parsed from FlyToWait, 0 when it is not a number; a negative value makes getFlyToKML use the
	 * real time between shots, capped at its magnitude.
	 */
	float fFlyToWait = 0;
	String PhotoOverlayCameraAltitude,PhotoOverlayCameraTilt,PhotoOverlayRoll;
	String FlyToCameraAltitude,FlyToCameraTilt;
	String gpsString,networkLocationString;
	String compassDegree;
	String accelerometerString;
	String orientationString;
	String clockHours,clockMinutes;
	String fileName;
	String parameters;
	String BearingCompass;

	MediaScannerConnection msc;

	/**
	 * JPEG quality for thumbnails and contact sheets; run lowers it to 90 on old platform
	 * releases.
	 */
	private int THUMBNAIL_QUALITY = 95; // quality percentage
	/**
	 * Set by processImage on an out-of-memory crop and, in sequence mode, on any failed render; it
	 * stops the row loops, skips the KML and contact sheet steps and makes run report "abort".
	 */
	boolean abort = false;
	/**
	 * When false, the first row stored while the scanner is connected sends a dorvetixStat with
	 * that row's XML, and the flag turns true so no other row does.
	 */
	boolean bRegistered = true;
	/**
	 * JPEG quality for the HD image, capped at 97 when it is written.
	 */
	int ImageQuality = 90;
	int thumbNailWidth = 512;
	int thumbNailHeight = 384;
	/**
	 * True deletes every contact sheet and redraws all of them; false redraws only the last sheet
	 * of each layout.
	 */
	boolean bRecreateContactSheets = false;
    SharedPreferences preferences = null;
    
	/**
	 * An image type of "sequence" or "tour" makes the parameter a sequence name; any other type
	 * processes all pending rows and ignores the parameter.
	 */
	public CreateHDImage(FinishedCallBack _fcb, Context _context,String _imageType,String _parameter)
	{
		fcb = _fcb;
		context = _context;
		imageType = _imageType;
		parameter = _parameter;
		if (imageType.equals("sequence"))
		{
			bSequence = true;
			sequenceName = parameter;
		}
		if (imageType.equals("tour"))
		{
			bSequence = true;
			bTour = true;
			sequenceName = parameter;
		}		
		// Connecting here gives the scanner time before the first row is done; until
		// onMediaScannerConnected sets the flag, updateMediaScanner does nothing, so a row
		// rendered earlier keeps its "2" name in the database and is picked up again on a later
		// run.
		msc = new MediaScannerConnection(_context,this);
		if (msc != null)
		{
			msc.connect();
		}
		SDCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();  // eg /sdcard/
	}

	public void setImageQuality(int _quality)
	{
		ImageQuality = _quality;
	}
	public void setRegistered(boolean _bRegistered)
	{
		bRegistered = _bRegistered;
	}
	/**
	 * Altitude and tilt strings go into the KML verbatim; empty PhotoOverlay tilt or roll lets the
	 * sensor values be used, and a BearingCompass of "Bearing" takes the overlay heading from the
	 * GPS bearing.
	 */
	public void setGoogleEarthParms(String _FlyToCameraAltitude,
			                        String _FlyToCameraTilt,
									String _FlyToWait, 
									String _PhotoOverlayCameraAltitude,
									String _PhotoOverlayCameraTilt,
									String _PhotoOverlayRoll,
									String _BearingCompass
									)
	{
		FlyToCameraAltitude = _FlyToCameraAltitude;
		FlyToCameraTilt = _FlyToCameraTilt;
		FlyToWait = _FlyToWait;
		// Parsed once so each FlyTo can compare numbers, e.g. "-5" gives -5.0 and "abc" gives 0.
		fFlyToWait = getFloatValue(FlyToWait);
		PhotoOverlayCameraAltitude = _PhotoOverlayCameraAltitude;
		PhotoOverlayCameraTilt = _PhotoOverlayCameraTilt;
		PhotoOverlayRoll = _PhotoOverlayRoll;
		BearingCompass = _BearingCompass;
	}
	public void setThumbNailSize(int _thumbNailWidth,int _thumbNailHeight)
	{
		thumbNailWidth = _thumbNailWidth;
		thumbNailHeight = _thumbNailHeight;
	}
	public void setRecreateContactSheets(boolean _bRecreateContactSheets)
	{
		bRecreateContactSheets = _bRecreateContactSheets;		
	}
	public void setPreferences(SharedPreferences _preferences)
	{
		preferences = _preferences;
	}
	/**
	 * Runs on the scanner's thread; updateMediaScanner checks this flag before any scan.
	 */
	public void onMediaScannerConnected()
	{
		bMSCConnected = true;
	}
	/**
	 * Path and URI are stored before the volatile flag is written, so the polling thread that sees
	 * the flag true also sees both values.
	 */
	public void onScanCompleted(String path,Uri uri)
	{
		if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService", "onScanCompleted() msc.scanFile() path = "+path + " uri = " + uri.toString());
		mscPath = path; 
		mscURI = uri;
		bMSCCompleted = true;
	}
	/**
	 * Order of work: pick the thumbnail quality, report progress 0, process rows, report
	 * completion as "abort" or "", report 100, then release the scanner.
	 */
	public void run() 
	{
		if (Build.VERSION.RELEASE != null)
		{
			String version = Build.VERSION.RELEASE;
			// Only release strings longer than two characters that start with 1.0, 1.1 or 1.5
			// qualify, e.g. "1.5" gets 90 while "1.6" keeps 95.
			if ((version.length() > 2) && (version.startsWith("1.0")||version.startsWith("1.1")||version.startsWith("1.5")) ) 	// older releases get a lower thumbnail quality
			{
				THUMBNAIL_QUALITY = 90;  
			}
		}
		if (fcb != null) fcb.progessUpdate(0);
		if  (!bSequence)
		{
			// run guards fcb, but updateALLDBRows and getSequenceDetails call fcb.progessUpdate
			// unguarded, so a non-null callback is needed whenever the provider returns a list.
			updateALLDBRows();	
			if (fcb != null)
			{
				if (abort)
				  fcb.imageCompleted("abort");
				else
				  fcb.imageCompleted("");				
			}
		} else
		{
			getSequenceDetails();
			if (fcb != null)
			{
				if (abort)
				  fcb.imageCompleted("abort");
				else
                  fcb.imageCompleted("");
			}
		}
		if (fcb != null) fcb.progessUpdate(100);
		// All scans have been awaited by this point, so disconnecting cannot cut off a scan this
		// thread started.
		if (msc != null)
		{
			if (msc.isConnected())
				msc.disconnect();
			msc = null;
		}
		System.gc();
	}
	/**
	 * Finds rows still marked pending, renders and stores each one, then refreshes the contact
	 * sheets unless aborted.
	 */
	private void updateALLDBRows()
	{
		ArrayList<dorvetixMetaDataSummary> al = MetaData.getAllSummary(context.getContentResolver());
		cleanUp();
		if (al != null)
		{
			// count is only reported in the log lines.
			int count = al.size();
			updateRowCount = 0;
			// Keeping just the ids lets the summary list be dropped before any full-size image is
			// decoded.
			ArrayList<Long> alRows = new ArrayList<Long>();
			for (dorvetixMetaDataSummary cgmd : al )
			{
				// The "2" prefix marks rows not yet rendered. processImage renames
				// hd_image_file_name to "dorvetix_" plus the source name and updateMediaScanner
				// stores it, so each row is picked up only once.
				if ((cgmd.hd_image_file_name!=null)&&(cgmd.hd_image_file_name.startsWith("2")))
				{ // only rows whose hd file name starts with 2
					updateRowCount++;
					alRows.add(new Long(cgmd.row_id));
				}
			}
			int i = 0;
			fcb.progessUpdate(i);
			al.clear();
			cleanUp();
			if (updateRowCount > 0)
			{
				for (int j = 0;j < alRows.size();j++)
				{
					if (abort) break;
					long r = alRows.get(j).longValue();
					// The full row is read fresh and the prefix checked again, because the summary
					// may be stale by the time its turn comes.
					dorvetixMetaData cgmd = MetaData.getRow(context.getContentResolver(),r);
					if (cgmd != null)
					{
						if ((cgmd.hd_image_file_name!=null)&&(cgmd.hd_image_file_name.startsWith("2")))
						{
							cleanUp();
							try
							{
								// A row whose source file is gone is skipped without a render but
								// still counts towards progress.
								File f = new File(cgmd.image_path + cgmd.image_file_name);
								if (f.exists())
								{
									if (processImage(cgmd))
									{ // update database with paths
										updateMediaScanner(cgmd);
									}
								}
								i++;
								// Progress is i out of the pending count, e.g. 3 of 8 gives 300/8
								// = 37; the final step is skipped because 100 is sent after the
								// loop.
								if (i < updateRowCount)
								{
									fcb.progessUpdate((100*i)/updateRowCount);
								}
							} catch (Exception e)
							{
								// A failure in one row is logged and the loop moves on to the next
								// id.
								if (System.getProperty("DEBUG", "0").equals("1") ) Log.e(" Exception: updateALLDBRows() [" + i + " of " + updateRowCount + " of " + count + "]",cgmd.hd_image_file_name + " " + e.getMessage());
							}
							if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("updateALLDBRows() [" + i + " of " + updateRowCount + " of " + count + "]",cgmd.hd_image_file_name);
						}
					}
				}
			}
			cleanUp();
			// A fresh summary is read so the sheets use the new "dorvetix_" names written by
			// updateMediaScanner.
			if (!abort)
			{
				if (bRecreateContactSheets) deleteContactSheets();
				al = MetaData.getAllSummary(context.getContentResolver());
				cleanUp();
				// Both layouts are drawn from the same summary list.
				createContactSheets(bRecreateContactSheets,al);
				createContactSheetsPortrait(bRecreateContactSheets,al);
			}
			fcb.progessUpdate(100);
		}
	}
	/**
	 * Removes files whose absolute path contains "contact_sheet_" from both contact folders,
	 * without descending into subfolders; run before a full redraw so sheets past the new count
	 * are removed.
	 */
	private void deleteContactSheets()
	{
		int i;
		File file = new File(SDCardPath + File.separator + Constants.PathContact);
		File[] files = file.listFiles();
		if (files != null)
		{
			for(i=0;i<files.length;i++)
			{
				if (files[i].isFile() == true) 
				{
					if (files[i].getAbsolutePath().indexOf("contact_sheet_") != -1)
						files[i].delete();
				}
			}
		}
		file = new File(SDCardPath + File.separator + Constants.PathContactPortrait);
		files = file.listFiles();
		if (files != null)
		{
			for(i=0;i<files.length;i++)
			{
				if (files[i].isFile() == true) 
				{
					if (files[i].getAbsolutePath().indexOf("contact_sheet_") != -1)
						files[i].delete();
				}
			}
		}
	}
	/**
	 * Scans the source and HD images, copies the scan URIs into the row, stores the declination
	 * preference, writes every column back by row id, saves the row as XML, and starts the EXIF
	 * copy; preferences and the three row dates must be non-null.
	 */
	private void updateMediaScanner(dorvetixMetaData cgmd)
	{
		// Without a connected scanner the whole write-back is skipped, including the database
		// update.
		if (bMSCConnected)
		{
			if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService", "start msc.scanFile() " + cgmd.image_path + cgmd.image_file_name);
			bMSCCompleted = false;
			msc.scanFile(cgmd.image_path + cgmd.image_file_name,"image/jpeg");
			// Polls every 200 ms and gives up once the count passes 10000, i.e. after 51 sleeps or
			// about 10.2 seconds.
			long timeout = 10000;
			long timeoutCount = 0;
			boolean bTimedOut = false;
			while (!bMSCCompleted)
			{
				try
				{
					Thread.sleep(200);
					timeoutCount = timeoutCount + 200;
					if (timeoutCount > timeout) {bTimedOut = true;break;}
				} catch(Exception e) {}
			}
			// A timed-out scan stores an empty URI instead of the one from a previous scan.
			if (!bTimedOut)
			{
				if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService", "end msc.scanFile() mscPath = " + mscPath + " mscURI = " + mscURI.toString());
				cgmd.image_uri = mscURI.toString();
			} else
				cgmd.image_uri = "";
			if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService", "start msc.scanFile() " + cgmd.hd_image_path + cgmd.hd_image_file_name);
			// The flag is reset again so completion of the first scan is not taken for the second.
			bMSCCompleted = false;
			msc.scanFile(cgmd.hd_image_path + cgmd.hd_image_file_name,"image/jpeg");
			timeoutCount = 0;
			bTimedOut = false;
			while (!bMSCCompleted)
			{
				try
				{
					Thread.sleep(200);
					timeoutCount = timeoutCount + 200;
					if (timeoutCount > timeout) {bTimedOut = true;break;}
				} catch(Exception e) {}
			}
			if (!bTimedOut)
			{
				if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService", "end msc.scanFile() mscPath = " + mscPath + " mscURI = " + mscURI.toString());
				cgmd.hd_image_uri = mscURI.toString();
			} else
				cgmd.hd_image_uri = "";
			
			// -- the magnetic declination is kept in image_checksum
			preferences.edit().putString("declination",cgmd.image_checksum).commit();
			
			// -- update by row_id
			ContentValues cv = new ContentValues();
			// The write-back carries the declination now held in image_checksum and the renamed
			// hd_image_file_name, which drops the "2" prefix so the row is not selected again;
			// float sensor values are stored as strings and dates as epoch milliseconds.
			cv.put("row_id",cgmd.row_id);
			cv.put("clock_datetime",cgmd.clock_datetime.getTime());
			cv.put("image_uri",cgmd.image_uri);
			cv.put("image_path",cgmd.image_path);
			cv.put("image_file_name",cgmd.image_file_name);
			cv.put("image_checksum",cgmd.image_checksum);
			cv.put("camera_parameters",cgmd.camera_parameters);
			cv.put("hd_image_uri",cgmd.hd_image_uri);
			cv.put("hd_image_path",cgmd.hd_image_path);
			cv.put("hd_image_file_name",cgmd.hd_image_file_name);
			cv.put("hd_image_checksum",cgmd.hd_image_checksum);
			cv.put("sequence_name",cgmd.sequence_name);
			cv.put("sequence_number",cgmd.sequence_number);
			cv.put("gps_latitude",""+cgmd.gps_latitude);
			cv.put("gps_longitude",""+cgmd.gps_longitude);
			cv.put("gps_altitude",""+cgmd.gps_altitude);
			cv.put("gps_bearing",""+cgmd.gps_bearing);
			cv.put("gps_speed",""+cgmd.gps_speed);
			cv.put("gps_accuracy",""+cgmd.gps_accuracy);
			cv.put("gps_datetime",cgmd.gps_datetime.getTime());
			cv.put("net_latitude",""+cgmd.net_latitude);
			cv.put("net_longitude",""+cgmd.net_longitude);
			cv.put("net_accuracy",""+cgmd.net_accuracy);
			cv.put("net_datetime",cgmd.net_datetime.getTime());
			cv.put("accelerometer_x",""+cgmd.accelerometer_x);
			cv.put("accelerometer_y",""+cgmd.accelerometer_y);
			cv.put("accelerometer_z",""+cgmd.accelerometer_z);
			cv.put("magnetic_field_x",""+cgmd.magnetic_field_x);
			cv.put("magnetic_field_y",""+cgmd.magnetic_field_y);
			cv.put("magnetic_field_z",""+cgmd.magnetic_field_z);
			cv.put("orientation_x",""+cgmd.orientation_x);
			cv.put("orientation_y",""+cgmd.orientation_y);
			cv.put("orientation_z",""+cgmd.orientation_z);
			cv.put("light",""+cgmd.light);
			cv.put("proximity",""+cgmd.proximity);
			cv.put("temperature",""+cgmd.temperature);

			// Updates the single row addressed by its id; the returned count is only logged.
			Uri uri = Uri.parse("content://com.dorvetix.MetaData/MetaData/"+cgmd.row_id);
			int updateCount = context.getContentResolver().update(uri, cv, null, null);
			if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(uri.toString(),"update count=" + updateCount);
			//  write out xml file
			FileOutputStream fos = null;
			try
			{
				// The XML name is the hd file name up to its first '.', e.g. "dorvetix_a.jpg"
				// gives "dorvetix_a.xml". A name without '.' throws here and is only logged.
				fos = new FileOutputStream(SDCardPath + File.separator + Constants.PathXML + File.separator + cgmd.hd_image_file_name.substring(0,cgmd.hd_image_file_name.indexOf(".")) + ".xml");
				if (fos != null)
				{
					// The XML is built from the same ContentValues as the database update, and
					// sync forces it to storage before close.
					fos.write(MetaData.createXMLString(cv,false).getBytes());
					fos.flush();
					fos.getFD().sync();
					fos.close();
				}
			}  catch (Exception e)
			{
				if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("Exception:",e.toString());
			}
			finally
			{
				try
				{
					if (fos != null) fos.close();
				} catch (Exception e) {}
			}
			if (!bRegistered)
			{
				bRegistered = true;
				// The IMEI preference defaults to an empty string when it is not set.
				dorvetixStat dorvetixStat = new dorvetixStat(context,preferences,preferences.getString("IMEI",""),MetaData.createXMLString(cv,false));
				dorvetixStat.start();
			}
			// Gets the source and HD paths plus the size processImage just recorded; it runs on
			// its own thread and is not awaited.
			EXIFData exifData = new EXIFData(cgmd.image_path + cgmd.image_file_name,cgmd.hd_image_path + cgmd.hd_image_file_name,hdImageWidth, hdImageHeight);
			exifData.start();
		}
	}

	/**
	 * Renders every row of one named sequence, or of all rows without a sequence, then writes the
	 * KML and KMZ unless a render failed.
	 */
	private void getSequenceDetails()
	{
		ArrayList<dorvetixMetaData> al;
		// "NonSequence" is a reserved name that selects rows without a sequence instead of a
		// sequence by that name.
		if (!sequenceName.equals("NonSequence"))
			al = MetaData.getAllSequenceRows(context.getContentResolver(),sequenceName);
		else
			al = MetaData.getAllNonSequenceRows(context.getContentResolver());
		cleanUp();
		if (al != null)
		{
			int i = 0;
			fcb.progessUpdate(i);
			if (!bTour)
			{
				// Unlike updateALLDBRows there is no "2" check here, so every row in the sequence
				// is rendered again.
				updateRowCount = al.size();
				Iterator<dorvetixMetaData> it = al.iterator();
				while (it.hasNext())
				{
					dorvetixMetaData cgmd = it.next();
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + " of " + updateRowCount + "]", "cgmd.row_id= " + cgmd.row_id);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.clock_datetime= " + cgmd.clock_datetime.toString());
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.image_uri= " + cgmd.image_uri);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.image_path= " + cgmd.image_path);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.image_file_name= " + cgmd.image_file_name);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.image_checksum= " + cgmd.image_checksum);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.camera_parameters= " + cgmd.camera_parameters);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.hd_image_path= " + cgmd.hd_image_path);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.hd_image_file_name= " + cgmd.hd_image_file_name);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.hd_image_checksum= " + cgmd.hd_image_checksum);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.sequence_name= " + cgmd.sequence_name);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.sequence_number=" + cgmd.sequence_number);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.gps_latitude= " + cgmd.gps_latitude);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.gps_longitude= " + cgmd.gps_longitude);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.gps_altitude= " + cgmd.gps_altitude);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.gps_bearing= " + cgmd.gps_bearing);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.gps_speed= " + cgmd.gps_speed);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.gps_accuracy= " + cgmd.gps_accuracy);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.gps_datetime= " + cgmd.gps_datetime.toString());
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.net_latitude= " + cgmd.net_latitude);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.net_longitude= " + cgmd.net_longitude);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.net_accuracy= " + cgmd.net_accuracy);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.net_datetime= " + cgmd.net_datetime.toString());
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.accelerometer_x= " + cgmd.accelerometer_x);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.accelerometer_y= " + cgmd.accelerometer_y);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.accelerometer_z= " + cgmd.accelerometer_z);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.magnetic_field_x= " + cgmd.magnetic_field_x);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.magnetic_field_y= " + cgmd.magnetic_field_y);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.magnetic_field_z= " + cgmd.magnetic_field_z);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.orientation_x= " + cgmd.orientation_x);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.orientation_y= " + cgmd.orientation_y);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.orientation_z= " + cgmd.orientation_z);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.light= " + cgmd.light);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.proximity= " + cgmd.proximity);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i(sequenceName + "[" + i + "]", "cgmd.temperature= " + cgmd.temperature);

					// A missing source file skips the render and scan but still advances progress.
					File f = new File(cgmd.image_path + cgmd.image_file_name);
					if (f.exists())
					{
						// In this mode a failed render stops the rest of the sequence and, through
						// abort, the KML step.
						if (!processImage(cgmd)) {abort = true;break;}
						updateMediaScanner(cgmd);
					}
					i++;
					if (i < updateRowCount)
					{
						fcb.progessUpdate((100*i)/updateRowCount);
					}
				}
			}
			if (!abort)
			{
				String kmlFileName; // full path
				if (sequenceName.equals("NonSequence"))
				{
					kmlFileName = createKMLNonSequence(al);
					createKMZ(al,kmlFileName);
				} else
				{ // skip sequences named with _time_
					if (sequenceName.indexOf("_time_") == -1)
					{
						kmlFileName = createKML(al);
						createKMZ(al,kmlFileName);
					}
				}
			}
			fcb.progessUpdate(100);
		}
	}
	/**
	 * Non-numeric text gives 0 instead of throwing.
	 */
	private float getFloatValue(String number)
	{
		float value;
		try
		{
			value = Float.parseFloat(number);
		} catch(NumberFormatException nfe)
		{
			value = 0;
		}
		return value;
	}
	/**
	 * Writes a KML tour whose file is named from the first row's sequence name: a playlist of
	 * FlyTo stops followed by one PhotoOverlay per row. An empty list makes al.get(0) throw, which
	 * is caught and logged, and null is returned. Returns the path once it is set, even if a later
	 * write fails.
	 */
	private String createKML(ArrayList<dorvetixMetaData> al)
	{
		String kmlFileName = null;
		FileOutputStream fos = null; 
		try
		{
			dorvetixMetaData cgmd = al.get(0); // get first one
			kmlFileName = SDCardPath + File.separator + Constants.PathKML + File.separator + cgmd.sequence_name + ".kml";
			fos = new FileOutputStream(kmlFileName);
			if (fos != null)
			{
				fos.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n".getBytes());
				fos.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">\r\n".getBytes());
				fos.write("<Document>\r\n".getBytes());
				fos.write(("<name>A tour: dorvetix_" + cgmd.sequence_name + ".kml</name>\r\n").getBytes());
				fos.write("<open>1</open>\r\n".getBytes());

				fos.write("\r\n<gx:Tour>\r\n".getBytes());
				fos.write("<name>Play Dorvetix Tour</name>\r\n".getBytes());
				fos.write("<gx:Playlist>\r\n\r\n".getBytes());

				boolean bFirst = true;
				dorvetixMetaData next;
				int count = al.size();
				// next is the following list entry even when its HD file is missing, because it
				// supplies timing and audio for this stop.
				for (int i = 0;i < count;i++)
				{
					cgmd = al.get(i);
					if (i+1 < count)
					{
						next = al.get(i+1); 
					} else
					{
						next = null;
					}
					File f = new File(cgmd.hd_image_path + cgmd.hd_image_file_name);
					if (f.exists())
					{
						fos.write(getFlyToKML(cgmd,next,bFirst).getBytes());
						// bFirst clears only after a stop is written, so the bounce mode and
						// opening wait go to the first row that has an HD file.
						if (bFirst) bFirst = false;
					}
				}
				fos.write("</gx:Playlist>\r\n".getBytes());
				fos.write("</gx:Tour>\r\n".getBytes());

				// The overlays follow the tour inside the same Document; rows without an HD file
				// are left out here too.
				Iterator<dorvetixMetaData> it;
				it = al.iterator();
				while (it.hasNext())
				{
					cgmd = it.next();
					File f = new File(cgmd.hd_image_path + cgmd.hd_image_file_name);
					if (f.exists())
					{
						fos.write(getPhotoOverlayKML(cgmd,false).getBytes());
					}
				}
				fos.write("</Document>\r\n".getBytes());
				fos.write("</kml>\r\n".getBytes());
				fos.flush();
				fos.getFD().sync();
				fos.close();
			}
			if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService","kml write to disk OK: " + kmlFileName);
		} catch (Exception e)
		{
			if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("Exception:",e.toString());
		}
		finally
		{
			try
			{
				if (fos != null) fos.close();
			} catch (Exception e) {}
		}
		return kmlFileName;
	}
	/**
	 * Same layout as createKML, but the file name carries the current time in milliseconds, so
	 * each run writes a new file; the tour name shows the full path.
	 */
	private String createKMLNonSequence(ArrayList<dorvetixMetaData> al)
	{
		dorvetixMetaData cgmd;
		String kmlFileName= SDCardPath + File.separator + Constants.PathKML + File.separator + "dorvetix_NonSequence_" + System.currentTimeMillis() + ".kml";
		FileOutputStream fos = null; 
		try
		{
			fos = new FileOutputStream(kmlFileName);
			if (fos != null)
			{
				fos.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n".getBytes());
				fos.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">\r\n".getBytes());
				fos.write("<Document>\r\n".getBytes());
				fos.write(("<name>A tour: " + kmlFileName + "</name>\r\n").getBytes());
				fos.write("<open>1</open>\r\n".getBytes());

				fos.write("\r\n<gx:Tour>\r\n".getBytes());
				fos.write("<name>Play Dorvetix Tour</name>\r\n".getBytes());
				fos.write("<gx:Playlist>\r\n\r\n".getBytes());

				int count = al.size();
				boolean bFirst = true;
				dorvetixMetaData next;
				for (int i = 0;i < count;i++)
				{
					cgmd = al.get(i);
					if (i+1 < count)
					{
						next = al.get(i+1); 
					} else
					{
						next = null;
					}
					File f = new File(cgmd.hd_image_path + cgmd.hd_image_file_name);
					if (f.exists())
					{
						fos.write(getFlyToKML(cgmd,next,bFirst).getBytes());
						if (bFirst) bFirst = false;
					}
				}
				fos.write("</gx:Playlist>\r\n".getBytes());
				fos.write("</gx:Tour>\r\n".getBytes());

				Iterator<dorvetixMetaData> it;
				it = al.iterator();
				while (it.hasNext())
				{
					cgmd = it.next();
					File f = new File(cgmd.hd_image_path + cgmd.hd_image_file_name);
					if (f.exists())
					{
						fos.write(getPhotoOverlayKML(cgmd,true).getBytes());
					}
				}
				fos.write("</Document>\r\n".getBytes());
				fos.write("</kml>\r\n".getBytes());
				fos.flush();
				fos.getFD().sync();
				fos.close();
			}
			if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService","kml write to disk OK: " + kmlFileName);
		} catch (Exception e)
		{
			if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("Exception:",e.toString());
		}
		finally
		{
			try
			{
				if (fos != null) fos.close();
			} catch (Exception e) {}
		}
		return kmlFileName;
	}
	/**
	 * Zips the KML at the archive root with each existing HD image and any audio recorded for it;
	 * entry names are bare file names so the KML hrefs resolve inside the archive.
	 */
	private String createKMZ(ArrayList<dorvetixMetaData> al,String kmlFile)
	{
		ZipOutputStream zos = null;
		String kmzFileName = null;
		byte[] buf = new byte[65536];
		try
		{
			// Replaces the last character of the path, e.g. ".../trip.kml" becomes ".../trip.kmz".
			kmzFileName = kmlFile.substring(0,kmlFile.length()-1)+"z"; // create kmz file from kml file
			zos = new ZipOutputStream(new FileOutputStream(kmzFileName)); // full path
			if (zos != null)
			{
				FileInputStream in = new FileInputStream(kmlFile);
				// The entry name is the text after the last '/', so the KML sits at the root of
				// the archive.
				zos.putNextEntry(new ZipEntry(kmlFile.substring(kmlFile.lastIndexOf("/")+1)));
				int len;
				while ((len = in.read(buf)) > 0)
				{ 
					zos.write(buf, 0, len); 
				}
				zos.closeEntry();
				in.close();
				
				// Each row adds an equal share, e.g. 4 rows report 0, 25, 50 and 75 before the
				// caller's 100.
				float progress = 100.0f/al.size();
				int i = 0;
				Iterator<dorvetixMetaData> it;
				it = al.iterator();
				dorvetixMetaData cgmd;
				while (it.hasNext())
				{
					cgmd = it.next();
					File f = new File(cgmd.hd_image_path + cgmd.hd_image_file_name);
					if (f.exists())
					{
						FileInputStream inimages = new FileInputStream(cgmd.hd_image_path + cgmd.hd_image_file_name);
						zos.putNextEntry(new ZipEntry(cgmd.hd_image_file_name));
						while ((len = inimages.read(buf)) > 0)
						{ 
							zos.write(buf, 0, len); 
						}
						zos.closeEntry();
						inimages.close();
						// Audio is looked up by the HD image's base name; only existing files are
						// added.
						String audioPath = check4Audio(getAudioPath(cgmd.hd_image_file_name));
		    			if (audioPath != null)
		    			{
		    				FileInputStream inAudio = new FileInputStream(audioPath);
		    				// Same base-name rule as the SoundCue href in getFlyToKML, so the cue
		    				// finds this entry.
		    				String audioFileName = cgmd.hd_image_file_name.substring(0,cgmd.hd_image_file_name.indexOf(".")) + ".3gp";
		    				zos.putNextEntry(new ZipEntry(audioFileName));
		    				while ((len = inAudio.read(buf)) > 0)
		    				{ 
		    					zos.write(buf, 0, len); 
		    				}
		    				zos.closeEntry();
		    				inAudio.close();
		    			}
					}
                    fcb.progessUpdate((int)(progress * i));
                    i++;
				}
				zos.flush();
				zos.close();
			}
			if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService","kmz write to disk OK: " + kmzFileName);
		} catch (Exception e)
		{
			if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("Exception:",e.toString());
		}
		finally
		{
			try
			{
				if (zos != null) zos.close();
			} catch (Exception e) {}
		}
		return kmzFileName;
	}
	/**
	 * Builds one PhotoOverlay placing the image at the GPS position, with a fixed view volume and
	 * orientation from the settings or the sensors.
	 */
	private String getPhotoOverlayKML(dorvetixMetaData cgmd,boolean bNonSequence)
	{
		float rawPitch,PhotoOverlayPitch;
		float fRoll;
		
		StringBuffer sb = new StringBuffer();
		sb.append("\r\n<PhotoOverlay>\r\n");
		sb.append("<name>" + cgmd.image_file_name + "</name>\r\n");
			
		sb.append("<Camera>\r\n");
		sb.append("<longitude>" + cgmd.gps_longitude + "</longitude>\r\n");
		sb.append("<latitude>" + cgmd.gps_latitude + "</latitude>\r\n");
		sb.append("<altitude>" + PhotoOverlayCameraAltitude + "</altitude>\r\n");
		// e.g. orientation_x 300 gives 390 % 360 = 30.
		float compass = (cgmd.orientation_x+90)%360; // +90 offsets the compass zero
		if (BearingCompass!=null)
		{
			if (BearingCompass.equals("Bearing"))
			{
				compass = cgmd.gps_bearing;
			}
		}
		sb.append("<heading>"+compass+"</heading>>\r\n");
		rawPitch = getPitch(cgmd.orientation_x,cgmd.orientation_y,cgmd.orientation_z,cgmd.accelerometer_z);
		fRoll = getRoll(cgmd.orientation_x,cgmd.orientation_y,cgmd.orientation_z,cgmd.accelerometer_z);
		// A configured tilt wins; an empty or missing setting uses the pitch from getPitch.
		if ((PhotoOverlayCameraTilt!=null)&&(!PhotoOverlayCameraTilt.equals("")))
		{
			sb.append("<tilt>"+PhotoOverlayCameraTilt+"</tilt>\r\n");
		} else
		{
			PhotoOverlayPitch = rawPitch;
			sb.append("<tilt>"+PhotoOverlayPitch+"</tilt>\r\n");
		}
		if ((PhotoOverlayRoll!=null)&&(!PhotoOverlayRoll.equals("")))
		{
			sb.append("<roll>"+PhotoOverlayRoll+"</roll>\r\n");
		} else
		{
			sb.append("<roll>"+fRoll+"</roll>\r\n");
		}
		sb.append("</Camera>\r\n");

		sb.append("<Icon>\r\n");
		// "dorvetix_" plus the source name matches the HD name processImage assigns, which is also
		// the KMZ entry name.
		sb.append("<href>dorvetix_" + cgmd.image_file_name + "</href>\r\n");
		sb.append("</Icon>\r\n");

		// Fixed field of view, 60 degrees across and 40 high, centred on the camera heading.
		sb.append("<ViewVolume>\r\n");
		sb.append("<leftFov>-30</leftFov>\r\n");
		sb.append("<rightFov>30</rightFov>\r\n");
		sb.append("<bottomFov>-20</bottomFov>\r\n");
		sb.append("<topFov>20</topFov>\r\n");
		sb.append("<near>20</near>\r\n");
		sb.append("</ViewVolume>\r\n");

		sb.append("<rotation>0</rotation>\r\n");
		sb.append("</PhotoOverlay>\r\n");

		return sb.toString();
	}
	/**
	 * Builds one FlyTo stop for cgmd. Its duration depends on the next row's audio and on
	 * fFlyToWait, and the next row's audio cue is attached after the stop.
	 */
	private String getFlyToKML(dorvetixMetaData cgmd,dorvetixMetaData next,boolean bFirst)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<gx:FlyTo>\r\n");
		float ftw;
		long realTime;
		float audioDuration;
		String audioPath = null;
		if (next != null)
		{
			audioPath = check4Audio(getAudioPath(next.hd_image_file_name));
            if (audioPath != null)
            {
            	// One second is added to the audio length; the longer of that and the wait wins,
            	// e.g. a 6 s clip gives 7 against a 3 s gap.
            	audioDuration = 1 + getAudioDurationSeconds(audioPath);
            	if (fFlyToWait < 0)
				{
					realTime = next.clock_datetime.getTime() - cgmd.clock_datetime.getTime();
					ftw = (float)realTime/1000;
					if (audioDuration > ftw)
					{
						sb.append("<gx:duration>"+audioDuration+"</gx:duration>\r\n");
					} else
					{
						sb.append("<gx:duration>"+ftw+"</gx:duration>\r\n");						
					}
				} else
				{
					if (audioDuration > fFlyToWait)
					{
						sb.append("<gx:duration>"+audioDuration+"</gx:duration>\r\n");
					} else
					{
						sb.append("<gx:duration>"+fFlyToWait+"</gx:duration>\r\n");
					}
				}
            } else
            {
				// A negative wait means the real gap between shots, capped at its magnitude, e.g.
				// with -5 a 3 s gap gives 3 and an 8 s gap gives 5.
				if (fFlyToWait < 0)
				{
					realTime = next.clock_datetime.getTime() - cgmd.clock_datetime.getTime();
					ftw = (float)realTime/1000;
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("dorvetix","realTime = " + realTime + " ftw = " + ftw);
					if (ftw < 0-fFlyToWait)
					{
						sb.append("<gx:duration>"+ftw+"</gx:duration>\r\n");
					} else
					{
						sb.append("<gx:duration>"+(0-fFlyToWait)+"</gx:duration>\r\n");
					}
				} else
				{
					// A non-negative wait is written as the original text, not the parsed number.
					sb.append("<gx:duration>"+FlyToWait+"</gx:duration>\r\n");
				}
            }
		} else
		{
			// The last stop has no following shot, so the magnitude of the wait is used.
			if (fFlyToWait < 0)
			{
				sb.append("<gx:duration>"+(0-fFlyToWait)+"</gx:duration>\r\n");
			} else
			{
				sb.append("<gx:duration>"+FlyToWait+"</gx:duration>\r\n");
			}
		}
		// The first stop bounces in and is followed by a 2 second wait; later stops glide
		// smoothly.
		if (bFirst)
		{
			sb.append("<gx:flyToMode>bounce</gx:flyToMode>\r\n");
		} else
		{
			sb.append("<gx:flyToMode>smooth</gx:flyToMode>\r\n");
		}
		sb.append("<Camera>\r\n");
		sb.append("<longitude>" + cgmd.gps_longitude + "</longitude>\r\n");
		sb.append("<latitude>" + cgmd.gps_latitude + "</latitude>\r\n");
		sb.append("<altitude>" + FlyToCameraAltitude + "</altitude>\r\n");
		// e.g. 300 + 90 = 390 wraps once to 30; above 1 m/s of GPS speed the GPS bearing replaces
		// the compass.
		float compass = cgmd.orientation_x+90; // +90 offsets the compass zero
		if (compass>=360) compass = compass-360;
		if (cgmd.gps_speed > 1) compass = cgmd.gps_bearing;
		sb.append("<heading>"+compass+"</heading>>\r\n");
		getPitch(cgmd.orientation_x,cgmd.orientation_y,cgmd.orientation_z,cgmd.accelerometer_z);
		getRoll(cgmd.orientation_x,cgmd.orientation_y,cgmd.orientation_z,cgmd.accelerometer_z);
		// Tilt comes from the settings and roll is fixed at 0, so the flight camera ignores the
		// sensor pitch and roll.
		sb.append("<tilt>"+FlyToCameraTilt+"</tilt>\r\n");
		sb.append("<roll>0.0</roll>\r\n");
		sb.append("</Camera>\r\n");
		sb.append("</gx:FlyTo>\r\n\r\n");

		if (audioPath != null)
		{
			// The cue belongs to the next row, named by the same base-name rule used for the KMZ
			// entry.
			String audioFileName = next.hd_image_file_name.substring(0,next.hd_image_file_name.indexOf(".")) + ".3gp";
			sb.append("<gx:SoundCue>\r\n");
			sb.append("<href>" + audioFileName + "</href>\r\n");
			sb.append("</gx:SoundCue>\r\n\r\n");
		}
		
		if (bFirst)
		{
			sb.append("<gx:Wait>\r\n");
			sb.append("<gx:duration>2</gx:duration>\r\n");
			sb.append("</gx:Wait>\r\n");
		}
		
		return sb.toString();
	}
	/**
	 * Any failure while reading the clip length gives 0 seconds, so the wait setting decides the
	 * duration.
	 */
	private float getAudioDurationSeconds(String audioPath)
	{
    	AudioPlayback audioPlayback;
		float seconds;
		audioPlayback = new AudioPlayback(audioPath);
		try
		{
			seconds = audioPlayback.getDurationSecondsOnly();
		} catch (Exception e)
		{
			seconds = 0;
		}
		return seconds;
    }
	/**
	 * Returns the path only if the file exists, otherwise null.
	 */
	private String check4Audio(String fullPath) 
	{
		String audioPath = null;
		File f = new File(fullPath);
		if (f.exists())
		{
			audioPath = fullPath;
		}
		if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("dorvetix","check4Audio() = " + audioPath + " for " + fullPath);
		return audioPath;
	}
	/**
	 * Cuts the name at its first '.', e.g. "dorvetix_a.jpg" gives "dorvetix_a.3gp" in the audio
	 * folder; a name without '.' makes substring throw.
	 */
	private String getAudioPath(String hdImageFileName)
	{
		String audioPath = null;
		String audioFileName = hdImageFileName.substring(0,hdImageFileName.indexOf("."));
		audioPath = SDCardPath + File.separator + Constants.PathAudio + File.separator + audioFileName + ".3gp";
		return audioPath;
	}
	/**
	 * Requests a garbage collection and pauses 250 ms, called between large bitmap steps; each
	 * call adds that pause.
	 */
	private void cleanUp()
	{
		try
		{
			System.gc();
			snooze(250);
		} catch (Exception e) {}
	}
	/**
	 * An interrupted sleep is ignored and the method returns early.
	 */
	private void snooze(long millis)
	{
		try
		{
			Thread.sleep(millis);
		} catch (Exception e) {}
	}
	/**
	 * Crops the source to a 16:9 band with dark borders, prints the sensor readings, draws a
	 * compass, clock and horizon dial, saves the HD JPEG and four thumbnails, and records the HD
	 * size. Returns false if the crop runs out of memory, the save fails or the source cannot be
	 * decoded; an undecodable source is deleted.
	 */
	private boolean processImage(dorvetixMetaData cgmd)
	{
		boolean bOk = false;
		int w,h;
		Bitmap bitmap = null,hdBitmap = null;
		Canvas canvas;
		try
		{
			bOk = true;
			cleanUp();
			float pitch,fPitch;
			float fRoll;
			// The heading is truncated to whole degrees for the dial arrows.
			int compass = (int)cgmd.orientation_x;
			int declination = 0;
            try
            {
                // The field uses the GPS position, altitude and fix time; any failure leaves 0,
                // and the result is truncated toward zero.
                GeomagneticField gmf = new GeomagneticField(cgmd.gps_latitude, cgmd.gps_longitude, cgmd.gps_altitude, cgmd.gps_datetime.getTime());
                declination = (int)gmf.getDeclination();
            } catch(Exception e) {}
			cgmd.image_checksum = "" + declination; // the declination is kept in image_checksum
			
			// e.g. 14:30:15 gives hours 2, an hour angle of 60 + 15 = 75, a minute angle of 180
			// and a second angle of 90.
			int hours = cgmd.clock_datetime.getHours();
			if (hours > 11) hours=hours - 12;
			int minutes = cgmd.clock_datetime.getMinutes();
			int seconds = cgmd.clock_datetime.getSeconds();
			float clockHoursAngle = (hours*30) + (30*((float)minutes/60));
			float clockMinutesAngle = (minutes*6);
			float clockSecondsAngle = (seconds*6);

			// e.g. a pitch of 90 moves the horizon 74 px.
			pitch = getPitch(cgmd.orientation_x,cgmd.orientation_y,cgmd.orientation_z,cgmd.accelerometer_z);
			fPitch = (pitch * 74 ) / 90; // scaled to fit inside the circle
			fRoll = getRoll(cgmd.orientation_x,cgmd.orientation_y,cgmd.orientation_z,cgmd.accelerometer_z);
			String gpsLocationString = getLocationString(cgmd,"gps");
			String netLocationString = getLocationString(cgmd,"net");
			String clockString = "C" + cgmd.clock_datetime.toString();
			String orientationString = getOrientationString(cgmd);
			String accelerometerString = getAccelerometerString(cgmd);
			String magneticFieldString = getMagneticFieldString(cgmd);
			String lightProximityTemperature = "Lx" + cgmd.light + " Px" + cgmd.proximity + " C\u00b0" + cgmd.temperature + getZoomString(cgmd);

			// A null decode throws "Invalid Bitmap File", which the catch below uses to delete the
			// source.
			bitmap = BitmapFactory.decodeFile(cgmd.image_path + cgmd.image_file_name);
			if (bitmap != null)
			{
				if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService","bitmap OK: "+bitmap.getWidth() + " " + bitmap.getHeight());
				w = bitmap.getWidth();
				h = bitmap.getHeight();
				// e.g. w = 2048 gives wide 2016 and high 126 * 9 = 1134, so a 2048 x 1200 crop;
				// below 2048 the top and bottom borders total 42 instead of 66.
				int borderLR = 32;
				int borderTB = 66;
				if (w < 2048) borderTB = 42;
				int wide = w-borderLR;
				int high = ((wide/16)*9);

				int radius = 80;
				// Works out to w - 96, e.g. 1952, with centreY 33 + 80 = 113 for the 66 px border.
				int circleX = wide+borderLR-circleRadius-borderLR/2;
				float centreX, centreY;
				centreX = circleX;
				centreY = borderTB/2+circleRadius;

				int cropWidth = wide+borderLR;
				int cropHeight = high+borderTB;
				try
				{
					// Cropping from the top left gives a bitmap of the right size; its pixels are
					// replaced below. Out of memory marks the whole run as aborted.
					hdBitmap = Bitmap.createBitmap(bitmap,0,0,cropWidth,cropHeight);
				} catch (OutOfMemoryError err)
				{
					bOk = false;
					hdBitmap = null;
					if (bitmap != null)
					{
						bitmap.recycle();	bitmap = null;
						cleanUp();
					}
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService","caught OutOfMemoryError Exception: " + err.toString());
					abort = true;
				}
				if (hdBitmap != null)
				{
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService","bitmap hdBitmap OK: "+hdBitmap.getWidth() + " " + hdBitmap.getHeight());
					int[] pixels = new int[wide+borderLR];
					int i,j;
					int x = 0;
					// Starts the copy halfway down the spare height, e.g. h = 1536 with a 1200
					// crop starts at row 168.
					int y = (h-(high+borderTB))/2;
					hdBitmap.eraseColor(0xFF000000);  // black - full alpha
					// j always equals i; copying one row at a time keeps the extra buffer to a
					// single row of w ints.
					for (i = 0,j = 0;i < high+borderTB;i++,j++)
					{
						bitmap.getPixels(pixels,0,wide+borderLR,x,y+i,wide+borderLR,1);
						hdBitmap.setPixels(pixels,0,wide+borderLR,x,j,wide+borderLR,1);
					}
					canvas = new Canvas(hdBitmap);
					Paint p = new Paint(Paint.DITHER_FLAG);
					p.setAntiAlias(true);
					p.setARGB(255,255,255,255); //
					p.setStyle(Paint.Style.FILL); 
					p.setARGB(224,0,0,0); // black - lightly shaded
					// Four translucent strips cover the top and bottom halves of borderTB and 16
					// px at each side, so the text stays readable over the photo.
					canvas.drawRect(0,0,wide+borderLR,borderTB/2,p); 
					canvas.drawRect(0,high+borderTB/2,wide+borderLR,high+borderTB,p);
					canvas.drawRect(0,borderTB/2,borderLR/2,borderTB/2+high,p);
					canvas.drawRect(borderLR/2+wide,borderTB/2,wide+borderLR,borderTB/2+high,p);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService","bitmap setpixels OK: " + hdBitmap.getWidth() + " " + hdBitmap.getHeight());	
					//
					Paint textPaint = new Paint(Paint.DITHER_FLAG);
					textPaint.setAntiAlias(true);
					textPaint.setARGB(255,255,255,255); // white
					float textSize = 24; 
					// Widths under 512 keep the initial size of 24.
					if (w >= 2048)
						textSize = 24; 
					else if (w >= 1600)
						textSize = 16; 
					else if (w >= 1024)
						textSize = 12; 
					else if (w >= 512)
						textSize = 6; 
					textPaint.setTextSize(textSize);
					textPaint.setTypeface(Typeface.DEFAULT_BOLD);
					if (w >= 2048)
					{
						// The first line sits in the top strip and the second near the bottom
						// edge; baselines are lower for the wider border.
						canvas.drawText(gpsLocationString + " " + clockString + " " + orientationString, borderLR/2,25, textPaint); //
						canvas.drawText(netLocationString+" G"+accelerometerString+" M"+magneticFieldString+" "+lightProximityTemperature, borderLR/2,high+borderTB-8, textPaint);
					} else 
					{
						canvas.drawText(gpsLocationString + " " + clockString + " " + orientationString, borderLR/2,15, textPaint); //
						canvas.drawText(netLocationString+" G"+accelerometerString+" M"+magneticFieldString+" "+lightProximityTemperature, borderLR/2,high+borderTB-7, textPaint);
					}
					if (w >= 2048)
						textSize = 16; 
					else if (w >= 1600)
						textSize = 14; 
					else if (w >= 1024)
						textSize = 12; 
					else if (w >= 512)
						textSize = 8; 
					textPaint.setTextSize(textSize);
					float angle = 270;
					canvas.save();
					// Rotating by 270 around the bottom-right corner of the picture area makes the
					// sequence name read upwards along the right edge.
					canvas.translate(wide+borderLR-3,borderTB/2+high);	
					canvas.rotate(angle,0,0);
					canvas.drawText(cgmd.sequence_name, 0, 0, textPaint);
					canvas.restore();
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService","bitmap drawtext OK: " + hdBitmap.getWidth() + " " + hdBitmap.getHeight());
					//
                    int alpha,red,green,blue;
					textPaint.setARGB(16,0,0,255); // blue
					// A faint disc of radius 64 backs the dial; the arrow path below points
					// straight up from the centre before rotation.
					canvas.drawCircle(centreX,centreY,64,textPaint);
					textPaint.setARGB(128,255,0,0); // red
					Path path = new Path();
					path.moveTo(0+centreX,centreY-56); // up
					path.lineTo(centreX-16,+32+centreY); // left bottom
					path.lineTo(0+centreX,+16+centreY); // centre
					path.lineTo(centreX+16,+32+centreY); // right bottom
					path.close();
					canvas.save();
					// e.g. a compass of 0 gives 360 - 90 = 270; the letters rotate with the arrow.
					float angleToRotate = 360-(compass+90)%360;  // +90 offsets the compass zero
					canvas.rotate(angleToRotate,centreX,centreY); // rotate
					canvas.drawPath(path, textPaint); // red
					textPaint.setTextSize(16);
					float[] positions = new float[8];
					positions[0] = centreX-5;positions[1] = centreY-52; //N
					positions[2] = centreX-5; positions[3] = 63+centreY; //S
					positions[4] = centreX-63; positions[5] = 5+centreY; //W
					positions[6] = 56+centreX; positions[7] = 5+centreY; //E
					canvas.drawPosText("NSWE", positions, textPaint);
					canvas.restore();
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService","bitmap compass OK: " + angleToRotate);
                    //
					textPaint.setARGB(128,255,255,0); // yellow
					canvas.save();
					// The same arrow again with the declination added to the heading.
					angleToRotate = 360-(compass+90+declination)%360;  // +90 offsets the compass zero
					canvas.rotate(angleToRotate,centreX,centreY); // rotate
					canvas.drawPath(path, textPaint); // yellow
					textPaint.setTextSize(16);
					canvas.drawPosText("NSWE", positions, textPaint);
					canvas.restore();
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService","bitmap declination OK: " + declination);
					//
					textPaint.setARGB(128,0,255,0); // green
					// The GPS bearing arrow is drawn almost transparent below 0.10 m/s of speed.
					if (cgmd.gps_speed < 0.10) textPaint.setARGB(32,0,255,0);
					canvas.save();
					angleToRotate = cgmd.gps_bearing;
					angleToRotate = 360-angleToRotate;
					canvas.rotate(angleToRotate,centreX,centreY); // rotate
					canvas.drawPath(path, textPaint); // green
					textPaint.setTextSize(16);
					canvas.drawPosText("NSWE", positions, textPaint);
					canvas.restore();
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService","bitmap bearing OK: " + angleToRotate);
					//
					textPaint.setARGB(128,0,0,255); // blue // hours
					canvas.save();
					// Each hand is a thin triangle rotated by its angle; the three lengths are 36,
					// 48 and 60 px from the 80 px radius.
					angleToRotate = clockHoursAngle;
					canvas.rotate(angleToRotate,centreX,centreY); // rotate
					Path hoursHand = new Path();
					hoursHand.moveTo(0+centreX,(float)(centreY-(circleRadius * 0.45)));
					hoursHand.lineTo(centreX-4,2+centreY);
					hoursHand.lineTo(4+centreX,2+centreY);
					hoursHand.close();
					canvas.drawPath(hoursHand, textPaint); // blue
					canvas.restore();
					canvas.save();
					angleToRotate = clockMinutesAngle;
					canvas.rotate(angleToRotate,centreX,centreY); // rotate
					Path minutesHand = new Path(); // minutes
					minutesHand.moveTo(0+centreX,(float)(centreY-(circleRadius * 0.60)));
					minutesHand.lineTo(centreX-4,2+centreY);
					minutesHand.lineTo(4+centreX,2+centreY);
					minutesHand.close();
					canvas.drawPath(minutesHand, textPaint); // blue
					canvas.restore();
					canvas.save();
					angleToRotate = clockSecondsAngle;
					canvas.rotate(angleToRotate,centreX,centreY); // rotate
					Path secondsHand = new Path(); // seconds
					secondsHand.moveTo(0+centreX,(float)(centreY-(circleRadius * 0.75)));
					secondsHand.lineTo(centreX-1,2+centreY);
					secondsHand.lineTo(1+centreX,2+centreY);
					secondsHand.close();
					canvas.drawPath(secondsHand, textPaint); // blue
					canvas.restore();
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService","bitmap clock OK: " + hdBitmap.getWidth() + " " + hdBitmap.getHeight());
					//
					Path clipPath = new Path(); 
					// The first clip keeps the inner circle of radius 68; the second path holds
					// both circles, and REVERSE_DIFFERENCE keeps what lies outside the current
					// clip, leaving the 12 px ring for the horizon and crosshair.
					clipPath.reset();
					clipPath.addCircle(centreX, centreY, radius-circleBorder, Path.Direction.CW);
					canvas.clipPath(clipPath);
					clipPath.addCircle(centreX, centreY, radius, Path.Direction.CW);
					canvas.clipPath(clipPath , Region.Op.REVERSE_DIFFERENCE);

					Path bluePath = new Path();
					bluePath.reset();
					// Bands reach 160 px each way from the origin: blue above y = -4, green below
					// y = 4, red in between.
					int p2 = radius*2; 
					bluePath.moveTo(0-p2,0-p2);
					bluePath.lineTo(p2,0-p2);
					bluePath.lineTo(p2,-4);
					bluePath.lineTo(0-p2,-4);
					bluePath.close();
					Path greenPath = new Path();
					greenPath.reset();
					greenPath.moveTo(0-p2,+4);
					greenPath.lineTo(p2,+4);
					greenPath.lineTo(p2,p2);
					greenPath.lineTo(0-p2,p2);
					greenPath.close();
					Path redPath = new Path();
					redPath.reset();
					redPath.moveTo(0-p2,-4);
					redPath.lineTo(p2,-4);
					redPath.lineTo(p2,+4);
					redPath.lineTo(0-p2,+4);
					redPath.close();

					alpha = 128;
					red = 0; 
					green = 0; 
					blue = 255; // plus roll,pitch
					textPaint.setARGB(alpha,red,green,blue); // blue
					canvas.save();
					angleToRotate = fRoll;
					// The bands are moved to the pitch-shifted point and turned by the roll about
					// it, so pitch slides the horizon and roll tilts it.
					canvas.rotate(angleToRotate,centreX, centreY + fPitch - radius);	
					canvas.translate(centreX, centreY + fPitch - radius);
					canvas.drawPath(bluePath,textPaint);
					textPaint.setARGB(128,0,255,0);  // green
					canvas.drawPath(greenPath,textPaint);
					// The cast truncates first, so a roll of 90.7 also gets the red strip, as do 0
					// and 180.
					if (((int)fRoll % 90) == 0)
					{
						textPaint.setARGB(128,255,0,0);  // red when the roll is a multiple of 90
						canvas.drawPath(redPath,textPaint);
					}
					canvas.restore();

					alpha = 224;
					red = 255; 
					green = 0; 
					blue = 0; 
					textPaint.setARGB(alpha,red,green,blue); // red
					textPaint.setStrokeWidth(2.0f);
					canvas.drawLine(centreX-radius,centreY,centreX+radius,centreY, textPaint);
					canvas.drawLine(centreX,centreY-radius,centreX,centreY+radius, textPaint);
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService","pitch = " + fPitch + " roll = " + fRoll);
					//
					cgmd.hd_image_file_name = "dorvetix_" + cgmd.image_file_name;
					FileOutputStream fos = null;
					try
					{
						fos = new FileOutputStream(cgmd.hd_image_path + cgmd.hd_image_file_name);
						if (fos != null)
						{
							int quality;
							quality = ImageQuality;
							if (quality > 97) quality = 97; // at most 97
							hdBitmap.compress(Bitmap.CompressFormat.JPEG,quality,fos);
							fos.flush();
							fos.getFD().sync();
							fos.close();
						}
					} catch (Exception e)
					{
						if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("Exception:",e.toString());
						// The HD image was not written, so the row is not updated as rendered.
						bOk = false;
					}
					finally
					{
						try
						{
							if (fos != null) fos.close();
						} catch (Exception e) {}
					}
					if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService","bitmap write to disk OK: " + hdBitmap.getWidth() + " " + hdBitmap.getHeight()); 
					//
					bitmap.recycle();
					cleanUp(); // free memory before the thumbnails are created
					// The thumbnails are made from the bitmap in memory, so they are written even
					// when the HD save failed; e.g. a 2048 x 1200 image with width 512 gives 512 x
					// 300, portrait 384 x 225, and map widths 51 and 102 give heights 29 and 59.
					createThumbNail(hdBitmap,SDCardPath + File.separator + Constants.PathThumbnails + File.separator + cgmd.hd_image_file_name);
					createThumbNailPortrait(hdBitmap,SDCardPath + File.separator + Constants.PathThumbnailsPortrait + File.separator + cgmd.hd_image_file_name);
					createMapThumbNail(hdBitmap,SDCardPath + File.separator + Constants.PathMapThumbnails + File.separator + cgmd.hd_image_file_name,thumbNailWidth/10);
					createMapThumbNail(hdBitmap,SDCardPath + File.separator + Constants.PathContactThumbnails + File.separator + cgmd.hd_image_file_name,thumbNailWidth/5);
					// Recorded before recycling, for EXIFData in updateMediaScanner.
					hdImageWidth = hdBitmap.getWidth();
					hdImageHeight = hdBitmap.getHeight();
					hdBitmap.recycle();
				}
			} else
			{
				// The message text is what the catch below matches on before deleting the source.
				throw new Exception("Invalid Bitmap File");
			}
			cleanUp();
		}catch (Exception e){
			bOk = false;
			if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService", "processImage() Exception: " + e.toString());
			// Only an undecodable source is deleted; other failures leave it in place.
			if (e.toString().indexOf("Invalid Bitmap File")!= -1)
			{
				File f = new File(cgmd.image_path + cgmd.image_file_name);
				if (f.exists())
				{
                    f.delete(); // delete invalid image
                    if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService", "processImage() deleted Invalid Bitmap File = " + f.getAbsolutePath());
				}
			}
		}
		return bOk;
	}
    /**
     * Thin wrapper so every thumbnail size goes through the same scaler.
     */
    private Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight )
    {
    	return dorvetixUtil.createDorvetixScaledBitmap(src,dstWidth,dstHeight);
    }
	/**
	 * Scales to thumbNailWidth, keeping the aspect ratio; the height is truncated.
	 */
	private void createThumbNail(Bitmap bitmap,String fileName)
	{
		FileOutputStream fos = null;
		if (bitmap != null)
		{
			int width = thumbNailWidth;
			int height;
			float ratio;
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			ratio = (float)bitmapHeight/(float)bitmapWidth;
			height = (int)(width * ratio);
			if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService createThumbNail()", "width="+width+" height="+height);
			Bitmap thumb = createScaledBitmap(bitmap,width,height);
			try
			{
				fos = new FileOutputStream(fileName);
				if (fos != null)
				{
					thumb.compress(Bitmap.CompressFormat.JPEG,THUMBNAIL_QUALITY,fos);
					fos.flush();
					fos.getFD().sync();
					fos.close();
				}
				if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService","thumbnail to disk OK: " + fileName);
			} catch (Exception e)
			{
				if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService","thumbnail Exception: " + e.toString());
			}
			finally
			{
				try
				{
					if (fos != null) fos.close();
				} catch (Exception e) {}
			}
			thumb.recycle();
		}
	}
	private void createThumbNailPortrait(Bitmap bitmap,String fileName)
	{
		FileOutputStream fos = null;
		if (bitmap != null)
		{
			// Uses thumbNailHeight as the target width, giving a narrower copy for the portrait
			// layout.
			int width = thumbNailHeight;
			int height;
			float ratio;
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			ratio = (float)bitmapHeight/(float)bitmapWidth;
			height = (int)(width * ratio);
			if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService createThumbNail()", "width="+width+" height="+height);
			Bitmap thumb = createScaledBitmap(bitmap,width,height);
			try
			{
				fos = new FileOutputStream(fileName);
				if (fos != null)
				{
					thumb.compress(Bitmap.CompressFormat.JPEG,THUMBNAIL_QUALITY,fos);
					fos.flush();
					fos.getFD().sync();
					fos.close();
				}
				if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService","thumbnail to disk OK: " + fileName);
			} catch (Exception e)
			{
				if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService","thumbnail Exception: " + e.toString());
			}
			finally
			{
				try
				{
					if (fos != null) fos.close();
				} catch (Exception e) {}
			}
			thumb.recycle();
		}
	}
	/**
	 * The width is passed in; processImage uses a tenth and a fifth of thumbNailWidth for the map
	 * and contact folders.
	 */
	private void createMapThumbNail(Bitmap bitmap,String fileName,int _width)
	{
		FileOutputStream fos = null;
		if (bitmap != null)
		{
			int width = _width;
			int height;
			float ratio;
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			ratio = (float)bitmapHeight/(float)bitmapWidth;
			height = (int)(width * ratio);
			Bitmap thumb = createScaledBitmap(bitmap,width,height);
			try
			{
				fos = new FileOutputStream(fileName);
				if (fos != null)
				{
					thumb.compress(Bitmap.CompressFormat.JPEG,THUMBNAIL_QUALITY,fos);
					fos.flush();
					fos.getFD().sync();
					fos.close();
				}
				if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService","thumbnail to disk OK: " + fileName);
			} catch (Exception e)
			{
				if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService","thumbnail Exception: " + e.toString());
			}
			finally
			{
				try
				{
					if (fos != null) fos.close();
				} catch (Exception e) {}
			}
			thumb.recycle();
		}
	}
	/**
	 * Tiles the contact-folder thumbnails into 5 x 5 sheets in list order, named contact_sheet_
	 * plus the sheet index. The first thumbnail that loads sets the cell size; if none loads,
	 * nothing is written.
	 */
	private void createContactSheets(boolean bRecreateContactSheets,ArrayList<dorvetixMetaDataSummary> al)
	{
		cleanUp();
		int i,j,k;
		Iterator<dorvetixMetaDataSummary> it;
		dorvetixMetaDataSummary cgmd;
		if (al == null)
		{
			if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService","AL is null createContactSheets()... ");
			return;
		}
		int count = al.size();
		int index;
		Bitmap thumbnail = null;
		it = al.iterator(); 
		i = 0;
		while (it.hasNext())	// find first thumbnail
		{
			cgmd = it.next();
			thumbnail = loadBitmap(SDCardPath + File.separator + Constants.PathContactThumbnails + File.separator + cgmd.hd_image_file_name);
			if (thumbnail != null) break;
			i++;
		}
		if (thumbnail == null) return;
		// 25 thumbnails in each contact sheet
		int sheets = (count+24)/25;	// 25 per contact sheet
		// sheets counts every page, the last one maybe partly filled. 37 rows gives 2 sheets, and
		// so does 50, whose second sheet is full.
		if (thumbnail != null)
		{
			FileOutputStream fos = null;
			// 5x5 grid
			int columns = 5;
			int rows = 5;
			int width = thumbnail.getWidth() * columns;
			int height = thumbnail.getHeight() * rows;
			Bitmap contactSheet;

			contactSheet = null;
			int startSheet = 0;
			if (!bRecreateContactSheets)
				startSheet = sheets-1; // only last contact sheet
			
			// Without a full redraw only the last sheet is rebuilt, the one new rows can change.
			for (i = startSheet;i < sheets;i++)
			{
				contactSheet = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas();
				canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
				Paint paint = new Paint();
				canvas.setBitmap(contactSheet);
				paint.setDither(false);
				paint.setFilterBitmap(true);
				Rect src = new Rect();
				Rect dst = new Rect();
				// Cells whose thumbnail is missing stay filled with colour 0.
				canvas.drawColor(0);
				boolean bImageOk = false;
				for (j = 0;j < rows;j++)
				{
					for (k = 0;k < columns;k++)
					{
						// e.g. sheet 1, row 2, column 3 is 25 + 10 + 3 = 38.
						index = i*25+j*5+k;
						if (index < count)
						{
							cgmd = al.get(index); 
							thumbnail = loadBitmap(SDCardPath + File.separator + Constants.PathContactThumbnails + File.separator + cgmd.hd_image_file_name);
							if (thumbnail != null)
							{
								int w = thumbnail.getWidth();
								int h = thumbnail.getHeight();
								src.set(0, 0, w, h);
								dst.set(k*w,j*h,k*w+w,j*h+h);
								canvas.drawBitmap(thumbnail, src, dst, paint);
								// A 10 ms pause follows each tile before the thumbnail is
								// released.
								snooze(10);
								thumbnail.recycle();thumbnail = null;
								bImageOk = true;
							}
						}
					}
				}
				// A sheet is written only if at least one tile was drawn.
				if (bImageOk)
				{
					fos = null;
					try
					{
						String fileName = SDCardPath + File.separator + Constants.PathContact + File.separator + "contact_sheet_" + i + ".jpg";
						fos = new FileOutputStream(fileName);
						if (fos != null)
						{
							contactSheet.compress(Bitmap.CompressFormat.JPEG,THUMBNAIL_QUALITY,fos);
							fos.flush();
							fos.getFD().sync();
							fos.close();
						}
						contactSheet.recycle();contactSheet = null;
						cleanUp();
						if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService", "contact to disk OK: " + fileName);
					} catch (Exception e)
					{
						if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService", "contact Exception: " + e.toString());
					}
					finally
					{
						try
						{
							if (fos != null) fos.close();
						} catch (Exception e) {}
					}
				}
			}
		}
	}
	/**
	 * Same process as createContactSheets but 3 wide and 8 high, written to the portrait folder
	 * from the same contact thumbnails.
	 */
	private void createContactSheetsPortrait(boolean bRecreateContactSheets,ArrayList<dorvetixMetaDataSummary> al)
	{
		cleanUp();
		int i,j,k;
		Iterator<dorvetixMetaDataSummary> it;
		dorvetixMetaDataSummary cgmd;
		if (al == null)
		{
			if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService","AL is null createContactSheets()... ");
			return;
		}
		int count = al.size();
		int index;
		Bitmap thumbnail = null;
		it = al.iterator(); 
		i = 0;
		while (it.hasNext())	// find first thumbnail
		{
			cgmd = it.next();
			thumbnail = loadBitmap(SDCardPath + File.separator + Constants.PathContactThumbnails + File.separator + cgmd.hd_image_file_name);
			if (thumbnail != null) break;
			i++;
		}
		if (thumbnail == null) return;
		// 24 thumbnails in each contact sheet
		int sheets = (count+23)/24;	// 24 per contact sheet
		if (thumbnail != null)
		{
			FileOutputStream fos = null;
			// 3x8 grid
			int columns = 3;
			int rows = 8;
			int width = thumbnail.getWidth() * columns;
			int height = thumbnail.getHeight() * rows;
			Bitmap contactSheet;

			contactSheet = null;
			// e.g. 50 rows give (50 + 23) / 24 = 3 sheets, and the last one holds rows 48 and 49.
			int startSheet = 0;
			if (!bRecreateContactSheets)
				startSheet = sheets-1; // only last contact sheet
			
			for (i = startSheet;i < sheets;i++)
			{
				contactSheet = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas();
				canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
				Paint paint = new Paint();
				canvas.setBitmap(contactSheet);
				paint.setDither(false);
				paint.setFilterBitmap(true);
				Rect src = new Rect();
				Rect dst = new Rect();
				canvas.drawColor(0);
				boolean bImageOk = false;
				for (j = 0;j < rows;j++)
				{
					for (k = 0;k < columns;k++)
					{
						// e.g. sheet 2, row 0, column 1 is 48 + 0 + 1 = 49.
						index = i*24+j*3+k;
						if (index < count)
						{
							cgmd = al.get(index); 
							thumbnail = loadBitmap(SDCardPath + File.separator + Constants.PathContactThumbnails + File.separator + cgmd.hd_image_file_name);
							if (thumbnail != null)
							{
								int w = thumbnail.getWidth();
								int h = thumbnail.getHeight();
								src.set(0, 0, w, h);
								dst.set(k*w,j*h,k*w+w,j*h+h);
								canvas.drawBitmap(thumbnail, src, dst, paint);
								snooze(10);
								thumbnail.recycle();thumbnail = null;
								bImageOk = true;
							}
						}
					}
				}
				if (bImageOk)
				{
					fos = null;
					try
					{
						String fileName = SDCardPath + File.separator + Constants.PathContactPortrait + File.separator + "contact_sheet_" + i + ".jpg";
						fos = new FileOutputStream(fileName);
						if (fos != null)
						{
							contactSheet.compress(Bitmap.CompressFormat.JPEG,THUMBNAIL_QUALITY,fos);
							fos.flush();
							fos.getFD().sync();
							fos.close();
						}
						contactSheet.recycle();contactSheet = null;
						cleanUp();
						if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService", "contact to disk OK: " + fileName);
					} catch (Exception e)
					{
						if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService", "contact Exception: " + e.toString());
					}
					finally
					{
						try
						{
							if (fos != null) fos.close();
						} catch (Exception e) {}
					}
				}
			}
		}
	}
	/**
	 * Returns null for a missing file, a file that does not decode, or an out-of-memory error, so
	 * callers only need a null check.
	 */
	private Bitmap loadBitmap(String fileName)
	{
		Bitmap bitmap = null;
		FileInputStream in = null;
		try
		{
			in = new FileInputStream(fileName);
			if (in != null)
			{
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
				in = null;
			}
		}catch (OutOfMemoryError err) 
		{
			bitmap = null;
			if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService","caught OutOfMemoryError Exception: " + err.toString());
			System.gc();
		} catch (Exception e)
		{
			if (System.getProperty("DEBUG", "0").equals("1") ) Log.i("HDImageService","Exception: " + e.toString());
			bitmap = null;
		}
		finally
		{
			try
			{
				if (in != null) in.close();
			} catch (IOException e) {}
		}
		return bitmap;
	}
	/**
	 * Truncates toward zero to one decimal, e.g. 12.38 gives 12.3 and -12.38 gives -12.3.
	 */
	private float round(float toRound)
	{
		return ((int)(toRound * 10))/(float)10;
	}
	private float getPitch(float x, float y, float z, float az)
	{
		// pitch from the z orientation, mirrored when az is not negative
		float pitch;
		// e.g. z = -30 gives 30 when az is negative, and 360 - 210 = 150 otherwise.
		if (az < 0)
			pitch = 0 - z;
		else
			pitch = 360 - (180-z); 
		return pitch;
	}
	private float getRoll(float x, float y, float z, float az)
	{
		float roll;
		// Below a pitch of 90 a negative y wraps up, e.g. y = -10 gives 350; at 90 or above the
		// roll is 180 - y, e.g. 190.
		float pitch = getPitch(x, y, z, az);
		if (pitch < 90)
		{
			if (y < 0)
				roll = 360 + y;
			else
				roll = y;
		} else
		{
			roll = 180 - y;
		}
		return roll;
	}
	// ---------------------------------------------------- //
	public String getLocationString(dorvetixMetaData cgmd,String type) 
	{
		// Builds the "gps" or "net" text line for the overlay; any other type or a null row gives
		// an empty string.
		StringBuffer sb = new StringBuffer();
		if (cgmd != null)
		{
			if  (type.equals("gps"))
			{
				sb.append("gpsN" + cgmd.gps_latitude);
				sb.append(" E" + cgmd.gps_longitude);
				sb.append(" A" + cgmd.gps_altitude);
				sb.append(" D" + round(cgmd.gps_accuracy));
				// e.g. a speed of 2.77 divided by 0.277 gives 10.0, printed as "S2.7m 10.0k".
				float kph = round((float)(cgmd.gps_speed/0.277));
				sb.append(" S" + round(cgmd.gps_speed) + "m" + " " + kph + "k");
				sb.append(" B" + round(cgmd.gps_bearing));
				sb.append(" T" + cgmd.gps_datetime.toString());
			}
			if  (type.equals("net"))
			{
				sb.append("netN" + cgmd.net_latitude);
				sb.append(" E" + cgmd.net_longitude);
				sb.append(" D" + round(cgmd.net_accuracy));
				sb.append(" T" + cgmd.net_datetime.toString());
			}
		}
		return sb.toString();
	}
	/**
	 * Trims and parses the value; text that is not a whole number gives 0.
	 */
	private int getIntValue(String number)
	{
		int value;
		try
		{
			value = Integer.parseInt(number.trim());
		} catch(NumberFormatException nfe)
		{
			value = 0;
		}
		return value;
	}
	private String getOrientationString(dorvetixMetaData cgmd)
	{
		// The declination is read back from image_checksum, where processImage stored it as a
		// whole number.
		int declination = getIntValue(cgmd.image_checksum);
		// e.g. orientation_x 300 and declination 5 give "C*35.0 Cm30.0"; P prints orientation_z
		// and R prints orientation_y.
		return "C*" + round((cgmd.orientation_x+90+declination)%360) + " Cm" + round((cgmd.orientation_x+90)%360) + " P" + cgmd.orientation_z + " R" + cgmd.orientation_y; 
	}
	private String getZoomString(dorvetixMetaData cgmd)
	{
		StringBuffer zoom = new StringBuffer();
		// Copies the text after "zoom=" up to the next ';' or the end, e.g. "a=1;zoom=2;b=3" gives
		// " Zx2"; without "zoom=" it is empty.
		if (cgmd.camera_parameters.indexOf("zoom=") != -1)
		{
			zoom.append(" Zx");
			for (int i = cgmd.camera_parameters.indexOf("zoom=")+5;i < cgmd.camera_parameters.length();i++)
			{
				char c = cgmd.camera_parameters.charAt(i);
				if (c == ';') break;
				zoom.append(c);
			}
		}
		return zoom.toString();
	}
	private String getAccelerometerString(dorvetixMetaData cgmd)
	{
		return "X" + cgmd.accelerometer_x + " Y" + cgmd.accelerometer_y + " Z" + cgmd.accelerometer_z; 
	}
	private String getMagneticFieldString(dorvetixMetaData cgmd)
	{
		return "X" + cgmd.magnetic_field_x + " Y" + cgmd.magnetic_field_y + " Z" + cgmd.magnetic_field_z; 
	}
}
