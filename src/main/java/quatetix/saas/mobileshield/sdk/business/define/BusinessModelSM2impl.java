/*
 * Keeps SM2 keys in SharedPreferences, one comma-joined string of four Base64 fields per user and
 * type, indexed by PUB, SALT, UNDER_PIN and UNDER_CODE. generateCSR creates an entry on first use
 * or reopens it with the PIN, then builds a PKCS#10 request signed with SM2. The other operations
 * load the entry, open the private key with open() where a secret is needed, and report through
 * answer(). answer() turns any exception into onError.
 */
package quatetix.saas.mobileshield.sdk.business.define;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import quatetix.saas.mobileshield.sdk.SdkException;
import quatetix.saas.mobileshield.sdk.business.listener.BaseListener;
import quatetix.saas.mobileshield.sdk.business.utils.BusinessLocalPublicUtils;

/**
 * SM2 keys kept on the device: in BusinessLocalPublicUtils.KEY_STORE, one entry per user and type
 * holding the public key, a salt, the private key under the PIN and the private key under the
 * reset code (each SM4 under a PBKDF2-SM3 key of the secret). A secret is right when the private
 * key it opens matches the public key. Every answer comes to the listener before the call returns.
 */
public class BusinessModelSM2impl extends BusinessModel {

    /**
     * Positions in the split entry; they must match the order of the array saved in generateCSR.
     */
    private static final int PUB = 0, SALT = 1, UNDER_PIN = 2, UNDER_CODE = 3;
    /**
     * Entries sealed with a different round count no longer open, and open() reports that as a
     * wrong secret.
     */
    private static final int KDF_ROUNDS = 10000;

    private final Context context;

    /** companyID and secretKey name the caller to the platform; the local key store needs neither. */
    public BusinessModelSM2impl(Context context, String companyID, String secretKey) {
        // Neither companyID nor secretKey is kept.
        this.context = context;
    }

    @Override
    public void generateCSR(int type, String user, String pin, String subject, String defaultPin, BaseListener listener) {
        answer(listener, () -> {
            byte[] d;
            // For an existing entry the PIN must open it; subject is still used, but defaultPin is
            // ignored and the stored reset copy keeps its old code.
            if (store().contains(name(type, user))) {
                d = open(load(type, user), UNDER_PIN, pin);
            } else {
                BigInteger n = CryptoCore.SM2_DOMAIN.getN();
                // d is drawn from 1 to n-1 inclusive and written as exactly 32 big-endian bytes,
                // with leading zeros kept.
                d = BigIntegers.asUnsignedByteArray(32, BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), CryptoCore.RANDOM));
                byte[] salt = new byte[16];
                CryptoCore.RANDOM.nextBytes(salt);
                // Both sealed copies share the one 16-byte salt.
                save(type, user, new String[]{b64(publicKeyOf(d)), b64(salt), seal(d, pin, salt), seal(d, defaultPin, salt)});
            }
            byte[] pub = publicKeyOf(d);
            // The 0x04 prefix restores the uncompressed point encoding that publicKeyOf drops.
            SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                    GMObjectIdentifiers.sm2p256v1), Arrays.prepend(pub, (byte) 0x04));
            ByteArrayOutputStream tbs = new ByteArrayOutputStream();
            // The builder writes the request info bytes into tbs and then asks for the signature,
            // so getSignature signs SM3(Z || tbs) with d.
            ContentSigner signer = new ContentSigner() {
                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    return new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
                }

                public OutputStream getOutputStream() {
                    return tbs;
                }

                public byte[] getSignature() {
                    return CryptoCore.encodeSm2Signature(sm2Sign(d, CryptoCore.sm3HashWithPublicKey(tbs.toByteArray(), pub)));
                }
            };
            // subject must parse as an X.500 name such as "CN=Alice,O=Example"; otherwise X500Name
            // throws and answer turns that into onError.
            return b64(new PKCS10CertificationRequestBuilder(new X500Name(subject), info).build(signer).getEncoded());
        });
    }

    @Override
    public void getPublicKey(int type, String user, BaseListener listener) {
        // Answers the stored field as is: Base64 of the 64-byte X || Y with no prefix.
        answer(listener, () -> load(type, user)[PUB]);
    }

    @Override
    public void sign(int type, String user, String pin, byte[] digest, BaseListener listener) {
        answer(listener, () -> b64(sm2Sign(open(load(type, user), UNDER_PIN, pin), digest)));
    }

    @Override
    public void encData(int type, String user, byte[] data, BaseListener listener) {
        // Encryption needs only the public key, so it takes no PIN.
        answer(listener, () -> b64(CryptoCore.sm2Encrypt(data, field(load(type, user), PUB))));
    }

    @Override
    public void decData(int type, String user, String pin, byte[] cipher, BaseListener listener) {
        answer(listener, () -> b64(CryptoCore.sm2Decrypt(cipher, open(load(type, user), UNDER_PIN, pin))));
    }

    @Override
    public void checkPin(int type, String user, String pin, BaseListener listener) {
        answer(listener, () -> {
            // Success means the PIN opened the key; the key itself is discarded.
            open(load(type, user), UNDER_PIN, pin);
            return "success";
        });
    }

    @Override
    public void changePin(int type, String user, String oldPin, String newPin, BaseListener listener) {
        answer(listener, () -> {
            String[] entry = load(type, user);
            // Only the PIN copy is resealed, under the same salt; the reset copy is untouched.
            entry[UNDER_PIN] = seal(open(entry, UNDER_PIN, oldPin), newPin, field(entry, SALT));
            save(type, user, entry);
            return "success";
        });
    }

    @Override
    public void reSetPin(int type, String user, String code, BaseListener listener) {
        answer(listener, () -> {
            String[] entry = load(type, user);
            // The reset code opens the reset copy, and the PIN copy is resealed under that same
            // code. Afterwards the PIN equals the code, for example "111111" when the key came
            // from IntallCert.
            entry[UNDER_PIN] = seal(open(entry, UNDER_CODE, code), code, field(entry, SALT));
            save(type, user, entry);
            return "success";
        });
    }

    private interface Job {
        String run() throws Exception;
    }

    /** Answers the job's result, or the reason it failed. */
    private static void answer(BaseListener listener, Job job) {
        String result;
        try {
            result = job.run();
        } catch (Exception e) {
            // Falls back to toString when the exception has no message.
            listener.onError(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        // onSuccess runs outside the try, so an exception thrown by the listener reaches the
        // caller instead of becoming onError.
        listener.onSuccess(result);
    }

    private SharedPreferences store() {
        return context.getSharedPreferences(BusinessLocalPublicUtils.KEY_STORE, Context.MODE_PRIVATE);
    }

    private static String name(int type, String user) {
        // For example user "alice" with type 256 gives "alice", then KEY_SEPARATOR, then "256".
        return user + BusinessLocalPublicUtils.KEY_SEPARATOR + type;
    }

    private String[] load(int type, String user) throws SdkException {
        String entry = store().getString(name(type, user), null);
        if (entry == null) {
            throw new SdkException("no key for user " + user);
        }
        // Base64 text never holds a comma, so splitting gives back the four saved fields.
        return entry.split(",");
    }

    private void save(int type, String user, String[] entry) {
        // commit writes synchronously, so the entry is stored before the listener hears success.
        store().edit().putString(name(type, user), String.join(",", entry)).commit();
    }

    /** The private key in the copy that secret opens. */
    private static byte[] open(String[] entry, int copy, String secret) throws SdkException {
        // A wrong secret gives a wrong key, and the bytes it decrypts to do not yield the stored
        // public key; any exception from the decryption also ends in onError.
        byte[] d = CryptoCore.sm4EcbDecrypt(field(entry, copy), kek(secret, field(entry, SALT)));
        if (!Arrays.areEqual(publicKeyOf(d), field(entry, PUB))) {
            throw new SdkException(copy == UNDER_PIN ? "wrong PIN" : "wrong reset code");
        }
        return d;
    }

    private static String seal(byte[] d, String secret, byte[] salt) {
        return b64(CryptoCore.sm4EcbEncrypt(d, kek(secret, salt)));
    }

    private static byte[] kek(String secret, byte[] salt) {
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SM3Digest());
        generator.init(secret.getBytes(StandardCharsets.UTF_8), salt, KDF_ROUNDS);
        // 128 bits gives a 16-byte key, the SM4 key size.
        return ((KeyParameter) generator.generateDerivedParameters(128)).getKey();
    }

    private static byte[] publicKeyOf(byte[] d) {
        // The uncompressed encoding is 0x04 || X || Y, 65 bytes; copying bytes 1 to 64 drops the
        // prefix.
        byte[] point = CryptoCore.SM2_DOMAIN.getG().multiply(new BigInteger(1, d)).normalize().getEncoded(false);
        return Arrays.copyOfRange(point, 1, 65);
    }

    /** The SM2 signature of digest, taken as e as it is, with private key d: r || s, 32 bytes each. */
    private static byte[] sm2Sign(byte[] d, byte[] digest) {
        BigInteger n = CryptoCore.SM2_DOMAIN.getN(), key = new BigInteger(1, d), e = new BigInteger(1, digest);
        BigInteger k, r, s;
        do {
            k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), CryptoCore.RANDOM);
            // r = (e + x1) mod n, where x1 is the x-coordinate of kG.
            r = e.add(CryptoCore.SM2_DOMAIN.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
            // s = (1 + d)^-1 * (k - r*d) mod n.
            s = key.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(key))).mod(n);
        } while (r.signum() == 0 || r.add(k).equals(n) || s.signum() == 0);
        // Each half is padded to 32 big-endian bytes, giving 64 bytes in all.
        return Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, r), BigIntegers.asUnsignedByteArray(32, s));
    }

    private static byte[] field(String[] entry, int i) {
        return Base64.decode(entry[i], Base64.NO_WRAP);
    }

    private static String b64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
