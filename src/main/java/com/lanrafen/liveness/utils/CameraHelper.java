/*
 * Manages one static Camera for the detection screen. openCamera chooses and opens a device and
 * sets the display rotation. startPreview picks preview and picture sizes, feeds frames into a
 * single reusable buffer and schedules the first autofocus. stopPreview and releaseCamera tear it
 * down. State lives in static fields (camera, preview size, format, orientation) that other
 * classes read, and AutoFocusTask reads camera directly. Call order is openCamera, then
 * startPreview, then stopPreview or releaseCamera; startPreview only logs and returns when no
 * camera is open.
 */
package com.lanrafen.liveness.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class CameraHelper {

    /**
     * A width and height pair that parseSupportedSizes collects for every listed size whose width
     * is exactly 640.
     */
    public final static class CameraSize {
        int width;//相机宽
        int height;//相机高
    }

    /**
     * Set in openCamera to the first three characters of the model on one manufacturer only; it
     * otherwise stays null and keeps its value across calls.
     */
    private static String huaweiModelPrefix;
    static Camera camera;//当前的相机对象
    /**
     * Checked by AutoFocusTask before each focus request; resumeAutoFocus clears it.
     */
    private static boolean autoFocusPaused;

    /**
     * First written by parseSupportedSizes, then overwritten in startPreview with the size the
     * camera actually accepted.
     */
    public static int previewWidth;//相机宽
    public static int previewHeight;//相机高
    public static int previewFormat;
    /**
     * The degrees value last passed to setDisplayOrientation, always in the range 0 to 359.
     */
    public static int displayOrientation;

    /**
     * Parses a "WxH,WxH,..." list and keeps the entry whose width is closest to 640; on ties the
     * first entry wins because the comparison is strict. Example: for
     * "1280x720,800x600,640x360,640x480" the diffs are 640, 160, 0 and 0, so the best size is
     * 640x360. Both 640-wide entries are collected, so the second loop then raises the height to
     * 480. Because minDiff starts at 1000, a list whose widths are all 1000 or more away from 640
     * leaves both values at 0. A malformed entry throws, and startPreview does not catch it.
     */
    private static void parseSupportedSizes(String param) {
        String[] sizeStrings = param.split(",");
        int minDiff = 1000;
        int bestWidth = 0;
        int bestHeight = 0;
        List<CameraSize> cameraSizes = new ArrayList<>();
        for (int i = 0; i < sizeStrings.length; i++) {
            String[] wh = sizeStrings[i].split("x");
            // Only the width is compared with 640; the height follows from whichever entry is
            // chosen.
            int diff = Math.abs(Integer.parseInt(wh[0]) - 640);
            if (minDiff > diff) {
                minDiff = diff;
                bestWidth = Integer.parseInt(wh[0]);
                bestHeight = Integer.parseInt(wh[1]);
            }

            if (diff == 0) {
                CameraSize cameraSize = new CameraSize();
                cameraSize.width = Integer.parseInt(wh[0]);
                cameraSize.height = Integer.parseInt(wh[1]);
                cameraSizes.add(cameraSize);
            }
        }
        previewWidth = bestWidth;
        previewHeight = bestHeight;
        int size = cameraSizes.size();
        // Among the sizes exactly 640 wide, a height of 480 is preferred whatever its position in
        // the list.
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                if (480 == cameraSizes.get(i).height) {
                    previewHeight = 480;
                }
            }
        }
    }

    /**
     * 打开系统相机
     *
     * @param context Activity对象
     * @param surfaceHolder surface对象
     *
     * @return boolean
     */
    public static boolean openCamera(Context context, SurfaceHolder surfaceHolder) {
        LogUtil.logError("打开摄像头");
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCounter = Camera.getNumberOfCameras();//获取摄像头的个数
        try {
            for (int cameraIndex = 0; cameraIndex < cameraCounter; cameraIndex++) {
                Camera.getCameraInfo(cameraIndex, cameraInfo);
                // The first front-facing camera is opened and ends the search. A camera that is
                // not front-facing is used only on a listed model or a device without a front
                // camera. In that case the first back camera by index is taken even if a front
                // camera comes later in the list.
                if (Camera.CameraInfo.CAMERA_FACING_FRONT != cameraInfo.facing) {
                    if (Build.MODEL.length() > 3 && Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
                        huaweiModelPrefix = Build.MODEL.substring(0, 3);
                    }
                    // Spaces are removed for the case-insensitive model comparisons below, while
                    // the "ATH" entries are compared against the raw Build.MODEL.
                    String model = Build.MODEL.replaceAll(" ", "");
                    // True only for one manufacturer when the space-free model equals "oppon1"
                    // ignoring case; the length test is already implied by that match.
                    boolean oppoIsN1 = (model.length() >= 6)
                            && Build.MANUFACTURER.equalsIgnoreCase("oppo")
                            && model.equalsIgnoreCase("oppon1");
                    // Models in this list, and devices that report no front camera, fall back to
                    // the back camera.
                    if (model.equalsIgnoreCase("MIX")
                            || model.equalsIgnoreCase("MIX2")
                            || !hasFrontCamera()
                            || oppoIsN1
                            || model.equalsIgnoreCase("OPPON3")
                            || model.equalsIgnoreCase("OPPON5207")
                            || model.equalsIgnoreCase("OPPON5209")
                            || model.equalsIgnoreCase("OPPON5117")
                            || Build.MODEL.equals("ATH-TL00")
                            || Build.MODEL.equals("ATH-UL00")
                            || Build.MODEL.equals("ATH-AL00")
                            || Build.MODEL.equals("ATH AL00")
                            || "ATH".equals(huaweiModelPrefix)
                            || Build.MODEL.equals("N1T")
                            || Build.MODEL.equals("20151129Q")
                            || (hasFrontCamera() == false && hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK))
                    ) {
                        LogUtil.logError("设置后置摄像头");
                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            try {
                                // For these two models camera id 1 is opened instead of the
                                // current loop index.
                                if (
                                        model.equalsIgnoreCase("MIX")
                                        || model.equalsIgnoreCase("MIX2")
                                ) {
                                    LogUtil.logError("打开摄像头后1");
                                    camera = Camera.open(1);
                                } else {
                                    LogUtil.logError("打开摄像头后," + cameraIndex);
                                    camera = Camera.open(cameraIndex);
                                }
                                if (camera == null) {
                                    LogUtil.logError("打开摄像头mCamera=null");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtil.logError("打开摄像头异常2," + e.getMessage());
                            }
                            // The search ends after the first back-camera attempt even if
                            // Camera.open threw, and a failed attempt leads to a false return
                            // below.
                            break;
                        }
                    }
                    // Cameras that are not front-facing and not chosen by the fallback rule are
                    // skipped.
                    continue;
                }
                try {
                    LogUtil.logError("打开摄像头," + cameraIndex);
                    camera = Camera.open(cameraIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.logError("打开摄像头异常1," + e.getMessage());
                }
                // The search ends after the front-camera attempt whether or not the open
                // succeeded.
                break;
            }

            if (camera != null && surfaceHolder != null) {
                try {
                    camera.setPreviewDisplay(surfaceHolder);
                    // context must be an Activity; any other type throws a ClassCastException, and
                    // the outer catch then releases the camera and returns false.
                    int displayRotation = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation();
                    int degrees = 0;
                    switch (displayRotation) {
                        case Surface.ROTATION_0:
                            degrees = 0;
                            break;
                        case Surface.ROTATION_90:
                            degrees = 90;
                            break;
                        case Surface.ROTATION_180:
                            degrees = 180;
                            break;
                        case Surface.ROTATION_270:
                            degrees = 270;
                            break;
                    }

                    // The front preview is mirrored, so its rotation is negated after adding the
                    // display angle. For a front sensor at 270 and ROTATION_0, (270+0)%360 = 270,
                    // then (360-270)%360 = 90. For a back sensor at 90 and ROTATION_90, the result
                    // is (90-90+360)%360 = 0.
                    int result;
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        result = (cameraInfo.orientation + degrees) % 360;
                        result = (360 - result) % 360;
                    } else {
                        result = (cameraInfo.orientation - degrees + 360) % 360;
                    }
                    camera.setDisplayOrientation(result);
                    displayOrientation = result;
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    LogUtil.logError("打开摄像头异常3," + e.getMessage());
                    // A failed setPreviewDisplay releases the camera so it is not left open
                    // without a surface.
                    CameraHelper.releaseCamera();
                }
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logError("打开摄像头异常4," + e.getMessage());
            CameraHelper.releaseCamera();
        }
        return false;
    }

    public static void stopPreview() {
        if (camera == null) return;
        camera.stopPreview();
    }

    /**
     * 释放系统相机
     */
    public static void releaseCamera() {
        // The null check makes repeated calls harmless. Callbacks are cleared before release so no
        // frame arrives afterwards; if any step throws, camera stays non-null.
        if (camera == null) return;
        try {
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
            camera.setErrorCallback(null);
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        } catch (Exception e) {
            LogUtil.logError("停止摄像头异常," + e.getMessage());
        }
    }

    /**
     * @param previewCallback  画面回调
     * @param myAutoFocusCallback 聚焦回调
     * @param handler 处理类
     */
    public static void startPreview(Camera.PreviewCallback previewCallback,
                             Camera.AutoFocusCallback myAutoFocusCallback,
                             Handler handler) {
        if (camera == null) {
            LogUtil.logError("开始预览mCamera=null");
            return;
        }
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            // When the parameter string is missing, the sizes left over from an earlier call, or
            // 0, are passed to setPreviewSize.
            String previewSizeValueString = params.get("preview-size-values");
            if (StringUtil.isNotEmpty(previewSizeValueString)) {
                parseSupportedSizes(previewSizeValueString);
            }

            params.setPreviewSize(previewWidth, previewHeight);
            // Picture sizes are parsed with the same rule and overwrite previewWidth and
            // previewHeight. This is why both values are read back from the camera after
            // setParameters.
            String pictureSizeValueString = params.get("picture-size-values");
            if (StringUtil.isNotEmpty(pictureSizeValueString)) {
                parseSupportedSizes(pictureSizeValueString);
            }
            params.setPictureSize(previewWidth, previewHeight);
            camera.setParameters(params);
        }

        // The format is read after setParameters, so it reflects what the camera applied.
        previewFormat = camera.getParameters().getPreviewFormat();

        Camera.Size size = camera.getParameters().getPreviewSize();
        // 以相机实际的预览尺寸为准：解析图片尺寸时会改写这两个值
        previewWidth = size.width;
        previewHeight = size.height;
        // At 1.5 bytes per pixel the buffer fits one 12-bit YUV frame; for 640x480 that is 460800
        // bytes. Only one buffer is added, so the preview callback has to hand it back with
        // addCallbackBuffer or frame delivery stops.
        byte[] buffer = new byte[((int) (size.height * size.width * 1.5D))];
        camera.addCallbackBuffer(buffer);
        camera.setPreviewCallbackWithBuffer(previewCallback);
        camera.startPreview();
        // The first autofocus runs 3 seconds after the preview starts, on the given handler.
        handler.postDelayed(new AutoFocusTask(myAutoFocusCallback), 3000L);
        LogUtil.logError("开始预览设置完毕");
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static boolean hasCameraFacing(int cameraFacing) {
        // Below Gingerbread camera facing cannot be queried, so every facing reports false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) return false;
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraFacing == cameraInfo.facing) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans all cameras on each call; openCamera may call it several times per loop pass.
     */
    private static boolean hasFrontCamera() {
        return hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static boolean isAutoFocusPaused() {
        return autoFocusPaused;
    }

    public static void resumeAutoFocus() {
        autoFocusPaused = false;
    }
}
