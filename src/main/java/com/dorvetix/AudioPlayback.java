/*
 * Wraps a MediaPlayer for a file path. Each method first checks that external storage is mounted
 * and throws IOException otherwise. start keeps its player open and records the length. The two
 * duration methods prepare a temporary player, read its length and release it through stop.
 */
package com.dorvetix;

import android.media.MediaPlayer;
import android.os.Environment;

import java.io.IOException;

class AudioPlayback {
  MediaPlayer mMediaPlayer = null;
  /**
   * This stays -1 until start() has prepared a player, so getDuration returns -1 before then.
   */
  int duration = -1;
  final String path;

  public AudioPlayback(String _path) {
    path = _path;
  }

  public void start() throws IOException {
    String state = Environment.getExternalStorageState();

    if (!state.equals(Environment.MEDIA_MOUNTED)) {
      throw new IOException("SD Card is not mounted.  It is " + state + ".");
    }
    
    mMediaPlayer = new MediaPlayer();
    mMediaPlayer.setDataSource(path);
    mMediaPlayer.prepare();
    duration = mMediaPlayer.getDuration();
    mMediaPlayer.start();
  }

  public float getDurationSecondsOnly() throws IOException {
    String state = android.os.Environment.getExternalStorageState();
    float fSeconds = 0f;
    
    if (!state.equals(android.os.Environment.MEDIA_MOUNTED)) {
      throw new IOException("SD Card is not mounted.  It is " + state + ".");
    }

    mMediaPlayer = new MediaPlayer();
    mMediaPlayer.setDataSource(path);
    mMediaPlayer.prepare();
    // Milliseconds become fractional seconds, so 2500 becomes 2.5.
    fSeconds = mMediaPlayer.getDuration() / 1000f;
    stop();
    return fSeconds;
  }

  public int getDurationMilliSeconds() throws IOException {
    String state = android.os.Environment.getExternalStorageState();
    int iMilliseconds = 0;
    
    if (!state.equals(android.os.Environment.MEDIA_MOUNTED)) {
      throw new IOException("SD Card is not mounted.  It is " + state + ".");
    }

    mMediaPlayer = new MediaPlayer();
    mMediaPlayer.setDataSource(path);
    mMediaPlayer.prepare();
    iMilliseconds = mMediaPlayer.getDuration();
    stop();
    return iMilliseconds;
  }

  public int getDuration() {
    return duration;
  }

  /**
   * Releasing and clearing the reference makes a repeat call harmless.
   */
  public void stop() throws IOException {
    if (mMediaPlayer != null) {
      mMediaPlayer.release();
      mMediaPlayer = null;
    }
  }
}
