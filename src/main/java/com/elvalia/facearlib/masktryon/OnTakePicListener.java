package com.elvalia.facearlib.masktryon;

/**
 * Outcome of TrackerFragment.takePic, called on the main thread.
 */
public interface OnTakePicListener {
  void onTakePicSuccess();

  void onTakePicFail();
}
