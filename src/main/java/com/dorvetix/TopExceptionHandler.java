/*
 * Builds a plain-text crash report and writes it to a file on external storage. The report holds
 * the time, the exception, its stack trace and direct cause, and package and device details. The
 * exception is then passed on to the handler that was the default when this object was created.
 * Package details are read once in the constructor, so the crash path does no package lookup.
 */
package com.dorvetix;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Captures the top level, uncaught exception, logging it for later examination.
 */
public class TopExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {

	private String packageName;
	private String versionName;
	private String buildModel;
    private String buildRelease;
    
    private Thread.UncaughtExceptionHandler defaultUEH;
	
    public TopExceptionHandler(Activity app) {
        // Saved before this handler replaces it, so that uncaughtException can still pass the
        // crash on to the normal handling.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        getPackageDetails(app.getApplicationContext());
    }
    
    public void uncaughtException(Thread t, Throwable e) {
    	StackTraceElement[] arr = e.getStackTrace();
        StringBuffer sb = new StringBuffer();
        sb.append( new Date().toString() + "\n\n" );
        sb.append( e.toString() + "\n\n" );
        sb.append("--------- Stack trace ---------\n\n");
        for (int i = 0; i < arr.length; i++) {
            sb.append("    " + arr[i].toString() + "\n");
        }
        sb.append("-------------------------------\n\n");

        sb.append("--------- Cause ---------\n\n");
        // Only the direct cause is written, not any deeper causes in the chain.
        Throwable cause = e.getCause();
        if(cause != null) {
            sb.append( cause.toString() + "\n\n" );
            arr = cause.getStackTrace();
            for (int i = 0; i < arr.length; i++) {
                sb.append("    " + arr[i].toString() + "\n");
            }
        }
        sb.append("-------------------------------\n\n");

        sb.append("packageName = " + packageName + "\n");
        sb.append("versionName = " + versionName + "\n");
        sb.append("buildModel = " + buildModel + "\n");
        sb.append("buildRelease = " + buildRelease + "\n");
        sb.append("-------------------------------\n\n");

        try 
        {
        	// The file is overwritten on each crash, so it holds only the latest report. If the
        	// directory is missing or storage is unavailable, the write fails and that report is
        	// lost.
        	String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "com.dorvetix" + File.separator + "dorvetix_stack.trace";
            FileOutputStream trace = new FileOutputStream(path);
            trace.write(sb.toString().getBytes());
            trace.close();
        } catch(IOException ioe) {
        }

        // Runs even when writing failed, so the default crash handling still follows.
        defaultUEH.uncaughtException(t, e);
	}
	
    private void getPackageDetails(Context context) {
        PackageManager pm = context.getPackageManager();
        try
        {
            PackageInfo pi;
            // If this lookup fails, all four fields stay null and the report prints "null" for
            // them.
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            this.versionName = pi.versionName;
            this.packageName = pi.packageName;
            this.buildModel = Build.MODEL;
            this.buildRelease = Build.VERSION.RELEASE;
        } catch(PackageManager.NameNotFoundException e) {
                e.printStackTrace();
        }
    }
}
