package quatetix.saas.mobileshield.sdk.business.sync.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quatetix.saas.mobileshield.sdk.AddressConfig;
import quatetix.saas.mobileshield.sdk.Channel;
import quatetix.saas.mobileshield.sdk.sxca.bean.SXCACertResponseForm;

@RunWith(RobolectricTestRunner.class)
public class SyncSocketClientTest {
    private static final String RANDOM = "{\"Data\":{\"command\":\"RandomSXCA\"}}";

    private static String random(Context context) throws SyncMobileShieldException {
        return ((SXCACertResponseForm) new SyncSocketClient(context).setPayload(RANDOM)
                .setResultType(SXCACertResponseForm.class).request()).Data.random;
    }

    private static String failure(Context context, String payload) {
        try {
            new SyncSocketClient(context).setPayload(payload).setResultType(SXCACertResponseForm.class).request();
            fail();
            return null;
        } catch (SyncMobileShieldException e) {
            return e.getCode();
        }
    }

    @Test
    public void requestAnswersFreshRandomDataAndServerFailures() throws Exception {
        Context context = Channel.app();
        assertNotEquals(random(context), random(context));
        assertEquals("0x00000101", failure(context, "{\"Data\":{\"command\":\"Nothing\"}}"));
        AddressConfig.business_port = 1;
        assertEquals("0X00100000", failure(context, RANDOM));
    }

    @Test
    public void tlsBranchTrustsTheBundledStore() throws Exception {
        Context context = Channel.withFlags(Channel.TLS);
        AddressConfig.business_port = stubserver.BusinessService.TLS_PORT;
        assertEquals(44, random(context).length());
        // TLS to the plain listener gets no answer
        AddressConfig.business_port = 14000;
        assertEquals("0X00100000", failure(context, RANDOM));
    }
}
