package quatetix.saas.mobileshield.sdk.business.define;

import android.content.Context;

import java.util.List;

import quatetix.saas.mobileshield.sdk.SdkException;
import quatetix.saas.mobileshield.sdk.business.listener.BaseListener;
import quatetix.saas.mobileshield.sdk.business.sync.define.SyncBusinessModel;
import quatetix.saas.mobileshield.sdk.business.utils.BusinessLocalPublicUtils;

/**
 * The shield's key operations, answered through a BaseListener: onSuccess with the Base64 result,
 * or onError with the reason. type and user name the key; the mode codes are SyncBusinessModel's.
 */
public abstract class BusinessModel {

    public abstract void generateCSR(int type, String user, String pin, String subject, String defaultPin, BaseListener listener);
    public abstract void getPublicKey(int type, String user, BaseListener listener);
    /** digest: SM3(Z || M), as SM3DataWithPublicKey makes it; answers the 64-byte r || s. */
    public abstract void sign(int type, String user, String pin, byte[] digest, BaseListener listener);
    public abstract void encData(int type, String user, byte[] data, BaseListener listener);
    public abstract void decData(int type, String user, String pin, byte[] cipher, BaseListener listener);
    public abstract void checkPin(int type, String user, String pin, BaseListener listener);
    public abstract void changePin(int type, String user, String oldPin, String newPin, BaseListener listener);
    /** code: the reset code the key was made with; it becomes the PIN. */
    public abstract void reSetPin(int type, String user, String code, BaseListener listener);

    /** SM3(Z || M) for the 64-byte public key and the default user id. */
    public byte[] SM3DataWithPublicKey(byte[] publicKey, byte[] message) {
        return CryptoCore.sm3HashWithPublicKey(message, publicKey);
    }

    public byte[] SM2CertEncrypt(byte[] message, byte[] certificate) {
        return CryptoCore.sm2CertEncrypt(message, certificate);
    }

    /** keyValue: the public key to encrypt, the private key to decrypt; null for another encMode. */
    public byte[] SM2ASymEnDecrypt(int encMode, byte[] message, byte[] keyValue) throws SdkException {
        if (encMode == SyncBusinessModel.EncryptMode) {
            return CryptoCore.sm2Encrypt(message, keyValue);
        } else if (encMode == SyncBusinessModel.DecryptMode) {
            return CryptoCore.sm2Decrypt(message, keyValue);
        }
        return null;
    }

    /** As SyncBusinessModel's, but an unknown model throws IllegalArgumentException. */
    public byte[] SM4SymEnDecrypt(int encMode, int model, byte[] message, byte[] keyValue, byte[] ivKey) {
        if (encMode == SyncBusinessModel.EncryptMode) {
            if (model == SyncBusinessModel.ECBModel) {
                return CryptoCore.sm4EcbEncrypt(message, keyValue);
            } else if (model == SyncBusinessModel.CBCModel) {
                return CryptoCore.sm4CbcEncrypt(message, keyValue, ivKey);
            }
            throw new IllegalArgumentException("unsupported enc model " + model);
        } else if (encMode == SyncBusinessModel.DecryptMode) {
            if (model == SyncBusinessModel.ECBModel) {
                return CryptoCore.sm4EcbDecrypt(message, keyValue);
            } else if (model == SyncBusinessModel.CBCModel) {
                return CryptoCore.sm4CbcDecrypt(message, keyValue, ivKey);
            }
            throw new IllegalArgumentException("unsupported dec model " + model);
        }
        return null;
    }

    public List<String> getUserList(Context context) {
        return BusinessLocalPublicUtils.getUserList(context);
    }
}
