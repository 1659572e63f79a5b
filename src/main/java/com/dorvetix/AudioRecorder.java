/*
 * Records microphone audio as AMR-NB in 3GP to the path given at construction. start checks that
 * external storage is mounted and makes the parent folder before building a fresh MediaRecorder;
 * stop stops, releases and clears it, so stop before start does nothing.
 */
package com.dorvetix;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone to one file path as 3GP. The folder is made if it is missing.
 */
class AudioRecorder {
  MediaRecorder recorder = null;
  final String path;

  public AudioRecorder(String _path) {
    path = _path;
  }

  public void start() throws IOException {
    String state = Environment.getExternalStorageState();

    if (!state.equals(Environment.MEDIA_MOUNTED)) {
      throw new IOException("SD Card is not mounted.  It is " + state + ".");
    }

    File directory = new File(path).getParentFile();
    if (!directory.exists() && !directory.mkdirs()) {
      throw new IOException("Path to file could not be created.");
    }

    recorder = new MediaRecorder();
    // MediaRecorder needs this order: source, output format, encoder, file, then prepare before
    // start.
    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
    recorder.setOutputFile(path);
    recorder.prepare();
    recorder.start();
  }

  public void stop() throws IOException {
    if (recorder != null) {
      recorder.stop();
      recorder.release();
      recorder = null;
    }
  }
}
