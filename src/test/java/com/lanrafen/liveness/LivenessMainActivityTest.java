/*
 * Drives LivenessMainActivity end to end under Robolectric: open builds the screen from a bundle
 * and fires its surface callbacks so the camera opens, play sends frames until the screen
 * finishes, and result reads the returned bundle. One test walks through a full success, and the
 * other checks each failure message.
 */
package com.lanrafen.liveness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanrafen.liveness.utils.CameraHelper;
import com.lanrafen.liveness.utils.Frames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import uni.UNIF70F364.R;

@RunWith(RobolectricTestRunner.class)
public class LivenessMainActivityTest {

    /** Opens the screen as the module asks for it and creates its surface, as the window does. */
    static Activity open(String actions, String actionsNum, String seconds) {
        Bundle bundle = new Bundle();
        bundle.putString("actions", actions);
        bundle.putString("actionsNum", actionsNum);
        bundle.putString("singleActionDectTime", seconds);
        bundle.putString("bizData", "{\"id\":5}");
        bundle.putString("appType", "UNIAPP");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivenessMainActivity.class).putExtra("liveness", bundle);
        // setup runs the screen through create, start and resume, but the fake surface is not
        // created, so the loop below calls surfaceCreated itself.
        Activity activity = Robolectric.buildActivity(LivenessMainActivity.class, intent).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.surface_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return activity;
    }

    static void play(Activity activity, byte[]... frames) {
        for (byte[] frame : frames) {
            // Frames after the result are dropped so the shared detector never reports into a
            // finished screen.
            if (!activity.isFinishing()) {
                Frames.play(frame);
            }
        }
    }

    static Bundle result(Activity activity) {
        // The screen reports RESULT_OK for failures too, so this check holds in every test.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getBundleExtra("result");
    }

    @Test
    public void positionAndTwoActionsPass() throws Exception {
        Frames.addFrontCamera();
        // An actionsNum of "2" trims "1,7,9" to a shake and an open mouth, so three good frames
        // pass the position and the next three frames pass each action in turn.
        Activity activity = open("1,7,9", "2", null);
        byte[] face = Frames.goodFace();
        play(activity, face, face, face, Frames.face(12, 0, 10, 10), Frames.face(23, 0, 10, 10), Frames.face(32, 0, 10, 10),
                Frames.face(0, 0, 10, 10), Frames.face(0, 0, 10, 20), Frames.face(0, 0, 10, 30));

        Bundle result = result(activity);
        assertEquals("0", result.getString("code"));
        assertEquals("检测成功", result.getString("msg"));
        assertEquals("{\"id\":5}", result.getString("data"));
        assertTrue(new File(result.getString("passImgPath")).isFile());
        byte[] jpeg = Files.readAllBytes(Paths.get(result.getString("passFace")));
        Bitmap crop = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(200, crop.getWidth());
        assertEquals(240, crop.getHeight());
        assertTrue(Math.abs(Color.red(crop.getPixel(10, 10)) - 200) < 10);
    }

    @Test
    public void failuresEndWithTheirMessages() {
        Frames.addFrontCamera();
        byte[] face = Frames.goodFace();
        byte[] blank = Frames.face(0, 0, 0, 0);

        Activity stillImage = open("1", null, null);
        // Five featureless frames before any position pass end the run as a live failure.
        play(stillImage, blank, blank, blank, blank, blank);
        assertEquals("活体检测失败", result(stillImage).getString("msg"));

        Activity noFace = open("1", null, null);
        // Three good frames pass the position, and then the tenth frame without a face ends the
        // run.
        play(noFace, face, face, face);
        for (int i = 0; i < 10; i++) {
            play(noFace, Frames.blank());
        }
        assertEquals("未检测到人脸", result(noFace).getString("msg"));

        Activity twoFaces = open("1", null, null);
        byte[] two = Frames.rect(Frames.goodFace(), 10, 10, 40, 40, 200);
        // Frames with a second face give the timeout message after five of them, with no timer
        // involved.
        play(twoFaces, face, face, face, two, two, two, two, two);
        assertEquals("动作超时", result(twoFaces).getString("msg"));

        // Two seconds become a 2000 ms timer: the screen is still running after 1900 ms and
        // finished after 2100 ms.
        Activity slow = open("1", null, "2");
        play(slow, face, face, face);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(!slow.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("1", result(slow).getString("code"));
        assertEquals("动作超时", result(slow).getString("msg"));

        // The static helper still holds the camera of the earlier screens, so it is released
        // before the camera list is emptied, which makes opening fail.
        CameraHelper.releaseCamera();
        ShadowCamera.clearCameraInfo();
        assertEquals("打开摄像头失败", result(open("1", null, null)).getString("msg"));
    }
}
