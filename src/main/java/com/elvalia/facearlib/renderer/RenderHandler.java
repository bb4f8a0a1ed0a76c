/*
 * Queues rendering, camera, tracker and recorder requests as Message objects and replays them as
 * calls on a ProcessAndRenderThread. Callers on any thread can ask for work that then runs on the
 * Looper this handler is bound to. Each send method packs its arguments into the message's arg1,
 * arg2 or obj fields, and handleMessage unpacks them in the matching switch case. Calls reach the
 * thread in the order their messages are queued. The thread is held only weakly, so a message that
 * arrives after it has been collected is logged and dropped.
 */
package com.elvalia.facearlib.renderer;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class RenderHandler extends Handler {

    /**
     * Message codes. Each must differ from every other, because handleMessage dispatches on the
     * value alone and any code without a case throws.
     */
    private static final int MSG_SURFACE_CREATED = 0;
    private static final int MSG_SURFACE_CHANGED = 1;
    private static final int MSG_SHUTDOWN = 2;
    private static final int MSG_RESET_CAMERA_WITH_SURFACE = 3;
    private static final int MSG_RESET_TRACKER = 11;
    private static final int MSG_TURN_CAMERA = 14;
    private static final int MSG_DEVICE_SUPPORTS_FACE_DETECTION = 12;
    private static final int MSG_UPDATE_TRACKER_CONFIG = 10;
    private static final int MSG_START_RECORDER = 17;
    private static final int MSG_STOP_RECORDER = 18;
    private static final int MSG_PAUSE_RECORDER = 19;
    private static final int MSG_RESTART_RECORDER = 20;
    private static final int MSG_UPDATE_TEX_IMAGE = 21;
    private static final int MSG_RENDER = 22;

    /**
     * Weak so that queued messages do not keep the render thread reachable. handleMessage checks
     * for null before every dispatch.
     */
    private WeakReference<ProcessAndRenderThread> mWeakRenderThread;

    /**
     * The implicit no-arg Handler constructor binds this handler to the calling thread's Looper,
     * so every message runs on the thread that creates it.
     */
    public RenderHandler(ProcessAndRenderThread rt) {
        mWeakRenderThread = new WeakReference<>(rt);
    }

    public void sendSurfaceCreated() {
        sendMessage(obtainMessage(MSG_SURFACE_CREATED));
    }

    /**
     * Width goes in arg1 and height in arg2, and the MSG_SURFACE_CHANGED case reads them back in
     * that order.
     */
    public void sendSurfaceChanged(int width, int height) {
        sendMessage(obtainMessage(MSG_SURFACE_CHANGED, width, height));
    }

    public void sendResetCameraSurface() {
        sendMessage(obtainMessage(MSG_RESET_CAMERA_WITH_SURFACE));
    }

    public void sendShutdown() {
        sendMessage(obtainMessage(MSG_SHUTDOWN));
    }

    /**
     * Rotation travels in arg1 and the rectangle in obj. arg2 is unused and set to 0.
     */
    public void sendResetTracker(RectF faceRect, int rotation) {
        sendMessage(obtainMessage(MSG_RESET_TRACKER, rotation, 0, faceRect));
    }

    /**
     * The boolean is encoded as 1 or 0 in arg1, and the handler tests arg1 != 0, so true arrives
     * as arg1 == 1.
     */
    public void sendDeviceSupportsFaceDetection(boolean deviceSupportsFaceDetection) {
        sendMessage(obtainMessage(MSG_DEVICE_SUPPORTS_FACE_DETECTION, deviceSupportsFaceDetection ? 1 : 0, 0));
    }

    public void sendUpdateTrackerConfig(int rotation, boolean faceDetectionOn) {
        sendMessage(obtainMessage(MSG_UPDATE_TRACKER_CONFIG, rotation, faceDetectionOn ? 1 : 0));
    }

    /**
     * The boolean is autoboxed into obj, and the MSG_TURN_CAMERA case unboxes it with a cast, so
     * obj must stay a Boolean.
     */
    public void sendTurnCamera(boolean isFrontCamera) {
        sendMessage(obtainMessage(MSG_TURN_CAMERA, isFrontCamera));
    }

    public void sendStartRecorder(String outputPath) {
        sendMessage(obtainMessage(MSG_START_RECORDER, outputPath));
    }

    public void sendStopRecorder(boolean shouldOpenNextFragment) {
        sendMessage(obtainMessage(MSG_STOP_RECORDER, shouldOpenNextFragment));
    }

    public void sendPauseRecorder() {
        sendMessage(obtainMessage(MSG_PAUSE_RECORDER));
    }

    public void sendRestartRecorder() {
        sendMessage(obtainMessage(MSG_RESTART_RECORDER));
    }

    public void sendUpdateTexImage() {
        sendMessage(obtainMessage(MSG_UPDATE_TEX_IMAGE));
    }

    public void sendDraw() {
        sendMessage(obtainMessage(MSG_RENDER));
    }

    @Override
    public void handleMessage(Message msg) {
        int what = msg.what;

        ProcessAndRenderThread rt = mWeakRenderThread.get();
        if (rt == null) {
            Log.w("TrackerFragment", "RenderHandler.handleMessage: weak ref is null");
            return;
        }

        switch (what) {
            case MSG_SURFACE_CREATED:
                rt.surfaceCreated();
                break;
            case MSG_SURFACE_CHANGED:
                rt.surfaceChanged(msg.arg1, msg.arg2);
                break;
            case MSG_SHUTDOWN:
                rt.shutdown();
                break;
            case MSG_RESET_CAMERA_WITH_SURFACE:
                rt.resetCameraWithSurface();
                break;
            case MSG_UPDATE_TRACKER_CONFIG:
                rt.updateTracking(msg.arg1, msg.arg2 != 0);
                break;
            case MSG_RESET_TRACKER:
                rt.resetTracker(msg.arg1, (RectF) msg.obj);
                break;
            case MSG_DEVICE_SUPPORTS_FACE_DETECTION:
                // The second argument is always 0 here; only arg1 carries the flag.
                rt.setDeviceSupportsFaceDetection(msg.arg1 != 0, 0);
                break;
            case MSG_START_RECORDER:
                rt.setRecordingEnabled(true, (String) msg.obj);
                break;
            case MSG_STOP_RECORDER:
                // For example, sendStopRecorder(false) leads to setRecordingEnabled(false,
                // "no_fragment"), while true passes an empty string instead.
                boolean openFragment = (boolean) msg.obj;
                if (!openFragment) {
                    rt.setRecordingEnabled(false, "no_fragment");
                } else {
                    rt.setRecordingEnabled(false, "");
                }
                break;
            case MSG_PAUSE_RECORDER:
                rt.pauseRecord();
                break;
            case MSG_RESTART_RECORDER:
                rt.restartRecord();
                break;
            case MSG_TURN_CAMERA:
                rt.turnCamera((boolean) msg.obj);
                break;
            case MSG_RENDER:
                rt.render();
                break;
            case MSG_UPDATE_TEX_IMAGE:
                rt.updateTexImage();
                break;
            // None of the send methods in this class produce a code that lands here.
            default:
                throw new RuntimeException("RenderHandler - unknown message " + what);
        }
    }
}
