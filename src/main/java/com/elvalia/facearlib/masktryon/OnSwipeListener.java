package com.elvalia.facearlib.masktryon;

/**
 * Gestures on the camera preview: a horizontal fling or a tap.
 */
public interface OnSwipeListener {
  void onSwipeLeft();

  void onSwipeRight();

  void onClick();
}
