/*
 * Drives SyncSocketClient against the stub business server, first over a plain socket and then
 * over TLS, and reads back either the random from the answer or the code of the
 * SyncMobileShieldException it throws. AddressConfig's port and address are static and are changed
 * as the test goes, so each later step depends on the ones before it.
 */
package quatetix.saas.mobileshield.sdk.business.sync.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quatetix.saas.mobileshield.sdk.AddressConfig;
import quatetix.saas.mobileshield.sdk.Channel;
import quatetix.saas.mobileshield.sdk.sxca.bean.SXCACertResponseForm;

@RunWith(RobolectricTestRunner.class)
public class SyncSocketClientTest extends Channel {
    private static final String RANDOM = "{\"Data\":{\"command\":\"RandomSXCA\"}}";

    /** The random data, or the failure's code. */
    private static String request(Context context, String payload) {
        // Any SyncMobileShieldException is turned into its code, so a failure comes back as a
        // string and the assertions can compare it just like a random.
        try {
            return ((SXCACertResponseForm) new SyncSocketClient(context).setPayload(payload)
                    .setResultType(SXCACertResponseForm.class).request()).Data.random;
        } catch (SyncMobileShieldException e) {
            return e.getCode();
        }
    }

    @Test
    public void requestOverPlainOrTlsSocket() throws Exception {
        Context context = app();
        // Two calls must give different randoms, which shows the value is not fixed.
        assertNotEquals(request(context, RANDOM), request(context, RANDOM));
        assertEquals("0x00000101", request(context, "{\"Data\":{\"command\":\"Nothing\"}}"));
        AddressConfig.business_port = 1;
        assertEquals("0X00100000", request(context, RANDOM));

        Context tls = withFlag(TLS);
        AddressConfig.business_port = stubserver.BusinessService.TLS_PORT;
        assertEquals(44, request(tls, RANDOM).length());
        // the certificate names 127.0.0.1, not localhost
        AddressConfig.business_ip = "localhost";
        assertEquals("0X00100000", request(tls, RANDOM));
    }
}
