// Stand-in for the native face detector, which can't be had: every answer is computed from the
// frame by UprightFrame. Calls take the upright size: width (previewHeight), then height.
package com.detect.facedetect;

import java.io.File;

public class FaceDetect {

    /** 0 when modelPath holds the model files that ModelFileCopier copies, else -1. */
    public int init(String modelPath) {
        boolean found = new File(modelPath, "frontalface_ymt.xml").exists() && new File(modelPath, "model.bin").exists();
        return found ? 0 : -1;
    }

    public void initial_Global() {
    }

    private static UprightFrame frame(byte[] data, int width, int height) {
        return new UprightFrame(data, height, width, 90);
    }

    public int[] detector_GetFaceRect(byte[] data, int width, int height) {
        return frame(data, width, height).faceRect();
    }

    public float detector_GetClarity(byte[] data, int width, int height) {
        return frame(data, width, height).clarity();
    }

    /** {3, pitch, yaw, roll} */
    public float[] detector_GetHeadPos(byte[] data, int width, int height, int[] faceRect) {
        float[] pose = frame(data, width, height).pose(faceRect);
        return new float[]{3, pose[0], pose[1], pose[2]};
    }

    /**
     * Mode 1: {8, the left eye's width pair and height pair, the right eye's, pitch, yaw, roll};
     * mode 0: {4, the mouth's width pair and height pair, pitch, yaw, roll}. A pair is two (x, y) points.
     */
    public float[] detector_GetLandmarks(byte[] data, int width, int height, int[] faceRect, int mode) {
        UprightFrame frame = frame(data, width, height);
        int[] features = mode == 1 ? new int[]{UprightFrame.LEFT_EYE, UprightFrame.RIGHT_EYE} : new int[]{UprightFrame.MOUTH};
        float[] marks = new float[1 + features.length * 8 + 3];
        marks[0] = features.length * 4;
        for (int i = 0; i < features.length; i++) {
            int[] box = frame.feature(faceRect, features[i]);
            if (box != null) {
                float midX = (box[0] + box[2]) / 2f, midY = (box[1] + box[3]) / 2f;
                float[] pairs = {box[0], midY, box[2], midY, midX, box[1], midX, box[3]};
                System.arraycopy(pairs, 0, marks, 1 + i * 8, 8);
            }
        }
        System.arraycopy(frame.pose(faceRect), 0, marks, marks.length - 3, 3);
        return marks;
    }
}
