/*
 * Holds the app-private data directory path, computed by init from the context's files directory.
 * Before init it is the empty string; after init it ends in a separator followed by "/live_data".
 */
package com.lanrafen.liveness.utils;

import android.content.Context;

import java.io.File;

public final class StoragePath {

    private static Context appContext;
    public static String path = "";

    public static void init(Context context) {
        appContext = context;
        path = context.getFilesDir().getAbsolutePath() + File.separator + "/live_data";
    }

    public static String getPath() {
        return path;
    }
}
