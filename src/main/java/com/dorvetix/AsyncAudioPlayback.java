/*
 * Plays an audio file on its own thread. run starts an AudioPlayback, sleeps in half-second steps
 * until the reported duration has passed, then releases the player. getDuration opens a separate
 * player only to measure length and returns -1 on IOException.
 */
package com.dorvetix;

import android.util.Log;

import java.io.IOException;

class AsyncAudioPlayback extends Thread implements Runnable {
  String path = null;
  AudioPlayback ap = null;

  public AsyncAudioPlayback(String _path) {
    path = _path;
  }

  public int getDuration() {
    ap = new AudioPlayback(path);
    int duration = -1;

    try {
      duration = ap.getDurationMilliSeconds(); 
    } catch (IOException e) {
      e.printStackTrace();
      duration = -1;
    }
    
    return duration;
  }

  @Override
  public void run() {
    try {
      ap = new AudioPlayback(path);
      ap.start();
      // duration is only filled in by start(), so it must be read after start.
      long waitUntil = System.currentTimeMillis() + ap.getDuration();

      while (System.currentTimeMillis() < waitUntil) {
        try {
          sleep(500);
        } catch (Exception e) {
        }
      }
      
      ap.stop();
      ap = null;
    } catch (IOException ioe) {
        if (System.getProperty("DEBUG", "0").equals("1")) Log.e("dorvetix", "AsyncAudioPlayback exception: " + ioe.getMessage());
    }
  }
}
