/*
 * Tests EsealModelimpl's certificate calls (server random, generate, business data, delay, change,
 * revoke) and its login and eseal calls against the stub server. knownUser prepares a user whom
 * login accepts by first making them a certificate; SimpleRequestThreadTest reuses it to build
 * login bodies. Login answers come back as strings: "ok " followed by JSON on success, or an error
 * code on failure. The tests also check that two concurrent requests reach their own listeners and
 * that saved YMDATA can be read by another instance.
 */
package quatetix.saas.mobileshield.sdk.sxca.define;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import quatetix.saas.mobileshield.sdk.Channel;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseRequestData;
import quatetix.saas.mobileshield.sdk.cert.base.bean.CertResponse;
import quatetix.saas.mobileshield.sdk.postinfo.bean.SecretKeyReturnDataBean;
import quatetix.saas.mobileshield.sdk.sxca.bean.LoginInfo;
import quatetix.saas.mobileshield.sdk.sxca.bean.SXCACertRequestData;
import quatetix.saas.mobileshield.sdk.sxca.bean.SXCACertResponseStr;
import quatetix.saas.mobileshield.sdk.sxca.bean.SynchroInfo;
import quatetix.saas.mobileshield.sdk.sxca.listener.LoginReturnListener;
import quatetix.saas.mobileshield.sdk.sxca.listener.SXCACertBaseListener;

@RunWith(RobolectricTestRunner.class)
public class EsealModelimplTest extends Channel {
    private static final String LOGIN = "http://127.0.0.1:9080/sxca/login";
    private static final String ESEAL = "http://127.0.0.1:9080/sxca/eseal";

    /**
     * Typed wrappers over Channel's call, one for each of the two listener interfaces used here.
     */
    private static Object cert(Consumer<SXCACertBaseListener> call) throws Exception {
        return call(SXCACertBaseListener.class, call);
    }

    private static Object login(Consumer<LoginReturnListener> call) throws Exception {
        return call(LoginReturnListener.class, call);
    }

    /** A user the server knows (it made them a certificate) logging in with the pin. */
    public static LoginInfo knownUser(EsealModelimpl model, String pin) throws Exception {
        var user = user();
        // The certificate response is discarded; what matters is that the user now has a
        // certificate, which a later login needs.
        cert(l -> model.SXCAgenerateCert(user, data(null, null), l));
        LoginInfo info = new LoginInfo();
        info.username = user.username;
        info.pin = pin;
        return info;
    }

    private static SXCACertRequestData data(String serialNumber, String dn) {
        SXCACertRequestData data = new SXCACertRequestData();
        data.serialNumber = serialNumber;
        data.dn = dn;
        return data;
    }

    @Test
    public void sxcaCertificateOperations() throws Exception {
        EsealModelimpl model = new EsealModelimpl(app(), new HashMap<>());
        var user = user();
        // SXCAGetServerRandom takes only a listener, so it can be passed as a method reference.
        assertEquals(44, ((SXCACertResponseStr) cert(model::SXCAGetServerRandom)).random.length());

        var made = ((SXCACertResponseStr) cert(l -> model.SXCAgenerateCert(user, data(null, "CN=seal"), l))).ResponseCert;
        // The certificate that was just made is passed back to fetch its business data, which is
        // expected as a 16-character code.
        assertEquals(16, ((SXCACertResponseStr) cert(l -> model.SXCAGetBusinessData(made, l))).businessCode.length());

        SXCACertRequestData delay = data(made.serialNumber, null);
        delay.delayCertType = "ENC_CERT";
        // ENC_CERT delays the encryption certificate, so encNotAfter must move past its value from
        // generation.
        assertTrue(((SXCACertResponseStr) cert(l -> model.SXCAdelayCert(user, delay, l))).ResponseCert.encNotAfter.compareTo(made.encNotAfter) > 0);
        assertEquals("CN=changed", ((SXCACertResponseStr) cert(l -> model.SXCAchangeCert(user, data(made.serialNumber, "CN=changed"), l))).ResponseCert.dn);
        assertEquals("REVOKED", ((SXCACertResponseStr) cert(l -> model.SXCArevokeCert(user, data(made.serialNumber, null), l))).ResponseCert.status);
        // Once the certificate is revoked, asking for its business data is refused with
        // 0x00000103.
        assertEquals("0x00000103 certificate already revoked", cert(l -> model.SXCAGetBusinessData(made, l)));

        assertEquals("Please enter the correct request parameters.", refusal(() -> model.SXCAgenerateCert(user, new BaseRequestData(), null)));
        assertEquals("Please enter the correct request listener.", refusal(() -> model.SXCArevokeCert(user, delay, null)));
    }

    @Test
    public void twoRequestsAtOnceEachReachTheirOwnListener() throws Exception {
        EsealModelimpl model = new EsealModelimpl(app(), new HashMap<>());
        AtomicReference<Object> first = new AtomicReference<>();
        // The random request, with its own listener, and a generate, with the helper's listener,
        // both start inside one call. The generate's answer must carry CN=second and the random's
        // answer a 44-character random, so swapped answers would fail.
        var second = (SXCACertResponseStr) cert(l -> {
            model.SXCAGetServerRandom(new SXCACertBaseListener() {
                public void onReqSuccess(SXCACertResponseStr response) {
                    first.set(response);
                }

                public void onReqError(CertResponse error) {
                    first.set(error);
                }
            });
            model.SXCAgenerateCert(user(), data(null, "CN=second"), l);
        });
        assertEquals("CN=second", second.ResponseCert.dn);
        assertEquals(44, ((SXCACertResponseStr) await(first)).random.length());
    }

    @Test
    public void loginHandsOutTheTokenEsealNeeds() throws Exception {
        EsealModelimpl model = new EsealModelimpl(app(), new HashMap<>());
        LoginInfo wrongPin = knownUser(model, "654321");
        assertEquals("0X01000001", login(l -> model.login(LOGIN, wrongPin, l)));
        LoginInfo user = knownUser(model, "123456");
        String answer = (String) login(l -> model.login(LOGIN, user, l));
        // substring(3) drops the leading "ok " so that the rest parses as the token bean.
        String token = new Gson().fromJson(answer.substring(3), SecretKeyReturnDataBean.class).token;
        SynchroInfo seal = new SynchroInfo();
        seal.sealName = "contract";
        // With the right token, eseal answers ok with errCode 0X01000000. A token with "no" in
        // front gets 0X01000002, and an empty token is refused with tokenIsEmptyOrNull even when
        // the listener is null.
        assertEquals("ok {\"errCode\":\"0X01000000\"}", login(l -> model.eseal(ESEAL, seal, token, "zh", l)));
        assertEquals("0X01000002", login(l -> model.eseal(ESEAL, seal, "no" + token, "zh", l)));
        assertEquals("tokenIsEmptyOrNull", refusal(() -> model.eseal(ESEAL, seal, "", "zh", null)));

        // A second model built with a null map reads the token saved under the same two keys, so
        // the saved value outlives the instance that wrote it.
        assertTrue(model.saveYMDATA("app", "1", token));
        assertEquals(token, new EsealModelimpl(app(), null).readYMDATA("app", "1"));
    }

    @Test
    public void loginWithGuomiSslGoesThroughSslUtil() throws Exception {
        // The known user is made through a plain app context; only the login runs on the
        // GUOMI-flagged one.
        EsealModelimpl model = new EsealModelimpl(withFlag(GUOMI), new HashMap<>());
        LoginInfo user = knownUser(new EsealModelimpl(app(), null), "123456");
        assertTrue(((String) login(l -> model.login(LOGIN, user, l))).startsWith("ok {\"errCode\":\"0X01000000\",\"token\":"));
        // nothing listens: SSLUtil throws and ConfigurableRequestThread answers as for no reply
        assertEquals("0X00500000", login(l -> model.login("http://127.0.0.1:1/sxca/login", user, l)));
    }
}
