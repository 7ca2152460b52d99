package com.example.hncamobilecert;

import static com.example.hncamobilecert.Jobs.PIN;
import static com.example.hncamobilecert.Jobs.ok;
import static com.example.hncamobilecert.Jobs.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.example.hncamobilecert.param.Parameter;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;

@RunWith(RobolectricTestRunner.class)
public class HncaSignTest {
    private static final Provider BC = new BouncyCastleProvider();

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
            assertTrue(data, verifies(key, data.getBytes(), Base64.decode(p1, Base64.DEFAULT)));
        }
        String signEx = cert.SignEx(user, PIN, "同步签名", publicKey);
        assertTrue(verifies(key, "同步签名".getBytes(), Base64.decode(signEx, Base64.DEFAULT)));
        byte[] digest = cert.model.SM3DataWithPublicKey(Base64.decode(publicKey, Base64.DEFAULT), "摘要".getBytes());
        String noHash = ok(l -> cert.SignNoHash(user, PIN, digest, "", l));
        assertTrue(verifies(key, "摘要".getBytes(), Base64.decode(noHash, Base64.DEFAULT)));

        assertArrayEquals(new String[]{"error", "签名失败！", ""}, run(l -> cert.Sign(user, "000000", "原文", publicKey, l)));
    }

    @Test
    public void signP7VerifiesWithTheSigningCertificate() throws Exception {
        HncaMobileCert cert = Jobs.init();
        String user = Jobs.newUser();
        Jobs.enroll(cert, user);
        String publicKey = ok(l -> cert.GetPublicKey(user, l));
        String p7 = ok(l -> cert.SignP7(user, PIN, "合同原文", publicKey, l));

        CMSSignedData signed = new CMSSignedData(Base64.decode(p7, Base64.DEFAULT));
        assertEquals("合同原文", new String((byte[]) signed.getSignedContent().getContent(), StandardCharsets.UTF_8));
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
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
}
