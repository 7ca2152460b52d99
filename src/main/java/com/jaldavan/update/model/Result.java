package com.jaldavan.update.model;

/**
 * What a module method hands to its JS callback: code is "success" or "error", s the key and
 * s1 the value the certificate library answered.
 */
public class Result {
    private String code;
    private String s;
    private String s1;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getS() {
        return s;
    }

    public void setS(String s) {
        this.s = s;
    }

    public String getS1() {
        return s1;
    }

    public void setS1(String s1) {
        this.s1 = s1;
    }
}
