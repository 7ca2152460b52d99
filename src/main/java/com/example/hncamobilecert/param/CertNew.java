/*
 * Read-only holder: its three fields start as empty strings and have no setters, so they stay
 * empty.
 */
package com.example.hncamobilecert.param;

/**
 * 新制证书的申请信息。
 */
public class CertNew {
    private String pass = "";
    private String devName = "";
    private String keyId = "";

    public String getPass() {
        return pass;
    }

    public String getDevName() {
        return devName;
    }

    public String getKeyId() {
        return keyId;
    }
}
