/*
 * Two-way callback that IntallCert's CreateP10 and InstallCert report through.
 */
package com.example.hncamobilecert;

/**
 * 结果回调：key 为提示信息，value 为数据。
 */
public interface Listener {
    void onSuccess(String key, String value);

    void onError(String key, String value);
}
