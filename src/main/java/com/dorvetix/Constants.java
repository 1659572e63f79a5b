/*
 * Holds the shared-preferences name and the relative storage folders. Each path is built from
 * PathRoot with File.separator, nesting deeper for thumbnails. For example, on Android
 * PathContactPortrait is com.dorvetix/.thumbnails/.contact/.portrait. Folder names start with a
 * dot except audio, images, kml and xml.
 */
package com.dorvetix;

import java.io.File;

public class Constants {
  public static final String SharedPreferenceName       = "com.dorvetix";
  public static final String PathRoot                   = "com.dorvetix";
  public static final String PathAudio                  = PathRoot + File.separator + "audio";
  public static final String PathDatabase               = PathRoot + File.separator + ".database";
  public static final String PathImages                 = PathRoot + File.separator + "images";
  public static final String PathKML                    = PathRoot + File.separator + "kml";
  public static final String PathXML                    = PathRoot + File.separator + "xml";
  public static final String PathThumbnails             = PathRoot + File.separator + ".thumbnails";
  public static final String PathThumbnailsPortrait     = PathThumbnails       + File.separator + ".portrait";
  public static final String PathMapThumbnails          = PathThumbnails       + File.separator + ".maps";
  public static final String PathContact                = PathThumbnails       + File.separator + ".contact";
  public static final String PathContactPortrait        = PathContact          + File.separator + ".portrait";
  public static final String PathContactThumbnails      = PathContact          + File.separator + ".thumbnails";
}
