package quatetix.saas.mobileshield.sdk.cert.zjbx.define;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import quatetix.saas.mobileshield.sdk.Channel;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseMSInfo;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseRequestData;
import quatetix.saas.mobileshield.sdk.cert.base.bean.CertResponse;
import quatetix.saas.mobileshield.sdk.cert.base.listener.ICertBaseListener;
import quatetix.saas.mobileshield.sdk.cert.zjbx.bean.request.DelayCertDateRequestData;
import quatetix.saas.mobileshield.sdk.cert.zjbx.bean.request.DoOtherRequestData;
import quatetix.saas.mobileshield.sdk.cert.zjbx.bean.request.GenerateCertRequestData;
import quatetix.saas.mobileshield.sdk.cert.zjbx.bean.request.RevokeCertStatusRequestData;
import quatetix.saas.mobileshield.sdk.cert.zjbx.bean.request.UpdateCertRequestData;
import quatetix.saas.mobileshield.sdk.cert.zjbx.bean.response.ZJBXCertResponseData;
import quatetix.saas.mobileshield.sdk.cert.zjbx.listener.IZJBXCertBaseListener;

@RunWith(RobolectricTestRunner.class)
public class IZJBXCertRequestModelImplTest {
    public interface Call {
        void on(IZJBXCertBaseListener listener);
    }

    /** The certificate on success, the CertResponse on failure. */
    public static Object call(Call call) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        call.on(new IZJBXCertBaseListener() {
            @Override
            public void onReqSuccess(ZJBXCertResponseData response) {
                result.set(response);
            }

            @Override
            public void onReqError(CertResponse error) {
                result.set(error);
            }
        });
        return Channel.await(result);
    }

    static String failure(Object result) {
        CertResponse error = (CertResponse) result;
        return error.getResult() + " " + error.getMsg();
    }

    private static void assertRefused(String message, Runnable call) {
        try {
            call.run();
            fail();
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void certificateLifeOverTheBusinessChannel() throws Exception {
        IZJBXCertRequestModelImpl model = new IZJBXCertRequestModelImpl(Channel.app());
        BaseMSInfo user = Channel.user();
        ZJBXCertResponseData cert = (ZJBXCertResponseData) call(l -> model.generateCert(user, new GenerateCertRequestData(), l));
        assertEquals("VALID", cert.status);
        assertEquals("CN=" + user.username, cert.dn);

        DoOtherRequestData legal = new DoOtherRequestData();
        legal.serialNumber = cert.serialNumber;
        assertEquals(cert.serialNumber, ((ZJBXCertResponseData) call(l -> model.doOtherThings(user, legal, l))).serialNumber);

        DelayCertDateRequestData delay = new DelayCertDateRequestData();
        delay.serialNumber = cert.serialNumber;
        delay.delayCertType = "SIGN_CERT";
        ZJBXCertResponseData delayed = (ZJBXCertResponseData) call(l -> model.delayCert(user, delay, l));
        assertTrue(delayed.signNotAfter.compareTo(cert.signNotAfter) > 0);
        assertEquals(cert.encNotAfter, delayed.encNotAfter);

        UpdateCertRequestData update = new UpdateCertRequestData();
        update.serialNumber = cert.serialNumber;
        ZJBXCertResponseData updated = (ZJBXCertResponseData) call(l -> model.updateCert(user, update, l));
        assertNotEquals(cert.serialNumber, updated.serialNumber);
        assertEquals("0x00000103 certificate already updated", failure(call(l -> model.doOtherThings(user, legal, l))));

        RevokeCertStatusRequestData revoke = new RevokeCertStatusRequestData();
        revoke.serialNumber = updated.serialNumber;
        assertEquals("REVOKED", ((ZJBXCertResponseData) call(l -> model.revokeCert(user, revoke, l))).status);
        assertEquals("0x00000103 certificate already revoked", failure(call(l -> model.revokeCert(user, revoke, l))));

        // another user's certificate is not this one's
        assertEquals("0x00000102 no such certificate", failure(call(l -> model.doOtherThings(Channel.user(), legal, l))));
    }

    @Test
    public void wrongRequestListenerOrDelayTypeIsRefused() throws Exception {
        IZJBXCertRequestModelImpl model = new IZJBXCertRequestModelImpl(Channel.app());
        BaseMSInfo user = Channel.user();
        ICertBaseListener other = new ICertBaseListener() {
        };
        assertRefused("Please enter the correct request parameters.", () -> model.revokeCert(user, new BaseRequestData(), other));
        assertRefused("Please enter the correct request listener.", () -> model.generateCert(user, new GenerateCertRequestData(), other));
        DelayCertDateRequestData delay = new DelayCertDateRequestData();
        delay.delayCertType = "sign_cert";
        assertRefused("delay cert type error.", () -> model.delayCert(user, delay, new IZJBXCertBaseListener() {
            public void onReqSuccess(ZJBXCertResponseData response) {
            }

            public void onReqError(CertResponse error) {
            }
        }));
    }
}
