/*
 * Runs ImageSaver on one synthetic frame and decodes the JPEGs it writes. The whole frame, saved
 * with orientation 90, must come back upright at 480 x 640. The face crop must have the rect's
 * size and pixels, and a rect that reaches past the picture must give null.
 */
package com.lanrafen.liveness.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ImageSaverTest {

    private static Bitmap read(String path) throws Exception {
        byte[] jpeg = Files.readAllBytes(Paths.get(path));
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void savesTheFrameUprightAndCropsTheFace() throws Exception {
        StoragePath.init(RuntimeEnvironment.getApplication());
        // A white 100 x 50 box sits in the upright top-left corner, and the rest is black.
        byte[] frame = Frames.rect(Frames.blank(), 0, 0, 100, 50, 255);
        int[] faceRect = {1, 0, 0, 100, 50};

        Bitmap image = read(ImageSaver.saveImage(RuntimeEnvironment.getApplication(), frame, 640, 480, ImageFormat.NV21, 90, "1"));
        assertEquals(480, image.getWidth());
        assertEquals(640, image.getHeight());
        // (20, 20) lies inside the box and (460, 620) lies far outside it. The tolerance of 10
        // absorbs JPEG error.
        assertEquals(255, Color.red(image.getPixel(20, 20)), 10);
        assertEquals(0, Color.red(image.getPixel(460, 620)), 10);

        Bitmap face = read(ImageSaver.saveFaceCrop(frame, 640, 480, ImageFormat.NV21, 90, faceRect));
        assertEquals(100, face.getWidth());
        assertEquals(50, face.getHeight());
        // (90, 40) is near the crop's far corner and still white, so the crop was cut from the
        // upright picture.
        assertEquals(255, Color.red(face.getPixel(90, 40)), 10);

        // 400 + 100 = 500 passes the width of 480, and 600 + 50 = 650 passes the height of 640.
        assertNull(ImageSaver.saveFaceCrop(frame, 640, 480, ImageFormat.NV21, 90, new int[]{1, 400, 600, 100, 50}));
    }
}
