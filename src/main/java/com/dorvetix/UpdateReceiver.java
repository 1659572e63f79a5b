/*
 * Passes each received broadcast's "message" extra to lastImageUpdate on the callback. When that
 * extra is absent, "[blank]" is passed instead. With a null callback, the receiver only logs.
 */
package com.dorvetix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives update broadcasts and passes their message on to the callback.
 */
public class UpdateReceiver extends BroadcastReceiver {
	
	UpdateReceiverCallback urcb = null;

	public UpdateReceiver(UpdateReceiverCallback _urcb)  {
		urcb = _urcb;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String message = "[blank]";
		if (intent.hasExtra("message")) {
			message = intent.getStringExtra("message");			
		}
		
		if (System.getProperty("DEBUG", "0").equals("1")) {
			Long timestamp = System.currentTimeMillis();
			Log.i("dorvetix", "UpdateReceiver " + timestamp + " " + message );
		}
		
		if (urcb != null) {
			urcb.lastImageUpdate( message );
		}
	}
}
