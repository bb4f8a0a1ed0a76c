/*
 * Robolectric tests that drive FaceCameraActivity through first-launch permissions, camera
 * switching, swipes between masks, photo and video capture, the exit screen and mouth detection.
 * Most tests start through FaceCameraRig, which grants permissions, adds a front and a back
 * camera, feeds a fake microphone and creates the preview surface. answer, fling and run are
 * helpers. answer feeds permission results, fling sends touch gestures, and run invokes ffprobe
 * and ffmpeg, which the video test needs on the PATH to inspect the saved file.
 */
package com.elvalia.facearlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elvalia.facearlib.gl.UlsRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/**
 * Native graphics gives bitmaps real pixels, which the photo test compares one by one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceCameraActivityTest {
    @Test
    public void opensAfterCameraThenStoragePermissionAndShowsChangeLogOnce() {
        // Cameras are added but no permission is granted, so the activity must ask for each.
        FaceCameraRig.addCameras();
        FaceCameraActivity activity = Robolectric.buildActivity(FaceCameraActivity.class).setup().get();
        FaceCameraRig.idle();
        AlertDialog log = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.changelog), shadowOf(log).getMessage().toString());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Request code 1 answers the camera request, 2 the storage request that granting the
        // camera triggers.
        answer(activity, 1, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The camera fragment is added only once storage is granted as well.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container));
        answer(activity, 2, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        FaceCameraRig.idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.container));

        // A second launch with everything granted must not show the changelog again, so the latest
        // dialog is still the first one.
        FaceCameraRig.grantAll();
        Robolectric.buildActivity(FaceCameraActivity.class).setup();
        FaceCameraRig.idle();
        assertEquals(log, ShadowDialog.getLatestDialog());
    }

    /** The user's answer to the permission request, delivered as the system does. */
    static void answer(FaceCameraActivity activity, int requestCode, String permission, int result) {
        // Clears the pending-request flag the activity set when it asked, as delivery of a real
        // answer does, so the next requestPermissions call is not dropped.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{result});
    }

    /**
     * Built without FaceCameraRig, so no permission is held and denying the camera leads to the
     * warning dialog.
     */
    @Test
    public void refusedCameraShowsDialogAndOkFinishes() {
        FaceCameraActivity activity = Robolectric.buildActivity(FaceCameraActivity.class).setup().get();
        answer(activity, 1, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_warn_camera), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FaceCameraRig.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchCameraTurnsFrontToBackAndBack() {
        // The rig starts on camera id 0, the front camera it registers.
        FaceCameraRig rig = new FaceCameraRig().start();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        rig.activity.findViewById(R.id.switch_camera).performClick();
        // Each click reopens the other camera on the render thread, so the test waits until that
        // thread holds an open, previewing camera with the new id.
        FaceCameraRig.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1 && rig.camera() != null && shadowOf(rig.camera()).isPreviewing());
        rig.activity.findViewById(R.id.switch_camera).performClick();
        FaceCameraRig.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 0 && rig.camera() != null && shadowOf(rig.camera()).isPreviewing());
    }

    @Test
    public void swipesChangeMaskAndWrapAtBothEnds() {
        FaceCameraRig rig = new FaceCameraRig().start();
        rig.waitForMasks();
        View preview = rig.tracker().getView();
        // A rightward fling from mask 0 wraps to the last mask, index 24; selectedItem is 2 ahead
        // of currMaskIndex in both checks here (24 to 26, 1 to 3).
        fling(preview, 50, 300);
        assertEquals(24, rig.activity.currMaskIndex);
        assertEquals(26, rig.activity.selectedItem);
        // A leftward fling from the last mask wraps to 0, and the next one moves to 1.
        fling(preview, 300, 50);
        assertEquals(0, rig.activity.currMaskIndex);
        fling(preview, 300, 50);
        assertEquals(1, rig.activity.currMaskIndex);
        assertEquals(3, rig.activity.selectedItem);
    }

    /**
     * Down, move and up events 10 ms apart along y 200, the move at the midpoint; for 50 to 300
     * the move lands at 175.
     */
    static void fling(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    @Test
    public void photoIsTheFrameWithTheMaskOnTheFaceThenTheSaveScreen() {
        FaceCameraRig rig = new FaceCameraRig().start();
        rig.waitForMasks();
        rig.activity.findViewById(R.id.toggleCapture_button).performClick();
        // No frame has been composed yet, so the first capture must report fail_take_picture.
        FaceCameraRig.waitFor(() -> rig.activity.getString(R.string.fail_take_picture).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        // One left swipe selects mask 1, whose first frame is dog1.png.
        rig.activity.onSwipeLeft();
        FaceCameraRig.idle();
        // Landmark 30 at 100,120 on a solid grey frame; composed() blocks until the render thread
        // has a composed bitmap to capture.
        FaceCameraRig.face(100, 120, 1);
        rig.frame(128, 128, 128);
        rig.composed();
        rig.activity.findViewById(R.id.toggleCapture_button).performClick();
        FaceCameraRig.waitFor(() -> rig.activity.fragment != null && rig.activity.fragment.isAdded());
        Bitmap photo = BitmapFactory.decodeFile(rig.activity.savePath);
        assertTrue(rig.activity.savePath.endsWith(".png"));
        Bitmap dog = BitmapFactory.decodeFile(FaceCameraActivity.maskAndGlassesPath + "masks_new/dog/dog1.png");
        // The dog1.png pixel at 32,32 must land on the landmark at 100,120, while a point far from
        // it keeps the grey of the NV21 frame, luminance 128 with neutral chroma.
        assertEquals(dog.getPixel(32, 32), photo.getPixel(100, 120));
        assertEquals(Color.rgb(128, 128, 128), photo.getPixel(300, 300));
    }

    @Test
    public void recordsAVideoAsLongAsTheRecordingWithTheMicrophoneThenTheSaveScreenPlaysAndSharesIt() throws Exception {
        FaceCameraRig rig = new FaceCameraRig().start();
        rig.waitForMasks();
        rig.activity.findViewById(R.id.toggleRecording_button).performClick();
        // toggleRecording switches to video mode, so the next capture click starts a recording.
        assertFalse(rig.activity.isCapturing);
        rig.activity.findViewById(R.id.toggleCapture_button).performClick();
        assertTrue(rig.activity.bRecordingVideo);
        FaceCameraRig.waitForMicrophone();
        for (int i = 0; i < 5; i++) {
            // Five frames with luminance 60, 90, 120, 150 and 180, one second of SystemClock
            // apart, give the 5 s duration checked below.
            rig.frame(60 + 30 * i, 128, 128);
            SystemClock.sleep(1000);
        }
        rig.activity.findViewById(R.id.progressview).performClick();
        assertTrue(rig.activity.progress.isShowing());
        // Stopping shows the progress dialog; once the canceller has progressRunnable posted, 3 s
        // of looper time dismisses it and adds the save screen.
        FaceCameraRig.waitFor(() -> rig.activity.pdCanceller.hasCallbacks(rig.activity.progressRunnable));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(rig.activity.progress.isShowing());
        assertTrue(rig.activity.fragment.isAdded());
        // With csv output ffprobe prints one line per stream, then the format duration.
        String[] probe = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,codec_name:format=duration",
                "-of", "csv=p=0", rig.activity.savePath).split("\n");
        assertEquals("h264,video", probe[0]);
        assertEquals("aac,audio", probe[1]);
        assertEquals(5.0, Double.parseDouble(probe[2]), 0.1);
        String volume = run("ffmpeg", "-i", rig.activity.savePath, "-map", "0:a", "-af", "volumedetect", "-f", "null", "-");
        double mean = Double.parseDouble(volume.replaceAll("(?s).*mean_volume: (\\S+) dB.*", "$1"));
        // The fake microphone plays a square wave of amplitude 8192, whose level is
        // 20·log10(8192/32768), about -12 dB; 1.5 dB allows for AAC encoding.
        assertEquals(20 * Math.log10(FaceCameraRig.TONE / 32768.0), mean, 1.5);
        assertEquals(View.VISIBLE, rig.activity.findViewById(R.id.fragment_save_video).getVisibility());
        assertEquals(View.GONE, rig.activity.findViewById(R.id.fragment_save_image).getVisibility());
        rig.activity.findViewById(R.id.fragment_save_share).performClick();
        assertEquals("video/mp4", shadowOf(rig.activity).getNextStartedActivity().getType());
    }

    static String run(String... command) throws Exception {
        // stderr is merged into the captured output because ffmpeg writes the volumedetect result
        // there; the output is read fully before waitFor so the process cannot stall on a full
        // pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // A non-zero exit code fails the test with the command's output as the message.
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    @Test
    public void aStopWithNoFrameOpensNoSaveScreenRecordingStopsAfter15SecondsAndBackOrClosingTheCameraDropsIt() throws Exception {
        FaceCameraRig rig = new FaceCameraRig().start();
        rig.waitForMasks();
        rig.activity.findViewById(R.id.toggleRecording_button).performClick();
        // Starting and at once stopping gives a recording with no frame, so no file is saved and
        // no save screen opens.
        rig.activity.findViewById(R.id.toggleCapture_button).performClick();
        rig.activity.findViewById(R.id.toggleCapture_button).performClick();
        assertTrue(rig.activity.progress.isShowing());
        FaceCameraRig.waitFor(() -> rig.activity.pdCanceller.hasCallbacks(rig.activity.progressRunnable));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(rig.activity.progress.isShowing());
        assertNull(rig.activity.fragment);
        assertFalse(new File(rig.activity.savePath).exists());

        rig.activity.findViewById(R.id.toggleCapture_button).performClick();
        rig.frame(100, 128, 128);
        // 16 s of looper time passes the 15 s limit, so the recording stops on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertFalse(rig.activity.bRecordingVideo);
        assertTrue(rig.activity.progress.isShowing());
        FaceCameraRig.waitFor(() -> rig.activity.pdCanceller.hasCallbacks(rig.activity.progressRunnable));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(rig.activity.fragment.isAdded());
        rig.activity.onBackPressed();
        FaceCameraRig.idle();

        // A recording dropped with Back must delete its recording_ files from the cache and never
        // open the save screen.
        rig.activity.findViewById(R.id.toggleCapture_button).performClick();
        assertTrue(rig.activity.bRecordingVideo);
        rig.activity.onBackPressed();
        assertFalse(rig.activity.bRecordingVideo);
        FaceCameraRig.waitFor(() -> rig.activity.getCacheDir().list((dir, name) -> name.startsWith("recording_")).length == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(rig.activity.fragment.isAdded());

        // The render thread is taken before stopping the camera, so the test can join it and check
        // no AudioRecord thread remains afterwards.
        Thread renderThread = (Thread) FaceCameraRig.field(FaceCameraRig.field(rig.tracker(), "mMaskTryOn"), "mRenderThread");
        rig.activity.findViewById(R.id.toggleCapture_button).performClick();
        FaceCameraActivity.stopCamera();
        renderThread.join(10000);
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("AudioRecord")));
        rig.controller.pause().stop().destroy();
        // After destroy the handler must hold no pending runnable.
        assertFalse(rig.activity.handler.hasCallbacks(rig.activity.runnable));
    }

    @Test
    public void backShowsTheExitScreenOkFinishesCancelHides() {
        FaceCameraRig rig = new FaceCameraRig().start();
        rig.activity.onBackPressed();
        assertEquals(View.VISIBLE, rig.activity.exitScreen.getVisibility());
        rig.activity.findViewById(R.id.exit_screen_cancel).performClick();
        assertEquals(View.INVISIBLE, rig.activity.exitScreen.getVisibility());
        rig.activity.onBackPressed();
        rig.activity.findViewById(R.id.exit_screen_ok).performClick();
        assertTrue(rig.activity.isFinishing());
    }

    @Test
    public void mouthIsOpenWhenItsPointsAreFarForTheFaceScale() {
        FaceCameraActivity activity = new FaceCameraRig().start().activity;
        assertFalse(activity.isOpenMouth());
        // Landmark n sits at shape[2n] and shape[2n+1], so this puts landmark 60 at 0,100 and
        // landmark 65 at 30,140, which are 50 apart.
        float[] shape = new float[132];
        shape[121] = 100;
        shape[130] = 30;
        shape[131] = 140;
        UlsRenderer.mULSTracker.setShape(1, shape, 10);
        // The same 50-unit gap reads as open at scale 10 and as closed at scale 15.
        assertTrue(activity.isOpenMouth());
        UlsRenderer.mULSTracker.setShape(1, shape, 15);
        assertFalse(activity.isOpenMouth());
        // Clears the shape so later tests start with no face.
        UlsRenderer.mULSTracker.setShape(1, null, 0);
    }
}
