/*
 * Copies a fixed set of EXIF attributes from one image file to another on its own thread, setting
 * the image width and length to given values and prefixing the camera make. run reads the source
 * attributes into an array parallel to exifKeys. If that read produced an array, run opens the
 * destination, writes each non-null entry and saves. Both steps reach android.media.ExifInterface
 * only through reflection. Failures are printed as stack traces rather than thrown, so the caller
 * never sees them.
 */
package com.dorvetix;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EXIFData extends Thread implements Runnable {
	
	String sourceFileName = null;
	String destFileName = null;
	int width = 0;
	int height = 0;
	
	/**
	 * Order matters: the array from getEXIFData is indexed the same way, and putEXIFData pairs
	 * exifValues[i] with exifKeys[i].
	 */
	final String[] exifKeys = {	
			"DateTime",
			"Flash",
			"FocalLength",
			"GPSDateStamp",
			"GPSLatitude",
			"GPSLatitudeRef",
			"GPSLongitude",
			"GPSLongitudeRef",
			"GPSProcessingMethod",
			"GPSTimeStamp",
			"GPSAltitude",
			"GPSAltitudeRef",
			"ImageLength",
			"ImageWidth",
			"Make",
			"Model",
			"Orientation",
			"WhiteBalance" };
	
	public EXIFData( String _sourceFileName, String _destFileName, int _width, int _height) {
		super();
		sourceFileName = _sourceFileName;
		destFileName = _destFileName;
		width = _width;
		height = _height;
	}
	
	/**
	 * Call start() to run this off the caller's thread. The source is read before the destination
	 * is written, and a null array from a failed reflection step skips writing entirely.
	 */
	public void run() {
		String[] exifValues = getEXIFData( sourceFileName );
		if( exifValues != null ) {
			putEXIFData( exifValues, destFileName, width, height );
		}
	}
	
	// read the EXIF attributes through reflection on android.media.ExifInterface
	private String[] getEXIFData( String fileName ) {
		
		String[] exifValues = null;
		
		try {
			Class<?> c;
			Constructor<?> ctor;
			Object instance = null;
			Method m;
			String value;
			
			c = Class.forName("android.media.ExifInterface");
			if (c != null) {
				ctor = c.getDeclaredConstructor( String.class );
				if( ctor != null ) {
					ctor.setAccessible(true);
					instance = ctor.newInstance( fileName );
					m = c.getMethod("getAttribute", String.class);
					if( (m != null) && (instance != null)) {
						exifValues = new String[exifKeys.length];
						// Keys the source lacks stay null in the array, and a failing getAttribute
						// call on one key does not stop the others.
						for( int i=0; i<exifKeys.length;++i ) {
							try {
								value = (String) m.invoke(instance, exifKeys[i] );
							} catch ( Exception e) {
								if (System.getProperty("DEBUG", "0").equals("1")) Log.i("GET EXIF exception processing", exifKeys[i]);
								value = null;
							}
							if( value != null ) {
								exifValues[i] = new String( value );
								if (System.getProperty("DEBUG", "0").equals("1")) Log.i("GET EXIF " + exifKeys[i], exifValues[i]);
							}
						}
					} 
				}				
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return exifValues;
	}
	
	// write the EXIF attributes to the destination file, replacing the image size and tagging the make
	private void putEXIFData( String[] exifValues, String fileName, int width, int height ) {
		
		
		try {
			Class<?> c;
			Constructor<?> ctor;
			Object instance = null;
			Method m;
			
			c = Class.forName("android.media.ExifInterface");
			if (c != null) {
				ctor = c.getDeclaredConstructor( String.class );
				if( ctor != null ) {
					ctor.setAccessible(true);
					instance = ctor.newInstance( fileName );
					m = c.getMethod("setAttribute", new Class[] { String.class, String.class});
					if( (m != null) && (instance != null)) {
						for( int i=0; i<exifKeys.length;++i ) {
							try {
								// Only keys present in the source are written, so ImageLength and
								// ImageWidth get the new size only if the source had them; a
								// height of 480 is written as the string "480".
								if( exifValues[i] != null ) {
									if( exifKeys[i].equals( "ImageLength" ) ) {
										m.invoke(instance, exifKeys[i], "" + height );
									} else if( exifKeys[i].equals( "ImageWidth" ) ) {
										m.invoke(instance, exifKeys[i], "" + width );									
									} else if( exifKeys[i].equals( "Make" ) ) {
										m.invoke(instance, exifKeys[i], "<Dorvetix/> " + exifValues[i]);
									} else {
									    m.invoke(instance, exifKeys[i], exifValues[i]);
									}
								}
							} catch ( Exception e) {
								if (System.getProperty("DEBUG", "0").equals("1")) Log.i("PUT EXIF exception processing", exifKeys[i]);
							}
						}
					} 
					// saveAttributes writes the collected attributes back to the destination file,
					// and it runs after the loop even when some setAttribute calls failed.
					m = c.getMethod("saveAttributes", new Class[] {});
					if( (m != null) && (instance != null)) {
						m.invoke(instance);
					} 
				}				
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return;
	}
}
