package quatetix.saas.mobileshield.sdk.business.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import quatetix.saas.mobileshield.sdk.AddressConfig;
import quatetix.saas.mobileshield.sdk.Channel;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.SocketResponseForm;
import quatetix.saas.mobileshield.sdk.sxca.bean.SXCACertResponseForm;

@RunWith(RobolectricTestRunner.class)
public class SocketRequestTaskTest {
    private static final String RANDOM = "{\"Data\":{\"command\":\"RandomSXCA\"}}";

    /** Runs the task and answers the random data on success, else the failure's result. */
    private static String run(Thread task) throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                result.set(msg.what == 100001 ? ((SXCACertResponseForm) msg.obj).Data.random
                        : ((SocketResponseForm.SocketResponseData) msg.obj).result);
            }
        };
        if (task instanceof SocketRequestTask) {
            ((SocketRequestTask) task).setHandler(handler);
        } else {
            ((SslRequestTask) task).setHandler(handler);
        }
        task.start();
        return Channel.await(result);
    }

    @Test
    public void tlsBranchOverTheBundledTrustStore() throws Exception {
        Context context = Channel.withFlags(Channel.TLS);
        AddressConfig.business_port = stubserver.BusinessService.TLS_PORT;
        assertEquals(44, run(new SocketRequestTask(context).setRequestBody(RANDOM)
                .setResponseClass(SXCACertResponseForm.class)).length());
        assertEquals("0x00000101", run(new SocketRequestTask(context).setRequestBody("{\"Data\":{}}")
                .setResponseClass(SXCACertResponseForm.class)));
    }

    @Test
    public void sslRequestTaskGoesThroughSslUtil() throws Exception {
        Context context = Channel.app();
        assertEquals(44, run(new SslRequestTask(context).setRequestBody(RANDOM)
                .setResponseClass(SXCACertResponseForm.class)).length());
        assertEquals("0x00000101", run(new SslRequestTask(context).setRequestBody("{\"Data\":{\"command\":\"Nothing\"}}")
                .setResponseClass(SXCACertResponseForm.class)));
        // nothing listens: SSLUtil throws, the task answers its own failure
        AddressConfig.business_port = 1;
        assertEquals("0X00110000", run(new SslRequestTask(context).setRequestBody(RANDOM)
                .setResponseClass(SXCACertResponseForm.class)));
    }
}
