package com.elvalia.nocrop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.elvalia.facearlib.FaceCameraActivity;
import com.elvalia.facearlib.FaceCameraRig;
import com.elvalia.facearlib.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * Starts the app as a user would: the start screen, then through its camera button Splash and the
 * face camera, a photo and a video there. Saves a screenshot of each screen and the video under target/
 * and prints the texts shown. Run it with
 * mvn -B test -Dtest=LaunchApp; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        // The device's store, which answers unpaid.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), new BillingServiceStandIn(RuntimeEnvironment.getApplication()));

        SelectImageActivity start = Robolectric.buildActivity(SelectImageActivity.class).setup().get();
        FaceCameraRig.idle();
        show(start, "select_image");

        start.findViewById(R.id.nocrop_camera).performClick();
        Intent splashIntent = shadowOf(start).getNextStartedActivity();
        assertEquals(Splash.class.getName(), splashIntent.getComponent().getClassName());
        Splash splash = Robolectric.buildActivity(Splash.class, splashIntent).setup().get();
        Intent cameraIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(FaceCameraActivity.class.getName(), cameraIntent.getComponent().getClassName());

        FaceCameraRig rig = new FaceCameraRig().start(cameraIntent);
        rig.waitForMasks();
        show(rig.activity, "face_camera");

        // A try: the "dog" mask, a face handed to the tracker (no detector here), a frame, the shutter.
        rig.activity.onSwipeLeft();
        FaceCameraRig.idle();
        FaceCameraRig.face(320, 240, 2);
        rig.frame(150, 100, 170);
        rig.composed();
        rig.activity.findViewById(R.id.toggleCapture_button).performClick();
        FaceCameraRig.waitFor(() -> rig.activity.getSupportFragmentManager().findFragmentByTag("save") != null);
        FaceCameraRig.idle();
        show(rig.activity, "save_screen");

        // Then a video: back to the camera, video mode, three seconds of frames and sound, the stop.
        rig.activity.onBackPressed();
        FaceCameraRig.idle();
        rig.activity.findViewById(R.id.toggleRecording_button).performClick();
        rig.activity.findViewById(R.id.toggleCapture_button).performClick();
        FaceCameraRig.waitForMicrophone();
        for (int i = 0; i < 3; i++) {
            rig.frame(150, 100 + 20 * i, 170);
            SystemClock.sleep(1000);
        }
        rig.activity.findViewById(R.id.toggleCapture_button).performClick();
        FaceCameraRig.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return rig.activity.getSupportFragmentManager().findFragmentByTag("save") != null;
        });
        show(rig.activity, "video_save_screen");
        Files.copy(new File(rig.activity.savePath).toPath(), new File("target/video.mp4").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String path = "target/" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + path + "):" + texts);
    }

    static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
