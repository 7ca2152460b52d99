/*
 * Tests the SM2 business model directly, without starting the stub servers. generateCSR creates a
 * user's key and P10, and the other calls find that key by user name and check the PIN. Answer
 * records whichever callback fires, and call returns right after the method, so these tests need
 * the callbacks to run before the call returns. Results are Base64 without line wraps and are
 * checked with Bouncy Castle: the P10's signature and subject, an SM3withSM2 signature, an
 * encryption round trip, and the PIN rules.
 */
package quatetix.saas.mobileshield.sdk.business.define;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.util.function.Consumer;

import quatetix.saas.mobileshield.sdk.business.listener.BaseListener;

@RunWith(RobolectricTestRunner.class)
public class BusinessModelSM2implTest {
    private static final String SUBJECT = "CN=123456789,OU=测试证书,O=测试公司,L=郑州市,ST=河南省,C=CN";
    /**
     * One provider instance serves the P10 verifier, the key factory and the signature.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private BusinessModel model;

    /** What a call answered: ok and the result, or not ok and the reason. */
    private static class Answer implements BaseListener {
        /**
         * ok stays false unless onSuccess runs, so if neither callback fires the answer counts as
         * a failure with a null value.
         */
        boolean ok;
        String value;

        public void onSuccess(String result) {
            ok = true;
            value = result;
        }

        public void onError(String reason) {
            value = reason;
        }
    }

    private static Answer call(Consumer<BaseListener> call) {
        Answer answer = new Answer();
        call.accept(answer);
        return answer;
    }

    @Before
    public void makeKey() {
        model = new BusinessModelSM2impl(RuntimeEnvironment.getApplication(), "100035", "YOUR_SECRET_KEY");
    }

    private String p10(String user, String pin) {
        // The "111111" passed here is, in checkChangeAndResetPin, the code reSetPin accepts and
        // the PIN it sets.
        Answer p10 = call(l -> model.generateCSR(0, user, pin, SUBJECT, "111111", l));
        assertTrue(p10.value, p10.ok);
        return p10.value;
    }

    @Test
    public void p10ParsesAndVerifies() throws Exception {
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decode(p10("alice", "123456"), Base64.NO_WRAP));
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(request.getSubjectPublicKeyInfo())));
        assertEquals(new X500Name(SUBJECT), request.getSubject());
        byte[] pub = Base64.decode(call(l -> model.getPublicKey(0, "alice", l)).value, Base64.NO_WRAP);
        // getPublicKey answers the point's X and Y without the uncompressed-point prefix;
        // prepending 4 makes it equal to the key bits inside the P10.
        assertArrayEquals(Arrays.prepend(pub, (byte) 4), request.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
        assertTrue(model.getUserList(RuntimeEnvironment.getApplication()).contains("alice"));
        // the user has a key now: a new P10 needs its PIN
        assertFalse(call(l -> model.generateCSR(0, "alice", "654321", SUBJECT, "111111", l)).ok);
    }

    @Test
    public void signatureVerifiesWithThePublicKey() throws Exception {
        p10("alice", "123456");
        byte[] pub = Base64.decode(call(l -> model.getPublicKey(0, "alice", l)).value, Base64.NO_WRAP);
        byte[] message = "原文 to sign".getBytes();
        // The model signs this digest, while the verifier is given the plain message and derives
        // its own SM2 digest from key and message. Verification therefore passes only if
        // SM3DataWithPublicKey hashes the same way.
        byte[] digest = model.SM3DataWithPublicKey(pub, message);
        Answer signed = call(l -> model.sign(0, "alice", "123456", digest, l));
        assertTrue(signed.value, signed.ok);
        byte[] rs = Base64.decode(signed.value, Base64.NO_WRAP);
        // The signature is raw r and s, 32 bytes each, not the encoded form Signature.verify
        // takes, hence encodeSm2Signature below.
        assertEquals(64, rs.length);

        ECNamedCurveParameterSpec curve = ECNamedCurveTable.getParameterSpec("sm2p256v1");
        PublicKey key = KeyFactory.getInstance("EC", BC).generatePublic(
                new ECPublicKeySpec(curve.getCurve().decodePoint(Arrays.prepend(pub, (byte) 4)), curve));
        Signature verifier = Signature.getInstance("SM3withSM2", BC);
        verifier.initVerify(key);
        verifier.update(message);
        assertTrue(verifier.verify(CryptoCore.encodeSm2Signature(rs)));

        // Both a wrong PIN and an unknown user fail; only the unknown user's reason text is
        // checked.
        assertFalse(call(l -> model.sign(0, "alice", "000000", digest, l)).ok);
        Answer unknown = call(l -> model.sign(0, "bob", "123456", digest, l));
        assertFalse(unknown.ok);
        assertEquals("no key for user bob", unknown.value);
    }

    @Test
    public void encDataThenDecDataGivesTheDataBack() {
        p10("alice", "123456");
        Answer enc = call(l -> model.encData(0, "alice", "132".getBytes(), l));
        assertTrue(enc.value, enc.ok);
        byte[] cipher = Base64.decode(enc.value, Base64.NO_WRAP);
        // Three plaintext bytes give 99 bytes: 64 for the point, 32 for the SM3 hash and 3 of
        // ciphertext, the same length as the data.
        assertEquals(96 + 3, cipher.length); // X || Y || hash || cipher
        Answer dec = call(l -> model.decData(0, "alice", "123456", cipher, l));
        assertEquals("132", new String(Base64.decode(dec.value, Base64.NO_WRAP)));
        // decData answers the plaintext in Base64, hence the decode; with a wrong PIN the value
        // holds the reason instead.
        assertEquals("wrong PIN", call(l -> model.decData(0, "alice", "000000", cipher, l)).value);
    }

    @Test
    public void checkChangeAndResetPin() {
        p10("alice", "123456");
        assertTrue(call(l -> model.checkPin(0, "alice", "123456", l)).ok);
        assertEquals("wrong PIN", call(l -> model.checkPin(0, "alice", "654321", l)).value);

        // A change with the wrong old PIN fails and leaves the PIN as it was, which the next line
        // relies on.
        assertFalse(call(l -> model.changePin(0, "alice", "000000", "654321", l)).ok);
        assertTrue(call(l -> model.changePin(0, "alice", "123456", "654321", l)).ok);
        assertTrue(call(l -> model.checkPin(0, "alice", "654321", l)).ok);
        assertFalse(call(l -> model.checkPin(0, "alice", "123456", l)).ok);

        // reSetPin needs the code given to generateCSR. "222222" fails with its own reason, while
        // "111111" succeeds and sets the PIN to that same value, replacing 654321.
        assertEquals("wrong reset code", call(l -> model.reSetPin(0, "alice", "222222", l)).value);
        assertTrue(call(l -> model.reSetPin(0, "alice", "111111", l)).ok);
        assertTrue(call(l -> model.checkPin(0, "alice", "111111", l)).ok);
        assertFalse(call(l -> model.checkPin(0, "alice", "654321", l)).ok);
    }
}
