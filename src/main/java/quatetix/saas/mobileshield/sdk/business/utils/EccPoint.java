/*
 * Holds an elliptic-curve point as two byte arrays and converts it to and from 64 bytes, with X in
 * bytes 0-31 and Y in bytes 32-63.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

public class EccPoint {
    private byte[] x;
    private byte[] y;
    /**
     * ECC 椭圆曲线点的构造函数。
     */
    EccPoint() {

    }
    EccPoint(byte[] data) throws Exception {
        // Input longer than 64 bytes is accepted, and only its first 64 bytes are used.
        if (data.length < 64){
            throw new Exception("EccPoint data length too small");
        }
        byte[] x_temp = new byte[32];
        byte[] y_temp = new byte[32];

        System.arraycopy(data, 0, x_temp, 0, 32);
        System.arraycopy(data, 32, y_temp, 0, 32);
        setX(x_temp);
        setY(y_temp);
    }

    /**
     * 设置椭圆曲线点的X坐标。
     * @param x X坐标。
     */

    public void setX(byte[] x) {
            this.x = x;
    }
    public byte[]  getX() {
        return x;
    }
    /**
     * 设置椭圆曲线点的Y坐标。
     * @param y Y坐标。
     */
    public void setY(byte[] y) {
        this.y = y;
    }
    public byte[]  getY() {
        return y;
    }
    /**
     * 将椭圆曲线点转为字节。
     * @return 值的字节数组。
     */
    public byte[] toBytes() {
        // Both coordinates must be set and at least 32 bytes long, or arraycopy throws.
        byte[] data=new byte[64];
        System.arraycopy(this.x,0,data,0,32);
        System.arraycopy(this.y,0,data,32,32);
        return data;
    }
}
