/*
 * Holds a key pair as a version number, a 32-byte private key and the public point's 32-byte X and
 * Y coordinates. It reads and writes them in one 100-byte layout: version at offset 0, private key
 * at 4, X at 36 and Y at 68. The byte constructor and toBytes use the same offsets.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

    public   class  EccKeyPair {
        private  int version;
        private  byte[] privateKey;
        private  byte[] pointX;
        private byte[] pointY;

    /**
     * ECC 结构体的构造函数。
     */
    EccKeyPair() {
    }
    EccKeyPair(byte[] data) throws Exception{
        // Only the first 100 bytes are read and any extra bytes are ignored. A shorter array
        // throws, and a null array throws NullPointerException.
        if (data.length < 100) {
            throw new Exception("EccKeyPair data length too small");
        }
        byte[] version_bytes = new byte[4];
        byte[] private_key = new byte[32];
        byte[] public_key_x = new byte[32];
        byte[] public_key_y = new byte[32];

        System.arraycopy(data, 0, version_bytes, 0, 4);
        System.arraycopy(data, 4, private_key, 0, 32);
        System.arraycopy(data, 36, public_key_x, 0, 32);
        System.arraycopy(data, 36 + 32, public_key_y, 0, 32);

        setVersion(BusinessLocalPublicUtils.byteToInt(version_bytes));
        setPrivateKey(private_key);
        setPointX(public_key_x);
        setPointY(public_key_y);
    }
    /**
     * 设置ECC公私钥对的版本号。
     */
        public void setVersion(int version) {
            this.version = version;
        }

    /**
     * 设置ECC私钥。
     * @param privateKey ECC私钥。
     */
            public void setPrivateKey(byte[] privateKey) {
                this.privateKey = privateKey;
            }
    public byte[] getPrivateKey() {
        return privateKey;
    }
    /**
     * The returned point holds this pair's own X and Y arrays, not copies, so changing its
     * coordinates changes this pair too.
     */
    public EccPoint getPoint() {
        EccPoint  eccPoint=new EccPoint();
        eccPoint.setX(pointX);//公钥X
        eccPoint.setY(pointY);//公钥Y
        return eccPoint;
    }
    /**
     * 设置ECC公钥X坐标。
     * @param pointX ECC公钥X坐标。
     */
    public void setPointX( byte[] pointX) {
        this.pointX = pointX;
    }
    /**
     * 设置ECC公钥Y坐标。
     * @param pointY ECC公钥Y坐标。
     */
    public void setPointY(byte[] pointY) {
        this.pointY = pointY;
    }
    /**
     * 将结构体转为字节。
     * @return 值的字节数组。
     */
    public byte[] toBytes() {
        // Every field must be set and each array must hold at least 32 bytes, or arraycopy throws.
        // Bytes past the first 32 of an array are dropped.
        byte[] data = new byte[100];
        System.arraycopy(BusinessLocalPublicUtils.intToBytes(version), 0, data, 0, 4);
        System.arraycopy(this.privateKey, 0, data, 4, 32);
        System.arraycopy(this.pointX, 0, data, 4 + 32, 32);
        System.arraycopy(this.pointY, 0, data, 4 + 32*2, 32);
        return data;
    }
    }
