/*
 * Runs once on a background thread to report an install. It reads the app version and device
 * build, picks a local IP address, and, if a network is connected, posts these with the IMEI and a
 * caller-supplied xml string as a form to a stats endpoint. When the reply body contains the IMEI,
 * it stores install_registered as "true" in the given preferences. `run` sets the order:
 * `getPackageDetails` and `getLocalIpAddress` must fill their fields before `notifyInstalled`
 * copies them into the request.
 */
package com.dorvetix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Start it with `start()` so the network work leaves the calling thread; calling `run()` directly
 * would do the HTTP post on the caller's thread.
 */
public class dorvetixStat extends Thread implements Runnable {
	
	private String 		IMEI = null;
	private String 		versionName;
	private String 		packageName;
	private Context 	context = null;
	private SharedPreferences preferences = null;
	private String      TAG = "dorvetixStat";
	
	private String 		buildModel;
	private String 		buildRelease;
	String localIpAddress = null;
	String xml = null;
	public dorvetixStat(Context _context, SharedPreferences _preferences, String _IMEI, String _xml) {
		context = _context;
		preferences = _preferences;
		IMEI = _IMEI;
		xml = _xml;
	}
    
	public void run() {
		getPackageDetails(context);
		localIpAddress = getLocalIpAddress();
		if (checkNetworkOk()) {
			String installed = notifyInstalled();
			// The reply counts as a confirmation only if it contains the IMEI text.
			// `notifyInstalled` returns an empty string, not null, on a non-200 status or any
			// caught failure, so those cases leave the preference untouched.
			boolean bInstallNotified = installed != null & installed.indexOf(IMEI) != -1;
			if (bInstallNotified)
			{
				// `commit` writes the preference synchronously, which blocks only this worker
				// thread.
				preferences.edit().putString("install_registered", "true").commit();
				if (System.getProperty("DEBUG", "0").equals("1")) Log.i(TAG, "installed OK !!! " + installed);
			}
		}		
	}
	
	/**
	 * On NameNotFoundException only the stack trace is printed. The build fields are set inside
	 * the same try after `getPackageInfo`, so all four fields stay null in that case.
	 */
	private void getPackageDetails(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			packageName = pi.packageName;
			buildModel = Build.MODEL;
			buildRelease = Build.VERSION.RELEASE;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True only when there is an active network that reports itself connected; with no active
	 * network the info is null, so the result is false.
	 */
	private boolean checkNetworkOk() {
		ConnectivityManager connMgr = (ConnectivityManager)
		context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		} else {
			return false;
		}	
  	}
 
	public String getLocalIpAddress() {
		try {
	      String LocalIpAddress = "";
	      // The break leaves only the inner loop, so every interface is visited and each one with
	      // a non-loopback address overwrites the result. The value returned is the first such
	      // address of the last such interface, or "" when there is none or enumeration fails.
	      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()) {
	                	LocalIpAddress = inetAddress.getHostAddress().toString();
	                	break;
	                }
	            }
	        }
	      return LocalIpAddress;
		} catch (SocketException ex) {
			if (System.getProperty("DEBUG", "0").equals("1")) Log.e(TAG, ex.toString());
		}
		return "";
	}
	
	/**
	 * Builds a POST with a local timestamp and the IMEI as headers and the collected fields as a
	 * UTF-8 form body, then reads the reply body only for a 200 status.
	 */
	private String notifyInstalled() {
		StringBuffer response = new StringBuffer();
        HttpClient httpclient = new DefaultHttpClient();
        // Prepare a request object
        HttpPost httppost = new HttpPost("https://stats.example/installStats");          

		try {
            httppost.setHeader("localDateTimeStamp", ""+ new Date().toString());
            httppost.setHeader("IMEI", IMEI);
            // Add your data
            List<NameValuePair> parms = new ArrayList<NameValuePair>();
            parms.add(new BasicNameValuePair("versionName", versionName));
            parms.add(new BasicNameValuePair("buildModel", buildModel));
            parms.add(new BasicNameValuePair("buildRelease", buildRelease));
            parms.add(new BasicNameValuePair("localIP", localIpAddress));
            parms.add(new BasicNameValuePair("xml", xml));

            HttpEntity entity = new UrlEncodedFormEntity(parms, HTTP.UTF_8);
            httppost.setEntity(entity);

    	       // Execute HTTP Post Request
            HttpResponse httpResponse;
            try {
            	if (System.getProperty("DEBUG", "0").equals("1")) Log.e(TAG, "Http post started");

                // execute HTTP post request              
                httpResponse = httpclient.execute(httppost);                    
                HttpEntity resEntity  = httpResponse.getEntity();   

                InputStream in = resEntity.getContent();
                if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                    int contentLength = (int) httpResponse.getEntity().getContentLength();
                    int receivedBytes = 0;
                    // A negative length means the server gave no content length, so the stream is
                    // read in 256-byte chunks until end of stream.
                    if (contentLength < 0){
                        byte[] data = new byte[256];
                        int len = 0;
                        while (-1 != (len = in.read(data))) {
                        	response.append(new String(data, 0, len));
                        }            	           
                    } else {
                        // With a known length, reads into a buffer of exactly that size, advancing
                        // the offset by each read until the buffer is full.
                        byte[] data = new byte[contentLength];
                        int temp = 0;
                        while (receivedBytes < contentLength) {
                        	temp = in.read(data, receivedBytes, contentLength - receivedBytes);
                        	receivedBytes += temp;
                        	// stop at end of stream
                        	if (temp == -1) {
                        	break;
                        	}
                        }
                        response.append(new String(data, 0, data.length));
                    }            
                }
                in.close();
            }
            catch (ClientProtocolException cpe) {
        	   if (System.getProperty("DEBUG", "0").equals("1")) Log.e(TAG, "Http protocol error occured.", cpe);
            }
            catch (IllegalStateException ise) {
         	   if (System.getProperty("DEBUG", "0").equals("1")) Log.e(TAG, "Could not get a HTTP response from the server.", ise);
            }
            catch (IOException ioe) {
         	   if (System.getProperty("DEBUG", "0").equals("1")) Log.e(TAG, "Could not establish a HTTP connection to the server or could not get a response properly from the server.", ioe);
            }
		} catch(Exception e) {
			if (System.getProperty("DEBUG", "0").equals("1")) Log.e(TAG, "Excepton " + e);
		}
        return response.toString();
	}

}
