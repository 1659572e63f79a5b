/*
 * Writes each stored metadata record to its own XML file. For every record from MetaData.getAll,
 * it copies the fields into ContentValues and serialises them with MetaData.createXMLString. Dates
 * are stored as epoch milliseconds, and float-type sensor readings as decimal strings. A failed
 * file write is caught per record, so the remaining records are still written.
 */
package com.dorvetix;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class BackupDatabase {
	
  /**
   * sPath is joined directly to the file name, so it must end with a separator.
   */
  public static void backup(Context context, String sPath) {
    ArrayList<dorvetixMetaData> al = MetaData.getAll(context.getContentResolver());

    for (int i = 0; i < al.size(); i++) {
      dorvetixMetaData cgmd = al.get(i);

      ContentValues cv = new ContentValues();

      cv.put("row_id", cgmd.row_id);
      // getTime runs outside the try, so clock_datetime and the GPS and network times must be
      // non-null or the whole loop stops.
      cv.put("clock_datetime", cgmd.clock_datetime.getTime());
      
      cv.put("image_uri", cgmd.image_uri);
      cv.put("image_path", cgmd.image_path);
      cv.put("image_file_name", cgmd.image_file_name);
      cv.put("image_checksum", cgmd.image_checksum);
      cv.put("camera_parameters", cgmd.camera_parameters);

      cv.put("hd_image_uri", cgmd.hd_image_uri);
      cv.put("hd_image_path", cgmd.hd_image_path);
      cv.put("hd_image_file_name", cgmd.hd_image_file_name);
      cv.put("hd_image_checksum", cgmd.hd_image_checksum);

      cv.put("sequence_name", cgmd.sequence_name);
      cv.put("sequence_number", cgmd.sequence_number);

      // String.valueOf keeps the readings as text, so 51.5 is stored as "51.5".
      cv.put("gps_latitude", String.valueOf(cgmd.gps_latitude));
      cv.put("gps_longitude", String.valueOf(cgmd.gps_longitude));
      cv.put("gps_altitude", String.valueOf(cgmd.gps_altitude));
      cv.put("gps_bearing", String.valueOf(cgmd.gps_bearing));
      cv.put("gps_speed", String.valueOf(cgmd.gps_speed));
      cv.put("gps_accuracy", String.valueOf(cgmd.gps_accuracy));
      cv.put("gps_datetime", cgmd.gps_datetime.getTime());

      cv.put("net_latitude", String.valueOf(cgmd.net_latitude));
      cv.put("net_longitude", String.valueOf(cgmd.net_longitude));
      cv.put("net_accuracy", String.valueOf(cgmd.net_accuracy));
      cv.put("net_datetime", cgmd.net_datetime.getTime());
      
      cv.put("accelerometer_x", String.valueOf(cgmd.accelerometer_x));
      cv.put("accelerometer_y", String.valueOf(cgmd.accelerometer_y));
      cv.put("accelerometer_z", String.valueOf(cgmd.accelerometer_z));
      
      cv.put("magnetic_field_x", String.valueOf(cgmd.magnetic_field_x));
      cv.put("magnetic_field_y", String.valueOf(cgmd.magnetic_field_y));
      cv.put("magnetic_field_z", String.valueOf(cgmd.magnetic_field_z));
      
      cv.put("orientation_x", String.valueOf(cgmd.orientation_x));
      cv.put("orientation_y", String.valueOf(cgmd.orientation_y));
      cv.put("orientation_z", String.valueOf(cgmd.orientation_z));
      
      cv.put("light", String.valueOf(cgmd.light));
      cv.put("proximity", String.valueOf(cgmd.proximity));
      cv.put("temperature", String.valueOf(cgmd.temperature));
      
      try {
        // The file name comes from clock_datetime, as in dorvetix_1300000000000.xml. Records with
        // the same clock time overwrite each other.
        FileOutputStream fos = new FileOutputStream(sPath + "dorvetix_" + cv.getAsString("clock_datetime") + ".xml");
        // The text is encoded with the platform charset, and the stream closes only when write and
        // flush succeed.
        fos.write(MetaData.createXMLString(cv, false).getBytes());
        fos.flush();
        fos.close();
      } catch (Exception e) {
        if (System.getProperty("DEBUG", "0").equals("1")) Log.i("Exception:", e.toString());
      }
    } //for
  }
}
