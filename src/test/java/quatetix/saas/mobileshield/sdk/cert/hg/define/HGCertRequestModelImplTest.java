/*
 * Checks HGCertRequestModelImpl.revokeCert against the stub server, after a certificate has been
 * made for the same user through IZJBXCertRequestModelImpl. The first revoke is expected to name
 * the revoked serial number and a second one to fail with 0x00000103. Wrong parameters or a null
 * listener are expected to be refused with a message.
 */
package quatetix.saas.mobileshield.sdk.cert.hg.define;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quatetix.saas.mobileshield.sdk.Channel;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.sm2.SocketResponseSM2Form;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseRequestData;
import quatetix.saas.mobileshield.sdk.cert.hg.bean.request.HgCertRequestData;
import quatetix.saas.mobileshield.sdk.cert.hg.listener.HGCertBaseListener;
import quatetix.saas.mobileshield.sdk.cert.zjbx.bean.request.GenerateCertRequestData;
import quatetix.saas.mobileshield.sdk.cert.zjbx.bean.response.ZJBXCertResponseData;
import quatetix.saas.mobileshield.sdk.cert.zjbx.define.IZJBXCertRequestModelImpl;
import quatetix.saas.mobileshield.sdk.cert.zjbx.define.IZJBXCertRequestModelImplTest;

@RunWith(RobolectricTestRunner.class)
public class HGCertRequestModelImplTest extends Channel {
    @Test
    public void revokeCertRevokesTheUsersCertificates() throws Exception {
        var context = app();
        HGCertRequestModelImpl model = new HGCertRequestModelImpl(context);
        var user = user();
        // The revoke request carries no serial number, only the user. The serial from this
        // response is what the first revoke's msg must name.
        var cert = (ZJBXCertResponseData) IZJBXCertRequestModelImplTest.call(l -> new IZJBXCertRequestModelImpl(context).generateCert(user, new GenerateCertRequestData(), l));
        assertEquals("revoked " + cert.serialNumber, ((SocketResponseSM2Form) call(HGCertBaseListener.class,
                l -> model.revokeCert(user, new HgCertRequestData(), l))).Data.msg);
        assertEquals("0x00000103", call(HGCertBaseListener.class, l -> model.revokeCert(user, new HgCertRequestData(), l)));
        // A BaseRequestData with a null listener is reported as bad parameters, so the parameter
        // check comes before the listener check.
        assertEquals("Please enter the correct request parameters.", refusal(() -> model.revokeCert(user, new BaseRequestData(), null)));
        assertEquals("Please enter the correct request listener.", refusal(() -> model.revokeCert(user, new HgCertRequestData(), null)));
    }
}
