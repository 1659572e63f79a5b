/*
 * Holds process-wide state shared by the activities: the external storage path used to build
 * folder and crash-trace paths, and a thumbnail bitmap array.
 */
package com.dorvetix;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

public class dorvetixApplication extends Application {
	
	public Bitmap[] thumbNails = null;
	
	public String SDCardPath = null;

	@Override
	public void onCreate() {
		super.onCreate();

		if (System.getProperty("DEBUG","0").equals("1")) Log.i("dorvetix", "dorvetixApplication onCreate() called !");
		
		// Read once per process, so later changes in storage location are not reflected here.
		SDCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}

}
