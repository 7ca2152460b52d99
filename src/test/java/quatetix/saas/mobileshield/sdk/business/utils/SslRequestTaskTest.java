package quatetix.saas.mobileshield.sdk.business.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import quatetix.saas.mobileshield.sdk.AddressConfig;
import quatetix.saas.mobileshield.sdk.Channel;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.SocketResponseForm;
import quatetix.saas.mobileshield.sdk.sxca.bean.SXCACertResponseForm;

@RunWith(RobolectricTestRunner.class)
public class SslRequestTaskTest {
    /** The random data, or the failure's result. */
    private static String run(Context context, String command) throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        new SslRequestTask(context).setRequestBody("{\"Data\":{\"command\":\"" + command + "\"}}")
                .setResponseClass(SXCACertResponseForm.class).setHandler(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        result.set(msg.what == 100001 ? ((SXCACertResponseForm) msg.obj).Data.random
                                : ((SocketResponseForm.SocketResponseData) msg.obj).result);
                    }
                }).start();
        return Channel.await(result);
    }

    @After
    public void defaultPort() {
        AddressConfig.business_port = 0;
    }

    @Test
    public void sendsThroughSslUtil() throws Exception {
        Context context = Channel.app();
        assertEquals(44, run(context, "RandomSXCA").length());
        assertEquals("0x00000101", run(context, "Nothing"));
        // nothing listens: SSLUtil throws
        AddressConfig.business_port = 1;
        assertEquals("0X00110000", run(context, "RandomSXCA"));
    }
}
