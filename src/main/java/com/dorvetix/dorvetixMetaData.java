/*
 * Plain record of what was captured with one image: clock, GPS and network times, position fixes
 * with accuracy, sensor readings, file names and checksums for the image and a separate HD copy,
 * camera settings, and the image's place in a sequence. All fields are public and set directly;
 * the String fields start empty rather than null.
 */
package com.dorvetix;

import java.util.Date;

class dorvetixMetaData {
	
	public Date clock_datetime;
	public Date gps_datetime;
	public Date net_datetime;
	
	public float net_accuracy;
	public float net_latitude;
	public float net_longitude;

	public float gps_altitude;
	public float gps_latitude;
	public float gps_longitude;
	public float gps_speed;
	public float gps_bearing;
	public float gps_accuracy;
	
	public float accelerometer_x;
	public float accelerometer_y;
	public float accelerometer_z;
	
	public float magnetic_field_x;
	public float magnetic_field_y;
	public float magnetic_field_z;
	
	public float orientation_x;
	public float orientation_y;
	public float orientation_z;
	
	public float light;
	public float proximity;
	public float temperature;
	
	public String image_uri="";
	public String image_path="";
	public String image_file_name="";
	public String image_checksum="";
	
	public String camera_parameters="";
	
	public String hd_image_uri="";
	public String hd_image_path="";
	public String hd_image_file_name="";
	public String hd_image_checksum="";
	
	public String sequence_name="";
	public int sequence_number;

	public long row_id;
	
	public dorvetixMetaData(){
		
	}

}
