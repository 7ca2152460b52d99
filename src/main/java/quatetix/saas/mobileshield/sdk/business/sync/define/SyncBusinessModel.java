/*
 * Abstract base for a synchronous key-management model. Subclasses supply the key, signing, PIN
 * and verification operations. The concrete methods here hand hashing, SM2 signature encoding, key
 * parsing and SM2, RSA, SM4 and AES encryption to CryptoCore. The int constants are the selectors
 * the en/decrypt methods compare against: encMode picks the direction and model picks the block
 * mode. The class has no instance fields, so its concrete methods keep no state between calls and
 * can be called in any order.
 */
package quatetix.saas.mobileshield.sdk.business.sync.define;

import android.content.Context;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import quatetix.saas.mobileshield.sdk.SdkException;
import quatetix.saas.mobileshield.sdk.business.define.CryptoCore;
import quatetix.saas.mobileshield.sdk.business.sync.util.SyncMobileShieldException;
import quatetix.saas.mobileshield.sdk.business.utils.BusinessLocalPublicUtils;

public abstract class SyncBusinessModel {

    /**
     * Direction selectors for encMode; any other value makes all four en/decrypt methods return
     * null without calling CryptoCore.
     */
    public final static int EncryptMode = 0x00;/* 加密模式 */

    public final static int DecryptMode = 0x01;/* 解密模式 */

    /**
     * Block-mode selectors for model in SM4SymEnDecrypt and AESSymEnDecrypt; any other value
     * throws, but only after encMode has matched a direction.
     */
    public final static int ECBModel = 0x30;

    public final static int CBCModel = 0x31;

    /**
     * The en/decrypt methods here do not inspect padding codes; pad or paddingMode goes to
     * CryptoCore unchanged.
     */
    public final static int AESNoPadding = 0x20;

    public final static int AESPKCS5Padding = 0x21;

    public final static int RSANoPadding = 0x10;

    public final static int RSAPKCS1Padding = 0x11;

    public final static int RSAOAEPPadding = 0x12;

    public final static int SM4_SYM_KEY_TYPE = 0x41;
    public final static int AES_SYM_KEY_TYPE = 0x40;
    public final static int BATCH_SIGN_MAX_SIGN = 20;


    public static String getVersion() {
        return "SM2&RSA SEGMENT : 1.0.17 ";
    }

    /**
     * Static, so no model instance is needed; BusinessLocalPublicUtils.getId is called with null
     * as its second argument.
     */
    public static String getDeviceID(Context context) {
        return BusinessLocalPublicUtils.getId(context,null);
    }


    /**
     * Subclass operations on a stored key object addressed by the pair objType and objId; apart
     * from certVerifySignature, each reports failure as SyncMobileShieldException.
     */
    public abstract String keyExist(int objType, String objId) throws SyncMobileShieldException;
    public abstract String generateKey(int objType, String objId, String algorithms,String defaultPin) throws SyncMobileShieldException;
    public abstract String generateCSR(int objType, String objId,String keyPin, String subject,String defaultPin) throws SyncMobileShieldException;
    public abstract String getPublicKey(int objType, String objId) throws SyncMobileShieldException;
    public abstract String sign(int objType, String objId, String keyPin,byte[] message) throws SyncMobileShieldException;
    public abstract byte[] encData(int objType, String objId, byte[] message) throws SyncMobileShieldException;
    public abstract byte[] decData(int objType, String objId, String keyPin,byte[] ciphtext) throws SyncMobileShieldException;
    /**
     * Checks sig against an already computed digest using the certificate in certB64 rather than a
     * stored key, and lets the underlying security and crypto exceptions propagate unwrapped.
     */
    public abstract boolean certVerifySignature(byte[] digest, byte[] sig, byte[] certB64, int type) throws InvalidKeyException, NoSuchAlgorithmException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, SdkException;
    public abstract boolean localVerify(int objType, String objId, byte[] message, String sig) throws SyncMobileShieldException;
    public abstract boolean serverVerify(int objType, String objId, byte[] message, String sig) throws SyncMobileShieldException;


    /**
     * Digests first, then wraps the digest with an identifier for hashAlg; one hashAlg string
     * drives both steps, so the two cannot disagree. Exceptions from either step propagate
     * unchanged.
     */
    public byte[] hashDataAndEncodeHashAlg(byte[] data, String hashAlg) throws IOException, NoSuchAlgorithmException {
        /* 摘要计算*/
        byte[] digestValue = digestMessage(data, hashAlg);
        /* 组装带算法标识的紧凑数据*/
        digestValue = encodeDigestValue(digestValue, hashAlg);
        return digestValue;
    }

    public byte[] digestMessage(byte[] data, String digestAlgorithm) throws NoSuchAlgorithmException {
        return CryptoCore.digest(data, digestAlgorithm);
    }

    public byte[] encodeDigestValue(byte[] digestValue, String digestAlgorithm) throws IOException {
        return CryptoCore.encodeDigest(digestValue, digestAlgorithm);
    }

    /**
     * Both directions of SM2 signature DER conversion go to CryptoCore; nothing is checked here
     * before delegating.
     */
    public byte[] DERDecodeSM2Signature(byte[] signature) {
        return CryptoCore.decodeSm2Signature(signature);
    }

    public byte[] DEREncodeSM2Signature(byte[] signature) {

        return CryptoCore.encodeSm2Signature(signature);
    }

    public List<String> getUserList(Context context) {
        return BusinessLocalPublicUtils.getUserList(context);
    }

    public RSAPublicKey parseEncodedKeyToRSAPublicKey(byte[] rsaPublicKeyData) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        return CryptoCore.parseRsaPublicKey(rsaPublicKeyData);
    }

    /**
     * PIN operations address a user by userType and userName, not a key object.
     */
    public abstract boolean changePin(int userType, String userName, String userPin, String newUserPin) throws SyncMobileShieldException;
    public abstract boolean checkPin(int userType, String userName, String userPin) throws SyncMobileShieldException;
    public byte[] SM3DataWithPublicKey(byte[] usrID,byte[] publicKey) { return CryptoCore.sm3HashWithPublicKey(usrID, publicKey);}
    public byte[] SM3DataWithPublicKeyAndId(byte[] message,byte[] usrID,byte[] publicKey)
    {return CryptoCore.sm3HashWithPublicKeyAndId(message, usrID, publicKey);}
    public byte[] SM3Data(byte[] message)
    {return CryptoCore.sm3Hash(message);}
    /**
     * Encrypt to the key carried by a certificate; only the RSA variant takes a padding mode and
     * declares a checked Exception.
     */
    public byte[] SM2CertEncrypt(byte[] message,byte[] certB64)
    {return CryptoCore.sm2CertEncrypt(message, certB64);}
    public byte[] RSACertEncrypt(byte[] message,byte[] certB64,int paddingMode) throws Exception
    {return CryptoCore.rsaCertEncrypt(message, certB64, paddingMode);}

    /**
     * 使用SM2算法进行加密/解密
     * @param encMode
     *            加密或解密
     * @param message
     *            待处理的数据
     * @param keyValue
     *            公钥or私钥
     **/
    public byte[] SM2ASymEnDecrypt(int encMode, byte[] message, byte[] keyValue) throws SdkException
    {
        // Direction is matched by exact value; an encMode of 0x02 matches neither branch, so the
        // method returns null instead of throwing and callers must check the result.
        if (EncryptMode == encMode)
        {
            return CryptoCore.sm2Encrypt(message, keyValue);
        }
        else if (DecryptMode == encMode)
        {
            return CryptoCore.sm2Decrypt(message, keyValue);
        }
        return null;
    }
    /**
     * Same dispatch as SM2ASymEnDecrypt; an unmatched encMode likewise returns null.
     */
    public byte[] RSAASymEnDecrypt(int encMode, byte[] message,byte[] keyValue, int paddingMode) throws Exception
    {
        if (encMode == EncryptMode)
        {
            return CryptoCore.rsaEncrypt(message, keyValue, paddingMode);
        }
        else if (encMode == DecryptMode)
        {
            return CryptoCore.rsaDecrypt(message, keyValue, paddingMode);
        }
        return null;
    }
    /**
     * 使用SM4密钥进行加密/解密
     *
     * @param encMode
     *            加密or解密
     * @param model
     *            ECBModel表示ECB模式，CBCModel表示CBC模式
     * @param message
     *            待处理数据
     * @param keyValue
     *            密钥
     * @param ivKey
     *            初始向量
     * @return 处理结束的数据
     **/
    public byte[] SM4SymEnDecrypt(int encMode, int model, byte[] message, byte[] keyValue,  byte[] ivKey) throws Exception
    {
        // Direction is tested before model: encMode 0x02 returns null even with an invalid model,
        // while encMode 0x00 with model 0x32 throws. ivKey is used only by the CBC branches and is
        // ignored for ECB.
        if (encMode == EncryptMode)
        {
            if (model == ECBModel)
            {
                return CryptoCore.sm4EcbEncrypt(message, keyValue);
            }
            else if (model == CBCModel)
            {
                return CryptoCore.sm4CbcEncrypt(message, keyValue, ivKey);
            }
            else
            {
                throw new Exception("unsupported enc model " + encMode);
            }
        }
        else if (encMode == DecryptMode)
        {
            if (model == ECBModel)
            {
                return CryptoCore.sm4EcbDecrypt(message, keyValue);
            }
            else if (model == CBCModel)
            {
                return CryptoCore.sm4CbcDecrypt(message, keyValue, ivKey);
            }
            else
            {
                throw new Exception("unsupported dec model " + encMode);
            }

        }
        return null;
    }

    /**
     * Same two-level dispatch as SM4SymEnDecrypt; for example, encMode 0x01 with model 0x31
     * reaches aesCbcDecrypt with ivKey and pad.
     */
    public byte[] AESSymEnDecrypt(int encMode, int model, byte[] message, byte[] keyValue, int pad, byte[] ivKey) throws Exception {
        if (encMode == EncryptMode) {
            if (model == ECBModel) {
                return CryptoCore.aesEcbEncrypt(message, keyValue, pad);
            } else if (model == CBCModel) {
                return CryptoCore.aesCbcEncrypt(message, keyValue, ivKey, pad);
            } else {
                throw new Exception("unsupported enc model " + encMode);
            }
        } else if (encMode == DecryptMode) {
            if (model == ECBModel) {
                return CryptoCore.aesEcbDecrypt(message, keyValue, pad);
            } else if (model == CBCModel) {
                return CryptoCore.aesCbcDecrypt(message, keyValue, ivKey, pad);
            } else {
                throw new Exception("unsupported dec model " + encMode);
            }

        }
        return null;
    }

}
