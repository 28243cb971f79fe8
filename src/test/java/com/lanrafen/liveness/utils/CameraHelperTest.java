/*
 * Tests which camera CameraHelper opens and which preview size it picks, using ShadowCamera's
 * camera list in place of hardware. The helper keeps the camera and its preview values in static
 * fields, so tearDown releases the camera after each test.
 */
package com.lanrafen.liveness.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        CameraHelper.releaseCamera();
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    private boolean open() {
        return CameraHelper.openCamera(activity, new SurfaceView(activity).getHolder());
    }

    @Test
    public void opensTheFrontCameraTurnedForAPortraitScreen() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        assertTrue(open());
        // The front camera, with sensor orientation 270, is preferred and still yields a display
        // orientation of 90.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(90, CameraHelper.displayOrientation);
    }

    @Test
    public void opensTheBackCameraWithoutAFrontOne() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        assertTrue(open());
        // With only a back camera at 90, that camera is opened, also at 90.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(90, CameraHelper.displayOrientation);
    }

    @Test
    public void picksThePreviewSizeClosestTo640WideAnd480HighWhereOffered() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // An exact 640x480 wins when offered; otherwise 720x540 is chosen over 1280x720 and
        // 320x240.
        String[][] offers = {{"1280x720,640x360,640x480,320x240", "640x480"}, {"1280x720,720x540,320x240", "720x540"}};
        for (String[] offer : offers) {
            assertTrue(open());
            // The offered sizes are set after opening and before startPreview, which reads them.
            CameraHelper.camera.getParameters().set("preview-size-values", offer[0]);
            CameraHelper.startPreview((data, camera) -> { }, null, new Handler());
            Camera.Size size = CameraHelper.camera.getParameters().getPreviewSize();
            assertEquals(offer[1], size.width + "x" + size.height);
            // The chosen size is also kept in previewWidth and previewHeight.
            assertEquals(offer[1], CameraHelper.previewWidth + "x" + CameraHelper.previewHeight);
            // The camera is released inside the loop so the next offer opens it again.
            CameraHelper.releaseCamera();
        }
    }
}
