/*
 * Exercises HncaMobileCert's SM2 signing and enveloping against BouncyCastle under Robolectric.
 * Signatures from Sign, SignEx, SignNoHash and SignP7 must verify as SM3withSM2 under the key in
 * the enrolled signing certificate. Envelopes from SM2Encryption must open both through
 * SM2Decryption and through a decoder built only from standard SM2, SM4-CBC and CMS structures.
 * The last tests hand Encryption a certificate and a key envelope built here, to check edge cases
 * in how coordinates are encoded.
 */
package com.example.hncamobilecert;

import static com.example.hncamobilecert.Jobs.PIN;
import static com.example.hncamobilecert.Jobs.ok;
import static com.example.hncamobilecert.Jobs.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.example.hncamobilecert.param.Parameter;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import quatetix.saas.mobileshield.sdk.business.define.CryptoCore;

@RunWith(RobolectricTestRunner.class)
public class HncaSignTest {
    /**
     * One BouncyCastle provider instance, used for certificate parsing, verification, key
     * generation and certificate signing in this class.
     */
    private static final Provider BC = new BouncyCastleProvider();

    /**
     * Parses the signing certificate with the BouncyCastle provider, so the SM2 public key comes
     * back as a key its SM3withSM2 verifier accepts.
     */
    private static PublicKey signingKey(HncaMobileCert cert, String user) throws Exception {
        byte[] der = Base64.decode(ok(l -> cert.GetCert(user, Parameter.CertType_signCert, l)), Base64.DEFAULT);
        return CertificateFactory.getInstance("X.509", BC).generateCertificate(new ByteArrayInputStream(der)).getPublicKey();
    }

    /** SM3withSM2 with the default user id, over data; signature is the DER SEQUENCE {r, s}. */
    private static boolean verifies(PublicKey key, byte[] data, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("SM3withSM2", BC);
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }

    @Test
    public void signSignExAndSignNoHashVerifyWithTheSigningCertificate() throws Exception {
        HncaMobileCert cert = Jobs.init();
        String user = Jobs.newUser();
        Jobs.enroll(cert, user);
        PublicKey key = signingKey(cert, user);
        String publicKey = ok(l -> cert.GetPublicKey(user, l));
        // eight signatures: r or s with its top bit set comes up all but surely
        for (int i = 0; i < 8; i++) {
            String data = "原文 " + i;
            String p1 = ok(l -> cert.Sign(user, PIN, data, publicKey, l));
            // Each Sign answer is base64 of a DER signature that must verify over the exact bytes
            // of data.
            assertTrue(data, verifies(key, data.getBytes(), Base64.decode(p1, Base64.DEFAULT)));
        }
        // SignEx answers by return value rather than through a listener.
        String signEx = cert.SignEx(user, PIN, "同步签名", publicKey);
        assertTrue(verifies(key, "同步签名".getBytes(), Base64.decode(signEx, Base64.DEFAULT)));
        // Polls at most 50 times 20 ms, about one second, because SignEx returning is not enough:
        // the thread it signed on must have ended too.
        for (int i = 0; i < 50 && signingThreads() > 0; i++) {
            Thread.sleep(20);
        }
        // Fails if any thread still runs HncaMobileCert's nested or anonymous code after the wait.
        assertEquals("SignEx's signing thread ends once it has answered", 0, signingThreads());
        // SM3DataWithPublicKey must yield the same digest that SM3withSM2 derives from this key,
        // the default user id and the data. Otherwise the SignNoHash signature will not verify
        // over the raw data below.
        byte[] digest = cert.model.SM3DataWithPublicKey(Base64.decode(publicKey, Base64.DEFAULT), "摘要".getBytes());
        String noHash = ok(l -> cert.SignNoHash(user, PIN, digest, "", l));
        assertTrue(verifies(key, "摘要".getBytes(), Base64.decode(noHash, Base64.DEFAULT)));

        // A wrong PIN ends in error status with an empty data field, not in an exception.
        assertArrayEquals(new String[]{"error", "签名失败！", ""}, run(l -> cert.Sign(user, "000000", "原文", publicKey, l)));
    }

    /**
     * Counts live JVM threads that have any stack frame from a class whose name starts with
     * HncaMobileCert$, so leftovers from earlier calls in the same test count too.
     */
    private static long signingThreads() {
        return Thread.getAllStackTraces().values().stream().filter(trace -> java.util.Arrays.stream(trace)
                .anyMatch(frame -> frame.getClassName().startsWith(HncaMobileCert.class.getName() + "$"))).count();
    }

    @Test
    public void signP7VerifiesWithTheSigningCertificate() throws Exception {
        HncaMobileCert cert = Jobs.init();
        String user = Jobs.newUser();
        Jobs.enroll(cert, user);
        String publicKey = ok(l -> cert.GetPublicKey(user, l));
        String p7 = ok(l -> cert.SignP7(user, PIN, "合同原文", publicKey, l));

        CMSSignedData signed = new CMSSignedData(Base64.decode(p7, Base64.DEFAULT));
        // The content is attached and must decode as UTF-8 back to the signed text.
        assertEquals("合同原文", new String((byte[]) signed.getSignedContent().getContent(), StandardCharsets.UTF_8));
        // getSignature is the raw signature value. The direct check below succeeds only if it was
        // computed over the content bytes themselves, not over signed attributes.
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        // The certificate is found by the signer's SID and must match what GetCert returns, byte
        // for byte.
        X509CertificateHolder holder = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertArrayEquals(Base64.decode(ok(l -> cert.GetCert(user, Parameter.CertType_signCert, l)), Base64.DEFAULT), holder.getEncoded());
        // BouncyCastle's SignerInformation.verify knows no name for these GM OIDs: the value is checked directly
        assertTrue(verifies(signingKey(cert, user), "合同原文".getBytes(StandardCharsets.UTF_8), signer.getSignature()));
    }

    @Test
    public void sm2EncryptionDecryptsBackToTheOriginal() throws Exception {
        HncaMobileCert cert = Jobs.init();
        String user = Jobs.newUser();
        Jobs.enroll(cert, user);
        String envelope = ok(l -> cert.SM2Encryption(user, "机密 secret 123", l));
        assertEquals("机密 secret 123", ok(l -> cert.SM2Decryption(user, PIN, envelope, l)));
    }

    /** What a recipient that knows only the standards does: X, Y as INTEGERs, SM2 (C1C3C2), SM4-CBC under the envelope's IV. */
    private static String openAsStandard(String envelope, byte[] privateKey) throws Exception {
        // Unwraps ContentInfo: element 1 is the explicit [0] that holds the EnvelopedData
        // SEQUENCE.
        ASN1Sequence enveloped = ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(
                ASN1Sequence.getInstance(Base64.decode(envelope, Base64.DEFAULT)).getObjectAt(1)).getExplicitBaseObject());
        // With no originatorInfo, element 1 of EnvelopedData is the recipientInfos SET; element 3
        // of the first recipient is the encryptedKey.
        ASN1Sequence recipient = ASN1Sequence.getInstance(ASN1Set.getInstance(enveloped.getObjectAt(1)).getObjectAt(0));
        // Those octets are themselves a DER SEQUENCE of X, Y, the C3 hash and the C2 ciphertext.
        ASN1Sequence blob = ASN1Sequence.getInstance(ASN1OctetString.getInstance(recipient.getObjectAt(3)).getOctets());
        ECCurve curve = GMNamedCurves.getByName("sm2p256v1").getCurve();
        // As INTEGERs, X and Y lose leading zero bytes or gain a sign byte. Rebuilding the point
        // and encoding it uncompressed always gives 04 plus two 32-byte coordinates, 65 bytes,
        // whatever their length in the DER.
        byte[] c1 = curve.createPoint(ASN1Integer.getInstance(blob.getObjectAt(0)).getValue(),
                ASN1Integer.getInstance(blob.getObjectAt(1)).getValue()).getEncoded(false);
        // Joins C1, C3 and C2 in the order the engine's C1C3C2 mode expects.
        byte[] c = Arrays.concatenate(c1, ASN1OctetString.getInstance(blob.getObjectAt(2)).getOctets(),
                ASN1OctetString.getInstance(blob.getObjectAt(3)).getOctets());
        SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);
        sm2.init(false, new ECPrivateKeyParameters(new BigInteger(1, privateKey), new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"))));
        // The SM2-decrypted block is the SM4 content key.
        byte[] sm4Key = sm2.processBlock(c, 0, c.length);

        ASN1Sequence content = ASN1Sequence.getInstance(enveloped.getObjectAt(2));
        // Element 1 of EncryptedContentInfo is the algorithm identifier, whose parameter octets
        // are the IV. copyOf pads a shorter value with zeros, or cuts a longer one, to the 16-byte
        // SM4 block.
        byte[] iv = Arrays.copyOf(ASN1OctetString.getInstance(ASN1Sequence.getInstance(content.getObjectAt(1)).getObjectAt(1)).getOctets(), 16);
        PaddedBufferedBlockCipher sm4 = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()));
        sm4.init(false, new ParametersWithIV(new KeyParameter(sm4Key), iv));
        // Element 2 is the [0] IMPLICIT encryptedContent, hence false for an implicit tag.
        byte[] in = ASN1OctetString.getInstance(ASN1TaggedObject.getInstance(content.getObjectAt(2)), false).getOctets();
        // Decrypting never gives more bytes than it reads, so in.length is enough. doFinal removes
        // the padding, and its count is added to what processBytes wrote.
        byte[] out = new byte[in.length];
        int length = sm4.processBytes(in, 0, in.length, out, 0);
        return new String(out, 0, length + sm4.doFinal(out, length), StandardCharsets.UTF_8);
    }

    @Test
    public void sm2EnvelopeOpensWithStandardSm2AndSm4Cbc() throws Exception {
        HncaMobileCert cert = Jobs.init();
        String user = Jobs.newUser();
        Jobs.enroll(cert, user);
        String keyEnvelope = ok(l -> cert.GetCert(user, Parameter.CertType_encPrivate, l));
        // ParsingPrivateKey opens the key envelope with the PIN and returns the raw private scalar
        // in base64, which openAsStandard reads as an unsigned big-endian number.
        byte[] privateKey = Base64.decode(ok(l -> new Encryption().ParsingPrivateKey(user, PIN, cert.model, keyEnvelope, l)), Base64.DEFAULT);
        // eight envelopes: an X or Y with its top bit set, and one without, come up all but surely
        for (int i = 0; i < 8; i++) {
            String text = "信封 envelope " + i;
            String envelope = ok(l -> cert.SM2Encryption(user, text, l));
            // Both the standard decoder and SM2Decryption must recover each text.
            assertEquals(text, openAsStandard(envelope, privateKey));
            assertEquals(text, ok(l -> cert.SM2Decryption(user, PIN, envelope, l)));
        }
    }

    @Test
    public void sm2EncryptionReportsAnEnvelopeItCannotBuild() throws Exception {
        HncaMobileCert cert = Jobs.init();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Mail CA,E=ca@example.com");
        // A self-signed SM2 certificate valid for one day (86,400,000 ms), with serial 10, whose
        // name carries an E attribute besides the CN. It belongs to no enrolled user.
        byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.TEN, new Date(), new Date(System.currentTimeMillis() + 86_400_000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(pair.getPrivate())).getEncoded();
        // Encryption gets the certificate directly; the test asks only that the status be error.
        String[] answer = run(l -> new Encryption().SM2Encryption(Base64.encodeToString(der, Base64.NO_WRAP), "原文".getBytes(), cert.model, l));
        assertEquals("error", answer[0]);
    }

    @Test
    public void keyEnvelopeWithAShortCoordinateStillParses() throws Exception {
        HncaMobileCert cert = Jobs.init();
        String user = Jobs.newUser();
        Jobs.enroll(cert, user);
        byte[] publicKey = Base64.decode(ok(l -> cert.GetPublicKey(user, l)), Base64.DEFAULT);
        byte[] sm4Key = "0123456789abcdef".getBytes();
        // The test checks only that ParsingPrivateKey returns these 32 bytes unchanged.
        byte[] privateKey = new byte[32];
        java.util.Arrays.fill(privateKey, (byte) 7);
        // As the split below shows, sm2Encrypt's output is X (32 bytes), Y (32 bytes), the 32-byte
        // C3 hash, then C2, with no leading 04.
        byte[] c = CryptoCore.sm2Encrypt(sm4Key, publicKey);
        // A zero first byte means X needs 31 bytes or fewer as an INTEGER. With 5000 tries, the
        // chance of never seeing one is (255/256)^5000, about 3 in a billion.
        for (int i = 0; i < 5000 && c[0] != 0; i++) { // an X of 31 bytes or fewer: one in 256
            c = CryptoCore.sm2Encrypt(sm4Key, publicKey);
        }
        // Guards the rare case where no such ciphertext turned up, so the test cannot pass without
        // exercising a short X.
        assertEquals(0, c[0]);
        // BigInteger with signum 1 drops X's leading zero, so the parser must pad the coordinate
        // back to 32 bytes.
        ASN1Sequence cipher = new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[]{
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 0, 32))), new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 32, 64))),
                new org.bouncycastle.asn1.DEROctetString(Arrays.copyOfRange(c, 64, 96)), new org.bouncycastle.asn1.DEROctetString(Arrays.copyOfRange(c, 96, c.length))});
        // The key envelope ParsingPrivateKey must read: an algorithm identifier, the SM2 cipher
        // SEQUENCE that wraps the SM4 key, the public key as 04 followed by X and Y, and the
        // private key encrypted under SM4-ECB.
        String envelope = Base64.encodeToString(new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[]{
                new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.104")), cipher,
                new DERBitString(Arrays.prepend(publicKey, (byte) 4)), new DERBitString(CryptoCore.sm4EcbEncrypt(privateKey, sm4Key))}).getEncoded(), Base64.NO_WRAP);
        // Parsing must recover the private key exactly, despite the shortened X INTEGER.
        assertArrayEquals(privateKey, Base64.decode(ok(l -> new Encryption().ParsingPrivateKey(user, PIN, cert.model, envelope, l)), Base64.DEFAULT));
    }
}
