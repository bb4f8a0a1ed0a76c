package com.elvalia.facearlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Entry to the face camera from the start screen: opens FaceCameraActivity and finishes.
 */
public class Splash extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    startActivity(new Intent(this, FaceCameraActivity.class));
    finish();
  }
}
