/*
 * Runs one liveness check on a camera preview, configured from the "liveness" bundle, and feeds
 * every preview frame to the shared LivenessDetector. The detector reports through listeners:
 * passing the position check and passing each action both call nextAction, which steps through the
 * actions and arms a per-action timer. Every outcome leaves through finishWith as a code and msg
 * bundle under "result", and only the first outcome counts.
 */
package com.lanrafen.liveness;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.lanrafen.liveness.detect.LivenessDetector;
import com.lanrafen.liveness.utils.CameraHelper;
import com.lanrafen.liveness.utils.LogUtil;
import com.lanrafen.liveness.utils.ModelFileCopier;
import com.lanrafen.liveness.utils.StoragePath;
import com.lanrafen.liveness.utils.StringUtil;

import java.util.Arrays;

import uni.UNIF70F364.R;

/**
 * 活体检测界面：先检测位置，再依次做 actions 中的动作，结果以 bundle "result" 返回。
 */
public class LivenessMainActivity extends Activity implements SurfaceHolder.Callback {

    private final Handler handler = new Handler();
    private SurfaceView surfaceView;
    private TextView hintView;
    private LivenessDetector detector;

    private String[] actions = new String[0];
    /**
     * Starts at -1 so that the call made when the position check passes moves to the first action,
     * at index 0.
     */
    private int actionIndex = -1;
    /**
     * Zero, the default, means no per-action timer is posted.
     */
    private long singleActionMillis;
    private String bizData;

    private final Runnable actionTimeout = () -> finishWithFailure("动作超时");

    /**
     * After detection, the frame's buffer is handed back to the camera so it can be filled with a
     * later frame.
     */
    private final Camera.PreviewCallback previewCallback = (data, camera) -> {
        detector.detectFrame(data, surfaceView, this);
        camera.addCallbackBuffer(data);
    };

    private final Camera.AutoFocusCallback autoFocusCallback = (success, camera) -> LogUtil.logInfo("autoFocus:" + success);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liveness);
        surfaceView = findViewById(R.id.surface_view);
        hintView = findViewById(R.id.tv_hint);

        Bundle bundle = getIntent().getBundleExtra("liveness");
        if (bundle != null) {
            if (StringUtil.isNotEmpty(bundle.getString("actions"))) {
                actions = bundle.getString("actions").split(",");
            }
            String actionsNum = bundle.getString("actionsNum");
            // This only ever shortens the list: "1,7,9" with "2" becomes 1,7, while a count at or
            // above the length leaves the list unchanged.
            if (StringUtil.isNotEmpty(actionsNum) && Integer.parseInt(actionsNum) < actions.length) {
                actions = Arrays.copyOf(actions, Integer.parseInt(actionsNum));
            }
            String seconds = bundle.getString("singleActionDectTime");
            if (StringUtil.isNotEmpty(seconds)) {
                // Fractional seconds are kept: "1.5" becomes 1500 ms.
                singleActionMillis = (long) (Double.parseDouble(seconds) * 1000);
            }
            bizData = bundle.getString("bizData");
        }

        // The path must be set up before use, and the models are copied there before init reads
        // them from the same path.
        StoragePath.init(this);
        ModelFileCopier.copyModelFiles(this, StoragePath.getPath());
        // The detector is one shared instance, so resetting it and replacing every listener drops
        // any state left by an earlier screen.
        detector = LivenessDetector.getInstance();
        detector.setContext(this);
        detector.resetAll();
        detector.setHintListener(msg -> hintView.setText(msg));
        detector.setFrameListener(() -> hintView.setText("请保持不动"));
        detector.setMotionListener(() -> hintView.setText("请不要晃动头部"));
        detector.setPositionListener(this::nextAction);
        detector.setActionPassedListener(this::nextAction);
        detector.setNoFaceListener(() -> finishWithFailure("未检测到人脸"));
        detector.setLiveFailListener(() -> finishWithFailure("活体检测失败"));
        detector.setActionTimeoutListener(() -> finishWithFailure("动作超时"));
        // On failure the surface callback is never added, so the camera is never opened.
        if (detector.init(StoragePath.getPath(), handler) != 0) {
            finishWithFailure("模型加载失败");
            return;
        }
        surfaceView.getHolder().addCallback(this);
    }

    /** 位置通过或动作通过后进入下一个动作，全部完成则成功 */
    private void nextAction() {
        handler.removeCallbacks(actionTimeout);
        // With two actions, the third call lands here, after the position and both actions have
        // passed; with no actions, passing the position alone succeeds.
        if (++actionIndex >= actions.length) {
            Bundle result = result("0", "检测成功");
            result.putString("passImgPath", detector.getPassImgPath());
            result.putString("passFace", detector.getPassCutImgPath());
            if (bizData != null) {
                result.putString("data", bizData);
            }
            finishWith(result);
            return;
        }
        // The trim allows "1, 7"; a code outside the switch below still starts the detector but
        // leaves the old hint showing.
        int action = Integer.parseInt(actions[actionIndex].trim());
        detector.resetForAction(action);
        switch (action) {
            case 1:
                hintView.setText("请摇头");
                break;
            case 2:
                hintView.setText("请点头");
                break;
            case 7:
                hintView.setText("请张嘴");
                break;
            case 9:
                hintView.setText("请眨眼");
                break;
        }
        if (singleActionMillis > 0) {
            handler.postDelayed(actionTimeout, singleActionMillis);
        }
    }

    private Bundle result(String code, String msg) {
        Bundle result = new Bundle();
        result.putString("code", code);
        result.putString("msg", msg);
        return result;
    }

    private void finishWithFailure(String msg) {
        finishWith(result("1", msg));
    }

    private void finishWith(Bundle result) {
        // Only the first outcome is kept, for example when a timeout and a pass arrive close
        // together.
        if (isFinishing()) {
            return;
        }
        handler.removeCallbacks(actionTimeout);
        // Failures also use RESULT_OK; the "code" string, "0" or "1", tells the outcomes apart.
        setResult(RESULT_OK, new Intent().putExtra("result", result));
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!CameraHelper.openCamera(this, holder)) {
            finishWithFailure("打开摄像头失败");
            return;
        }
        CameraHelper.startPreview(previewCallback, autoFocusCallback, handler);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is released here and again in onDestroy, whichever runs first.
        CameraHelper.releaseCamera();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(actionTimeout);
        CameraHelper.releaseCamera();
        super.onDestroy();
    }
}
