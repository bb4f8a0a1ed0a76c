/*
 * Robolectric tests for the mask strip and mask loading. They cover the first-start copy of
 * bundled masks with video frame extraction, and choosing a mask by tap, scroll or swipe. They
 * also cover a hand-written mask.json with scene and mouth stickers whose native mats are freed on
 * the next switch and at close, and the replacement of a cached mask.json of another version.
 * frame(index) reads the file name of the frame an animation object currently shows.
 */
package com.elvalia.facearlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.elvalia.facearlib.gl.UlsRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import mask.EffectAndFilterItemView;

@RunWith(RobolectricTestRunner.class)
public class MaskStripTest {
    /**
     * Returns only the file name of the object's current frame path, such as dog1.png, or null
     * when no mask animation is loaded.
     */
    static String frame(int index) {
        List<UlsFaceAR.AnimationObject> objects = UlsFaceAR.getAnimationObjects();
        return objects.isEmpty() ? null : new File(objects.get(index).path).getName();
    }

    @Test
    public void firstStartCopiesTheMasksAndExtractsTheVideoFrames() {
        FaceCameraRig rig = new FaceCameraRig().start();
        rig.waitForMasks();
        // Waits until strip item 6 is blinking_stars and items 6 and 8 have finished loading.
        FaceCameraRig.waitFor(() -> {
            List<EffectAndFilterItemView> items = (List<EffectAndFilterItemView>) FaceCameraRig.field(rig.activity, "itemList");
            return items.get(6).label.equals("blinking_stars") && !items.get(6).isLoading && !items.get(8).isLoading;
        });
        // Four left swipes move currMaskIndex from 0 to 4, which is strip item 6, so the first
        // frame must be star1.png.
        rig.activity.onSwipeLeft();
        rig.activity.onSwipeLeft();
        rig.activity.onSwipeLeft();
        rig.activity.onSwipeLeft();
        FaceCameraRig.idle();
        assertEquals("star1.png", frame(0));
    }

    @Test
    public void tappingOrScrollingTheStripChoosesTheMaskInTheMiddleAndItsFramesAdvance() {
        FaceCameraRig rig = new FaceCameraRig().start();
        rig.waitForMasks();
        RecyclerView strip = rig.activity.findViewById(R.id.recycler_styles);
        strip.findViewHolderForAdapterPosition(4).itemView.performClick();
        // Three seconds let the strip settle and load the tapped mask; 66 ms more must advance
        // polkadog to another frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(4, rig.activity.selectedItem);
        String first = frame(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(66));
        assertTrue(first.startsWith("polkadog") && frame(0).startsWith("polkadog") && !first.equals(frame(0)));

        // Scrolling by two item widths moves the middle of the strip from item 4 to item 6.
        strip.smoothScrollBy(strip.getChildAt(0).getWidth() * 2, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(6, rig.activity.selectedItem);
        assertTrue(frame(0).startsWith("star"));

        // Four right swipes from mask 4 reach mask 0, which loads no animation and sets eyeSize to
        // 0.
        rig.activity.onSwipeRight();
        rig.activity.onSwipeRight();
        rig.activity.onSwipeRight();
        rig.activity.onSwipeRight();
        assertEquals(0, rig.activity.currMaskIndex);
        assertTrue(UlsFaceAR.getAnimationObjects().isEmpty());
        assertEquals(0f, UlsFaceAR.eyeSize, 0);
        rig.activity.onSwipeLeft();
        FaceCameraRig.idle();
        assertEquals("dog1.png", frame(0));
    }

    @Test
    public void aSceneAndAMouthShowAsTheMaskJsonSaysAndTheirMatsAreFreedOnTheNextMaskAndAtClose() throws Exception {
        FaceCameraRig rig = new FaceCameraRig().start();
        rig.waitForMasks();
        // Overwrites the copied dog mask.json with version 2 data: a face sticker, a scene at
        // 40,50 with rotation and scale 0.5, and a mouth sticker on landmark 62 at scale 2.0,
        // shown while the mouth is open.
        try (FileWriter writer = new FileWriter(FaceCameraActivity.maskAndGlassesPath + "masks_new/dog/mask.json")) {
            writer.write("{\"version\": 2, \"face_sticker\": [{\"frame_max\": 2, \"frame_name\": \"dog\", \"point_index\": 30,"
                    + " \"scale\": \"1.0\", \"is_rotation_needed\": false}], \"scene_sticker\": [{\"frame_max\": 2, \"frame_name\": \"dog\"}],"
                    + " \"eye_bulge\": \"0\", \"is_scene_available\": true, \"scene_name\": \"dog\", \"scene_max\": 2, \"scene_coord_x\": 40,"
                    + " \"scene_coord_y\": 50, \"is_scene_rotation_needed\": true, \"scene_scale\": \"0.5\", \"is_mouth_open\": true,"
                    + " \"mouth_event_frame_name\": \"dog\", \"mouth_event_frame_max\": 2, \"is_single_mask\": false, \"mouth_point_index\": 62,"
                    + " \"is_mouth_rotation_needed\": false, \"mouth_scale\": \"2.0\", \"is_clean_anim_needed\": true, \"clean_anim_index\": 2}");
        }
        // Landmark 60's y of 100 and landmark 65's y of 140 at scale 10 make the mouth read as
        // open.
        float[] openMouth = new float[132];
        openMouth[121] = 100;
        openMouth[131] = 140;
        UlsRenderer.mULSTracker.setShape(1, openMouth, 10);
        rig.activity.switchMask(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(140));
        List<UlsFaceAR.AnimationObject> objects = UlsFaceAR.getAnimationObjects();
        // Object 1 is the scene, with the coordinates, rotation and scale parsed from the JSON,
        // the scale from the string 0.5.
        assertEquals(Arrays.asList(40, 50, true, 0.5f), Arrays.asList(objects.get(1).x, objects.get(1).y, objects.get(1).isRotationNeeded, objects.get(1).scale));
        // Object 2 is the mouth sticker, showing dog1.png on landmark 62 at scale 2.
        assertEquals(Arrays.asList("dog1.png", 62, 2f), Arrays.asList(frame(2), objects.get(2).pointIndex, objects.get(2).scale));
        UlsRenderer.mULSTracker.setShape(1, null, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(66));
        // Once the shape is cleared the mouth is closed, and 66 ms later its object is gone.
        assertEquals(2, UlsFaceAR.getAnimationObjects().size());

        rig.activity.switchMask(1);
        // Switching masks frees the previous scene and mouth mats at once, so getMat returns null
        // for both.
        assertNull(FaceARLibJNI.getMat(objects.get(1).mat));
        assertNull(FaceARLibJNI.getMat(objects.get(2).mat));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(66));
        objects = UlsFaceAR.getAnimationObjects();
        // Destroying the activity frees the mats of the mask then shown.
        rig.controller.pause().stop().destroy();
        assertNull(FaceARLibJNI.getMat(objects.get(0).mat));
        assertNull(FaceARLibJNI.getMat(objects.get(1).mat));
    }

    @Test
    public void aCachedMaskJsonOfAnotherVersionIsReplaced() throws Exception {
        FaceCameraRig rig = new FaceCameraRig().start();
        rig.waitForMasks();
        File json = new File(FaceCameraActivity.maskAndGlassesPath + "masks_new/dog/mask.json");
        try (FileWriter writer = new FileWriter(json)) {
            // A cached version 1 file must be replaced by the bundled version 2 when the mask is
            // chosen, and the dog frames must then load.
            writer.write("{\"version\": 1}");
        }
        rig.activity.switchMask(1);
        FaceCameraRig.idle();
        assertTrue(FaceCameraActivity.getStringFromFile(json.getPath()).contains("\"version\": 2"));
        assertEquals("dog1.png", frame(0));
        assertFalse(UlsFaceAR.getAnimationObjects().isEmpty());
    }
}
