/*
 * Tests the uni-app module without a running app: a WXSDKInstance around a plain context acts as
 * the host, and received collects the callback's arguments in call order. It checks how detect
 * turns the JSON content into the screen's bundle and how onActivityResult turns the screen's
 * result into the callback's JSON.
 */
package com.lanrafen.liveness.uniapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrafen.liveness.LivenessMainActivity;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LivenessWXModuleTest {
    private final List<Object> received = new ArrayList<>();

    private LivenessWXModule module(android.content.Context context) {
        LivenessWXModule module = new LivenessWXModule();
        // The module starts the screen through this instance's context, so the context passed in
        // decides whether an activity is available.
        module.mWXSDKInstance = new WXSDKInstance(context);
        return module;
    }

    private static JSONObject content() {
        // bizData is a JSON object here but must reach the screen as its JSON text.
        return JSON.parseObject("{\"content\":\"c\",\"actions\":\"1,7\",\"actionsNum\":\"2\",\"singleActionDectTime\":\"8\",\"bizData\":{\"id\":5}}");
    }

    @Test
    public void detectStartsTheScreenWithTheBundleOnlyFromAnActivity() {
        Application app = RuntimeEnvironment.getApplication();
        module(app).detect(content(), received::add);
        // From an application context, no screen is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        module(host).detect(content(), received::add);

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The screen is started for a result with request code 99, the same code the results test
        // passes back.
        assertEquals(99, started.requestCode);
        assertEquals(LivenessMainActivity.class.getName(), started.intent.getComponent().getClassName());
        Bundle bundle = started.intent.getBundleExtra("liveness");
        assertEquals("1,7", bundle.getString("actions"));
        assertEquals("2", bundle.getString("actionsNum"));
        assertEquals("8", bundle.getString("singleActionDectTime"));
        assertEquals("{\"id\":5}", bundle.getString("bizData"));
        // The module adds appType itself; the content has no such key.
        assertEquals("UNIAPP", bundle.getString("appType"));
    }

    @Test
    public void resultsReachTheCallback() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LivenessWXModule module = module(host);
        module.detect(content(), received::add);

        Bundle result = new Bundle();
        result.putString("code", "0");
        result.putString("msg", "检测成功");
        result.putString("passImgPath", "/p.jpg");
        result.putString("passFace", "/f.jpg");
        result.putString("data", "{\"id\":5}");
        module.onActivityResult(99, Activity.RESULT_OK, new Intent().putExtra("result", result));
        module.onActivityResult(99, Activity.RESULT_CANCELED, null);

        // The data string comes back as a JSON object, and the other result strings pass through
        // under the same keys.
        assertEquals(JSON.parseObject("{\"code\":\"0\",\"msg\":\"检测成功\",\"passImgPath\":\"/p.jpg\",\"passFace\":\"/f.jpg\",\"data\":{\"id\":5}}"),
                received.get(0));
        // A cancelled run with no intent still reaches the callback, as code "-1" and msg "失败".
        assertEquals(JSON.parseObject("{\"code\":\"-1\",\"msg\":\"失败\"}"), received.get(1));
    }
}
