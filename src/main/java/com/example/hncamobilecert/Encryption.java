/*
 * Builds and opens digital envelopes that carry data encrypted under a random SM4 session key,
 * with that key wrapped by SM2, all encoded as ASN.1 DER and then Base64. To encrypt,
 * SM2Encryption pads the plaintext, has the BusinessModel wrap the key under the recipient
 * certificate and SM4-CBC encrypt the data, and splits the wrapped key into instance fields
 * through readFromByteArray. GMEncodeToP7envelopedEX then reads those fields to assemble the
 * envelope. SM2Decrypt reverses this: GMP7envelopedAnalysisEX fills the holder objects the caller
 * passes in, then the module unwraps the key and decrypts. ParsingPrivateKey uses ParseEncKey to
 * load a separate encrypted-key structure into other fields, which its decData callback reads
 * later, so one instance carries state from one step to the next.
 */
package com.example.hncamobilecert;

import android.util.Base64;
import android.util.Log;

import com.example.hncamobilecert.param.BlockCipherParam;
import com.example.hncamobilecert.param.ECCCipherBlob;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.StringUtils;
import org.spongycastle.asn1.ASN1BitString;
import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1Set;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.jcajce.provider.asymmetric.x509.CertificateFactory;
import org.spongycastle.util.BigIntegers;
import org.spongycastle.util.Properties;

import quatetix.saas.mobileshield.sdk.business.define.BusinessModel;
import quatetix.saas.mobileshield.sdk.business.listener.BaseListener;
import quatetix.saas.mobileshield.sdk.business.sync.define.SyncBusinessModel;

public class Encryption {

    private static final String TAG = "Encryption";
    /**
     * System property key that SpongyCastle checks before it accepts ASN.1 INTEGERs with redundant
     * leading bytes. GMP7envelopedAnalysisEX turns it on only for the current thread.
     */
    private static final String ALLOW_UNSAFE_INTEGER = "org.spongycastle.asn1.allow_unsafe_integer";

    /**
     * Set by readFromByteArray (readFromByteArray2 replaces only mCipher) and read by
     * GMEncodeToP7envelopedEX. They must hold the current wrapped key before the envelope is
     * encoded.
     */
    private byte[] mXCoordinate, mYCoordinate, mHASH, mCipher;
    /**
     * Filled by ParseEncKey and read by ParsingPrivateKey, partly inside the decData callback.
     * They keep the values of the most recent parse until the next one.
     */
    private byte[] X_buf, Y_buf, Hash_buf, cipher_buf, EncryptedPriKey_buf;
    /**
     * Set by ParseEncKey to "SM4" or "SM1", depending on the algorithm OID it finds.
     */
    private String symAlg="";
    private byte[] testen;

    /**
     * 数字信封加密
     * @param cert 用于加密的证书
     * @param plainText 需要加密的明文数据
     * @param module 模块
     * @param listener 回调
     */
    public void SM2Encryption(String cert, byte[] plainText, final BusinessModel module, final Listener listener) {
        try {
            // 检测证书
            if (StringUtils.isEmpty(cert)) {
                Log.d(TAG, "GMSM2EncryptEnvelop :用于加密的证书为空");
            }

            // 检测原文
            if (plainText.length <= 0) {
                Log.d(TAG, "GMSM2EncryptEnvelop :待加密数据为空");
            }

            // 获取证书
            byte[] Baseca = Base64.decode(cert, Base64.NO_WRAP);
            ByteArrayInputStream bais = new ByteArrayInputStream(Baseca);
            BufferedInputStream bis = new BufferedInputStream(bais);
            // A certificate string that decodes to no bytes skips encryption entirely and goes
            // straight to onError.
            if (bis.available() > 0) {
                CertificateFactory cf = new CertificateFactory();
                // The decoded bytes may hold several certificates. The last one in the list is
                // used as the recipient, and its issuer DN and serial number identify it in the
                // RecipientInfo.
                List certList = (List) cf.engineGenerateCertificates(bis);
                X509Certificate x509Cert = (X509Certificate) certList.get(certList.size() - 1);
                String issuerName = x509Cert.getIssuerDN().toString();
                String certSN = x509Cert.getSerialNumber().toString(16);

                // SM4加密
                // 1、填充
                if (plainText.length >= 0) {
                    int blockSize = 16;
                    // Type 1 appends PKCS#7 padding. For example, a 20-byte plaintext gains 12
                    // bytes of 0x0C and becomes 32 bytes, and a 16-byte plaintext gains a whole
                    // block of 0x10.
                    byte[] pad = padding(plainText, 1, blockSize);
                    // 2、加密
                    // 随机生成会话密钥
                    byte[] SM4Key = new byte[blockSize];
                    SecureRandom random = new SecureRandom();
                    random.nextBytes(SM4Key);
                    byte[] SM2Enky = module.SM2CertEncrypt(SM4Key, Baseca);

                    // 生成iv
                    byte[] randomIv = new byte[blockSize];
                    SecureRandom ivRandom = new SecureRandom();
                    ivRandom.nextBytes(randomIv);

                    // 组成iv
                    byte[] envelopeIv = new byte[2 * blockSize];
                    for (int i = 0; i < blockSize; i++) {
                        envelopeIv[i] = randomIv[i];
                        envelopeIv[i + blockSize] = 0;
                    }

                    // 数据加密
                    byte[] SM4Enmsg = module.SM4SymEnDecrypt(SyncBusinessModel.EncryptMode, SyncBusinessModel.CBCModel, pad, SM4Key, randomIv); // SM4-CBC，IV 即信封中的 randomIv
                    // 3、组装数字信封
                    if (readFromByteArray(SM2Enky)) {
                        String pkcs7EnvelopedData = GMEncodeToP7envelopedEX(x509Cert.getSerialNumber(), issuerName, SM4Enmsg, envelopeIv);
                        // An empty string is how GMEncodeToP7envelopedEX reports that any step of
                        // the encoding threw.
                        if (StringUtils.isEmpty(pkcs7EnvelopedData)) {
                            listener.onError("加密失败", "");
                        } else {
                            listener.onSuccess("加密成功", pkcs7EnvelopedData);
                        }
                    } else {
                        Log.d(TAG, "SM4Encryption: 余数补齐失败");
                        listener.onError("加密失败", "");
                    }
                } else {
                    Log.d(TAG, "SM2Encryption: 原文长度为0");
                    listener.onError("原文长度为0", "");
                }
            } else {
                Log.e(TAG, "SM4Encryption: 待签名数据长度为空！");
                listener.onError("待签名数据长度为空", "");
            }
        } catch (CertificateException | IOException exception) {
            exception.printStackTrace();
            listener.onError("加密失败-异常", exception.toString());
        }
    }

    /**
     *
     * @param sourceByte ---必须参数
     * @param paddingType ---必须参数，1 pkcs#7 补位，2 pkcs#7 去补位，3 zero 补位，4 zero 去补位
     * @param blockSize 分组长度
     * @return 处理后的数据，类型未知时返回 null
     */
    private byte[] padding(byte[] sourceByte, int paddingType, int blockSize) {
        // A null input returns null for every padding type, and a type outside 1–4 also returns
        // null because resultByte keeps its initial value.
        if (sourceByte == null) {
            return null;
        }
        byte[] resultByte = null;
        switch (paddingType) {
            // padding type 1
            case 1:
                int paddingLen = blockSize - sourceByte.length % blockSize;
                resultByte = new byte[sourceByte.length + paddingLen];
                System.arraycopy(sourceByte, 0, resultByte, 0, sourceByte.length);
                for (int i = 0; i < paddingLen; i++) {
                    resultByte[sourceByte.length + i] = (byte) paddingLen;
                }
                break;
            // padding type 2
            case 2:
                // Type 2 reads the last byte as the padding count and drops that many trailing
                // bytes. For example, 32 bytes ending in 0x0C shrink to 20. The other padding
                // bytes are not examined.
                paddingLen = sourceByte[sourceByte.length - 1];
                resultByte = new byte[sourceByte.length - paddingLen];
                System.arraycopy(sourceByte, 0, resultByte, 0, sourceByte.length - paddingLen);
                break;
            case 3:
                // Type 3 puts the padding in front of the data: byte 0 holds the padding length,
                // the next bytes are zero, and the data follows. For example, 20 bytes give
                // paddingLen 12, so bytes 1–11 are zero and the data starts at offset 12, for 32
                // bytes in total.
                paddingLen = blockSize - sourceByte.length % blockSize;
                resultByte = new byte[sourceByte.length + paddingLen];
                resultByte[0] = (byte) paddingLen;
                for (int i = 1; i < paddingLen; i++) {
                    resultByte[i] = 0;
                }
                System.arraycopy(sourceByte, 0, resultByte, paddingLen, sourceByte.length);
                break;
            case 4:
                // Type 4 reverses type 3. It reads byte 0 as the count of leading bytes to drop,
                // so 32 bytes starting with 12 give back the last 20.
                paddingLen = sourceByte[0];
                resultByte = new byte[sourceByte.length - paddingLen];
                System.arraycopy(sourceByte, paddingLen, resultByte, 0, sourceByte.length - paddingLen);
                break;
        }
        return resultByte;
    }

    /**
     * Splits a wrapped-key blob at fixed offsets: X is bytes 0–31, Y is 32–63, the hash is 64–95,
     * and the cipher is the rest. For example, a 112-byte blob leaves a 16-byte mCipher. A null or
     * short input returns false and leaves the fields unchanged.
     */
    public final boolean readFromByteArray(byte[] ecccipherBlob) {
        if (ecccipherBlob != null && ecccipherBlob.length >= 96) {
            mXCoordinate = new byte[32];
            mYCoordinate = new byte[32];
            mHASH = new byte[32];
            mCipher = new byte[ecccipherBlob.length - 96];
            System.arraycopy(ecccipherBlob, 0, mXCoordinate, 0, 32);
            System.arraycopy(ecccipherBlob, 32, mYCoordinate, 0, 32);
            System.arraycopy(ecccipherBlob, 64, mHASH, 0, 32);
            System.arraycopy(ecccipherBlob, 96, mCipher, 0, mCipher.length);
            return true;
        }
        return false;
    }

    /**
     * Replaces only mCipher and keeps X, Y and the hash from an earlier readFromByteArray; it
     * returns true for any input.
     */
    public final boolean readFromByteArray2(byte[] cipher)
    {
        mCipher = cipher;
        return true;
    }

    /**
     * Produces SEQUENCE { envelope OID, [0] EnvelopedData { version 1, SET { RecipientInfo },
     * EncryptedContentInfo } } as Base64 without line breaks. The iv argument must hold at least
     * 16 bytes, and mXCoordinate through mCipher must already be set.
     */
    private String GMEncodeToP7envelopedEX(BigInteger serial, String issuer, byte[] cipherContent, byte[] iv) {
        try {
            // 数字信封类型 OID
            ASN1ObjectIdentifier envelopedDataOid = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3");


            ASN1Integer Pkcs7EnvelopeDataVersion = new ASN1Integer(1);
            // The issuer DN string is parsed again into DER through X500Principal. A name that
            // X500Principal cannot parse throws, and the method then returns "".
            ASN1Sequence issuerSeq = (ASN1Sequence) ASN1Sequence.fromByteArray(new X500Principal(issuer).getEncoded());
            ASN1Integer identifier = new ASN1Integer(serial);
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(issuerSeq);
            v.add(identifier);
            ASN1Sequence issuerAndSN = new DERSequence(v);
            // The key-encryption AlgorithmIdentifier holds only the OID and has no parameters
            // element.
            ASN1ObjectIdentifier SM2KeyEncAlg = new ASN1ObjectIdentifier("1.2.156.10197.1.301.3");
            ASN1EncodableVector keyEncAlgVector = new ASN1EncodableVector();
            keyEncAlgVector.add(SM2KeyEncAlg);
            ASN1Sequence SM2KetAlgIdentifier = new DERSequence(keyEncAlgVector);


            // X and Y are written as positive INTEGERs, so their DER length varies. A coordinate
            // with its top bit set gains a leading 00, and one with leading zero bytes becomes
            // shorter. This is why the parser rebuilds fixed 32-byte values.
            ASN1Integer X = new ASN1Integer(new BigInteger(1, mXCoordinate));
            ASN1Integer Y = new ASN1Integer(new BigInteger(1, mYCoordinate));
            DEROctetString HASH = new DEROctetString(mHASH);
            DEROctetString Cipher = new DEROctetString(mCipher);

            ASN1EncodableVector ecc = new ASN1EncodableVector();
            ecc.add(X);
            ecc.add(Y);
            ecc.add(HASH);
            ecc.add(Cipher);
            ASN1Sequence ECCCipherBlob = new DERSequence(ecc);

            // The ECC blob SEQUENCE is DER-encoded first and then wrapped in an OCTET STRING. The
            // parser recognises this form by the 0x30 first byte inside those octets.
            byte[] ECCCipherBlobBytes = ECCCipherBlob.getEncoded();
            DEROctetString DERECCCipherBlob = new DEROctetString(ECCCipherBlobBytes);

            ASN1EncodableVector PKCSEnvelopeDataVector = new ASN1EncodableVector();
            PKCSEnvelopeDataVector.add(Pkcs7EnvelopeDataVersion);
            PKCSEnvelopeDataVector.add(issuerAndSN);
            PKCSEnvelopeDataVector.add(SM2KetAlgIdentifier);
            PKCSEnvelopeDataVector.add(DERECCCipherBlob);
            DERSequence RecipientInfo = new DERSequence(PKCSEnvelopeDataVector);

            ASN1ObjectIdentifier SM4CBCSymEncAlg = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.5");
            ASN1ObjectIdentifier SM4CBCAlg = new ASN1ObjectIdentifier("1.2.156.10197.1.104");
            // The IV parameter is 44 bytes: bytes 0–15 are the IV, 16–35 are zero, byte 36 is 1
            // and 37–43 are zero. The parser reads byte 36 as the padding flag (1 means PKCS#7)
            // and byte 40 as the feedback bit length (0 here).
            byte[] IV = new byte[16 * 2 + 4 * 2 + 4];
            System.arraycopy(iv, 0, IV, 0, 16);
            for (int i = 0; i < 16; i += 1) {
                IV[i + 16] = 0;
            }
            IV[16 * 2 + 4 + 0] = 1;
            IV[16 * 2 + 4 + 1] = 0;
            IV[16 * 2 + 4 + 2] = 0;
            IV[16 * 2 + 4 + 3] = 0;
            IV[16 * 2 + 4 + 4] = 0;
            IV[16 * 2 + 4 + 5] = 0;
            IV[16 * 2 + 4 + 6] = 0;
            IV[16 * 2 + 4 + 7] = 0;

            DEROctetString IVP = new DEROctetString(IV);
            ASN1EncodableVector Alg = new ASN1EncodableVector();
            Alg.add(SM4CBCAlg);
            Alg.add(IVP);
            ASN1Sequence symencAlg = new DERSequence(Alg);
            DEROctetString encryptContent = new DEROctetString(cipherContent);
            // The encrypted content uses an implicit [0] tag (explicit=false), so the tag replaces
            // the OCTET STRING tag.
            DERTaggedObject taggedContent = new DERTaggedObject(false, 0, encryptContent);
            ASN1EncodableVector contentInfoVector = new ASN1EncodableVector();
            contentInfoVector.add(SM4CBCSymEncAlg);
            contentInfoVector.add(symencAlg);
            contentInfoVector.add(taggedContent);
            ASN1Sequence EncodedContentInfo = new DERSequence(contentInfoVector);

            ASN1Integer Version = new ASN1Integer(1);
            ASN1Set set = new DERSet(RecipientInfo);
            ASN1EncodableVector envelopedDataVector = new ASN1EncodableVector();
            envelopedDataVector.add(Version);
            envelopedDataVector.add(set);
            envelopedDataVector.add(EncodedContentInfo);
            ASN1Sequence envelopedData = new DERSequence(envelopedDataVector);

            // The default DERTaggedObject constructor tags explicitly, so EnvelopedData keeps its
            // own SEQUENCE header inside [0].
            DERTaggedObject objPKCS7Enveloped = new DERTaggedObject(0, envelopedData);
            ASN1EncodableVector seq = new ASN1EncodableVector();
            seq.add(envelopedDataOid);
            seq.add(objPKCS7Enveloped);
            DERSequence ans1Data = new DERSequence(seq);
            return Base64.encodeToString(ans1Data.getEncoded(), Base64.NO_WRAP);
        } catch (Exception ex) {
            Log.d(TAG, "组装加密数字信封:" + ex.getMessage());
            return "";
        }
    }

    /**
     * Decryption runs in three steps: the envelope is parsed into holders, module.SM2ASymEnDecrypt
     * unwraps the session key with the Base64 private key, and SM4-CBC decryption uses the IV from
     * the envelope. The result goes to the listener, and any exception is reported as an error and
     * not thrown.
     */
    public void SM2Decrypt(BusinessModel module, String privateKeyBase64, String PKCS7DigitalEnvelope, Listener listener) {
        try {
            if (StringUtils.isEmpty(PKCS7DigitalEnvelope)) {
                Log.d(TAG, "GMSM2DecryptEnvelop :加密数字信封数据为空");
                listener.onError("加密数字信封数据为空", "");
            } else {
                //Access the X,Y,Hash,Cipher
                StringBuffer recipientSerial = new StringBuffer();
                ECCCipherBlob eccBlob = new ECCCipherBlob();
                StringBuffer mEncContent = new StringBuffer();
                BlockCipherParam bcp = new BlockCipherParam();
                // A result of 0 also covers envelopes whose element counts don't match what the
                // parser expects. In that case the holders are left as constructed, and the code
                // below runs with them.
                int ret = GMP7envelopedAnalysisEX(PKCS7DigitalEnvelope, recipientSerial, eccBlob, mEncContent, bcp);
                switch (ret) {
                    case 0:
                        Log.d(TAG, "SM2Decrypt: 数字信封解析成功");
                        //解析成功，使用数字信封解密数据
                        //组装数据
                        byte[] privateKey = Base64.decode(privateKeyBase64, Base64.NO_WRAP);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // Rebuilds X‖Y‖hash‖cipher in the same order that readFromByteArray
                        // splits. The copies assume X, Y and the hash are exactly 32 bytes, which
                        // holds for X and Y as the parser produces them.
                        byte[] envelopeData = new byte[eccBlob.getXCoordinate().length + eccBlob.getYCoordinate().length + eccBlob.getHash().length + eccBlob.getCipher().length];
                        System.arraycopy(eccBlob.getXCoordinate(), 0, envelopeData, 0, 32);
                        System.arraycopy(eccBlob.getYCoordinate(), 0, envelopeData, 32, 32);
                        System.arraycopy(eccBlob.getHash(), 0, envelopeData, 32 + 32, 32);
                        System.arraycopy(eccBlob.getCipher(), 0, envelopeData, 32 + 32 + 32, eccBlob.getCipher().length);

                        // SM2解密：获取SM4密钥
                        byte[] SM4Key = module.SM2ASymEnDecrypt(SyncBusinessModel.DecryptMode, envelopeData, privateKey);

                        // SM4解密：用SM4密钥解密密文
                        byte[] plainText = module.SM4SymEnDecrypt(SyncBusinessModel.DecryptMode, SyncBusinessModel.CBCModel, Base64.decode(mEncContent.toString(), Base64.NO_WRAP), SM4Key, bcp.getIV());
                        Log.d(TAG, "SM2Decrypt: 测试：" + plainText.length);
                        // Strips the PKCS#7 padding that SM2Encryption added. The remaining bytes
                        // are turned into a String with the platform default charset.
                        byte[] result = this.padding(plainText, 2, 16);
                        // 处理解密数据
                        listener.onSuccess("解密成功", new String(result));
                        break;
                    case -1:
                        Log.d(TAG, "解析数字信封失败");
                        listener.onError("解析数字信封失败", "");
                        break;
                    case -4:
                        Log.d(TAG, "不支持非SM4的对称算法的数字信封");
                        listener.onError("不支持非SM4的对称算法的数字信封", "");
                        break;
                    default:
                        Log.d(TAG, "解析数字信封失败");
                        listener.onError("解析数字信封失败", "");
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "解密数字信封异常:" + ex.getMessage());
            listener.onError("解密数字信封异常", "");
        }
    }

    /**
     * Fills recipientSerial, eccBlob, Cipheresult and bcp from a Base64 envelope. It returns -1
     * for any exception, including a cast to the wrong ASN.1 type, returns -4 when the content
     * algorithm is not one of the two accepted OIDs, and returns 0 otherwise. A structure whose
     * counts differ is skipped silently and still returns 0.
     */
    private int GMP7envelopedAnalysisEX(String envelopeData, StringBuffer recipientSerial, ECCCipherBlob eccBlob, StringBuffer Cipheresult, BlockCipherParam bcp) {
        try {
            // 别处按 32 字节原样写入的 X、Y 开头可能是多余的 00/FF 字节，SpongyCastle 默认拒收，故在本线程放行
            Properties.setThreadOverride(ALLOW_UNSAFE_INTEGER, true);
            //base64 binary decode
            byte[] PKCS7enc = Base64.decode(envelopeData, Base64.NO_WRAP);
            //Analysis
            ASN1Encodable[] ans1 = ((ASN1Sequence) ASN1Sequence.fromByteArray(PKCS7enc)).toArray();
            // The outer SEQUENCE must have two elements, the content-type OID and the explicit
            // [0]. The OID value itself is not checked.
            if (ans1.length == 2) {
                ASN1ObjectIdentifier EnvelopedData_OID = (ASN1ObjectIdentifier) ans1[0];

                DERTaggedObject objPKCS7Enveloped = (DERTaggedObject) ans1[1];
                ASN1Sequence EnvelopedData = (ASN1Sequence) objPKCS7Enveloped.getObject();

                ASN1Encodable[] ans2 = EnvelopedData.toArray();
                if (ans2.length == 3) {
                    ASN1Integer Pkcs7EnvelopeDataVersion = (ASN1Integer) ans2[0];
                    DERSet RecipientInfos = (DERSet) ans2[1];
                    ASN1Sequence EncodedContentInfo = (ASN1Sequence) ans2[2];

                    // Only the first RecipientInfo in the SET is read, and any others are ignored.
                    ASN1Encodable[] ansRecv = ((ASN1Sequence) RecipientInfos.getObjectAt(0)).toArray();
                    if (ansRecv.length == 4) {
                        ASN1Integer KEI_version = (ASN1Integer) ansRecv[0];
                        ASN1Encodable[] ansRecv2 = ((ASN1Sequence) ansRecv[1]).toArray();
                        ASN1Integer serial = (ASN1Integer) ansRecv2[1];
                        // Removes the two-byte tag and length header from the INTEGER encoding to
                        // get its content bytes. For example, 02 03 01 02 03 becomes "010203".
                        // This only works when the content is shorter than 128 bytes, because then
                        // the length takes one byte.
                        byte[] serialDer = serial.getEncoded();
                        byte[] serialBytes = new byte[serialDer.length - 2];
                        for (int i = 0; i < serialDer.length - 2; i++) {
                            serialBytes[i] = serialDer[i + 2];
                        }
                        recipientSerial.append(bytesToHexString(serialBytes));

                        ASN1Sequence keyEnc = (ASN1Sequence) ansRecv[2];
                        byte[] cipherBlobBytes = ((DEROctetString) ansRecv[3]).getOctets();
                        // The DER-sequence form matches what GMEncodeToP7envelopedEX writes. Any
                        // other first byte falls through to the fixed-offset layout below.
                        if (cipherBlobBytes[0] == 0x30) { //DER SEQUENCE：X、Y 长度不定
                            ASN1Sequence eccSequence = (ASN1Sequence) ASN1Sequence.fromByteArray(cipherBlobBytes);
                            if ((eccSequence != null) && (eccSequence.size() == 4)) {
                                ASN1Integer x = (ASN1Integer) eccSequence.getObjectAt(0);
                                ASN1Integer y = (ASN1Integer) eccSequence.getObjectAt(1);
                                ASN1OctetString h = (ASN1OctetString) eccSequence.getObjectAt(2);
                                ASN1OctetString c = (ASN1OctetString) eccSequence.getObjectAt(3);


                                // asUnsignedByteArray left-pads a shorter value with zeros to 32
                                // bytes; for example, a 31-byte X gets one leading 00. The loop
                                // then copies the last 32 bytes, so xx always ends up as 32 bytes.
                                byte[] fieldBytes = BigIntegers.asUnsignedByteArray(32, x.getPositiveValue());
                                byte[] xx = new byte[32];
                                int xxlen = fieldBytes.length - 32;
                                for (int i = 0; i < 32; i++) {
                                    xx[i] = fieldBytes[i + xxlen];
                                }
                                fieldBytes = BigIntegers.asUnsignedByteArray(32, y.getPositiveValue());
                                byte[] yy = new byte[32];
                                xxlen = fieldBytes.length - 32;
                                for (int i = 0; i < 32; i++) {
                                    yy[i] = fieldBytes[i + xxlen];
                                }
                                // Removes the two-byte OCTET STRING header. For a 32-byte hash
                                // encoded as 04 20 …, hh is 32 bytes. This only holds for contents
                                // shorter than 128 bytes.
                                fieldBytes = h.getEncoded();

                                byte[] hh = new byte[fieldBytes.length - 2];
                                for (int i = 0; i < fieldBytes.length - 2; i++) {
                                    hh[i] = fieldBytes[i + 2];
                                }

                                fieldBytes = c.getEncoded();
                                byte[] cc = new byte[fieldBytes.length - 2];
                                for (int i = 0; i < fieldBytes.length - 2; i++) {
                                    cc[i] = fieldBytes[i + 2];
                                }
                                eccBlob.setXCoordinate(xx);
                                eccBlob.setYCoordinate(yy);
                                eccBlob.setHash(hh);
                                eccBlob.setCipher(cc);
                            }
                        } else {
                            // The fixed layout needs at least 68+65+34+18 = 185 bytes; a shorter
                            // blob throws and the method returns -1. The values taken are the last
                            // 32 of the first 68 bytes for X (offset 36), the last 32 of the next
                            // 65 for Y (offset 33), 32 bytes at offset 2 of the next 34 for the
                            // hash, and 16 bytes at offset 2 of the last 18 for the cipher.
                            byte[] xv = new byte[68];
                            byte[] yv = new byte[65];
                            byte[] hv = new byte[34];
                            byte[] cv = new byte[18];
                            System.arraycopy(cipherBlobBytes, 0, xv, 0, 68);
                            System.arraycopy(cipherBlobBytes, 68, yv, 0, 65);
                            System.arraycopy(cipherBlobBytes, 68 + 65, hv, 0, 34);
                            System.arraycopy(cipherBlobBytes, 68 + 65 + 34, cv, 0, 18);

                            byte[] xx = new byte[32];
                            for (int i = 0; i < 32; i++) {
                                xx[i] = xv[i + 36];
                            }
                            byte[] yy = new byte[32];
                            for (int i = 0; i < 32; i++) {
                                yy[i] = yv[i + 33];
                            }
                            byte[] hh = new byte[32];
                            for (int i = 0; i < 32; i++) {
                                hh[i] = hv[i + 2];
                            }
                            byte[] cc = new byte[16];
                            for (int i = 0; i < 16; i++) {
                                cc[i] = cv[i + 2];
                            }

                            eccBlob.setXCoordinate(xx);
                            eccBlob.setYCoordinate(yy);
                            eccBlob.setHash(hh);
                            eccBlob.setCipher(cc);
                        }

                    }

                    ans2 = EncodedContentInfo.toArray();
                    if (ans2.length == 3) {
                        ASN1ObjectIdentifier ContentType_OID = (ASN1ObjectIdentifier) ans2[0];

                        ASN1Sequence Alg = (ASN1Sequence) ans2[1];
                        ansRecv = Alg.toArray();
                        ASN1ObjectIdentifier Alg_OID = (ASN1ObjectIdentifier) ansRecv[0];

                        // Both accepted OIDs go through the same IV handling. Any other algorithm
                        // returns -4 before the content is read, so Cipheresult stays empty.
                        if (Alg_OID.getId().equals("1.2.156.10197.1.104") ||        //SM4
                                Alg_OID.getId().equals("1.2.156.10197.1.102")) {        //SM1
                            byte[] algParams = ((DEROctetString) ansRecv[1]).getOctets();
                            // A parameter that is not exactly 44 bytes leaves bcp untouched, so no
                            // IV is set from the envelope.
                            if (algParams.length == 16 * 2 + 4 * 2 + 4) //SM4 IV
                            {
                                byte[] ivOriAlg = new byte[16];
                                for (int i = 0; i < 16; i++) {
                                    ivOriAlg[i] = algParams[i];
                                }
                                bcp.setIV(ivOriAlg);

                                // For envelopes built by GMEncodeToP7envelopedEX, byte 36 is 1, so
                                // the padding type becomes 0x01. Byte 40 is 0, so the feedback bit
                                // length is 0.
                                if (algParams[16 * 2 + 4] == 0) {
                                    bcp.setPaddingType(0x00); //SGD_BCP_PAD_NO
                                } else {
                                    bcp.setPaddingType(0x01); //SGD_BCP_PAD_PKCS7
                                }
                                bcp.setFeedBitLen(algParams[16 * 2 + 4 * 2]);
                            }
                        } else {
                            return -4;
                        }
                    }
                    // The encrypted content is returned as Base64 in Cipheresult, and SM2Decrypt
                    // decodes it again before SM4 decryption.
                    ans2 = EncodedContentInfo.toArray();
                    if (ans2.length == 3) {
                        DEROctetString enycContent = (DEROctetString) ((DERTaggedObject) ans2[2]).getObject();
                        Cipheresult.append(Base64.encodeToString(enycContent.getOctets(), Base64.NO_WRAP));
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "解密异常");
            return -1;
        }
        return 0;
    }

    /**
     * Writes two uppercase hex digits per byte, padding single digits with a 0. For example,
     * {0x0A, 0xFF} gives "0AFF". The StringBuffer capacity is only an initial size.
     */
    private String bytesToHexString(byte[] bytes) {
        StringBuffer fpBuf = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() < 2) {
                fpBuf.append(0);
            }
            fpBuf.append(hex.toUpperCase());
        }
        return fpBuf.toString();
    }

    /**
     * ParseEncKey first loads the wrapped session key and the encrypted private key into fields.
     * module.decData then unwraps the session key and reports it through a BaseListener. The
     * callback decrypts the private key with that key and passes it on in Base64.
     */
    public void ParsingPrivateKey(String containerName,String keyPWD, final BusinessModel module, String PKCS8envelopedData, final Listener listener) {
        try {
            if (StringUtils.isEmpty(PKCS8envelopedData)) {
                Log.d(TAG, "GMSM2DecryptEnvelop :加密数字信封数据为空");
                listener.onError("加密数字信封数据为空", "");
            } else {
                if (ParseEncKey(PKCS8envelopedData)) {
                    Log.d(TAG, "ParsingPrivateKey: 解析加密私钥数字信封成功");
                    //解析数字信封成功 调解密,
                    //组装数据
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bos.write(X_buf);
                    bos.write(Y_buf);
                    bos.write(Hash_buf);
                    bos.write(cipher_buf);
                    module.decData(0, containerName, keyPWD, bos.toByteArray(), new BaseListener() {
                        @Override
                        public void onSuccess(String data) {
                            Log.d(TAG, "onSuccess: 分割解密成功,获取会话密钥成功");
                            // SM4解密：用SM4密钥解密私钥
                            byte[] SM4Key = Base64.decode(data, Base64.NO_WRAP);
                            byte[] priKey = module.SM4SymEnDecrypt(SyncBusinessModel.DecryptMode, SyncBusinessModel.ECBModel, EncryptedPriKey_buf, SM4Key, null);
                            listener.onSuccess("解密成功", Base64.encodeToString(priKey, Base64.NO_WRAP));
                        }

                        @Override
                        public void onError(String errorMsg) {
                            Log.d(TAG, "onError: 分割解密失败");
                            listener.onError("解密失败。", errorMsg);
                        }
                    });
                } else {
                    Log.d(TAG, "ParsingPrivateKey: 解析加密私钥数字信封失败");
                    listener.onError("解析加密私钥数字信封失败", "");
                }
            }

        } catch (Exception ex) {
            Log.d(TAG, "解密数字信封异常:" + ex.getMessage());
            listener.onError("解密数字信封异常", "");
        }
    }

    /**
     * Expects SEQUENCE { SEQUENCE { algorithm OID … }, SEQUENCE { X, Y, hash, cipher }, element 2
     * (not read), BIT STRING }. It returns false for a non-SM4 OID, for wrong element counts or
     * for any exception. The Base64 decode sits outside the try, so malformed Base64 propagates to
     * ParsingPrivateKey.
     */
    private boolean ParseEncKey(String encKeyEnvelope) {
        boolean ret = true;

        byte[] encKeyEnvelopeBytes = Base64.decode(encKeyEnvelope, Base64.NO_WRAP);

        try {
            ASN1Sequence encKeys = (ASN1Sequence) ASN1Sequence.fromByteArray(encKeyEnvelopeBytes);
            if (encKeys.size() == 4) {
                ASN1Sequence asn1KEA = (ASN1Sequence) encKeys.getObjectAt(0);
                ASN1ObjectIdentifier asn1SymAlg = (ASN1ObjectIdentifier) asn1KEA.getObjectAt(0);
                String oid = asn1SymAlg.getId();
                // Only the OID marked SM4 is accepted; any other OID records "SM1" and returns
                // false before any buffers are set.
                if (oid.equals("1.2.156.10197.1.104"))   //SM4
                {
                    symAlg = "SM4";
                } else {
                    symAlg = "SM1";
                    return false;
                }

                ASN1Sequence keyEnc = (ASN1Sequence) encKeys.getObjectAt(1);
                if (keyEnc.size() == 4) {
                    ASN1Integer x = (ASN1Integer) keyEnc.getObjectAt(0);
                    ASN1Integer y = (ASN1Integer) keyEnc.getObjectAt(1);
                    ASN1OctetString h = (ASN1OctetString) keyEnc.getObjectAt(2);
                    ASN1OctetString c = (ASN1OctetString) keyEnc.getObjectAt(3);

                    // Uses the same 32-byte normalisation as the envelope parser, but reads the
                    // values with getValue.
                    byte[] fieldBytes = BigIntegers.asUnsignedByteArray(32, x.getValue());
                    X_buf = new byte[32];
                    int xxlen = fieldBytes.length - 32;
                    for (int i = 0; i < 32; i++) {
                        X_buf[i] = fieldBytes[i + xxlen];
                    }
                    fieldBytes = BigIntegers.asUnsignedByteArray(32, y.getValue());
                    Y_buf = new byte[32];
                    xxlen = fieldBytes.length - 32;
                    for (int i = 0; i < 32; i++) {
                        Y_buf[i] = fieldBytes[i + xxlen];
                    }
                    // Removes the two-byte OCTET STRING header, as in GMP7envelopedAnalysisEX, so
                    // Hash_buf and cipher_buf keep only their contents when these are shorter than
                    // 128 bytes.
                    fieldBytes = h.getEncoded();
                    Hash_buf = new byte[fieldBytes.length - 2];
                    for (int i = 0; i < fieldBytes.length - 2; i++) {
                        Hash_buf[i] = fieldBytes[i + 2];
                    }
                    fieldBytes = c.getEncoded();
                    cipher_buf = new byte[fieldBytes.length - 2];
                    for (int i = 0; i < fieldBytes.length - 2; i++) {
                        cipher_buf[i] = fieldBytes[i + 2];
                    }

                    // Keeps the last 32 bytes of the bit string; for example, from 64 bytes it
                    // keeps bytes 32–63. Fewer than 32 bytes throws, and the method returns false.
                    ASN1BitString ep = (ASN1BitString) encKeys.getObjectAt(3);
                    byte[] bt = ep.getBytes();
                    EncryptedPriKey_buf = new byte[32];
                    xxlen = bt.length - 32;
                    for (int i = 0; i < 32; i++) {
                        EncryptedPriKey_buf[i] = bt[i + xxlen];
                    }
                } else {
                    return false;
                }
            } else {
                ret = false;
            }
        } catch (IOException ioex) {
            Log.i(TAG, "ParseEncKey ioex:" + ioex.getMessage());
            ret = false;
        } catch (Exception ex) {
            Log.i(TAG, "ParseEncKey ex:" + ex.getMessage());
            System.out.println("GetSignatureAns1Data ex:" + ex.getMessage());
            ret = false;
        }

        return ret;
    }



    /**
     * Gives the same output as bytesToHexString: two uppercase hex digits per byte, so {0x01,
     * 0xAB} becomes "01AB".
     */
    public static String Byte2ToHexStr(byte[] buf) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < buf.length; i++) {
            String value = Integer.toHexString(buf[i] & 0xff);
            if (value.length() == 1) {
                value = "0" + value;
            }
            sb.append((value.toUpperCase()));
        }

        return sb.toString();
    }


    /**
     * Turns each pair of hex digits into one byte; for example, "0AFF" gives {0x0A, (byte)0xFF}.
     * Because the length is halved with truncation, a trailing odd character is ignored. An empty
     * string returns null, and a non-hex character throws NumberFormatException.
     */
    public static byte[] HexStrTo2Byte(String src) {
        if (src.length() < 1) {
            return null;
        }
        byte[] encrypted = new byte[src.length() / 2];
        for (int i = 0; i < src.length() / 2; i++) {
            int high = Integer.parseInt(src.substring(i * 2, i * 2 + 1), 16);
            int low = Integer.parseInt(src.substring(i * 2 + 1, i * 2 + 2), 16);
            encrypted[i] = (byte) (high * 16 + low);
        }
        return encrypted;
    }

    /**
     * Removes spaces, decodes pairs of hex digits into bytes and reads them as UTF-8; for example,
     * "48 69" becomes "Hi". Null, empty input or invalid hex returns null.
     */
    public static String hexStringToString(String s) {
        if (s == null || s.equals("")) {
            return null;
        }
        s = s.replace(" ", "");
        byte[] baKeyword = new byte[s.length() / 2];
        for (int i = 0; i < baKeyword.length; i++) {
            try {
                baKeyword[i] = (byte) (0xff & Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        try {
            s = new String(baKeyword, "UTF-8");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return s;

    }
}
