/*
 * Runnable that starts one autofocus pass on CameraHelper's shared camera when a Handler runs it.
 */
package com.lanrafen.liveness.utils;

import android.hardware.Camera;

final class AutoFocusTask
        implements Runnable {
    final Camera.AutoFocusCallback callback;

    AutoFocusTask(Camera.AutoFocusCallback autoFocusCallback) {
        callback = autoFocusCallback;
    }

    @Override
    public final void run() {
        // The camera is checked again at run time because it may have been released during the
        // delay; a paused flag also skips the request.
        if (CameraHelper.camera != null && callback != null && !CameraHelper.isAutoFocusPaused()) {
            CameraHelper.camera.autoFocus(callback);
        }
    }
}
