// Stand-in for the uni-app runtime's Weex engine (host program, served by no registry):
// only the module base class that LivenessWXModule extends.
package com.taobao.weex;

import android.content.Intent;

public class WXSDKEngine {

    /**
     * In Weex, DestroyableModule extends WXModule, which holds mWXSDKInstance and further
     * lifecycle hooks. Here it extends nothing.
     */
    public abstract static class DestroyableModule {
        // Set by the host when it creates the module.
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }
    }
}
