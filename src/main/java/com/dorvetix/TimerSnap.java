/*
 * Counts down on its own thread, beeping once per second, then calls preview.snap(). A 3000 ms
 * delay gives three beeps before the snap, and a delay of 0 snaps at once.
 */
package com.dorvetix;

import android.media.AudioManager;
import android.media.ToneGenerator;

// background thread to run timer before snap, and beep during countdown
class TimerSnap extends Thread {

	Preview preview = null;
	long    delay   = 0;
	
	public TimerSnap( Preview _preview, long _delay ) {
		preview = _preview;
		delay = _delay;
	}

	public void run() {
		long delayUntil = System.currentTimeMillis() + delay;
		ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 50);
		while( System.currentTimeMillis() < delayUntil ) {
			tg.startTone(ToneGenerator.TONE_PROP_BEEP);
			try {
				Thread.sleep( 1000 );
			} catch (InterruptedException e) {
			}
			tg.stopTone();
		}
		tg.release();
		preview.snap();
	}
	
} // TimerSnap
