/*
 * Empty subclass whose behavior comes entirely from the inherited AbsWXCallbackActivity.
 */
package uni.UNIF70F364.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
