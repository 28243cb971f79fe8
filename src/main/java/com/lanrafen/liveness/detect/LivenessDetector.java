/*
 * Runs face liveness checks on camera preview frames in two phases. The first is a positioning
 * phase. It runs a static liveness model and requires one face that is well sized, well placed,
 * sharp and roughly frontal for three consecutive frames. The second phase checks one requested
 * action at a time (head shake, nod, open mouth or blink), judged by head pose and landmark ratios
 * across frames. Results are not returned but sent through optional listeners, which are called
 * synchronously from detectFrame. All progress lives in fields of one shared instance, so callers
 * set the context, call init, feed frames, call resetForAction to switch actions and call resetAll
 * to start a new session.
 */
package com.lanrafen.liveness.detect;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import com.detect.facedetect.FaceDetect;
import com.detect.live.FaceBox;
import com.detect.live.Live;
import com.lanrafen.liveness.utils.CameraHelper;
import com.lanrafen.liveness.utils.ImageSaver;
import com.lanrafen.liveness.utils.LogUtil;

import java.util.Date;

/**
 * Lazily created shared instance holding the native face detector, the liveness model and every
 * per-session counter; getInstance returns the shared copy.
 */
public final class LivenessDetector {

    /**
     * Called on each frame that passes the size, placement and clarity checks, before the pose
     * test, so it can fire several times before position passes.
     */
    public interface FrameReadyListener {
        void onFrameReady();
    }

    /**
     * Fired when position first passes, and again on every later frame while curAction is still
     * 100.
     */
    public interface PositionPassedListener {
        void onPositionPassed();
    }

    /**
     * Fired at most once per action per session, because the matching done flag is cleared only by
     * resetAll.
     */
    public interface ActionPassedListener {
        void onActionPassed();
    }

    /**
     * Fired once 10 consecutive faceless frames build up during an action after position has
     * passed, and again on each further faceless frame.
     */
    public interface NoFaceListener {
        void onNoFace();
    }

    /**
     * Fired after five consecutive static liveness scores below 0.9 in the position phase; the
     * counter then restarts from zero.
     */
    public interface LiveFailListener {
        void onLiveFail();
    }

    /**
     * Fired once five frames with more than one face have been seen in the current action; they
     * need not be consecutive, and it repeats on each later frame until resetForAction.
     */
    public interface ActionTimeoutListener {
        void onActionTimeout();
    }

    /**
     * Fired by the mouth and blink checks when isHeadShake reports a large yaw swing; that frame
     * is then not judged for the action.
     */
    public interface MotionCallback {
        void onMotion();
    }

    /**
     * Receives prompt text; an empty string is sent when a well-placed face is too blurry.
     */
    public interface HintListener {
        void onHint(String msg);
    }

    /**
     * Used by init to reach the asset manager, so setContext must be called before init or the
     * liveness model load throws a NullPointerException.
     */
    private Context context;

    private Handler handler;

    private FrameReadyListener frameListener = null;
    private PositionPassedListener positionListener = null;
    private ActionPassedListener actionPassedListener = null;
    private NoFaceListener noFaceListener = null;
    private LiveFailListener liveFailListener = null;
    private ActionTimeoutListener actionTimeoutListener = null;
    private MotionCallback motionListener = null;
    private HintListener hintListener = null;

    /**
     * Null until init succeeds; detectFrame calls it at once, so frames must not be fed before a
     * successful init.
     */
    private FaceDetect faceDetect;
    private Live live;

    /**
     * Copied from CameraHelper's static fields at the start of every frame; the native detector
     * calls take height before width.
     */
    private int previewWidth;
    private int previewHeight;

    /**
     * In the position phase this counts consecutive good frames, and any failed check zeroes it.
     * During an action it counts judged frames since resetForAction. Every pass needs at least 3.
     */
    private int validFrameCount;

    //100: 位置检测阶段, 1: 摇头, 2: 点头, 7: 张嘴, 9: 眨眼
    private int curAction = 100;
    /**
     * These flags survive resetForAction and are cleared only by resetAll, so each action can pass
     * at most once per session.
     */
    private boolean passedPosition = false;
    private boolean headShakeDone = false;
    private boolean nodDone = false;
    private boolean mouthDone = false;
    private boolean blinkDone = false;

    private float minShake = 100;
    private float maxShakeDis = 0;

    /**
     * Lowest pitch seen in the nod action; the start value of 100 lets the first real reading
     * replace it, and nod distance is measured from it.
     */
    private float minNod = 100;
    private float maxDisNod = 0;

    /**
     * Lowest mouth height-to-width ratio seen, used as the closed-mouth baseline; zero ratios
     * never replace it.
     */
    private double minMouthOpen = 100;
    private double maxOpenDis = 0;
    /**
     * Counts frames whose openness above the baseline exceeds 0.12 and differs from the previous
     * frame's value; closing the mouth does not reset it.
     */
    private int openCnt = 0;
    private double lastOpenDis = 0;

    //左右最小值
    private double leftMinRate = 100;
    //左右最大差值，与最小比对得到
    private double leftDiff = 0;
    /**
     * Right-eye counterparts of the left-eye baseline and the largest rise above it.
     */
    private double rightMinRate = 100;
    private double rightDiff = 0;

    //关键值递增次数
    private int leftIncrCnt = 0;
    /**
     * Runs of consecutive increases; each is zeroed on any frame where its value fails to rise.
     */
    private int rightIncrCnt = 0;
    private int nodIncrCnt = 0;
    private int shakeIncrCnt = 0;

    /**
     * Previous-frame values; they start at 0, so the first positive reading after a reset counts
     * as an increase.
     */
    private double lastLeftRate = 0;
    private double lastRightRate = 0;
    private double lastNodY = 0;
    private double lastHeadYaw = 0;

    /**
     * Yaw-run state shared by the shake branch (threshold 12) and isHeadShake (threshold 20). It
     * holds the frame count and summed yaw change of the current run in one direction, and a move
     * the other way zeroes the opposite run.
     */
    private float toLeftCnt = 0;
    private float toRightCnt = 0;
    private float beforeYaw = 0;
    private float yawRightDis = 0;
    /**
     * Latched once a direction's run meets its threshold; further moves that way are then ignored
     * until a reset clears the flag.
     */
    private boolean toRightOk = false;
    private boolean toLeftOk = false;
    private float yawLeftDis = 0;

    /**
     * Full frame and face crop saved by ImageSaver when position passes; the getters return null
     * before that and after resetAll.
     */
    private String passImgPath;
    private String passCutImgPath;

    private String cachedImgPath;
    private String cachedCutImgPath;

    private String cachedImgPath2;
    private String cachedCutImgPath2;

    //当不是当前动作时超过一定帧没有人脸触发动作超时操作
    private int noFaceCount;

    //多人脸触发动作超时
    private int multiFaceCount;

    //位置不通过相关属性
    private int posWarnCnt = 0;
    /**
     * Counts single-face frames rejected for size or placement since the last fully good frame;
     * once it exceeds 10, the next single-face frame shows the placement hint.
     */
    private int posErrCnt = 0;

    //活体检测不通过属性
    private int liveFailCnt = 0;

    /**
     * Created on the first getInstance call and kept for the life of the class.
     */
    private static LivenessDetector instance;

    /**
     * Starts a new action: it zeroes the per-action counters, runs and baselines and sets
     * curAction. passedPosition, the done flags and the saved image paths are kept. Passing 100
     * returns to the position phase, where a session that already passed only re-notifies.
     */
    public void resetForAction(int act) {
        validFrameCount = 0;
        openCnt = 0;
        lastOpenDis = 0;
        leftIncrCnt = 0;
        rightIncrCnt = 0;
        lastLeftRate = 0;
        lastRightRate = 0;
        noFaceCount = 0;
        nodIncrCnt = 0;
        lastNodY = 0;
        shakeIncrCnt = 0;
        lastHeadYaw = 0;

        // Minimum baselines restart at 100 so the first real reading of the new action replaces
        // them.
        minShake = 100;
        maxShakeDis = 0;
        minNod = 100;
        maxDisNod = 0;
        minMouthOpen = 100;
        maxOpenDis = 0;
        leftMinRate = 100;
        leftDiff = 0;
        rightMinRate = 100;
        rightDiff = 0;

        multiFaceCount = 0;

        toLeftCnt = 0;
        toRightCnt = 0;
        beforeYaw = 0;
        yawRightDis = 0;
        toRightOk = false;
        toLeftOk = false;
        yawLeftDis = 0;

        posWarnCnt = 0;
        posErrCnt = 0;

        liveFailCnt = 0;

        curAction = act;
    }

    /**
     * Starts a whole new session: back to the position phase with every flag, counter, baseline
     * and image path cleared.
     */
    public void resetAll() {
        validFrameCount = 0;
        openCnt = 0;
        minShake = 100;
        maxShakeDis = 0;
        minNod = 100;
        maxDisNod = 0;
        minMouthOpen = 100;
        lastOpenDis = 0;
        maxOpenDis = 0;
        leftMinRate = 100;
        leftDiff = 0;
        rightMinRate = 100;
        rightDiff = 0;
        liveFailCnt = 0;

        curAction = 100;
        passedPosition = false;
        headShakeDone = false;
        nodDone = false;
        mouthDone = false;
        blinkDone = false;

        lastOpenDis = 0;
        leftIncrCnt = 0;
        rightIncrCnt = 0;
        lastLeftRate = 0;
        lastRightRate = 0;
        multiFaceCount = 0;
        noFaceCount = 0;

        passImgPath = null;
        passCutImgPath = null;

        cachedImgPath = null;
        cachedCutImgPath = null;

        cachedImgPath2 = null;
        cachedCutImgPath2 = null;

        nodIncrCnt = 0;
        lastNodY = 0;
        lastHeadYaw = 0;
        shakeIncrCnt = 0;

        // Skipped when init has not run or has failed, since faceDetect is then null.
        if (faceDetect != null) {
            faceDetect.initial_Global();
        }

        toLeftCnt = 0;
        toRightCnt = 0;
        beforeYaw = 0;
        yawRightDis = 0;
        toRightOk = false;
        toLeftOk = false;
        yawLeftDis = 0;

        posWarnCnt = 0;
        posErrCnt = 0;
    }

    /**
     * Must be called before init, which reads assets through this context.
     */
    public void setContext(Context _context) {
        context = _context;
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized LivenessDetector getInstance() {
        if (instance != null) {
            return instance;
        }

        instance = new LivenessDetector();
        return instance;
    }

    public String getPassImgPath() {
        return passImgPath;
    }

    public String getPassCutImgPath() {
        return passCutImgPath;
    }

    /**
     * Each listener is optional; notifications to an unset listener are dropped.
     */
    private void notifyPositionPassed() {
        if (positionListener != null) {
            positionListener.onPositionPassed();
        }
    }

    private void notifyActionPassed() {
        if (actionPassedListener != null) {
            actionPassedListener.onActionPassed();
        }
    }

    private void showHint(String msg) {
        if (hintListener != null) {
            hintListener.onHint(msg);
        }
    }

    private void notifyMotionDetected() {
        if (motionListener != null) {
            motionListener.onMotion();
        }
    }

    /**
     * Each setter replaces the previous listener; passing null turns that notification off.
     */
    public void setActionTimeoutListener(final ActionTimeoutListener listener) {
        actionTimeoutListener = listener;
    }

    public void setFrameListener(FrameReadyListener listener) {
        frameListener = listener;
    }

    public void setPositionListener(PositionPassedListener listener) {
        positionListener = listener;
    }

    public void setActionPassedListener(ActionPassedListener listener) {
        actionPassedListener = listener;
    }

    public void setNoFaceListener(NoFaceListener listener) {
        noFaceListener = listener;
    }

    public void setLiveFailListener(final LiveFailListener listener) {
        liveFailListener = listener;
    }

    public void setMotionListener(final MotionCallback listener) {
        motionListener = listener;
    }

    public void setHintListener(HintListener listener) {
        hintListener = listener;
    }

    /**
     * 载入人脸检测模型和活体模型，失败返回1，成功返回0
     */
    public synchronized int init(String modelPath, Handler _handler) {
        // The handler is replaced on every call, even when the models are already loaded.
        handler = _handler;

        // Models load only once. A later call after success returns 0 without reloading, and a
        // failure nulls the objects so the next call retries.
        if (faceDetect == null) {
            faceDetect = new FaceDetect();
            int rc = faceDetect.init(modelPath);
            LogUtil.logError("FACE INIT:" + rc);
            if (rc != 0) {
                faceDetect = null;
                return 1;
            }

            // The liveness model loads only together with a fresh face detector and needs the
            // context set by setContext.
            if (live == null) {
                live = new Live();
                int r = live.loadModel(context.getAssets());
                LogUtil.logError("LIVE INIT:" + r);
                if (r != 0) {
                    // Both are dropped on a liveness load failure, so a retry reloads both models.
                    faceDetect = null;
                    live = null;
                    return 1;
                }
            }
        }

        return 0;
    }

    //开始进行质量检测与活体检测
    //1 验证是否在位置框内
    //2 验证是否发生动作时不符合(只检测到一张人脸)和摇头超时
    //3 正式动作验证
    public int detectFrame(byte[] data, final SurfaceView surfaceView, Context context) {

        // Returns 1 only when the static liveness step throws, otherwise 0; all outcomes go
        // through the listeners.
        previewWidth = CameraHelper.previewWidth;
        previewHeight = CameraHelper.previewHeight;

        // faceRect[0] is the face count and [1..4] are left, top, width and height of the face
        // box; the other steps depend on this layout.
        int[] faceRect = faceDetect.detector_GetFaceRect(data, previewHeight, previewWidth);

        LogUtil.logError("Face0:" + faceRect[0] + " Face1:" + faceRect[1] + " Face2:" + faceRect[2] + " Face3:" + faceRect[3] + " Face4:" + faceRect[4]);
        LogUtil.logError("curAction: " + curAction);

        int faceCnt = faceRect[0];
        // Clarity is computed every frame, and frames below 1.3 are rejected in both phases.
        float clarity = faceDetect.detector_GetClarity(data, previewHeight, previewWidth);
        LogUtil.logError("clarity :" + clarity);

        // Static liveness runs on every face frame of the position phase, including after position
        // has passed, but never during actions.
        if (faceCnt != 0 && curAction == 100) {
            try {
                int left_x = faceRect[1];
                int top_y = faceRect[2];
                int face_w = faceRect[3];
                int face_h = faceRect[4];

                //LIVE STATIC CHECK
                if (faceRect[1] == 0 || faceRect[2] == 0 || faceRect[3] == 0 || faceRect[4] == 0) {
                    LogUtil.logError("faceRect 不满足条件 :");
                    return 0;
                }

                FaceBox faceBox = new FaceBox();
                faceBox.setLeft(left_x);
                faceBox.setTop(top_y);
                // The box is converted from size to corners; for example left 100, top 150, width
                // 200, height 220 gives right 300 and bottom 370.
                faceBox.setRight(left_x + face_w);
                faceBox.setBottom(top_y + face_h);

                LogUtil.logError("LIVES:" + faceBox.toString());

                LogUtil.logError("LIVES:" + "Face0:" + faceRect[0] + " Face1:" + faceRect[1] + " Face2:" + faceRect[2] + " Face3:" + faceRect[3] + " Face4:" + faceRect[4]);

                // This call takes width before height plus the display orientation. A null score
                // leaves liveFailCnt unchanged.
                Float liveScore = live.detect(data, previewWidth, previewHeight, CameraHelper.displayOrientation, faceBox);
                LogUtil.logError("LIVES:" + "liveScore:" + liveScore);
                if (liveScore != null) {
                    // Only consecutive low scores count, because one score of 0.9 or more zeroes
                    // the run; the fifth low score fires the listener and ends the frame before
                    // the position checks.
                    if (liveScore < 0.9f) {
                        liveFailCnt++;
                    } else {
                        liveFailCnt = 0;
                    }

                    if (liveFailCnt >= 5) {
                        if (liveFailListener != null) {
                            liveFailListener.onLiveFail();
                        }
                        liveFailCnt = 0;
                        return 0;
                    }
                }
            } catch (Exception e) {
                Log.e("LiveNessAPP", "STATIC LIVE 异常", e);
                LogUtil.logError(e.getMessage());
                return 1;
            }
        }

        //准备进入动态活体部分

        if (curAction == 100) {
            // Each frame after passing re-notifies, so the listener sees repeats until
            // resetForAction changes curAction.
            if (passedPosition) {
                notifyPositionPassed();
            } else {
                LogUtil.logError("FACE_POSITION surfaceView: W:" + surfaceView.getWidth() + " H:" + surfaceView.getHeight());
                LogUtil.logError("FACE_POSITION preview: W:" + CameraHelper.previewWidth + " H:" + CameraHelper.previewHeight);
                int fx = faceRect[1];
                int fy = faceRect[2];
                int fw = faceRect[3];
                int fh = faceRect[4];

                // A faceless frame breaks the good-frame run; the hint appears on the 81st
                // consecutive faceless frame.
                if (faceCnt == 0) {
                    validFrameCount = 0;
                    if (++posWarnCnt > 80) {
                        posWarnCnt = 0;
                        showHint("请将脸部完全置于提示框中");
                    }
                } else {
                    posWarnCnt = 0;
                }
                // Only frames with exactly one face are assessed; with two or more faces nothing
                // below runs and validFrameCount is left unchanged.
                if (faceCnt == 1) {
                    // This checks the count from earlier frames before this frame's own result, so
                    // the hint shows on the frame after the 11th rejection.
                    if (posErrCnt > 10) {
                        posErrCnt = 0;
                        showHint("请将脸部完全置于提示框中");
                    }
                    LogUtil.logError("FACE_POSITION :" + fw / (double) (CameraHelper.previewWidth));
                    // Face width must be between 20% and 60% of preview width; with a width of 640
                    // that is 128 to 384 pixels.
                    if (fw / (double) (CameraHelper.previewWidth) > 0.6) {
                        LogUtil.logError("FACE_POSITION TOO NEAR!");
                        LogUtil.logError("FACE_POSITION fx:" + fx + " fy:" + fy + " fw:" + fw + " fh:" + fh);
                        validFrameCount = 0;
                        posErrCnt++;
                    } else if (fw / (double) (CameraHelper.previewWidth) < 0.2) {
                        LogUtil.logError("FACE_POSITION TOO FAR!");
                        LogUtil.logError("FACE_POSITION fx:" + fx + " fy:" + fy + " fw:" + fw + " fh:" + fh);
                        validFrameCount = 0;
                        posErrCnt++;
                    } else {
                        float delta = fx + (fw / 2) - CameraHelper.previewWidth / 2;
                        // Horizontal margins are measured against previewHeight and vertical ones
                        // against previewWidth, the same swapped order used for the detector
                        // calls. With a height of 480, minRe is 76.8, so fx must be at least 76.8
                        // and fx+fw at most 403.2.
                        double minRe = CameraHelper.previewHeight * 0.16;
                        LogUtil.logError("FACE_POSITION prvieww:" + CameraHelper.previewWidth + " prviewH:" + CameraHelper.previewHeight);
                        LogUtil.logError("FACE_POSITION fx:" + fx + " fy:" + fy + " fw:" + fw + " fh:" + fh);
                        LogUtil.logError("FACE_POSITION headP: " + delta + " minRe:" + minRe);
                        LogUtil.logError("FACE_POSITION headP: " + (480 - fx - fw));
                        LogUtil.logError("FACE_POSITION headP2: " + (CameraHelper.previewHeight - fx - fw));
                        if (CameraHelper.previewHeight - fx - fw < minRe) {
                            LogUtil.logError("FACE_POSITION TOO LEFT!");
                            validFrameCount = 0;
                            posErrCnt++;
                        } else if (fx < minRe) {
                            LogUtil.logError("FACE_POSITION TOO RIGHT!");
                            validFrameCount = 0;
                            posErrCnt++;
                        } else {
                            // With previewWidth 640, minTop is 160, so fy must be at least 160 and
                            // fy+fh at most 480.
                            double minTop = CameraHelper.previewWidth * 0.25;
                            LogUtil.logError("FACE_POSITION minTop: " + minTop);
                            if (fy < minTop) {
                                LogUtil.logError("FACE_POSITION TOO TOP!");
                                validFrameCount = 0;
                                posErrCnt++;
                            } else {
                                LogUtil.logError("FACE_POSITION minTop2: " + (CameraHelper.previewWidth - fy - fh) + " y:" + minTop);
                                if (CameraHelper.previewWidth - fy - fh < minTop) {
                                    LogUtil.logError("FACE_POSITION TOO BOTTOM!");
                                    validFrameCount = 0;
                                    posErrCnt++;
                                } else if (clarity < 1.3) {
                                    validFrameCount = 0;
                                    showHint("");
                                } else {
                                    posErrCnt = 0;
                                    validFrameCount++;
                                    if (frameListener != null) {
                                        frameListener.onFrameReady();
                                    }
                                    // Mode-1 landmark layout: indices 1 to 16 hold eight points
                                    // forming four segments (wi, hi, ww, hh), and 17 to 19 hold
                                    // pitch, yaw and roll; index 0 is not read.
                                    float[] landmarks = faceDetect.detector_GetLandmarks(data, previewHeight, previewWidth, faceRect, 1);
                                    LogUtil.logError("PPPOSE: " + landmarks.length);
                                    float x0 = landmarks[1];
                                    float y0 = landmarks[2];
                                    float x1 = landmarks[3];
                                    float y1 = landmarks[4];

                                    float x2 = landmarks[5];
                                    float y2 = landmarks[6];
                                    float x3 = landmarks[7];
                                    float y3 = landmarks[8];

                                    float x4 = landmarks[9];
                                    float y4 = landmarks[10];
                                    float x5 = landmarks[11];
                                    float y5 = landmarks[12];

                                    float x6 = landmarks[13];
                                    float y6 = landmarks[14];
                                    float x7 = landmarks[15];
                                    float y7 = landmarks[16];

                                    float p = landmarks[17];
                                    float y = landmarks[18];
                                    float r = landmarks[19];

                                    LogUtil.logError("PPPOSE:" + "p:" + p + " y:" + y + " r:" + r);

                                    double wi = Math.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1));
                                    double hi = Math.sqrt((x2 - x3) * (x2 - x3) + (y2 - y3) * (y2 - y3));

                                    double ww = Math.sqrt((x4 - x5) * (x4 - x5) + (y4 - y5) * (y4 - y5));
                                    double hh = Math.sqrt((x6 - x7) * (x6 - x7) + (y6 - y7) * (y6 - y7));

                                    // Needs three consecutive good frames; for example good, good,
                                    // blurry, good restarts the count at 1 on the last frame.
                                    if (validFrameCount >= 3) {
                                        // Pose window: pitch from -0.1 to 16, and yaw and roll
                                        // each within ±15.
                                        if (p >= -0.1 && p <= 16 && r >= -15 && r <= 15 && y >= -15 && y <= 15) {
                                            // Each height-to-width ratio must exceed 0.05; adding
                                            // 1e-3 keeps the divisor above zero.
                                            if ((hi / (wi + 1e-3)) > 0.05 && (hh / (ww + 1e-3)) > 0.05) {
                                                // The images are saved and the flag set only on the
                                                // first passing frame.
                                                if (!passedPosition) {
                                                    passImgPath = ImageSaver.saveImage(context, data, CameraHelper.previewWidth, CameraHelper.previewHeight, CameraHelper.previewFormat, CameraHelper.displayOrientation, "1");
                                                    passCutImgPath = ImageSaver.saveFaceCrop(data, CameraHelper.previewWidth, CameraHelper.previewHeight, CameraHelper.previewFormat, CameraHelper.displayOrientation, faceRect);
                                                    passedPosition = true;
                                                    notifyPositionPassed();
                                                    LogUtil.logError("PPPOSE:passImgPath" + passImgPath);
                                                    LogUtil.logError("PPPOSE:passCutImg" + passCutImgPath);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Multi-face frames add up across the whole action and are reset only by
            // resetForAction or resetAll.
            if (faceCnt > 1) {
                multiFaceCount++;
            }

            // This check runs before the no-face and clarity checks, so a timed-out action does
            // nothing else on later frames.
            if (multiFaceCount >= 5) {
                if (actionTimeoutListener != null) {
                    actionTimeoutListener.onActionTimeout();
                }
                return 0;
            }

            // Counts consecutive faceless frames; any frame with a face zeroes it.
            if (faceCnt == 0) {
                noFaceCount++;
            } else {
                noFaceCount = 0;
            }

            //通过位置后，动作验证时当前动作已超过10帧没有人脸出现，进入超时操作
            if (passedPosition && curAction != 100 && noFaceCount >= 10) {
                if (noFaceListener != null) {
                    noFaceListener.onNoFace();
                }
                return 0;
            }

            // Blurry frames are skipped without touching any action counters, so they neither
            // break nor extend runs.
            if (clarity < 1.3) {
                LogUtil.logError("清晰度低");
                return 0;
            }

            //动作验证
            if (curAction == 1 && faceCnt == 1 && !headShakeDone) {
                LogUtil.logError("摇头检测");
                // headPos[1], [2] and [3] are logged as pitch, yaw and roll.
                float[] headPos = faceDetect.detector_GetHeadPos(data, previewHeight, previewWidth, faceRect);
                float yaw = headPos[2];

                minShake = (minShake > headPos[2]) ? headPos[2] : minShake;
                validFrameCount += 1;

                if (headPos[2] != 0 && (headPos[2] > lastHeadYaw)) {
                    shakeIncrCnt++;
                } else {
                    shakeIncrCnt = 0;
                }

                // Example from a reset with beforeYaw 0: yaws 5, 10 and 15 give a count of 3 and a
                // sum of 15, which is at least 12, so toRightOk latches. An unchanged yaw leaves
                // both runs as they are.
                if (yaw > beforeYaw) {
                    toLeftCnt = 0;
                    yawLeftDis = 0;
                    if (!toRightOk) {
                        toRightCnt++;
                        yawRightDis += yaw - beforeYaw;
                        if (toRightCnt >= 3 && yawRightDis >= 12) {
                            toRightOk = true;
                        }
                        LogUtil.logError("headPos toRightOK: toRightCnt:" + toRightCnt + " yawRightDis:" + yawRightDis + " yaw:" + yaw + " beforeYaw:" + beforeYaw);

                    }
                }
                // The left run needs three consecutive falling frames whose summed change is at
                // least 12 in size; for example -4, -8 and -13 from 0 sum to -13.
                if (yaw < beforeYaw) {
                    toRightCnt = 0;
                    yawRightDis = 0;
                    if (!toLeftOk) {
                        toLeftCnt++;
                        yawLeftDis += yaw - beforeYaw;
                        if (toLeftCnt >= 3 && Math.abs(yawLeftDis) >= 12) {
                            toLeftOk = true;
                        }
                        LogUtil.logError("headPos toLeftOK: toLeftCnt:" + toLeftCnt + " yawLeftDis:" + yawLeftDis + " yaw:" + yaw + " beforeYaw:" + beforeYaw);
                    }
                }

                beforeYaw = yaw;

                // A run in either direction is enough to pass the head shake.
                if (validFrameCount >= 3 && (toLeftOk || toRightOk)) {
                    if (!headShakeDone) {
                        headShakeDone = true;
                        notifyActionPassed();
                    }
                }
            }

            if ((curAction == 2) && faceCnt == 1 && !nodDone) {
                LogUtil.logError("点头检测");
                float[] headPos = faceDetect.detector_GetHeadPos(data, previewHeight, previewWidth, faceRect);
                float headPitch = headPos[1];
                minNod = (minNod > headPos[1]) ? headPos[1] : minNod;

                validFrameCount += 1;

                // Rising-pitch frames must follow one another, and a zero pitch breaks the run.
                if (headPos[1] != 0 && (headPos[1] > lastNodY)) {
                    nodIncrCnt++;
                } else {
                    nodIncrCnt = 0;
                }
                lastNodY = headPos[1];

                // Example: pitches 2, 5, 9 and 13 keep minNod at 2 and build a run of 4. The third
                // frame has distance 7 and fails, and the fourth has distance 11 and passes.
                float thisDis = Math.abs(headPitch - minNod);
                maxDisNod = (!(maxDisNod > thisDis)) ? thisDis : maxDisNod;
                LogUtil.logError("headPos: P:" + headPos[1] + " Y:" + headPos[2] + " R:" + headPos[3] + " minNod:" + minNod + " minNod:" + minNod + " maxDisNod:" + maxDisNod);

                if (validFrameCount >= 3 && thisDis >= 10 && nodIncrCnt >= 3) {
                    if (!nodDone) {
                        nodDone = true;
                        notifyActionPassed();
                    }
                }
            }

            if ((curAction == 7) && faceCnt == 1 && !mouthDone) {
                LogUtil.logError("张嘴检测");
                // Mode-0 landmark layout: indices 1 to 8 hold a width point pair and a height
                // point pair, and 9 to 11 hold pitch, yaw and roll.
                float[] landmarksMouth = faceDetect.detector_GetLandmarks(data, previewHeight, previewWidth, faceRect, 0);
                LogUtil.logError("mouth marks : " + landmarksMouth.length);
                LogUtil.logError("mouth landmarksnum: " + landmarksMouth[0] + "x0: " + landmarksMouth[1] + " y0: " + landmarksMouth[2] + "x1: " + landmarksMouth[3] + " y1: " + landmarksMouth[4] + "x2: " + landmarksMouth[5] + " y2: " + landmarksMouth[6] + "x3: " + landmarksMouth[7] + " y3: " + landmarksMouth[8]);
                float x0 = landmarksMouth[1];
                float y0 = landmarksMouth[2];
                float x1 = landmarksMouth[3];
                float y1 = landmarksMouth[4];

                float x2 = landmarksMouth[5];
                float y2 = landmarksMouth[6];
                float x3 = landmarksMouth[7];
                float y3 = landmarksMouth[8];
                float pitch = landmarksMouth[9];
                float yaw = landmarksMouth[10];
                float roll = landmarksMouth[11];
                // The 1e-6 under the root keeps wi above zero for the division below.
                double wi = Math.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1) + 1e-6);
                double hi = Math.sqrt((x2 - x3) * (x2 - x3) + (y2 - y3) * (y2 - y3));

                // Counted even on head-swing frames, unlike in the blink check.
                validFrameCount += 1;
                // isHeadShake also advances the shared yaw runs, so it must be called on every
                // mouth frame to keep them continuous.
                if (isHeadShake(pitch, yaw, roll)) {
                    if (!mouthDone) {
                        notifyMotionDetected();
                    }
                } else {
                    double thisRate = hi / wi;
                    if (thisRate != 0) {
                        minMouthOpen = (minMouthOpen > thisRate) ? thisRate : minMouthOpen;
                    }

                    double thisOpen = thisRate - minMouthOpen;
                    // Example: ratios 0.30, 0.45 and 0.50 give a baseline of 0.30 and openness of
                    // 0, 0.15 and 0.20. openCnt reaches 2 on the third frame, which passes with
                    // validFrameCount 3.
                    if (thisOpen > 0.12 && thisOpen != lastOpenDis) {
                        openCnt++;
                    }

                    lastOpenDis = thisOpen;
                    maxOpenDis = (maxOpenDis > thisOpen) ? maxOpenDis : thisOpen;
                    LogUtil.logError("mouth rate:" + thisRate + " wi:" + wi + " hi:" + hi + " minOpen:" + minMouthOpen + " disOpen:" + thisOpen + " openCnt:" + openCnt + " faceCnt:" + validFrameCount);

                    if (validFrameCount >= 3 && thisOpen > 0.12 && openCnt >= 2) {
                        if (!mouthDone) {
                            mouthDone = true;
                            notifyActionPassed();
                        }
                    }
                }
            }

            if ((curAction == 9) && faceCnt == 1) {
                // Measures and logs how long the blink check took on this frame, even when the
                // blink is already done.
                long blinkCheckStart = new Date().getTime();
                if (!blinkDone) {
                    LogUtil.logError("眨眼检测");
                    float[] landmarks = faceDetect.detector_GetLandmarks(data, previewHeight, previewWidth, faceRect, 1);
                    float leye_x0 = landmarks[1];
                    float leye_y0 = landmarks[2];
                    float leye_x1 = landmarks[3];
                    float leye_y1 = landmarks[4];

                    float leye_x2 = landmarks[5];
                    float leye_y2 = landmarks[6];
                    float leye_x3 = landmarks[7];
                    float leye_y3 = landmarks[8];

                    float reye_x0 = landmarks[9];
                    float reye_y0 = landmarks[10];
                    float reye_x1 = landmarks[11];
                    float reye_y1 = landmarks[12];

                    float reye_x2 = landmarks[13];
                    float reye_y2 = landmarks[14];
                    float reye_x3 = landmarks[15];
                    float reye_y3 = landmarks[16];

                    float p = landmarks[17];
                    float y = landmarks[18];
                    float r = landmarks[19];

                    double lwi = Math.sqrt((leye_x0 - leye_x1) * (leye_x0 - leye_x1) + (leye_y0 - leye_y1) * (leye_y0 - leye_y1));
                    double lhi = Math.sqrt((leye_x2 - leye_x3) * (leye_x2 - leye_x3) + (leye_y2 - leye_y3) * (leye_y2 - leye_y3));
                    double rwi = Math.sqrt((reye_x0 - reye_x1) * (reye_x0 - reye_x1) + (reye_y0 - reye_y1) * (reye_y0 - reye_y1));
                    double rhi = Math.sqrt((reye_x2 - reye_x3) * (reye_x2 - reye_x3) + (reye_y2 - reye_y3) * (reye_y2 - reye_y3));

                    if (isHeadShake(p, y, r)) {
                        if (!blinkDone) {
                            notifyMotionDetected();
                        }
                    } else {
                        // Only frames without a head swing count toward the three-frame minimum.
                        validFrameCount += 1;

                        // Each eye's ratio is compared with its lowest value since the reset; the
                        // largest gap is tracked in leftDiff and rightDiff.
                        double leftRate = lhi / lwi;
                        if (leftRate != 0) {
                            leftMinRate = (leftMinRate > leftRate) ? leftRate : leftMinRate;
                        }
                        double tempLeftDiff = Math.abs(leftRate - leftMinRate);
                        leftDiff = (!(leftDiff > tempLeftDiff)) ? tempLeftDiff : leftDiff;

                        // lastLeftRate starts at 0, so the first frame after a reset always starts
                        // the run.
                        if (leftRate != 0 && (leftRate > lastLeftRate)) {
                            LogUtil.logError("INCR:" + leftRate + " :" + lastLeftRate);
                            leftIncrCnt++;
                        } else {
                            leftIncrCnt = 0;
                        }
                        lastLeftRate = leftRate;
                        LogUtil.logError("EYE left:" + "wi: " + lwi + " hi:" + lhi + " rate:" + leftRate + " left_min_rate:" + leftMinRate + " diff:" + tempLeftDiff);

                        double rightRate = rhi / rwi;
                        if (rightRate != 0) {
                            rightMinRate = (rightMinRate > rightRate) ? rightRate : rightMinRate;
                        }

                        double tempRightDiff = Math.abs(rightRate - rightMinRate);
                        rightDiff = (!(rightDiff > tempRightDiff)) ? tempRightDiff : rightDiff;

                        if (rightRate != 0 && (rightRate > lastRightRate)) {
                            LogUtil.logError("INCR:" + rightRate + " :" + lastRightRate);
                            rightIncrCnt++;
                        } else {
                            rightIncrCnt = 0;
                        }

                        lastRightRate = rightRate;
                        LogUtil.logError("EYE rigth:" + "wi: " + rwi + " hi:" + rhi + " rate:" + rightRate + " right_min_rate:" + rightMinRate + " diff:" + tempRightDiff + "");

                        // Example: left ratios 0.10, 0.20 and 0.30 give a baseline of 0.10 and a
                        // run of 3. The third frame has a gap of 0.20, which is above 0.12, so it
                        // passes; either eye alone is enough.
                        if ((validFrameCount >= 3) && (((tempLeftDiff > 0.12) && leftIncrCnt >= 2) || ((tempRightDiff > 0.12) && rightIncrCnt >= 2))) {
                            if (!blinkDone) {
                                blinkDone = true;
                                notifyActionPassed();
                            }
                        }
                    }
                }
                LogUtil.logError("onPreviewFrame blinktime:" + (new Date().getTime() - blinkCheckStart));
            }
        }

        return 0;
    }

    /**
     * 判断头部是否向左或向右转动超过阈值（偏航角累计变化不少于20）
     */
    private boolean isHeadShake(float p, float y, float r) {
        // Uses the same run fields as the shake branch but with a threshold of 20. It returns true
        // only on the frame a direction first latches, so at most twice per reset.
        minShake = (minShake > y) ? y : minShake;
        float thisYawDis = Math.abs(y - minShake);
        LogUtil.logError("isShake headPos: P:" + p + " Y:" + y + " R:" + r + " minShake:" + minShake + " disMin:" + thisYawDis + " maxShakeDis:" + maxShakeDis);
        if (y > beforeYaw) {
            toLeftCnt = 0;
            yawLeftDis = 0;
            if (!toRightOk) {
                toRightCnt++;
                yawRightDis += y - beforeYaw;
                if (toRightCnt >= 3 && yawRightDis >= 20) {
                    toRightOk = true;
                    // Returning here skips the beforeYaw update, so the next frame's change is
                    // measured from the earlier yaw.
                    return true;
                }
                LogUtil.logError("headPos toRightOK: toRightCnt:" + toRightCnt + " yawRightDis:" + yawRightDis + " yaw:" + y + " beforeYaw:" + beforeYaw);
            }
        }
        if (y < beforeYaw) {
            toRightCnt = 0;
            yawRightDis = 0;
            if (!toLeftOk) {
                toLeftCnt++;
                yawLeftDis += y - beforeYaw;
                if (toLeftCnt >= 3 && Math.abs(yawLeftDis) >= 20) {
                    toLeftOk = true;
                    return true;
                }
                LogUtil.logError("headPos toLeftOK: toLeftCnt:" + toLeftCnt + " yawLeftDis:" + yawLeftDis + " yaw:" + y + " beforeYaw:" + beforeYaw);
            }
        }
        // Recorded only when no run latched on this frame.
        beforeYaw = y;
        return false;
    }
}
