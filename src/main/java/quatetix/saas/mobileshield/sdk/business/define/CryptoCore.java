/*
 * Wraps BouncyCastle and JCA calls in static byte-array helpers for hashing (SM3 and JCA digests),
 * SM2 encryption and signature-format conversion, RSA, SM4 and AES. The SM2 helpers share the
 * curve, domain and random fields. sm2Point turns a 64- or 65-byte key into a curve point for
 * encryption, and sm3HashWithPublicKeyAndId builds the Z value from the same curve. The RSA and
 * AES helpers map SyncBusinessModel padding constants to JCA transformation strings and throw
 * SdkException for any other value, while SM4 runs through one block loop that adds no padding.
 */
package quatetix.saas.mobileshield.sdk.business.define;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import quatetix.saas.mobileshield.sdk.SdkException;
import quatetix.saas.mobileshield.sdk.business.sync.define.SyncBusinessModel;

/**
 * The SDK's crypto primitives. SM2 public keys are 64 bytes X || Y, private keys 32 bytes, and SM2
 * ciphertext is X(32) || Y(32) || hash(32) || cipher (C1 without its 04 prefix, then C3, then C2).
 * SM4 works without padding; the callers pad.
 */
public class CryptoCore {

    /**
     * Shared by the SM2 helpers: it supplies a, b and G for the Z hash and decodes public points.
     */
    static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");
    static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(SM2_CURVE);
    /**
     * One generator for all SM2 encryptions; the ephemeral key is drawn from it, so the same
     * message and key give a different ciphertext on each call.
     */
    static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes();

    public static byte[] digest(byte[] data, String alg) throws NoSuchAlgorithmException {
        // SM3, in any letter case, is hashed here with BouncyCastle; every other name goes to
        // MessageDigest, which throws NoSuchAlgorithmException when no provider knows it.
        if ("SM3".equalsIgnoreCase(alg)) {
            return sm3Hash(data);
        }
        return MessageDigest.getInstance(alg).digest(data);
    }

    /** DigestInfo DER, as PKCS#1 has it: the algorithm's identifier (NULL parameters) and the digest. */
    public static byte[] encodeDigest(byte[] digest, String alg) throws IOException {
        // The finder maps a name such as SHA-256 to its OID; only the OID is kept below, so the
        // encoding always carries explicit NULL parameters whatever the finder returned.
        AlgorithmIdentifier id = new DefaultDigestAlgorithmIdentifierFinder().find(alg);
        if (id == null) {
            throw new IOException("unknown digest algorithm " + alg);
        }
        return new DigestInfo(new AlgorithmIdentifier(id.getAlgorithm(), DERNull.INSTANCE), digest).getEncoded();
    }

    /** DER SEQUENCE{r, s} to 64-byte r || s; null when it is no such sequence. */
    public static byte[] decodeSm2Signature(byte[] signature) {
        try {
            // Malformed input, a sequence with fewer than two items, or an r or s wider than 32
            // bytes throws a RuntimeException, which becomes null below; a 33-byte DER r with a
            // leading zero becomes its 32-byte value, and a shorter one is left-padded with zeros.
            ASN1Sequence seq = ASN1Sequence.getInstance(signature);
            return Arrays.concatenate(
                    BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(0)).getValue()),
                    BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(1)).getValue()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** 64-byte r || s to DER SEQUENCE{r, s}; null when it is not 64 bytes. */
    public static byte[] encodeSm2Signature(byte[] signature) {
        if (signature == null || signature.length != 64) {
            return null;
        }
        ASN1EncodableVector v = new ASN1EncodableVector();
        // Signum 1 reads each half as unsigned, so a half whose top byte is 0x80 or more is
        // encoded with a leading zero byte and stays positive.
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signature, 0, 32))));
        v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signature, 32, 64))));
        try {
            return new DERSequence(v).getEncoded();
        } catch (IOException e) {
            return null;
        }
    }

    /** An RSA public key in its X.509 (SubjectPublicKeyInfo) encoding. */
    public static RSAPublicKey parseRsaPublicKey(byte[] data) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(data));
    }

    public static byte[] sm3Hash(byte[] message) {
        SM3Digest sm3 = new SM3Digest();
        sm3.update(message, 0, message.length);
        byte[] out = new byte[32];
        sm3.doFinal(out, 0);
        return out;
    }

    /** SM3(Z || M) with the default user id. */
    public static byte[] sm3HashWithPublicKey(byte[] message, byte[] publicKey) {
        return sm3HashWithPublicKeyAndId(message, DEFAULT_USER_ID, publicKey);
    }

    /** SM3(Z || M), Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA). */
    public static byte[] sm3HashWithPublicKeyAndId(byte[] message, byte[] usrID, byte[] publicKey) {
        // ENTL is the id length in bits, kept in two bytes: the default 16-byte id gives 128,
        // written 0x00 0x80.
        int bits = usrID.length * 8;
        // a and b encode as 32-byte field elements and G drops its 04 prefix to 64 bytes; only the
        // last 64 bytes of the public key are taken, so a key with or without its 04 prefix gives
        // the same Z.
        byte[] z = sm3Hash(Arrays.concatenate(new byte[][]{
                {(byte) (bits >> 8), (byte) bits}, usrID,
                SM2_CURVE.getCurve().getA().getEncoded(), SM2_CURVE.getCurve().getB().getEncoded(),
                Arrays.copyOfRange(SM2_CURVE.getG().getEncoded(false), 1, 65),
                Arrays.copyOfRange(publicKey, publicKey.length - 64, publicKey.length)}));
        return sm3Hash(Arrays.concatenate(z, message));
    }

    /** SM2 encryption to the public key in an X.509 certificate (DER); null when that fails. */
    public static byte[] sm2CertEncrypt(byte[] message, byte[] certificate) {
        try {
            // The subject key's bit string holds the encoded point, usually 65 bytes with its 04
            // prefix, which sm2Point accepts; any failure here or in sm2Encrypt, its SdkException
            // included, returns null.
            byte[] point = new X509CertificateHolder(certificate).getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
            return sm2Encrypt(message, point);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] sm2Encrypt(byte[] message, byte[] publicKey) throws SdkException {
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(sm2Point(publicKey), SM2_DOMAIN), RANDOM));
            byte[] out = engine.processBlock(message, 0, message.length);
            // The engine writes C1 uncompressed with a leading 04, and dropping that byte leaves X
            // || Y; a 16-byte message comes out of the engine as 65 + 32 + 16 = 113 bytes and is
            // returned as 112.
            return Arrays.copyOfRange(out, 1, out.length);
        } catch (Exception e) {
            throw new SdkException("SM2 encryption failed", e);
        }
    }

    public static byte[] sm2Decrypt(byte[] cipher, byte[] privateKey) throws SdkException {
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            // The private key is read as an unsigned big-endian number.
            engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, privateKey), SM2_DOMAIN));
            // Restores the 04 prefix that sm2Encrypt strips so the engine can decode C1; a
            // ciphertext whose C3 does not match fails in the engine and surfaces as SdkException.
            byte[] in = Arrays.prepend(cipher, (byte) 0x04);
            return engine.processBlock(in, 0, in.length);
        } catch (Exception e) {
            throw new SdkException("SM2 decryption failed", e);
        }
    }

    /** The point of a 64-byte X || Y key (or a 65-byte one with its 04 prefix). */
    static org.bouncycastle.math.ec.ECPoint sm2Point(byte[] publicKey) {
        // Only the last 64 bytes are used, so a 65-byte key loses its prefix here; a key shorter
        // than 64 bytes, or a point not on the curve, throws.
        return SM2_CURVE.getCurve().decodePoint(Arrays.prepend(Arrays.copyOfRange(publicKey, publicKey.length - 64, publicKey.length), (byte) 0x04));
    }

    public static byte[] rsaCertEncrypt(byte[] message, byte[] certificate, int paddingMode) throws Exception {
        // The certificate's key is re-encoded as SubjectPublicKeyInfo and parsed again as RSA, so
        // a certificate holding a non-RSA key fails in parseRsaPublicKey.
        return rsaEncrypt(message, CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate)).getPublicKey().getEncoded(), paddingMode);
    }

    /** keyValue: the public key's X.509 encoding. */
    public static byte[] rsaEncrypt(byte[] message, byte[] keyValue, int paddingMode) throws Exception {
        // The padding mode is mapped first, so an unknown mode throws SdkException before any key
        // is parsed.
        Cipher cipher = Cipher.getInstance(rsaTransformation(paddingMode));
        cipher.init(Cipher.ENCRYPT_MODE, parseRsaPublicKey(keyValue));
        return cipher.doFinal(message);
    }

    /** keyValue: the private key's PKCS#8 encoding. */
    public static byte[] rsaDecrypt(byte[] message, byte[] keyValue, int paddingMode) throws Exception {
        Cipher cipher = Cipher.getInstance(rsaTransformation(paddingMode));
        // keyValue must be PKCS#8; any other encoding makes generatePrivate throw
        // InvalidKeySpecException.
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyValue)));
        return cipher.doFinal(message);
    }

    private static String rsaTransformation(int paddingMode) throws SdkException {
        switch (paddingMode) {
            case SyncBusinessModel.RSANoPadding:
                return "RSA/ECB/NoPadding";
            case SyncBusinessModel.RSAPKCS1Padding:
                return "RSA/ECB/PKCS1Padding";
            case SyncBusinessModel.RSAOAEPPadding:
                return "RSA/ECB/OAEPPadding";
            default:
                throw new SdkException("unsupported RSA padding " + paddingMode);
        }
    }

    public static byte[] sm4EcbEncrypt(byte[] message, byte[] key) {
        return blocks(new SM4Engine(), true, new KeyParameter(key), message);
    }

    public static byte[] sm4EcbDecrypt(byte[] message, byte[] key) {
        return blocks(new SM4Engine(), false, new KeyParameter(key), message);
    }

    public static byte[] sm4CbcEncrypt(byte[] message, byte[] key, byte[] iv) {
        // The IV must be one 16-byte SM4 block, and CBC chaining needs the blocks in order, which
        // the loop in blocks keeps.
        return blocks(CBCBlockCipher.newInstance(new SM4Engine()), true, new ParametersWithIV(new KeyParameter(key), iv), message);
    }

    public static byte[] sm4CbcDecrypt(byte[] message, byte[] key, byte[] iv) {
        return blocks(CBCBlockCipher.newInstance(new SM4Engine()), false, new ParametersWithIV(new KeyParameter(key), iv), message);
    }

    /** Block by block, no padding: the message must be a whole number of blocks. */
    private static byte[] blocks(BlockCipher cipher, boolean encrypt, org.bouncycastle.crypto.CipherParameters params, byte[] message) {
        cipher.init(encrypt, params);
        byte[] out = new byte[message.length];
        // Steps one block (16 bytes for SM4) at a time and writes each result at the same offset;
        // a length that is not a multiple of the block size makes the last processBlock throw, and
        // an empty message returns an empty array.
        for (int i = 0; i < message.length; i += cipher.getBlockSize()) {
            cipher.processBlock(message, i, out, i);
        }
        return out;
    }

    public static byte[] aesEcbEncrypt(byte[] message, byte[] key, int pad) throws Exception {
        return aes("ECB", Cipher.ENCRYPT_MODE, message, key, null, pad);
    }

    public static byte[] aesEcbDecrypt(byte[] message, byte[] key, int pad) throws Exception {
        return aes("ECB", Cipher.DECRYPT_MODE, message, key, null, pad);
    }

    public static byte[] aesCbcEncrypt(byte[] message, byte[] key, byte[] iv, int pad) throws Exception {
        return aes("CBC", Cipher.ENCRYPT_MODE, message, key, iv, pad);
    }

    public static byte[] aesCbcDecrypt(byte[] message, byte[] key, byte[] iv, int pad) throws Exception {
        return aes("CBC", Cipher.DECRYPT_MODE, message, key, iv, pad);
    }

    private static byte[] aes(String mode, int opmode, byte[] message, byte[] key, byte[] iv, int pad) throws Exception {
        String padding;
        // The padding is checked before any Cipher is created; any other constant throws
        // SdkException.
        if (pad == SyncBusinessModel.AESNoPadding) {
            padding = "NoPadding";
        } else if (pad == SyncBusinessModel.AESPKCS5Padding) {
            padding = "PKCS5Padding";
        } else {
            throw new SdkException("unsupported AES padding " + pad);
        }
        Cipher cipher = Cipher.getInstance("AES/" + mode + "/" + padding);
        // ECB callers pass a null IV and take the key-only init, and CBC callers take the IV
        // branch.
        if (iv == null) {
            cipher.init(opmode, new SecretKeySpec(key, "AES"));
        } else {
            cipher.init(opmode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        }
        // With NoPadding the message must be a multiple of 16 bytes, or doFinal throws.
        return cipher.doFinal(message);
    }
}
