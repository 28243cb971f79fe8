// Stand-in for the uni-app runtime's Weex callback to JS (host program).
package com.taobao.weex.bridge;

/**
 * Weex's JSCallback also declares invokeAndKeepAlive, which this one lacks.
 */
public interface JSCallback {
    void invoke(Object data);
}
