/*
 * Builds the preview as a bare SurfaceView whose surface drives the camera thread: surfaceCreated
 * builds a UlsMaskTryOn that starts it, surfaceChanged forwards the size, and surfaceDestroyed
 * stops the camera and drops it. A GestureDetector turns taps and mostly horizontal flings into
 * OnSwipeListener calls, so the listener must be set before the first touch. The camera flip,
 * recording and photo methods forward to the current UlsMaskTryOn, and while no surface exists
 * they do nothing or fail the photo.
 */
package com.elvalia.facearlib.masktryon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.elvalia.facearlib.FaceCameraActivity;
import com.elvalia.facearlib.UlsFaceAR;
import com.elvalia.facearlib.gl.UlsRenderer;
import com.elvalia.facearlib.renderer.UlsMaskTryOn;

/**
 * The camera preview. Its surface starts the camera/render thread; flings and taps go to the
 * OnSwipeListener.
 */
public class TrackerFragment extends Fragment {
  /** Faces tracked at once; FaceCameraActivity.isOpenMouth has room for five. */
  public static final int mMaxTrackers = 5;

  OnSwipeListener mOnSwipeListener;
  boolean mIsFront = true;
  /**
   * Set from surfaceCreated until surfaceDestroyed, otherwise null.
   */
  UlsMaskTryOn mMaskTryOn;

  public static TrackerFragment newInstance(String key, int offX, int offY) {
    TrackerFragment fragment = new TrackerFragment();
    Bundle args = new Bundle();
    args.putString("key", key);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The tracker is a shared static, so the key is set before the surface starts any camera
    // thread.
    UlsRenderer.mULSTracker.setKey(getArguments().getString("key"));
    SurfaceView surfaceView = new SurfaceView(getActivity());

    final GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        // Claiming the down event keeps the rest of the gesture coming to the detector; returning
        // false here would lose taps and flings.
        return true;
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        mOnSwipeListener.onClick();
        return true;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        float dx = e2.getX() - e1.getX();
        // Only a fling more horizontal than vertical is a swipe.
        if (Math.abs(dx) <= Math.abs(e2.getY() - e1.getY())) {
          return false;
        }
        // A drag from x 400 to 150 with y moving 60 has |dx| 250 over 60, so it counts as a left
        // swipe.
        if (dx < 0) {
          mOnSwipeListener.onSwipeLeft();
        } else {
          mOnSwipeListener.onSwipeRight();
        }
        return true;
      }
    });
    surfaceView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
      }
    });

    surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
      @Override
      public void surfaceCreated(SurfaceHolder holder) {
        // Any earlier camera thread is shut down first, and the new one opens the camera facing
        // the way mIsFront says.
        mMaskTryOn = new UlsMaskTryOn((FaceCameraActivity) getActivity(), holder, mIsFront);
      }

      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mMaskTryOn.surfaceChanged(width, height);
      }

      @Override
      public void surfaceDestroyed(SurfaceHolder holder) {
        FaceCameraActivity.stopCamera();
        // Later recording and flip calls then do nothing, and takePic fails at once.
        mMaskTryOn = null;
      }
    });
    return surfaceView;
  }

  @Override
  public void onPause() {
    super.onPause();
    if (mMaskTryOn != null) {
      mMaskTryOn.pauseRecord();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (mMaskTryOn != null) {
      mMaskTryOn.restartRecord();
    }
  }

  public void setOnSwipeListener(OnSwipeListener listener) {
    mOnSwipeListener = listener;
  }

  public void setIsFront(boolean isFront) {
    mIsFront = isFront;
  }

  public void reverseCamera() {
    // The flag flips even without a surface, so the next surface opens the other camera.
    mIsFront = !mIsFront;
    if (mMaskTryOn != null) {
      mMaskTryOn.turnCamera(mIsFront);
    }
  }

  public void switchMask(String path) {
    UlsFaceAR.setMask(path);
  }

  public void startVideo(String path) {
    if (mMaskTryOn != null) {
      mMaskTryOn.startRecord(path);
    }
  }

  public void stopVideo(boolean openNextFragment) {
    if (mMaskTryOn != null) {
      mMaskTryOn.stopRecord(openNextFragment);
    }
  }

  public void takePic(String path, OnTakePicListener listener) {
    if (mMaskTryOn == null) {
      listener.onTakePicFail();
    } else {
      mMaskTryOn.takePicture(path, listener);
    }
  }
}
