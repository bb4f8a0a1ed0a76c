/*
 * Takes a photo on the face camera screen and checks the save screen it opens, then its buttons in
 * order: the image is 640 pixels wide, save shows a toast, share sends a JPEG through a content
 * URI, and retake removes the screen while keeping a camera and hiding exitScreen. All the steps
 * share one FaceCameraRig, and each button exists only while the fragment that the shutter added
 * is attached.
 */
package com.elvalia.facearlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveScreenTest {
    @Test
    public void afterAPhotoItShowsItSavesSharesAndRetakes() {
        FaceCameraRig rig = new FaceCameraRig().start();
        rig.frame(200, 128, 128);
        rig.composed();
        rig.activity.findViewById(R.id.toggleCapture_button).performClick();
        // The fragment is not checked straight after the click; the test waits until it exists and
        // is added before it reads the image.
        FaceCameraRig.waitFor(() -> rig.activity.fragment != null && rig.activity.fragment.isAdded());
        ImageView image = rig.activity.findViewById(R.id.fragment_save_image);
        assertEquals(640, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        rig.activity.findViewById(R.id.fragment_save_save).performClick();
        assertEquals("Image saved in gallery!", ShadowToast.getTextOfLatestToast());

        rig.activity.findViewById(R.id.fragment_save_share).performClick();
        Intent share = shadowOf(rig.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.elvalia.nocrop.provider/saved/" + rig.activity.savePath.substring(rig.activity.savePath.lastIndexOf('/') + 1), uri.toString());

        rig.activity.findViewById(R.id.fragment_save_retake).performClick();
        FaceCameraRig.idle();
        assertTrue(!rig.activity.fragment.isAdded());
        assertNotNull(rig.camera());
        assertEquals(View.INVISIBLE, rig.activity.exitScreen.getVisibility());
    }
}
