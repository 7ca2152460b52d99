/*
 * Builds a 68-byte public key record: a 4-byte version from BusinessLocalPublicUtils.intToBytes,
 * then X in bytes 4-35 and Y in bytes 36-67.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

public class EccPublicKey {
    private int version;
    private byte[] x;
    private byte[] y;

    EccPublicKey() {
    }
    /**
     * 设置版本号。
     * @param version 版本号。
     */
    public void setVersion(int version) {
        this.version = version;
    }
    /**
     * 设置X坐标。
     * @param x X坐标。
     */
    public void setX(byte[] x) {
        this.x = x;
    }
    /**
     * 将公钥转为字节。
     * @return 值的字节数组。
     */
    public byte[] toBytes() {
        // The version is 0 when never set, but X and Y must both be set with at least 32 bytes
        // each, or arraycopy throws.
        byte[] data = new byte[68];
        System.arraycopy(BusinessLocalPublicUtils.intToBytes(version), 0, data, 0, 4);
        System.arraycopy(this.x, 0, data, 4, 32);
        System.arraycopy(this.y, 0, data, 4 + 32, 32);
        return data;
    }
    /**
     * 设置Y坐标。
     * @param y Y坐标。
     */
    public void setY(byte[] y) {
        this.y = y;
    }
}
