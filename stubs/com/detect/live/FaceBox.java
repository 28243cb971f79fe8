// Stand-in for the native liveness model's face box (com.detect.live), which can't be had.
package com.detect.live;

public class FaceBox {
    int left;
    int top;
    int right;
    int bottom;

    public void setLeft(int left) {
        this.left = left;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    @Override
    public String toString() {
        return "FaceBox{" + left + ", " + top + ", " + right + ", " + bottom + "}";
    }
}
