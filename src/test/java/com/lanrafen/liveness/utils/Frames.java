/*
 * Builds synthetic NV21 frames for the camera tests and feeds them to Robolectric's shadow camera.
 * blank gives a black frame. rect, face and soften paint into its luma plane in upright
 * coordinates, change the array in place and return it, so calls chain. play passes a finished
 * frame to whatever camera CameraHelper.camera holds at that moment.
 */
package com.lanrafen.liveness.utils;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.robolectric.shadows.ShadowCamera;

/**
 * NV21 preview frames, 640 x 480, drawn in the upright picture (480 wide, 640 tall) of a front
 * camera with orientation 270: upright (x, y) is the luma at buffer row 479 - x, column y.
 */
public final class Frames {
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;

    /** One front camera with sensor orientation 270. */
    public static void addFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Hands the frame to the preview callback of the camera that CameraHelper opened. */
    public static void play(byte[] frame) {
        shadowOf(CameraHelper.camera).invokePreviewCallback(frame);
    }

    public static byte[] blank() {
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        // The 307200 luma bytes stay 0 (black). The chroma bytes after them become 128, which is
        // neutral, so the frame carries no colour.
        java.util.Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
        return frame;
    }

    /**
     * Upright x + w must stay within 480 and y + h within 640. Upright x 480 gives row -1, and y
     * 640 spills into the next buffer row.
     */
    public static byte[] rect(byte[] frame, int x, int y, int w, int h, int luma) {
        for (int ux = x; ux < x + w; ux++) {
            for (int uy = y; uy < y + h; uy++) {
                frame[(HEIGHT - 1 - ux) * WIDTH + uy] = (byte) luma;
            }
        }
        return frame;
    }

    /** Skin 200 at (x, y, w, h), eyes 30 wide and eyeH high moved by (eyeDx, eyeDy), a mouth 60 wide and mouthH high. */
    public static byte[] face(int x, int y, int w, int h, int eyeDx, int eyeDy, int eyeH, int mouthH) {
        byte[] frame = rect(blank(), x, y, w, h, 200);
        // For goodFace's 200 x 240 box at (140, 200), the eyes start at x 175 and x 275 and at y
        // 280. The mouth starts at (210, 380).
        rect(frame, x + w * 7 / 40 + eyeDx, y + h / 3 + eyeDy, 30, eyeH, 0);
        rect(frame, x + w * 27 / 40 + eyeDx, y + h / 3 + eyeDy, 30, eyeH, 0);
        return rect(frame, x + w * 7 / 20, y + h * 3 / 4, 60, mouthH, 0);
    }

    /** The face that passes the position check, with its features moved or resized. */
    public static byte[] face(int eyeDx, int eyeDy, int eyeH, int mouthH) {
        return face(140, 200, 200, 240, eyeDx, eyeDy, eyeH, mouthH);
    }

    /** Lowers the contrast: skin stays skin and dark stays dark, but no step exceeds 50. */
    public static byte[] soften(byte[] frame) {
        for (int i = 0; i < WIDTH * HEIGHT; i++) {
            // Only the luma plane changes. 0 becomes 100 and 200 becomes 150, so dark stays below
            // 128, skin stays at or above it, and their step drops to 50.
            frame[i] = (byte) (100 + (frame[i] & 0xFF) / 4);
        }
        return frame;
    }

    public static byte[] goodFace() {
        return face(0, 0, 10, 10);
    }
}
