/*
 * Holds the four byte arrays of an SM2 ciphertext. Each setter keeps the array it is given rather
 * than a copy, so later changes to that array show through the getter.
 */
package com.example.hncamobilecert.param;

/**
 * SM2 密文：X、Y 坐标，杂凑值，密文。
 */
public class ECCCipherBlob {
    private byte[] xCoordinate;
    private byte[] yCoordinate;
    private byte[] hash;
    private byte[] cipher;

    public byte[] getXCoordinate() {
        return xCoordinate;
    }

    public void setXCoordinate(byte[] xCoordinate) {
        this.xCoordinate = xCoordinate;
    }

    public byte[] getYCoordinate() {
        return yCoordinate;
    }

    public void setYCoordinate(byte[] yCoordinate) {
        this.yCoordinate = yCoordinate;
    }

    public byte[] getHash() {
        return hash;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    public byte[] getCipher() {
        return cipher;
    }

    public void setCipher(byte[] cipher) {
        this.cipher = cipher;
    }
}
