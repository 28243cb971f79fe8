/*
 * Turns a raw preview frame into an upright JPEG file under StoragePath, either whole or cropped
 * to a face rectangle. Both public savers go through upright, which encodes the YUV frame to JPEG,
 * decodes it and rotates it, and then through writeJpeg; any exception is logged and turned into a
 * null path.
 */
package com.lanrafen.liveness.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public final class ImageSaver {

    /**
     * 保存预览帧为摆正的 JPEG
     *
     * @return 文件路径，失败返回 null
     */
    public static String saveImage(Context context, byte[] data, int width, int height, int format, int orientation, String tag) {
        try {
            return writeJpeg(upright(data, width, height, format, orientation), "pass_" + tag);
        } catch (Exception e) {
            LogUtil.logError("保存图片异常," + e.getMessage());
            return null;
        }
    }

    /**
     * 保存摆正后预览帧中的人脸区域，faceRect[1..4] 为 x, y, w, h
     *
     * @return 文件路径，失败返回 null
     */
    public static String saveFaceCrop(byte[] data, int width, int height, int format, int orientation, int[] faceRect) {
        try {
            // The crop is taken from the rotated bitmap: a 640x480 frame turned by 90 is 480 wide,
            // so an x plus w above 480 throws and yields null.
            Bitmap face = Bitmap.createBitmap(upright(data, width, height, format, orientation), faceRect[1], faceRect[2], faceRect[3], faceRect[4]);
            return writeJpeg(face, "face");
        } catch (Exception e) {
            LogUtil.logError("保存人脸异常," + e.getMessage());
            return null;
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    private static Bitmap upright(byte[] data, int width, int height, int format, int orientation) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 95 is used here and again in writeJpeg, so the frame passes through JPEG twice.
        new YuvImage(data, format, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 95, jpeg);
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    private static String writeJpeg(Bitmap bitmap, String name) throws Exception {
        // A millisecond stamp keeps successive saves apart, and mkdirs creates the folder if it is
        // missing.
        File file = new File(StoragePath.getPath(), name + "_" + System.currentTimeMillis() + ".jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
        }
        return file.getAbsolutePath();
    }
}
