/*
 * Plays the uni-app host around one real run of the screen: it calls the module's detect with the
 * JSON from the content property, builds the screen from the intent that detect started, and plays
 * a folder of frame files into the camera. The result goes back through onActivityResult to the
 * callback, which prints it and copies the images out. A runtime exception goes to the default
 * handler that CrashHandler installed.
 */
package com.lanrafen.liveness.uniapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrafen.liveness.LivenessMainActivity;
import com.lanrafen.liveness.utils.CrashHandler;
import com.lanrafen.liveness.utils.Frames;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import uni.UNIF70F364.R;

/**
 * The start: does the uni-app host's part for one run of the plug-in (README). Not a test; run it with
 * mvn -q test -Dtest=UniAppHost -Dframes=FOLDER -Dcontent='JSON'
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {

    @Test
    public void run() throws Exception {
        Frames.addFrontCamera();
        // External storage is mounted because CrashHandler writes its logs there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CrashHandler.getInstance().init(host, true);
        LivenessWXModule module = new LivenessWXModule();
        module.mWXSDKInstance = new WXSDKInstance(host);
        module.detect(JSON.parseObject(System.getProperty("content")), data -> {
            System.out.println(JSON.toJSONString(data));
            keep((JSONObject) data, "passImgPath");
            keep((JSONObject) data, "passFace");
        });
        try {
            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            Activity screen = Robolectric.buildActivity(LivenessMainActivity.class, started.intent).setup().get();
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) screen.findViewById(R.id.surface_view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            File[] frames = new File(System.getProperty("frames")).listFiles();
            // Files play in name order: "f10.yuv" sorts before "f2.yuv", so numbers need leading
            // zeros.
            Arrays.sort(frames);
            for (File frame : frames) {
                if (screen.isFinishing()) {
                    break;
                }
                Frames.play(Files.readAllBytes(frame.toPath()));
                // Each frame moves the main looper on by 100 ms, so a time limit of 8 seconds runs
                // out after 80 frames.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            if (!screen.isFinishing()) {
                // Backing out sets no result, so the module receives RESULT_CANCELED with no
                // intent and reports code "-1".
                screen.onBackPressed();
            }
            // The screen's request code and result are handed back as Android would, which runs
            // the callback.
            module.onActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        } catch (RuntimeException e) {
            // As Android does with an exception on the main thread: the default handler gets it.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
    }

    /** Robolectric deletes the app's files when it ends: the host keeps a copy of each image in target/uniapp-host. */
    private static void keep(JSONObject data, String key) {
        // Failure results carry no image paths, so nothing is copied for them.
        if (data.getString(key) != null) {
            File image = new File(data.getString(key));
            File copy = new File("target/uniapp-host", key + "-" + image.getName());
            copy.getParentFile().mkdirs();
            try {
                Files.copy(image.toPath(), copy.toPath());
            } catch (IOException e) {
                // Because this runs inside the callback, it reaches the catch block and so the
                // crash handler.
                throw new RuntimeException(e);
            }
            System.out.println(key + " kept as " + copy.getAbsolutePath());
        }
    }
}
