/*
 * Bridges a Weex JavaScript call to the native liveness screen and reports the outcome back
 * through a JS callback. detect copies the request fields from the JSON content into a Bundle
 * under the "liveness" extra and starts LivenessMainActivity for a result. It also stores the
 * callback in mJsCallback. When the host forwards the activity result to onActivityResult, that
 * stored callback is invoked once with JSON built from the returned "result" bundle. detect must
 * therefore run before any result arrives, or mJsCallback is still null when it is used.
 */
package com.lanrafen.liveness.uniapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrafen.liveness.LivenessMainActivity;
import com.lanrafen.liveness.utils.LogUtil;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

public class LivenessWXModule extends WXSDKEngine.DestroyableModule {
    /**
     * Set on every detect call and read in onActivityResult, so a second detect before the first
     * result returns replaces the earlier caller, and only the newest one is answered.
     */
    private JSCallback mJsCallback;
    /**
     * Keys read from the incoming content object; the Bundle written in detect uses the same
     * strings as literals, so changing one of these fields alone does not rename the Bundle key.
     */
    public String CONTENT = "content";
    public String ACTIONS= "actions";
    public String ACTIONSNUM = "actionsNum";
    public String SINGLEACTIONDETECTTIME = "singleActionDectTime";
    public String BIZ_DATA= "bizData";

    /**
     * WX bridge method。
     *
     * @param content content from weex
     * @param callback callback to weex
     */
    @JSMethod(uiThread = true)
    public void detect(JSONObject content, JSCallback callback) {
        Context context = mWXSDKInstance.getContext();
        // With no Activity there is nothing to call startActivityForResult on, so the request is
        // dropped and the callback is never invoked.
        if (!(context instanceof Activity)) {
            return;
        }
        mJsCallback = callback;
        LogUtil.logError("content: " + content.getString(CONTENT));
        String actions = content.getString(ACTIONS);
        String actionsNum = content.getString(ACTIONSNUM);
        String singleActionDectTime = content.getString(SINGLEACTIONDETECTTIME);
        JSONObject bizData = content.getJSONObject(BIZ_DATA);

        Intent intent = new Intent(mWXSDKInstance.getContext(), LivenessMainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("actions", actions);
        bundle.putString("actionsNum", actionsNum);
        // Optional values are put only when present, so the activity sees them as absent rather
        // than empty; bizData travels as a JSON string, not as an object.
        if (singleActionDectTime != null && singleActionDectTime.length() > 0) {
            bundle.putString("singleActionDectTime", singleActionDectTime);
        }
        if (bizData != null && !bizData.isEmpty()) {
            bundle.putString("bizData", bizData.toJSONString());
        }
        bundle.putString("appType", "UNIAPP");//uniapp
        //初始化人脸识别信息
        intent.putExtra("liveness", bundle);
        ((Activity)mWXSDKInstance.getContext()).startActivityForResult(intent, START_LIVE_DETECT);
    }

    @Override
    public void destroy() {

    }

    /**
     * 活体检测结果反馈给UNIAPP
     * @param requestCode   请求code
     * @param resultCode    结果code
     * @param data  回调内容
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored here.
        if (requestCode == START_LIVE_DETECT) {
            // Any non-OK result, including a user cancel, is reported as code "-1". An OK result
            // with null data invokes nothing at all.
            if (resultCode != Activity.RESULT_OK) {
                JSONObject json = new JSONObject();
                json.put("code", "-1");
                json.put("msg", "失败");
                mJsCallback.invoke(json);
            } else if (data != null) {
                Bundle result = data.getBundleExtra("result");
                String code = result.getString("code");
                String resultMsg = result.getString("msg");
                String passImgPath = result.getString("passImgPath");
                String passFace = result.getString("passFace");
                String bizData = result.getString("data");
                LogUtil.logError("code: " + code + " msg: " + resultMsg);

                JSONObject json = new JSONObject();
                json.put("code", code);
                json.put("msg", resultMsg);
                json.put("passImgPath", passImgPath);
                json.put("passFace", passFace);
                // The "data" string is parsed back into JSON for the caller; if parsing fails the
                // field is left out, but the rest of the response is still sent.
                if (null != bizData) {
                    try {
                        json.put("data", JSON.parse(bizData));
                    } catch (Exception e) {
                    }
                }
                mJsCallback.invoke(json);
            }
        }
    }

    /**
     * Request code that ties the startActivityForResult call in detect to the check in
     * onActivityResult.
     */
    @SuppressWarnings("all")
    private static final int START_LIVE_DETECT = 99;

    private static final String TAG = "SDK";

}
