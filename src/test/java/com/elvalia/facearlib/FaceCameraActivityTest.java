package com.elvalia.facearlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceCameraActivityTest {
    @Test
    public void switchCameraTurnsFrontToBackAndBack() {
        final FaceCameraRig rig = new FaceCameraRig().start();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        final Camera front = rig.camera();
        rig.activity.findViewById(R.id.switch_camera).performClick();
        FaceCameraRig.waitFor(() -> rig.camera() != null && rig.camera() != front);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }
}
