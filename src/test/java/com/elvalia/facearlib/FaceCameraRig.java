package com.elvalia.facearlib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elvalia.facearlib.gl.UlsRenderer;
import com.elvalia.facearlib.masktryon.TrackerFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

/** Starts the face camera as a device would: permissions, two cameras, the preview surface, frames. */
public class FaceCameraRig {
    public ActivityController<FaceCameraActivity> controller;
    public FaceCameraActivity activity;

    public static void addCameras() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(1, back);
    }

    public static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * The microphone: each recorder hears a 441 Hz square wave of this amplitude, as many samples as
     * SystemClock has advanced since its first read.
     */
    public static final short TONE = 8192;
    /** Each recorder that read the microphone: the clock at its first read and the samples it got. */
    static final Map<Object, long[]> heard = new WeakHashMap<>();

    public static void microphone() {
        synchronized (heard) {
            heard.clear();
        }
        ShadowAudioRecord.setSourceProvider(recorder -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                long now = SystemClock.uptimeMillis();
                long[] startAndCount;
                synchronized (heard) {
                    startAndCount = heard.computeIfAbsent(recorder, r -> new long[]{now, 0});
                }
                int count = (int) Math.min(size / 2, (now - startAndCount[0]) * 441 / 10 - startAndCount[1]);
                if (count <= 0) {
                    java.util.concurrent.locks.LockSupport.parkNanos(5000000);
                    return 0;
                }
                for (int i = 0; i < count; i++) {
                    short sample = startAndCount[1]++ / 50 % 2 == 0 ? TONE : -TONE;
                    buffer[offset + 2 * i] = (byte) sample;
                    buffer[offset + 2 * i + 1] = (byte) (sample >> 8);
                }
                return count * 2;
            }
        });
    }

    /**
     * Waits until a recording listens to the microphone, without running the main looper: that
     * would play the recording's 15-second progress animation to its end at once.
     */
    public static void waitForMicrophone() throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            synchronized (heard) {
                if (!heard.isEmpty()) {
                    return;
                }
            }
            Thread.sleep(10);
        }
    }

    /** The camera screen with its preview surface created, once the camera is open. */
    public FaceCameraRig start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), FaceCameraActivity.class));
    }

    public FaceCameraRig start(Intent intent) {
        UlsRenderer.mULSTracker.setShape(0, null, 0);
        // FileProvider keeps the folders of the first test's storage.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        grantAll();
        addCameras();
        microphone();
        controller = Robolectric.buildActivity(FaceCameraActivity.class, intent).setup();
        activity = controller.get();
        idle();
        SurfaceView surfaceView = (SurfaceView) tracker().getView();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 640, 480);
        }
        waitFor(() -> camera() != null && shadowOf(camera()).isPreviewing());
        return this;
    }

    /** Waits until the bundled masks are copied and blinking_stars' frames extracted. */
    public void waitForMasks() {
        waitFor(() -> new File(FaceCameraActivity.maskAndGlassesPath + "masks_new/blinking_stars/star3.png").exists()
                && new File(FaceCameraActivity.maskAndGlassesPath + "masks_new/yellow_glitter/mask.json").exists());
    }

    /** A face whose landmark 30 is at x,y, seen at the given scale. */
    public static void face(float x, float y, float scale) {
        float[] shape = new float[132];
        shape[60] = x;
        shape[61] = y;
        UlsRenderer.mULSTracker.setShape(0, shape, scale);
    }

    /** The last composed frame, once a frame is composed. */
    public Bitmap composed() {
        waitFor(() -> field(field(field(tracker(), "mMaskTryOn"), "mRenderThread"), "mComposed") != null);
        return (Bitmap) field(field(field(tracker(), "mMaskTryOn"), "mRenderThread"), "mComposed");
    }

    public TrackerFragment tracker() {
        return (TrackerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The render thread's open camera, or null. */
    public Camera camera() {
        Object tryOn = field(tracker(), "mMaskTryOn");
        return tryOn == null ? null : (Camera) field(field(tryOn, "mRenderThread"), "mCamera");
    }

    public static Object field(Object object, String name) {
        return ReflectionHelpers.getField(object, name);
    }

    /** A solid-colour NV21 camera frame, handed to the preview callback. */
    public void frame(int lum, int u, int v) {
        int size = 640 * 480;
        byte[] nv21 = new byte[size * 3 / 2];
        java.util.Arrays.fill(nv21, 0, size, (byte) lum);
        for (int i = size; i < nv21.length; i += 2) {
            nv21[i] = (byte) v;
            nv21[i + 1] = (byte) u;
        }
        shadowOf(camera()).invokePreviewCallback(nv21);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                Thread.sleep(20);
                idle();
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
