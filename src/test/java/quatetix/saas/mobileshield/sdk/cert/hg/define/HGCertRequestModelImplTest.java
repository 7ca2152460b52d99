package quatetix.saas.mobileshield.sdk.cert.hg.define;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import quatetix.saas.mobileshield.sdk.Channel;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.sm2.SocketResponseSM2Form;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseMSInfo;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseRequestData;
import quatetix.saas.mobileshield.sdk.cert.hg.bean.request.HgCertRequestData;
import quatetix.saas.mobileshield.sdk.cert.hg.listener.HGCertBaseListener;
import quatetix.saas.mobileshield.sdk.cert.zjbx.bean.request.GenerateCertRequestData;
import quatetix.saas.mobileshield.sdk.cert.zjbx.define.IZJBXCertRequestModelImpl;
import quatetix.saas.mobileshield.sdk.cert.zjbx.define.IZJBXCertRequestModelImplTest;

@RunWith(RobolectricTestRunner.class)
public class HGCertRequestModelImplTest {
    private static Object revoke(HGCertRequestModelImpl model, BaseMSInfo user) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        model.revokeCert(user, new HgCertRequestData(), new HGCertBaseListener() {
            @Override
            public void onReqSuccess(Object response) {
                result.set(response);
            }

            @Override
            public void onReqError(Object error) {
                result.set(error);
            }
        });
        return Channel.await(result);
    }

    @Test
    public void revokeCertRevokesTheUsersCertificates() throws Exception {
        Context context = Channel.app();
        HGCertRequestModelImpl model = new HGCertRequestModelImpl(context);
        BaseMSInfo user = Channel.user();
        assertEquals("0x00000102", revoke(model, user));
        IZJBXCertRequestModelImplTest.call(l -> new IZJBXCertRequestModelImpl(context).generateCert(user, new GenerateCertRequestData(), l));
        assertEquals("0x00000000", ((SocketResponseSM2Form) revoke(model, user)).Data.result);
        assertEquals("0x00000103", revoke(model, user));
        try {
            model.revokeCert(user, new BaseRequestData(), null);
            fail();
        } catch (Exception e) {
            assertEquals("Please enter the correct request parameters.", e.getMessage());
        }
        try {
            model.revokeCert(user, new HgCertRequestData(), null);
            fail();
        } catch (Exception e) {
            assertEquals("Please enter the correct request listener.", e.getMessage());
        }
    }
}
