/*
 * Tests LivenessDetector without the activity or a camera: setUp wires every listener to append a
 * word to events, and feed passes frames straight to detectFrame and returns only the words they
 * produced. The tests pin the frame counts at which position, action, motion and failure events
 * arrive, and check that resetForAction starts an action from fresh frames.
 */
package com.lanrafen.liveness.detect;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.ImageFormat;
import android.os.Handler;
import android.view.SurfaceView;

import com.lanrafen.liveness.utils.CameraHelper;
import com.lanrafen.liveness.utils.Frames;
import com.lanrafen.liveness.utils.ModelFileCopier;
import com.lanrafen.liveness.utils.StoragePath;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LivenessDetectorTest {
    private final List<String> events = new ArrayList<>();
    private LivenessDetector detector;
    private SurfaceView surfaceView;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        StoragePath.init(app);
        ModelFileCopier.copyModelFiles(app, StoragePath.getPath());
        // No camera is opened here, so the preview size, format and orientation that CameraHelper
        // records when a camera runs are set by hand to match the Frames images.
        CameraHelper.previewWidth = Frames.WIDTH;
        CameraHelper.previewHeight = Frames.HEIGHT;
        CameraHelper.previewFormat = ImageFormat.NV21;
        CameraHelper.displayOrientation = 90;
        surfaceView = new SurfaceView(app);
        // The shared instance keeps state between tests, so resetAll and fresh listeners start
        // each test from scratch.
        detector = LivenessDetector.getInstance();
        detector.setContext(app);
        detector.resetAll();
        detector.setHintListener(msg -> events.add("hint " + msg));
        // Frame events are ignored so that the event lists hold only the outcomes the tests check.
        detector.setFrameListener(() -> { });
        detector.setMotionListener(() -> events.add("motion"));
        detector.setPositionListener(() -> events.add("position"));
        detector.setActionPassedListener(() -> events.add("action"));
        detector.setNoFaceListener(() -> events.add("no face"));
        detector.setLiveFailListener(() -> events.add("live fail"));
        detector.setActionTimeoutListener(() -> events.add("timeout"));
        assertEquals(0, detector.init(StoragePath.getPath(), new Handler()));
    }

    /** Feeds the frames and returns the events they gave. */
    private List<String> feed(byte[]... frames) {
        // Clearing first makes each call return only the events of its own frames, as a copy.
        events.clear();
        for (byte[] frame : frames) {
            detector.detectFrame(frame, surfaceView, RuntimeEnvironment.getApplication());
        }
        return new ArrayList<>(events);
    }

    private static byte[][] times(int count, byte[] frame) {
        // The same array appears count times; the frames are not copied.
        return Collections.nCopies(count, frame).toArray(new byte[0][]);
    }

    private void passPositionThenStart(int action) {
        // Three good frames give exactly one position event, and resetForAction then starts the
        // action as the screen's nextAction does.
        assertEquals(Collections.singletonList("position"), feed(times(3, Frames.goodFace())));
        detector.resetForAction(action);
    }

    @Test
    public void positionNeedsAFaceInPlaceSharpStraightAndOpenEyedForThreeFrames() {
        byte[][] misplaced = {
                Frames.face(40, 100, 400, 480, 0, 0, 10, 10),  // too near
                Frames.face(190, 260, 100, 120, 0, 0, 10, 10), // too far
                Frames.face(220, 200, 200, 240, 0, 0, 10, 10), // too far left
                Frames.face(60, 200, 200, 240, 0, 0, 10, 10),  // too far right
                Frames.face(140, 100, 200, 240, 0, 0, 10, 10), // too high
                Frames.face(140, 300, 200, 240, 0, 0, 10, 10), // too low
                Frames.soften(Frames.goodFace()),              // blurred
                Frames.face(0, 0, 2, 10),                      // eyes closed
                Frames.face(35, 0, 10, 10),                    // head turned
        };
        // Each wrong frame is fed four times, one more than a pass needs, and must still give no
        // position event.
        for (byte[] frame : misplaced) {
            detector.resetAll();
            assertEquals(false, feed(times(4, frame)).contains("position"));
        }
        detector.resetAll();
        // Two good frames are not enough; the third gives the position event.
        assertEquals(Collections.emptyList(), feed(Frames.goodFace(), Frames.goodFace()));
        assertEquals(Collections.singletonList("position"), feed(Frames.goodFace()));

        detector.resetAll();
        // Eighty frames without a face stay quiet, and the 81st gives the hint to place the face
        // in the frame.
        assertEquals(Collections.emptyList(), feed(times(80, Frames.blank())));
        assertEquals(Collections.singletonList("hint 请将脸部完全置于提示框中"), feed(Frames.blank()));
    }

    @Test
    public void eachActionPassesOnItsMovementAndNotOnAStillFace() {
        byte[][][] movements = {
                {Frames.face(12, 0, 10, 10), Frames.face(23, 0, 10, 10), Frames.face(32, 0, 10, 10)}, // shake
                {Frames.face(0, 10, 10, 10), Frames.face(0, 20, 10, 10), Frames.face(0, 30, 10, 10)}, // nod
                {Frames.face(0, 0, 10, 20), Frames.face(0, 0, 10, 30)},                               // open mouth
                {Frames.face(0, 0, 2, 10), Frames.face(0, 0, 6, 10), Frames.face(0, 0, 10, 10)},      // blink
        };
        int[] actions = {1, 2, 7, 9};
        for (int i = 0; i < actions.length; i++) {
            detector.resetAll();
            passPositionThenStart(actions[i]);
            // Four still frames after the start must not pass the action, and then the movement
            // frames pass it exactly once.
            assertEquals(Collections.emptyList(), feed(times(4, Frames.goodFace())));
            assertEquals("action " + actions[i], Collections.singletonList("action"), feed(movements[i]));
        }
    }

    @Test
    public void aNodRetriedAfterAFailedAttemptIsMeasuredFromItsOwnFrames() {
        passPositionThenStart(2);
        // This is a single frame of a failed attempt; the reset after it must discard it, so the
        // next three frames are measured without it and give no event.
        assertEquals(Collections.emptyList(), feed(Frames.face(0, -40, 10, 10)));
        detector.resetForAction(2);
        assertEquals(Collections.emptyList(), feed(Frames.face(0, 2, 10, 10), Frames.face(0, 4, 10, 10), Frames.face(0, 6, 10, 10)));
    }

    @Test
    public void aModelThatFailedToLoadFailsAgainOnRetryAndLoadsOnceThere() {
        // A new instance, not the shared one, so a model loaded earlier cannot hide a failed load.
        LivenessDetector fresh = new LivenessDetector();
        fresh.setContext(RuntimeEnvironment.getApplication());
        String empty = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        // The cache folder is not where the models were copied: init gives 1 twice, then 0 once it
        // points at the copied models, so a failure is not remembered.
        assertEquals(1, fresh.init(empty, new Handler()));
        assertEquals(1, fresh.init(empty, new Handler()));
        assertEquals(0, fresh.init(StoragePath.getPath(), new Handler()));
    }

    @Test
    public void headTurnDuringMouthOrBlinkGivesTheMotionHint() {
        for (int action : new int[]{7, 9}) {
            detector.resetAll();
            passPositionThenStart(action);
            // Three turning frames are tolerated, and the fourth gives the motion hint, for the
            // mouth and blink actions alike.
            assertEquals(Collections.emptyList(), feed(Frames.face(-33, 0, 10, 10), Frames.face(-11, 0, 10, 10), Frames.face(12, 0, 10, 10)));
            assertEquals(Collections.singletonList("motion"), feed(Frames.face(23, 0, 10, 10)));
        }
    }

    @Test
    public void failuresComeAfterTheirCounts() {
        byte[] featureless = Frames.face(0, 0, 0, 0);
        // Before any position pass, the fifth featureless frame gives the live failure.
        assertEquals(Collections.emptyList(), feed(times(4, featureless)));
        assertEquals(Collections.singletonList("live fail"), feed(featureless));

        detector.resetAll();
        passPositionThenStart(1);
        // After the position has passed, the tenth frame without a face gives the no-face event.
        assertEquals(Collections.emptyList(), feed(times(9, Frames.blank())));
        assertEquals(Collections.singletonList("no face"), feed(Frames.blank()));

        detector.resetForAction(1);
        byte[] twoFaces = Frames.rect(Frames.goodFace(), 10, 10, 40, 40, 200);
        assertEquals(Collections.emptyList(), feed(times(4, twoFaces)));
        // The fifth frame with two faces gives the timeout event, with no timer running.
        assertEquals(Collections.singletonList("timeout"), feed(twoFaces));
    }
}
