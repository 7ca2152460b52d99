/*
 * Takes one certificate through its life on the business channel with IZJBXCertRequestModelImpl:
 * generate, doOtherThings, delay, update and revoke, checking each answer or error code. The
 * generate call is then repeated over TLS, once at the address the server certificate names and
 * once at localhost, where it is expected to fail. A second test starts two requests at once and
 * checks that each answer reaches the listener passed with it. The static call helper is public so
 * other tests, such as the HG one, can make a ZJBX certificate.
 */
package quatetix.saas.mobileshield.sdk.cert.zjbx.define;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import quatetix.saas.mobileshield.sdk.AddressConfig;
import quatetix.saas.mobileshield.sdk.Channel;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseRequestData;
import quatetix.saas.mobileshield.sdk.cert.base.bean.CertResponse;
import quatetix.saas.mobileshield.sdk.cert.zjbx.bean.request.DelayCertDateRequestData;
import quatetix.saas.mobileshield.sdk.cert.zjbx.bean.request.DoOtherRequestData;
import quatetix.saas.mobileshield.sdk.cert.zjbx.bean.request.GenerateCertRequestData;
import quatetix.saas.mobileshield.sdk.cert.zjbx.bean.request.RevokeCertStatusRequestData;
import quatetix.saas.mobileshield.sdk.cert.zjbx.bean.request.UpdateCertRequestData;
import quatetix.saas.mobileshield.sdk.cert.zjbx.bean.response.ZJBXCertResponseData;
import quatetix.saas.mobileshield.sdk.cert.zjbx.listener.IZJBXCertBaseListener;

@RunWith(RobolectricTestRunner.class)
public class IZJBXCertRequestModelImplTest extends Channel {
    /**
     * Binds Channel's generic call to IZJBXCertBaseListener, so callers pass only the lambda that
     * starts the request.
     */
    public static Object call(Consumer<IZJBXCertBaseListener> call) throws Exception {
        return call(IZJBXCertBaseListener.class, call);
    }

    @Test
    public void certificateLifeOverTheBusinessChannel() throws Exception {
        IZJBXCertRequestModelImpl model = new IZJBXCertRequestModelImpl(app());
        var user = user();
        ZJBXCertResponseData cert = (ZJBXCertResponseData) call(l -> model.generateCert(user, new GenerateCertRequestData(), l));
        assertEquals("VALID CN=" + user.username, cert.status + " " + cert.dn);

        DoOtherRequestData legal = new DoOtherRequestData();
        legal.serialNumber = cert.serialNumber;
        // While the certificate is current, doOtherThings is expected to return the same serial
        // number.
        assertEquals(cert.serialNumber, ((ZJBXCertResponseData) call(l -> model.doOtherThings(user, legal, l))).serialNumber);

        DelayCertDateRequestData delay = new DelayCertDateRequestData();
        delay.serialNumber = cert.serialNumber;
        delay.delayCertType = "SIGN_CERT";
        // Delaying SIGN_CERT must move signNotAfter later than the value it had when the
        // certificate was made.
        assertTrue(((ZJBXCertResponseData) call(l -> model.delayCert(user, delay, l))).signNotAfter.compareTo(cert.signNotAfter) > 0);

        UpdateCertRequestData update = new UpdateCertRequestData();
        update.serialNumber = cert.serialNumber;
        ZJBXCertResponseData updated = (ZJBXCertResponseData) call(l -> model.updateCert(user, update, l));
        // An update issues a new serial. After that, the old serial is refused by doOtherThings
        // with 0x00000103.
        assertNotEquals(cert.serialNumber, updated.serialNumber);
        assertEquals("0x00000103 certificate already updated", call(l -> model.doOtherThings(user, legal, l)));

        RevokeCertStatusRequestData revoke = new RevokeCertStatusRequestData();
        revoke.serialNumber = updated.serialNumber;
        assertEquals("REVOKED", ((ZJBXCertResponseData) call(l -> model.revokeCert(user, revoke, l))).status);
        assertEquals("0x00000103 certificate already revoked", call(l -> model.revokeCert(user, revoke, l)));
        // A fresh user() does not own the old serial, so the answer is 0x00000102 rather than the
        // "already updated" error.
        assertEquals("0x00000102 no such certificate", call(l -> model.doOtherThings(user(), legal, l)));

        // the same over TLS (without_safe_flag), trusting the bundled store
        IZJBXCertRequestModelImpl tls = new IZJBXCertRequestModelImpl(withFlag(TLS));
        // business_port and business_ip are static, so the TLS steps and the localhost step leave
        // them changed for the rest of this test.
        AddressConfig.business_port = stubserver.BusinessService.TLS_PORT;
        assertEquals("VALID", ((ZJBXCertResponseData) call(l -> tls.generateCert(user, new GenerateCertRequestData(), l))).status);
        AddressConfig.business_ip = "localhost"; // not the name the certificate gives
        assertEquals("0X00100000 网络通讯异常", call(l -> tls.generateCert(user, new GenerateCertRequestData(), l)));

        // A BaseRequestData together with a null listener gives the parameters message, which
        // shows the parameter check runs before the listener check.
        assertEquals("Please enter the correct request parameters.", refusal(() -> model.revokeCert(user, new BaseRequestData(), null)));
        assertEquals("Please enter the correct request listener.", refusal(() -> model.generateCert(user, new GenerateCertRequestData(), null)));
        delay.delayCertType = "sign_cert";
        // delayCertType is matched with its case, so sign_cert is refused where SIGN_CERT worked.
        // Here a real listener is present, so the refusal comes from the type check alone.
        assertEquals("delay cert type error.", refusal(() -> call(l -> model.delayCert(user, delay, l))));
    }

    @Test
    public void twoRequestsAtOnceEachReachTheirOwnListener() throws Exception {
        IZJBXCertRequestModelImpl model = new IZJBXCertRequestModelImpl(app());
        var user = user();
        AtomicReference<Object> first = new AtomicReference<>();
        // Both requests start inside one call. The generate has its own listener, which stores
        // into an AtomicReference, and the revoke for a fresh user uses the helper's listener. The
        // revoke must fail and the generate must succeed, so an answer delivered to the wrong
        // listener would show.
        Object second = call(l -> {
            model.generateCert(user, new GenerateCertRequestData(), new IZJBXCertBaseListener() {
                public void onReqSuccess(ZJBXCertResponseData response) {
                    first.set(response);
                }

                public void onReqError(CertResponse error) {
                    first.set(error);
                }
            });
            model.revokeCert(user(), new RevokeCertStatusRequestData(), l);
        });
        assertEquals("0x00000102 no such certificate", second);
        assertEquals("VALID", ((ZJBXCertResponseData) await(first)).status);
    }
}
