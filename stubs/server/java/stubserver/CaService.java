/*
 * Small working replacement for the CA that issues the app's SM2 certificates, which can't be had
 * here. A root key and self-signed root certificate are made at start-up. POST /ca/issue?user=ID
 * with a Base64 PKCS#10 request as the body issues, from that root, the signing certificate for
 * the request's key (SM3withSM2, extension 1.2.86.11.7.11 holding the user's id as a UTF8String),
 * a fresh encryption key pair with its certificate, and the encryption private key enveloped to
 * the request's key (GM/T 0010 SM2EnvelopedKey: SEQUENCE { SM4 algorithm, SM2Cipher {X, Y, HASH,
 * CipherText} of the SM4 key, BIT STRING public key 04||X||Y, BIT STRING SM4-ECB of the private
 * key }). The answer is JSON: P7b and DoubleP7b (PKCS#7 certificate bundles, root then user
 * certificate) and DoubleEncryptedPrivateKey, all Base64.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.CollectionStore;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

/**
 * register must run before any request, because issue signs with rootKey and takes its issuer name
 * from rootCert; bundle also reads rootCert, and these two fields are the only shared state. While
 * rootCert is still null, the root certificate names itself as issuer. Each request reads the user
 * parameter and the MIME-Base64 body, checks the request's own signature, issues both
 * certificates, envelopes the new encryption key and answers 200. Any exception on the way, such
 * as a missing user or bad Base64, gives 400 with its message. Certificates start an hour before
 * now and get a random serial from 1 to 2^63.
 */
public class CaService {
    private static final ASN1ObjectIdentifier USER_ID = new ASN1ObjectIdentifier("1.2.86.11.7.11");
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static KeyPair rootKey;
    private static X509CertificateHolder rootCert;

    static void register(HttpServer http) {
        try {
            rootKey = sm2KeyPair();
            X500Name root = new X500Name("CN=Stub Root CA,O=Stub CA,C=CN");
            rootCert = issue(root, SubjectPublicKeyInfo.getInstance(rootKey.getPublic().getEncoded()), 3650, null,
                    KeyUsage.keyCertSign | KeyUsage.cRLSign);
        } catch (Exception e) {
            throw new IllegalStateException("stub CA root", e);
        }
        http.createContext("/ca/issue", CaService::issue);
    }

    private static void issue(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            String user = query(exchange, "user");
            PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).trim()));
            if (user == null || user.isEmpty()) {
                throw new IllegalArgumentException("user missing");
            }
            if (!p10.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(p10.getSubjectPublicKeyInfo()))) {
                throw new IllegalArgumentException("P10 signature invalid");
            }
            X509CertificateHolder signCert = issue(p10.getSubject(), p10.getSubjectPublicKeyInfo(), 365, user,
                    KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
            KeyPair enc = sm2KeyPair();
            X509CertificateHolder encCert = issue(p10.getSubject(), SubjectPublicKeyInfo.getInstance(enc.getPublic().getEncoded()), 365, user,
                    KeyUsage.keyEncipherment | KeyUsage.dataEncipherment);
            JsonObject json = new JsonObject();
            json.addProperty("P7b", bundle(signCert));
            json.addProperty("DoubleP7b", bundle(encCert));
            json.addProperty("DoubleEncryptedPrivateKey", envelope(enc, p10.getSubjectPublicKeyInfo()));
            answer = json.toString();
        } catch (Exception e) {
            status = 400;
            answer = "{\"error\":\"" + e.getMessage() + "\"}";
        }
        StubServer.send(exchange, status, StubServer.JSON, answer.getBytes(StandardCharsets.UTF_8));
    }

    private static String query(HttpExchange exchange, String name) {
        String q = exchange.getRequestURI().getQuery();
        for (String pair : q == null ? new String[0] : q.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static KeyPair sm2KeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"), RANDOM);
        return generator.generateKeyPair();
    }

    /** A certificate for key, signed SM3withSM2 by the root (self-signed when the root is not made yet). */
    private static X509CertificateHolder issue(X500Name subject, SubjectPublicKeyInfo key, int days, String user, int usage)
            throws Exception {
        long now = System.currentTimeMillis();
        X500Name issuer = rootCert == null ? subject : rootCert.getSubject();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer, new BigInteger(63, RANDOM).add(BigInteger.ONE),
                new Date(now - 3600_000L), new Date(now + days * 86_400_000L), subject, key);
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        if (user != null) {
            builder.addExtension(USER_ID, false, new DERUTF8String(user));
        }
        ContentSigner signer = new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(rootKey.getPrivate());
        return builder.build(signer);
    }

    /** PKCS#7 certificate bundle (degenerate SignedData): the root, then the user's certificate. */
    private static String bundle(X509CertificateHolder cert) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addCertificates(new CollectionStore<>(Arrays.asList(rootCert, cert)));
        return Base64.getEncoder().encodeToString(generator.generate(new CMSAbsentContent()).getEncoded(ASN1Encoding.DL));
    }

    /** The encryption private key enveloped to the request's SM2 key. */
    private static String envelope(KeyPair enc, SubjectPublicKeyInfo to) throws Exception {
        byte[] sm4Key = new byte[16];
        RANDOM.nextBytes(sm4Key);
        SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);
        sm2.init(true, new ParametersWithRandom(PublicKeyFactory.createKey(to), RANDOM));
        byte[] c = sm2.processBlock(sm4Key, 0, sm4Key.length); // 04 || X || Y || HASH || CipherText
        ASN1EncodableVector cipher = new ASN1EncodableVector();
        cipher.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 1, 33))));
        cipher.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 33, 65))));
        cipher.add(new DEROctetString(Arrays.copyOfRange(c, 65, 97)));
        cipher.add(new DEROctetString(Arrays.copyOfRange(c, 97, c.length)));

        byte[] d = BigIntegers.asUnsignedByteArray(32, ((ECPrivateKey) enc.getPrivate()).getS());
        SM4Engine sm4 = new SM4Engine();
        sm4.init(true, new KeyParameter(sm4Key));
        byte[] encD = new byte[32];
        sm4.processBlock(d, 0, encD, 0);
        sm4.processBlock(d, 16, encD, 16);

        byte[] publicKey = SubjectPublicKeyInfo.getInstance(enc.getPublic().getEncoded()).getPublicKeyData().getBytes();
        ASN1EncodableVector envelope = new ASN1EncodableVector();
        envelope.add(new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.104")));
        envelope.add(new DERSequence(cipher));
        envelope.add(new DERBitString(publicKey));
        envelope.add(new DERBitString(encD));
        return Base64.getEncoder().encodeToString(new DERSequence(envelope).getEncoded());
    }
}
