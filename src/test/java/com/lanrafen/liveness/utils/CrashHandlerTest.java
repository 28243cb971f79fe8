/*
 * Checks that an uncaught exception is written to a log file, uploaded and passed on. A local
 * CrashServer on a free port receives the upload at the address set in liveness.crashUrl, and a
 * recording handler takes the place of the previous default handler; the finally block undoes
 * both.
 */
package com.lanrafen.liveness.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import crashserver.CrashServer;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void crashIsLoggedUploadedAndHandedOn() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File received = Files.createTempDirectory("received").toFile();
        HttpServer server = CrashServer.start(0, received);
        System.setProperty("liveness.crashUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
        List<Throwable> handedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // This handler is set before init, and it is the one the crash is then handed on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        try {
            CrashHandler.getInstance().init(RuntimeEnvironment.getApplication(), true);
            IllegalStateException crash = new IllegalStateException("boom");
            // The installed handler is now CrashHandler's, so this call runs it directly on the
            // test thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            File[] logs = new File(Environment.getExternalStorageDirectory(), "crash/liveness").listFiles();
            assertEquals(1, logs.length);
            // There is exactly one log file, named crash- plus fourteen digits, holding the device
            // model and the exception text.
            assertTrue(logs[0].getName().matches("crash-\\d{14}\\.log"));
            String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
            assertTrue(log.contains("型号:" + android.os.Build.MODEL));
            assertTrue(log.contains("java.lang.IllegalStateException: boom"));
            // This is checked right after the call, so the upload is done by the time
            // uncaughtException returns.
            assertArrayEquals(Files.readAllBytes(logs[0].toPath()), Files.readAllBytes(new File(received, logs[0].getName()).toPath()));
            assertEquals(crash, handedOn.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
            server.stop(0);
        }
    }
}
