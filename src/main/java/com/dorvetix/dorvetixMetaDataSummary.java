/*
 * Holds one metadata row for a captured image: its clock time, the locations of the standard and
 * HD images, a sequence name and number, GPS and network fixes, and two orientation values.
 * `projection` lists the matching column names.
 */
package com.dorvetix;

import java.util.Date;

class dorvetixMetaDataSummary {
	 
	public long			row_id;
	public Date			clock_datetime;
	public String		image_uri = "";
	public String		image_path = "";
	public String		image_file_name = "";
	public String		hd_image_uri = "";
	public String		hd_image_path = "";
	public String		hd_image_file_name = "";
	public String		sequence_name =	"";
	public int			sequence_number;
	public float		gps_latitude;
	public float		gps_longitude;
	public Date    		gps_datetime;
	public float		net_latitude;
	public float		net_longitude;
	public Date    		net_datetime;
	public float		orientation_x;
	public float		orientation_y;

	/**
	 * Column names in the same order as the fields above.
	 */
	static String [] projection = 
	{
		"row_id",
		"clock_datetime",
		"image_uri",
		"image_path",
		"image_file_name",
		"hd_image_uri",
		"hd_image_path",
		"hd_image_file_name",
		"sequence_name",
		"sequence_number",
		"gps_latitude",
		"gps_longitude",
		"gps_datetime",
		"net_latitude",
		"net_longitude",
		"net_datetime",
		"orientation_x",
		"orientation_y"
	}; 

	public dorvetixMetaDataSummary() {
	}
	 
}
