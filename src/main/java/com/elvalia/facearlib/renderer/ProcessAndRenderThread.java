package com.elvalia.facearlib.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.elvalia.facearlib.FaceCameraActivity;
import com.elvalia.facearlib.UlsFaceAR;
import com.elvalia.facearlib.gl.UlsRenderer;
import com.elvalia.facearlib.masktryon.OnTakePicListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The camera/render thread: owns the camera, hands each preview frame to the tracker, composes it
 * with the engine's overlays, shows it on the preview surface, records the composed frames and
 * the microphone and writes the video. Every call comes through its RenderHandler, on this
 * thread's Looper.
 */
public class ProcessAndRenderThread extends Thread {
  private static final String TAG = "ProcessAndRenderThread";
  /** The microphone's sample rate: 16-bit mono PCM. */
  static final int AUDIO_SAMPLE_RATE = 44100;

  private final FaceCameraActivity mActivity;
  private final SurfaceHolder mSurfaceHolder;
  private final Handler mMainHandler = new Handler(Looper.getMainLooper());
  private final Object mStartLock = new Object();
  private RenderHandler mHandler;
  private boolean mIsFront;
  Camera mCamera;
  private int mCameraOrientation;
  /** The newest NV21 preview frame, its bitmap and the last composed frame. */
  private volatile byte[] mFrame;
  private Bitmap mFrameBitmap;
  private volatile Bitmap mComposed;
  private File mRecordDir;
  private String mRecordPath;
  private int mRecordedFrames;
  /** The recording's time on SystemClock, pauses left out, and when it last started or resumed. */
  private long mRecordedMillis, mRecordStart;
  private volatile boolean mRecording, mRecordPaused;
  private Thread mAudioThread;

  ProcessAndRenderThread(FaceCameraActivity activity, SurfaceHolder holder, boolean isFront) {
    super(TAG);
    mActivity = activity;
    mSurfaceHolder = holder;
    mIsFront = isFront;
  }

  @Override
  public void run() {
    Looper.prepare();
    synchronized (mStartLock) {
      mHandler = new RenderHandler(this);
      mStartLock.notifyAll();
    }
    Looper.loop();
  }

  /** The thread's handler, once its Looper runs. */
  RenderHandler waitUntilReady() {
    synchronized (mStartLock) {
      while (mHandler == null) {
        try {
          mStartLock.wait();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return null;
        }
      }
      return mHandler;
    }
  }

  void surfaceCreated() {
    openCamera();
  }

  void surfaceChanged(int width, int height) {
    Log.d(TAG, "surface " + width + "x" + height);
  }

  void shutdown() {
    // A recording still running is dropped, so the microphone stops with the camera.
    setRecordingEnabled(false, "no_fragment");
    releaseCamera();
    Looper.myLooper().quit();
  }

  void resetCameraWithSurface() {
    releaseCamera();
    openCamera();
  }

  void turnCamera(boolean isFront) {
    mIsFront = isFront;
    resetCameraWithSurface();
  }

  void updateTracking(int rotation, boolean faceDetectionOn) {
    UlsRenderer.mULSTracker.updateConfig(rotation, faceDetectionOn);
  }

  void resetTracker(int rotation, RectF faceRect) {
    UlsRenderer.mULSTracker.reset(rotation, faceRect);
  }

  void setDeviceSupportsFaceDetection(boolean supported, int unused) {
    UlsRenderer.mULSTracker.setDeviceSupportsFaceDetection(supported);
  }

  private void openCamera() {
    int facing = mIsFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
    Camera.CameraInfo info = new Camera.CameraInfo();
    for (int i = 0; i < Camera.getNumberOfCameras() && mCamera == null; i++) {
      Camera.getCameraInfo(i, info);
      if (info.facing == facing) {
        mCamera = Camera.open(i);
        mCameraOrientation = info.orientation;
      }
    }
    if (mCamera == null) {
      Log.e(TAG, "no camera facing " + facing);
      return;
    }
    Camera.Parameters parameters = mCamera.getParameters();
    UlsRenderer.mCameraWidth = parameters.getPreviewSize().width;
    UlsRenderer.mCameraHeight = parameters.getPreviewSize().height;
    boolean faceDetection = parameters.getMaxNumDetectedFaces() > 0;
    mHandler.sendDeviceSupportsFaceDetection(faceDetection);
    mHandler.sendUpdateTrackerConfig(mCameraOrientation, faceDetection);
    try {
      // The preview itself goes to an unseen texture; the surface shows the composed frames.
      mCamera.setPreviewTexture(new SurfaceTexture(0));
    } catch (IOException e) {
      Log.e(TAG, "preview texture", e);
    }
    mCamera.setPreviewCallback(new Camera.PreviewCallback() {
      @Override
      public void onPreviewFrame(byte[] data, Camera camera) {
        mFrame = data;
        UlsRenderer.mULSTracker.update(data, UlsRenderer.mCameraWidth, UlsRenderer.mCameraHeight);
        mHandler.sendUpdateTexImage();
        mHandler.sendDraw();
      }
    });
    if (faceDetection) {
      mCamera.setFaceDetectionListener(new Camera.FaceDetectionListener() {
        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
          if (faces.length > 0) {
            mHandler.sendResetTracker(new RectF(faces[0].rect), mCameraOrientation);
          }
        }
      });
    }
    mCamera.startPreview();
    if (faceDetection) {
      mCamera.startFaceDetection();
    }
    UlsFaceAR.cameraOpened(true);
  }

  private void releaseCamera() {
    if (mCamera != null) {
      mCamera.setPreviewCallback(null);
      mCamera.stopPreview();
      mCamera.release();
      mCamera = null;
      UlsFaceAR.cameraOpened(false);
    }
  }

  /** Turns the newest NV21 frame into a bitmap (BT.601, full range). */
  void updateTexImage() {
    byte[] nv21 = mFrame;
    if (nv21 == null) {
      return;
    }
    int width = UlsRenderer.mCameraWidth, height = UlsRenderer.mCameraHeight;
    int[] argb = new int[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int uv = width * height + (y >> 1) * width + (x & ~1);
        float lum = nv21[y * width + x] & 0xff, v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
        argb[y * width + x] = 0xff000000 | clamp(lum + 1.402f * v) << 16
                | clamp(lum - 0.344f * u - 0.714f * v) << 8 | clamp(lum + 1.772f * u);
      }
    }
    mFrameBitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
  }

  private static int clamp(float value) {
    return Math.max(0, Math.min(255, Math.round(value)));
  }

  /** Composes the frame with the overlays, shows it and records it while recording. */
  void render() {
    if (mFrameBitmap == null) {
      return;
    }
    Bitmap composed = mFrameBitmap.copy(Bitmap.Config.ARGB_8888, true);
    UlsRenderer.drawOverlays(new Canvas(composed));
    mComposed = composed;

    Canvas canvas = mSurfaceHolder.lockCanvas();
    if (canvas != null) {
      canvas.drawBitmap(composed, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
      mSurfaceHolder.unlockCanvasAndPost(canvas);
    }
    if (mRecording && !mRecordPaused) {
      writePng(composed, new File(mRecordDir, ++mRecordedFrames + ".png").getPath());
    }
  }

  private static boolean writePng(Bitmap bitmap, String path) {
    File file = new File(path);
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (IOException e) {
      Log.e(TAG, "write " + path, e);
      return false;
    }
  }

  /**
   * On: the composed frames and the microphone from now on are recorded for the video at path.
   * Off: with path "no_fragment" the recording is dropped; otherwise the video is written to the
   * path given when it started, as long as the recording was, then the activity opens its save
   * screen, which shows it only if it was written.
   */
  void setRecordingEnabled(boolean enabled, String path) {
    if (enabled) {
      // One left running, as when the screen paused during it, is dropped first.
      setRecordingEnabled(false, "no_fragment");
      mRecordPath = path;
      mRecordDir = new File(mActivity.getCacheDir(), "recording_" + System.currentTimeMillis());
      mRecordedFrames = 0;
      mRecordedMillis = 0;
      mRecordStart = SystemClock.uptimeMillis();
      mRecordPaused = false;
      mRecording = true;
      final File audio = new File(mRecordDir, "audio.pcm");
      mAudioThread = new Thread("AudioRecord") {
        @Override
        public void run() {
          recordAudio(audio);
        }
      };
      mAudioThread.start();
      return;
    }
    if (!mRecording) {
      return;
    }
    mRecording = false;
    pauseRecord();
    try {
      mAudioThread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    final File frames = mRecordDir;
    if ("no_fragment".equals(path)) {
      deleteRecording(frames);
      return;
    }
    final File video = new File(mRecordPath);
    video.getParentFile().mkdirs();
    // The frames are spread evenly over the recorded time; no frame at all makes ffmpeg fail.
    String[] cmd = {"-framerate", mRecordedFrames * 1000 + "/" + mRecordedMillis, "-i", frames.getPath() + "/%d.png",
            "-f", "s16le", "-ar", String.valueOf(AUDIO_SAMPLE_RATE), "-ac", "1", "-i", frames.getPath() + "/audio.pcm",
            "-t", String.valueOf(mRecordedMillis / 1000.0), "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac",
            video.getPath()};
    try {
      FFmpeg.getInstance(mActivity).execute(cmd, new ExecuteBinaryResponseHandler() {
        @Override
        public void onFailure(String message) {
          Log.e(TAG, "video not written: " + message);
          video.delete();
        }

        @Override
        public void onFinish() {
          deleteRecording(frames);
          mActivity.openFragment();
        }
      });
    } catch (FFmpegCommandAlreadyRunningException e) {
      Log.e(TAG, "ffmpeg", e);
    }
  }

  private static void deleteRecording(File dir) {
    File[] files = dir.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      files[i].delete();
    }
    dir.delete();
  }

  /** Records the microphone into file until the recording stops, leaving out what comes while paused. */
  private void recordAudio(File file) {
    int size = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
    byte[] buffer = new byte[size];
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      recorder.startRecording();
      while (mRecording) {
        int read = recorder.read(buffer, 0, size);
        if (read > 0 && !mRecordPaused) {
          out.write(buffer, 0, read);
        }
      }
      recorder.stop();
    } catch (IOException e) {
      Log.e(TAG, "write " + file, e);
    } finally {
      recorder.release();
    }
  }

  void pauseRecord() {
    if (!mRecordPaused) {
      mRecordedMillis += SystemClock.uptimeMillis() - mRecordStart;
    }
    mRecordPaused = true;
  }

  void restartRecord() {
    mRecordStart = SystemClock.uptimeMillis();
    mRecordPaused = false;
  }

  /** Writes the current composed frame as a PNG at path; tells the listener on the main thread. */
  void takePicture(String path, final OnTakePicListener listener) {
    Bitmap composed = mComposed;
    final boolean saved = composed != null && writePng(composed, path);
    mMainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (saved) {
          listener.onTakePicSuccess();
        } else {
          listener.onTakePicFail();
        }
      }
    });
  }
}
