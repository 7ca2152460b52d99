/*
 * Bean of ten string fields, each null until set. Every setter returns this so a filler can chain
 * the calls, for example new CertInfo().setIssuer(i).setUser(u). The getters return the stored
 * strings unchanged.
 */
package com.example.hncamobilecert.param;

/**
 * 证书信息，GetCertInfo(CertInfoType_all) 填写。
 */
public class CertInfo {
    private String country;
    private String from;
    private String hashAlg;
    private String issuer;
    private String pubKey;
    /**
     * The name is used as spelled here, and its getter and setter follow that spelling, so
     * anything that maps fields by name must use seriealNum.
     */
    private String seriealNum;
    private String signAlg;
    private String to;
    private String user;
    private String version;

    public String getCountry() {
        return country;
    }

    public CertInfo setCountry(String country) {
        this.country = country;
        return this;
    }

    public String getFrom() {
        return from;
    }

    public CertInfo setFrom(String from) {
        this.from = from;
        return this;
    }

    public String getHashAlg() {
        return hashAlg;
    }

    public CertInfo setHashAlg(String hashAlg) {
        this.hashAlg = hashAlg;
        return this;
    }

    public String getIssuer() {
        return issuer;
    }

    public CertInfo setIssuer(String issuer) {
        this.issuer = issuer;
        return this;
    }

    public String getPubKey() {
        return pubKey;
    }

    public CertInfo setPubKey(String pubKey) {
        this.pubKey = pubKey;
        return this;
    }

    public String getSeriealNum() {
        return seriealNum;
    }

    public CertInfo setSeriealNum(String seriealNum) {
        this.seriealNum = seriealNum;
        return this;
    }

    public String getSignAlg() {
        return signAlg;
    }

    public CertInfo setSignAlg(String signAlg) {
        this.signAlg = signAlg;
        return this;
    }

    public String getTo() {
        return to;
    }

    public CertInfo setTo(String to) {
        this.to = to;
        return this;
    }

    public String getUser() {
        return user;
    }

    public CertInfo setUser(String user) {
        this.user = user;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public CertInfo setVersion(String version) {
        this.version = version;
        return this;
    }
}
