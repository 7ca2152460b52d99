/*
 * Stand-in for the uni-app runtime's JS callback, which is not served by any registry:
 * invoke hands a result back to the JS page that called the module.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
