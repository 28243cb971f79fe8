// Stand-in for the native still-image liveness model, which can't be had: the score is the share of
// the three features (eyes, mouth) that UprightFrame finds inside the box, so a blank face scores 0.
package com.detect.live;

import android.content.res.AssetManager;

import com.detect.facedetect.UprightFrame;

public class Live {

    public int loadModel(AssetManager assets) {
        return 0;
    }

    /** data is a width x height buffer; box is in the picture turned upright by orientation. */
    public Float detect(byte[] data, int width, int height, int orientation, FaceBox box) {
        UprightFrame frame = new UprightFrame(data, width, height, orientation);
        int[] rect = {1, box.left, box.top, box.right - box.left, box.bottom - box.top};
        int found = 0;
        for (int feature = UprightFrame.LEFT_EYE; feature <= UprightFrame.MOUTH; feature++) {
            if (frame.feature(rect, feature) != null) {
                found++;
            }
        }
        return found / 3f;
    }
}
