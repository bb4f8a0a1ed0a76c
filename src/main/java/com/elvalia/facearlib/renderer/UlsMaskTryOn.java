package com.elvalia.facearlib.renderer;

import android.view.SurfaceHolder;

import com.elvalia.facearlib.FaceCameraActivity;
import com.elvalia.facearlib.masktryon.OnTakePicListener;

/**
 * Starts the camera/render thread for a preview surface and talks to it through its RenderHandler
 * only. One thread runs at a time; stopCameraThread shuts the current one down.
 */
public class UlsMaskTryOn {
  private static UlsMaskTryOn sCurrent;
  final ProcessAndRenderThread mRenderThread;
  final RenderHandler mRenderHandler;

  public UlsMaskTryOn(FaceCameraActivity activity, SurfaceHolder holder, boolean isFront) {
    stopCameraThread();
    mRenderThread = new ProcessAndRenderThread(activity, holder, isFront);
    mRenderThread.start();
    mRenderHandler = mRenderThread.waitUntilReady();
    mRenderHandler.sendSurfaceCreated();
    sCurrent = this;
  }

  public static void stopCameraThread() {
    if (sCurrent != null) {
      sCurrent.mRenderHandler.sendShutdown();
      sCurrent = null;
    }
  }

  public void surfaceChanged(int width, int height) {
    mRenderHandler.sendSurfaceChanged(width, height);
  }

  public void turnCamera(boolean isFront) {
    mRenderHandler.sendTurnCamera(isFront);
  }

  public void startRecord(String path) {
    mRenderHandler.sendStartRecorder(path);
  }

  public void stopRecord(boolean openNextFragment) {
    mRenderHandler.sendStopRecorder(openNextFragment);
  }

  public void pauseRecord() {
    mRenderHandler.sendPauseRecorder();
  }

  public void restartRecord() {
    mRenderHandler.sendRestartRecorder();
  }

  /** The current composed frame as a PNG at path; fails when the thread has stopped. */
  public void takePicture(final String path, final OnTakePicListener listener) {
    boolean posted = mRenderHandler.post(new Runnable() {
      @Override
      public void run() {
        mRenderThread.takePicture(path, listener);
      }
    });
    if (!posted) {
      listener.onTakePicFail();
    }
  }
}
