/*
 * Checks the certificate side of HncaMobileCert under Robolectric, each test with Jobs.init and a
 * fresh user. CreateP10 must yield a PKCS#10 request that verifies itself and holds the same key
 * GetPublicKey reports. After Jobs.enroll, GetCert, GetCertDN, GetCertExtension, CertOverdue and
 * GetCertInfo must agree with the installed certificates as BouncyCastle decodes them.
 */
package com.example.hncamobilecert;

import static com.example.hncamobilecert.Jobs.PIN;
import static com.example.hncamobilecert.Jobs.ok;
import static com.example.hncamobilecert.Jobs.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.hncamobilecert.param.CertInfo;
import com.example.hncamobilecert.param.Parameter;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HncaCertTest {
    /**
     * Drops the leading 04 of an uncompressed point, leaving X followed by Y, the form
     * GetPublicKey answers in.
     */
    private static byte[] keyOf(SubjectPublicKeyInfo info) {
        byte[] point = info.getPublicKeyData().getBytes(); // 04 || X || Y
        return Arrays.copyOfRange(point, 1, point.length);
    }

    @Test
    public void createP10AnswersASignedRequestForTheUsersKey() throws Exception {
        HncaMobileCert cert = Jobs.init();
        String user = Jobs.newUser();
        String[] answer = run(l -> cert.CreateP10(user, PIN, l));
        assertEquals("P10", answer[1]);
        PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(Base64.decode(answer[2], Base64.DEFAULT));
        assertTrue(p10.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider())
                .build(p10.getSubjectPublicKeyInfo())));
        // The subject CN is the fixed 123456789, not the user name; the user name is what
        // GetCertExtension returns instead.
        assertTrue(p10.getSubject().toString().startsWith("CN=123456789,"));
        String publicKey = ok(l -> cert.GetPublicKey(user, l));
        // Ties the key in the request to the user's key store entry, compared without the 04
        // prefix.
        assertArrayEquals(keyOf(p10.getSubjectPublicKeyInfo()), Base64.decode(publicKey, Base64.DEFAULT));
    }

    @Test
    public void installCertThenGetCertAnswersEachType() throws Exception {
        HncaMobileCert cert = Jobs.init();
        String user = Jobs.newUser();
        JSONObject ca = Jobs.enroll(cert, user);
        // GetCert returns base64 DER for each certificate type.
        X509CertificateHolder sign = new X509CertificateHolder(Base64.decode(ok(l -> cert.GetCert(user, Parameter.CertType_signCert, l)), Base64.DEFAULT));
        X509CertificateHolder enc = new X509CertificateHolder(Base64.decode(ok(l -> cert.GetCert(user, Parameter.CertType_encCert, l)), Base64.DEFAULT));
        assertEquals("CN=Stub Root CA,O=Stub CA,C=CN", sign.getIssuer().toString());
        assertArrayEquals(Base64.decode(ok(l -> cert.GetPublicKey(user, l)), Base64.DEFAULT), keyOf(sign.getSubjectPublicKeyInfo()));
        assertEquals(sign.getIssuer(), enc.getIssuer());
        // The encryption certificate has a different key from the signing certificate, whose key
        // matches the user's own.
        assertNotEquals(sign.getSubjectPublicKeyInfo(), enc.getSubjectPublicKeyInfo());
        // CertType_encPrivate answers the enrollment's DoubleEncryptedPrivateKey string unchanged.
        assertEquals(ca.getString("DoubleEncryptedPrivateKey"), ok(l -> cert.GetCert(user, Parameter.CertType_encPrivate, l)));

        // A CertInfoType constant is not a certificate type and is refused; for a user never
        // enrolled, GetCert fails with the get-certificate message.
        assertArrayEquals(new String[]{"error", "错误的证书类型", ""}, run(l -> cert.GetCert(user, Parameter.CertInfoType_country, l)));
        assertEquals("获取证书失败", run(l -> cert.GetCert(Jobs.newUser(), Parameter.CertType_signCert, l))[1]);
    }

    @Test
    public void certificateDnExtensionExpiryAndInfo() throws Exception {
        HncaMobileCert cert = Jobs.init();
        String user = Jobs.newUser();
        Jobs.enroll(cert, user);
        X509CertificateHolder sign = new X509CertificateHolder(Base64.decode(ok(l -> cert.GetCert(user, Parameter.CertType_signCert, l)), Base64.DEFAULT));

        assertTrue(ok(l -> cert.GetCertDN(user, l)).contains("CN=123456789"));
        assertEquals(user, ok(l -> cert.GetCertExtension(user, l)));
        // CertOverdue answers error while the certificate is still valid, and success once the
        // given date is past notAfter; 1000 ms past already counts as expired.
        assertArrayEquals(new String[]{"error", "证书未过期", ""}, run(l -> cert.CertOverdue(user, new Date(), l)));
        Date later = new Date(sign.getNotAfter().getTime() + 1000);
        assertArrayEquals(new String[]{"success", "证书已过期", ""}, run(l -> cert.CertOverdue(user, later, l)));

        // Asked for one field, GetCertInfo returns the serial in hexadecimal, while
        // CertInfoType_all fills CertInfo with the decimal form. A serial of 255, for example,
        // would read ff here and 255 there.
        assertEquals(sign.getSerialNumber().toString(16), ok(l -> cert.GetCertInfo(user, Parameter.CertInfoType_seriealNum, new CertInfo(), l)));
        CertInfo info = new CertInfo();
        ok(l -> cert.GetCertInfo(user, Parameter.CertInfoType_all, info, l));
        assertEquals(sign.getSerialNumber().toString(), info.getSeriealNum());
        assertEquals("123456789", info.getUser());
        // fastjson must expose getIssuer as a JSON property named issuer.
        assertEquals(info.getIssuer(), JSON.parseObject(JSON.toJSONString(info)).getString("issuer"));
    }
}
