/*
 * Static helpers for image records: removing every file tied to a record along with its
 * content-provider row, building an audio path from an image file name, formatting a Date as a
 * file-name-friendly timestamp, and scaling a bitmap to exact dimensions.
 */
package com.dorvetix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Date;

public class dorvetixUtil {
	
    /**
     * Deletes the standard and HD image files, the thumbnail copies in each thumbnail folder, the
     * audio clip, and the kml and xml files named from the HD file's base name. It then deletes
     * the row whose id ends the content URI. `hd_image_file_name` must contain a dot, otherwise
     * the substring calls throw StringIndexOutOfBoundsException. Returns true whenever it
     * completes, whatever the delete count.
     */
    static public boolean deleteImageRow(dorvetixMetaDataSummary finddata, Context context) {
    	String  SDCardPath = Environment.getExternalStorageDirectory().getAbsolutePath()	+ File.separator; 
    	String  fileName = finddata.hd_image_path + finddata.hd_image_file_name;
    	deleteFile(fileName);
    	deleteFile(finddata.image_path + finddata.image_file_name);
    	deleteFile(SDCardPath + Constants.PathThumbnails + File.separator + finddata.image_file_name);
    	deleteFile(SDCardPath + Constants.PathThumbnails + File.separator + finddata.hd_image_file_name);    	
    	deleteFile(SDCardPath + Constants.PathThumbnailsPortrait + File.separator + finddata.hd_image_file_name);
    	deleteFile(SDCardPath + Constants.PathMapThumbnails + File.separator + finddata.hd_image_file_name);
    	deleteFile(SDCardPath + Constants.PathContactThumbnails + File.separator + finddata.hd_image_file_name);
    	deleteFile(getAudioPath(finddata.hd_image_file_name));
    	// deletes the kml
    	deleteFile(SDCardPath + Constants.PathKML + File.separator + finddata.hd_image_file_name.substring(0, finddata.hd_image_file_name.indexOf(".")) + ".kml");
    	// deletes the xml
    	deleteFile(SDCardPath + Constants.PathXML + File.separator + finddata.hd_image_file_name.substring(0, finddata.hd_image_file_name.indexOf(".")) + ".xml");
    	// remove the row(s) from the metadata list
    	int iDel = context.getContentResolver().delete(Uri.parse("content://com.dorvetix.MetaData/MetaData/" + finddata.row_id), null, null);
    	if (System.getProperty("DEBUG", "0").equals("1")) Log.i("content://com.dorvetix.MetaData/MetaData/" + finddata.row_id, "delete count=" + iDel);
    	return true;    	
    }
  
    /**
     * Missing files are skipped, so absent thumbnails or audio cause no error.
     */
    static private void deleteFile(String fileName) {
	   if (checkFileExists(fileName)) {
		   File f=new File(fileName);
		   f.delete();
		   if (System.getProperty("DEBUG", "0").equals("1")) Log.i("deleteFile() fileName=", fileName);
         } 
    }
 
    static public boolean checkFileExists(String inFileName) {
    	File f=new File(inFileName);
    	if (System.getProperty("DEBUG", "0").equals("1")) Log.i("dorvetix", "checkFileExists() " + inFileName + " " + f.exists());
    	return f.exists();
    }
    
    static public String getAudioPath(String imageFilename) {
    	// The base name ends at the first dot, so "a.b.jpg" gives "a" and the path ends in a.3gp.
    	String basefilename = imageFilename.substring(0, imageFilename.indexOf(".")); // strips off the extension
    	return Environment.getExternalStorageDirectory().getAbsolutePath()	+ File.separator + Constants.PathAudio + File.separator + basefilename + ".3gp"; 
    }    
    
    /**
     * Produces year-MM-dd_HH-mm-ss_mmm from the local-time getters, with each field zero-padded.
     * `getYear` counts from 1900 and `getMonth` from 0, hence the added 1900 and 1. A null date
     * gives an empty string.
     */
    public static String getDateTimeString(Date datetime) {
		StringBuffer sb = new StringBuffer();
    if (datetime != null) {
			sb.append((1900 + datetime.getYear()) + "-");
			if (datetime.getMonth()+1 < 10) {
				sb.append("0" + (datetime.getMonth()+1) + "-");
			} else {
				sb.append((datetime.getMonth()+1) + "-");
			}
			if (datetime.getDate() < 10) {
				sb.append("0" + datetime.getDate() + "_");
			} else {
				sb.append(datetime.getDate() + "_");
			}
			if (datetime.getHours() < 10) {
				sb.append("0" + datetime.getHours() + "-");
			} else {
				sb.append(datetime.getHours() + "-");
			}
			if (datetime.getMinutes() < 10) {
				sb.append("0" + datetime.getMinutes() + "-");
			} else {
				sb.append(datetime.getMinutes() + "-");
			}
			if (datetime.getSeconds() < 10) {
				sb.append("0" + datetime.getSeconds() + "_");
			} else {
				sb.append(datetime.getSeconds() + "_");
			}
			// `getTime() % 1000` is the millisecond part, padded to three digits: 7 becomes "007",
			// 45 becomes "045", and 450 stays "450".
			if (datetime.getTime() % 1000 < 10) {
				sb.append("00" + datetime.getTime()%1000);
			} else if (datetime.getTime() % 1000 < 100) {
				sb.append("0" + datetime.getTime()%1000);			
			} else {
				sb.append(datetime.getTime()%1000);						
			}
    }
    return sb.toString();
    }  
    
	/**
	 * Scales the two axes independently, so the aspect ratio is not kept: a 200x100 bitmap asked
	 * for 100x100 gets scales of 0.5 and 1.0. A null bitmap is returned as null, and filtering is
	 * on when resampling.
	 */
	public static Bitmap createDorvetixScaledBitmap(Bitmap bm, int newWidth, int newHeight) {

		if (bm != null) { 

			int width = bm.getWidth();
			int height = bm.getHeight();
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;
			// CREATE A MATRIX FOR THE MANIPULATION
			Matrix matrix = new Matrix();
			// RESIZE THE BIT MAP
			matrix.postScale(scaleWidth, scaleHeight);

			// RECREATE THE NEW BITMAP
			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
					matrix, true);				
			return resizedBitmap;

		} else {
		return bm;
		}

	}  

    
}
