/*
 * Holder of block-cipher settings; only the IV can be read back, while padding type and feedback
 * length can only be set.
 */
package com.example.hncamobilecert.param;

/**
 * 分组密码参数：IV、填充方式、反馈位长。
 */
public class BlockCipherParam {
    private byte[] iv;
    private int paddingType;
    private int feedBitLen;

    public byte[] getIV() {
        return iv;
    }

    public void setIV(byte[] iv) {
        this.iv = iv;
    }

    public void setPaddingType(int paddingType) {
        this.paddingType = paddingType;
    }

    public void setFeedBitLen(int feedBitLen) {
        this.feedBitLen = feedBitLen;
    }
}
