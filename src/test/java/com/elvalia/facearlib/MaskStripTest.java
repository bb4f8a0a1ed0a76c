package com.elvalia.facearlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.List;

import mask.EffectAndFilterItemView;

@RunWith(RobolectricTestRunner.class)
public class MaskStripTest {
    static String frame(int index) {
        List<UlsFaceAR.AnimationObject> objects = UlsFaceAR.getAnimationObjects();
        return objects.isEmpty() ? null : new File(objects.get(index).path).getName();
    }

    @Test
    public void firstStartCopiesTheMasksAndExtractsTheVideoFrames() {
        FaceCameraRig rig = new FaceCameraRig().start();
        rig.waitForMasks();
        FaceCameraRig.waitFor(() -> {
            List<EffectAndFilterItemView> items = (List<EffectAndFilterItemView>) FaceCameraRig.field(rig.activity, "itemList");
            return items.get(6).label.equals("blinking_stars") && !items.get(6).isLoading && !items.get(8).isLoading;
        });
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(4, rig.activity.selectedItem);
        String first = frame(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(66));
        assertTrue(first.startsWith("polkadog") && frame(0).startsWith("polkadog") && !first.equals(frame(0)));

        strip.smoothScrollBy(strip.getChildAt(0).getWidth() * 2, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(6, rig.activity.selectedItem);
        assertTrue(frame(0).startsWith("star"));

        rig.activity.onSwipeRight();
        rig.activity.onSwipeRight();
        rig.activity.onSwipeRight();
        rig.activity.onSwipeRight();
        assertEquals(0, rig.activity.currMaskIndex);
        assertTrue(UlsFaceAR.getAnimationObjects().isEmpty());
        assertEquals(0f, UlsFaceAR.eyeSize, 0);
    }

    @Test
    public void aCachedMaskJsonOfAnotherVersionIsReplaced() throws Exception {
        FaceCameraRig rig = new FaceCameraRig().start();
        rig.waitForMasks();
        File json = new File(FaceCameraActivity.maskAndGlassesPath + "masks_new/dog/mask.json");
        try (FileWriter writer = new FileWriter(json)) {
            writer.write("{\"version\": 1}");
        }
        rig.activity.switchMask(1);
        FaceCameraRig.idle();
        assertTrue(FaceCameraActivity.getStringFromFile(json.getPath()).contains("\"version\": 2"));
        assertEquals("dog1.png", frame(0));
        assertFalse(UlsFaceAR.getAnimationObjects().isEmpty());
    }
}
