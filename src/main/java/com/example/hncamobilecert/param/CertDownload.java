/*
 * Request holder with five string fields and no getters. Its setters return this, so calls chain,
 * for example new CertDownload().setP10(a).setDoubleP10(b). Fields not set stay null.
 */
package com.example.hncamobilecert.param;

/**
 * 证书下载请求：申请信息与 P10。
 */
public class CertDownload {
    private String pass;
    private String devName;
    private String keyId;
    private String p10;
    private String doubleP10;

    public CertDownload setPass(String pass) {
        this.pass = pass;
        return this;
    }

    public CertDownload setDevName(String devName) {
        this.devName = devName;
        return this;
    }

    public CertDownload setKeyId(String keyId) {
        this.keyId = keyId;
        return this;
    }

    public CertDownload setP10(String p10) {
        this.p10 = p10;
        return this;
    }

    public CertDownload setDoubleP10(String doubleP10) {
        this.doubleP10 = doubleP10;
        return this;
    }
}
