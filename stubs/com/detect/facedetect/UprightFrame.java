// Stand-in part for the native face detector and still-image liveness model (com.detect.*), which
// can't be had. The one place that reads a preview frame for both stand-ins: an NV21 buffer turned
// upright, skin (luma >= 128), the face rect and the dark features inside it (README, "Stand-ins").
package com.detect.facedetect;

public final class UprightFrame {
    public static final int LEFT_EYE = 0;
    public static final int RIGHT_EYE = 1;
    public static final int MOUTH = 2;

    public final int width;
    public final int height;
    private final byte[] data;
    private final int bufferWidth;
    private final int bufferHeight;
    private final int orientation;

    /** The bufferWidth x bufferHeight luma plane of data, turned clockwise by orientation degrees. */
    public UprightFrame(byte[] data, int bufferWidth, int bufferHeight, int orientation) {
        this.data = data;
        this.bufferWidth = bufferWidth;
        this.bufferHeight = bufferHeight;
        this.orientation = orientation;
        boolean turned = orientation == 90 || orientation == 270;
        width = turned ? bufferHeight : bufferWidth;
        height = turned ? bufferWidth : bufferHeight;
    }

    public int luma(int x, int y) {
        int row = y, column = x;
        if (orientation == 90) {
            row = bufferHeight - 1 - x;
            column = y;
        } else if (orientation == 180) {
            row = bufferHeight - 1 - y;
            column = bufferWidth - 1 - x;
        } else if (orientation == 270) {
            row = x;
            column = bufferWidth - 1 - y;
        }
        return data[row * bufferWidth + column] & 0xFF;
    }

    private boolean skin(int x, int y) {
        return luma(x, y) >= 128;
    }

    private boolean columnHasSkin(int x) {
        for (int y = 0; y < height; y++) {
            if (skin(x, y)) {
                return true;
            }
        }
        return false;
    }

    /** [count, x, y, w, h]: count is the number of runs of columns with skin, the rect the widest run's. */
    public int[] faceRect() {
        int count = 0, faceX = 0, faceW = 0, runStart = -1;
        for (int x = 0; x <= width; x++) {
            boolean hasSkin = x < width && columnHasSkin(x);
            if (hasSkin && runStart < 0) {
                runStart = x;
            } else if (!hasSkin && runStart >= 0) {
                count++;
                if (x - runStart > faceW) {
                    faceX = runStart;
                    faceW = x - runStart;
                }
                runStart = -1;
            }
        }
        if (count == 0) {
            return new int[5];
        }
        int top = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = faceX; x < faceX + faceW; x++) {
                if (skin(x, y)) {
                    if (top < 0) {
                        top = y;
                    }
                    bottom = y;
                    break;
                }
            }
        }
        return new int[]{count, faceX, top, faceW, bottom - top + 1};
    }

    /** The largest luma step between two horizontally adjacent pixels, over 100. */
    public float clarity() {
        int step = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 1; x < width; x++) {
                step = Math.max(step, Math.abs(luma(x, y) - luma(x - 1, y)));
            }
        }
        return step / 100f;
    }

    /**
     * Bounding box {x0, y0, x1, y1} of the dark pixels of one feature inside rect ([1..4] = x, y, w, h):
     * the eyes in its upper half left and right of the centre line, the mouth in its lower half.
     * Null when the feature is absent.
     */
    public int[] feature(int[] rect, int which) {
        float centreX = rect[1] + rect[3] / 2f;
        float centreY = rect[2] + rect[4] / 2f;
        int[] box = null;
        for (int y = rect[2]; y < rect[2] + rect[4] && y < height; y++) {
            for (int x = rect[1]; x < rect[1] + rect[3] && x < width; x++) {
                boolean inPart = which == MOUTH ? y >= centreY
                        : y < centreY && (which == LEFT_EYE ? x < centreX : x >= centreX);
                if (inPart && !skin(x, y)) {
                    if (box == null) {
                        box = new int[]{x, y, x, y};
                    }
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x);
                    box[3] = Math.max(box[3], y);
                }
            }
        }
        return box;
    }

    /** {pitch, yaw, roll} from the eyes; zeros without both eyes. */
    public float[] pose(int[] rect) {
        int[] left = feature(rect, LEFT_EYE);
        int[] right = feature(rect, RIGHT_EYE);
        if (left == null || right == null) {
            return new float[3];
        }
        float leftX = (left[0] + left[2]) / 2f, leftY = (left[1] + left[3]) / 2f;
        float rightX = (right[0] + right[2]) / 2f, rightY = (right[1] + right[3]) / 2f;
        float yaw = ((leftX + rightX) / 2 - (rect[1] + rect[3] / 2f)) / rect[3] * 90;
        float pitch = (((leftY + rightY) / 2 - rect[2]) / rect[4] - 0.3f) * 90;
        float roll = (float) Math.toDegrees(Math.atan2(rightY - leftY, rightX - leftX));
        return new float[]{pitch, yaw, roll};
    }
}
