/*
 * Writes info and error messages under the "LivenessApp" tag only after setDebug(true); until then
 * every message is dropped.
 */
package com.lanrafen.liveness.utils;

import android.util.Log;

public final class LogUtil {

    private static boolean debugEnabled;

    public static void logInfo(String content) {
        if (debugEnabled) Log.i("LivenessApp", content);
    }

    public static void logError(String content) {
        if (debugEnabled) Log.e("LivenessApp", content);
    }

    public static void setDebug(boolean debug) {
        debugEnabled = debug;
    }
}
