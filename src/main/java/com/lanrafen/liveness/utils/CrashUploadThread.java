/*
 * Background thread that uploads the crash file named by the handler's crashDir and crashFileName,
 * both read when run starts.
 */
package com.lanrafen.liveness.utils;

final class CrashUploadThread
        extends Thread {
    final CrashHandler handler;

    CrashUploadThread(CrashHandler crashHandler) {
        handler = crashHandler;
    }

    @Override public final void run() {
        CrashHandler.uploadFile(handler.crashDir, handler.crashFileName);
    }
}
