/*
 * Exercises PostModelimpl's listener API and SyncPostModelimpl's blocking API against the stub
 * server that setUp starts. The calls cover registering a user, recording an SM2 certificate, and
 * reading it back whole and as parsed fields. Each test instance gets its own random user name, so
 * a registration made in one test does not affect another. Callbacks land in small Result
 * subclasses, and await idles Robolectric's main looper until one of them has set done.
 */
package quatetix.saas.mobileshield.sdk.postinfo.define;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import quatetix.saas.mobileshield.sdk.business.sync.util.SyncMobileShieldException;
import quatetix.saas.mobileshield.sdk.postinfo.bean.CertBaseDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.CertInfoDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.listener.IBaseListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ICertInfoReturnListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ICertListReturnListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ILoginReturnListener;
import quatetix.saas.mobileshield.sdk.postinfo.sync.define.SyncPostModelimpl;

@RunWith(RobolectricTestRunner.class)
public class PostModelimplTest {
    private Context context;
    private PostModel model;
    /**
     * JUnit 4 builds a new instance for each test method, so each method gets "u" followed by 8
     * fresh characters of a UUID.
     */
    private final String user = "u" + UUID.randomUUID().toString().substring(0, 8);

    /**
     * Keeps whichever callback arrived: bean on success, error on failure. done is set in both
     * cases so that await can stop.
     */
    static class Result implements IBaseListener {
        Object bean;
        String error;
        boolean done;

        public void onError(String errorcode) {
            error = errorcode;
            done = true;
        }

        void ok(Object b) {
            bean = b;
            done = true;
        }
    }

    /**
     * onSuccess carries no data, so the string ok is stored to tell success apart from a bean that
     * is still null.
     */
    static class LoginResult extends Result implements ILoginReturnListener {
        public void onSuccess() {
            ok("ok");
        }
    }

    static class CertResult extends Result implements ICertInfoReturnListener {
        public void onSuccess(CertInfoDataBean b) {
            ok(b);
        }
    }

    static class CertInfoResult extends Result implements ICertListReturnListener {
        public void onSuccess(CertBaseDataBean b) {
            ok(b);
        }
    }

    /**
     * Polls at most 500 times, 10 ms apart (about five seconds), idling the main looper each round
     * so that posted callbacks run. If done is still false after that, the assertion fails.
     */
    private static <T extends Result> T await(T result) throws InterruptedException {
        for (int i = 0; i < 500 && !result.done; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(result.done);
        return result;
    }

    @Before
    public void setUp() throws Exception {
        // Starts the stub server before each test, because every request below is sent to it.
        stubserver.StubServer.start();
        context = RuntimeEnvironment.getApplication();
        // as HncaMobileCert.Init makes it
        model = new PostModelimpl(context, "company1", "YOUR_SECRET_KEY");
    }

    /**
     * Registers this instance's user with pin pin123 and fails the test if onError was called.
     */
    private void register() throws InterruptedException {
        LoginResult registered = new LoginResult();
        model.register(user, "pin123", "Test Co", "13800000000", "a@b.cn", registered);
        assertNull(await(registered).error);
    }

    /**
     * Builds a self-signed X.509 v3 certificate on the sm2p256v1 curve, signed with SM3withSM2
     * through Bouncy Castle. It is valid from now for 86400000 ms (one day), and the DER encoding
     * is returned as Base64. Subject and issuer are the same name.
     */
    private static String selfSignedSm2(BigInteger serial) throws Exception {
        BouncyCastleProvider bc = new BouncyCastleProvider();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", bc);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Zhang San,O=Test Co,C=CN");
        X509CertificateHolder holder = new JcaX509v3CertificateBuilder(name, serial,
                new Date(), new Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(bc).build(pair.getPrivate()));
        return Base64.getEncoder().encodeToString(holder.getEncoded());
    }

    @Test
    public void canRegisterUserUntilRegistered() throws Exception {
        LoginResult before = new LoginResult();
        // Before registration the name is free and onSuccess is called; after it, onError gets
        // 0X08000000.
        model.canRegisterUser(user, before);
        assertEquals("ok", await(before).bean);

        register();

        LoginResult after = new LoginResult();
        model.canRegisterUser(user, after);
        assertEquals("0X08000000", await(after).error);
    }

    @Test
    public void recordedCertComesBackFromGetCertAndCertInfo() throws Exception {
        register();
        String signCert = selfSignedSm2(new BigInteger("123456789012345"));
        LoginResult recorded = new LoginResult();
        // The key length 256 and the algorithm SM2 given here are the same pair that getCert and
        // getCertInfo use to find the certificate again.
        model.recordCert(user, 256, "SM2", PostModel.OPERATE_TYPE_C33, "ENC", signCert, "ENCPRIV", recorded);
        assertNull(await(recorded).error);

        CertResult cert = new CertResult();
        model.getCert(user, 256, "SM2", cert);
        CertInfoDataBean.Info info = ((CertInfoDataBean) await(cert).bean).info;
        assertEquals(signCert, info.signCert);
        assertEquals("ENC", info.encCert);
        assertEquals("ENCPRIV", info.encPrivate);

        CertInfoResult certInfo = new CertInfoResult();
        model.getCertInfo(user, 256, "SM2", certInfo);
        // The fields are parsed from the recorded certificate: the subject's CN as user, the
        // serial in decimal, SM3 taken from SM3withSM2, and version 3.
        CertBaseDataBean.Cert fields = ((CertBaseDataBean) await(certInfo).bean).cert;
        assertEquals("Zhang San", fields.user);
        assertEquals("CN", fields.country);
        assertEquals("123456789012345", fields.seriealNum);
        assertEquals("SM3", fields.hashAlg);
        assertEquals("3", fields.version);
        assertEquals("CN=Zhang San,O=Test Co,C=CN", fields.issuer);
    }

    @Test
    public void failuresReachOnError() throws Exception {
        register();
        CertResult noCert = new CertResult();
        model.getCert(user, 256, "SM2", noCert);
        // A registered user with no recorded certificate is expected to get 0X09000000.
        assertEquals("0X09000000", await(noCert).error);

        CertInfoResult unknownUser = new CertInfoResult();
        model.getCertInfo("nobody-" + user, 256, "SM2", unknownUser);
        assertEquals("0X08010000", await(unknownUser).error);

        // parameter checks are told to the listener at once, nothing is sent
        CertInfoResult rsaLength = new CertInfoResult();
        model.getCertInfo(user, 512, "RSA", rsaLength);
        // Key length 512 with RSA is refused. error is read without await, so onError must already
        // have been called by the time getCertInfo returns.
        assertTrue(rsaLength.error.contains("does not match"));
    }

    @Test
    public void syncModelRegistersAndReadsCertInfo() throws Exception {
        SyncPostModelimpl sync = new SyncPostModelimpl(context, "company1", "YOUR_SECRET_KEY");
        // The blocking model returns results directly and reports a failure as a
        // SyncMobileShieldException that carries the same code the listener model gives.
        sync.register(user, "pin123", "Test Co", "13800000000", "a@b.cn");
        try {
            sync.canRegisterUser(user);
            fail();
        } catch (SyncMobileShieldException e) {
            assertEquals("0X08000000", e.getCode());
        }
        // Null enc cert and enc private key are accepted with OPERATE_TYPE_C31_SIGN_CERT, and
        // serial TEN is read back as the string 10.
        sync.recordCert(user, 256, "SM2", PostModel.OPERATE_TYPE_C31_SIGN_CERT, null,
                selfSignedSm2(BigInteger.TEN), null);
        assertEquals("10", sync.getCertInfo(user, 256, "SM2").cert.seriealNum);
    }

    @Test
    public void syncModelRefusesParametersWithItsException() {
        SyncPostModelimpl sync = new SyncPostModelimpl(context, "company1", "YOUR_SECRET_KEY");
        try {
            // An empty user name is refused with the code parameterIsEmptyOrNull, and the
            // unsupported DSA with a message that names it.
            sync.getCertInfo("", 256, "SM2");
            fail();
        } catch (SyncMobileShieldException e) {
            assertEquals("parameterIsEmptyOrNull", e.getCode());
        }
        try {
            sync.deleteKey(user, 256, "DSA");
            fail();
        } catch (SyncMobileShieldException e) {
            assertEquals(" algType :DSA does not support.", e.getCode());
        }
    }
}
