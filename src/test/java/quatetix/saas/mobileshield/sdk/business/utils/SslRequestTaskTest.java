/*
 * Runs SslRequestTask with the RandomSXCA command or an unknown command and checks what reaches
 * its handler. On success that is the random; otherwise it is the result and message of the error
 * data. Two failure paths are expected to give the same code and message: an asset manager that
 * throws, and a port where nothing listens.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quatetix.saas.mobileshield.sdk.AddressConfig;
import quatetix.saas.mobileshield.sdk.Channel;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.SocketResponseForm;
import quatetix.saas.mobileshield.sdk.sxca.bean.SXCACertResponseForm;

@RunWith(RobolectricTestRunner.class)
public class SslRequestTaskTest extends Channel {
    /** The random data, or the failure's "result msg". */
    private static String run(Context context, String command) throws Exception {
        Object[] message = handled(h -> new SslRequestTask(context).setRequestBody("{\"Data\":{\"command\":\"" + command + "\"}}")
                .setResponseClass(SXCACertResponseForm.class).setHandler(h).start());
        // Message 100001 is read as success, with an SXCACertResponseForm as its object. Any other
        // message is cast to SocketResponseData, so both the result and the msg go into the
        // returned string.
        return message[0].equals(100001) ? ((SXCACertResponseForm) message[1]).Data.random
                : ((SocketResponseForm.SocketResponseData) message[1]).result + " " + ((SocketResponseForm.SocketResponseData) message[1]).msg;
    }

    @Test
    public void sendsThroughSslUtil() throws Exception {
        Context context = app();
        assertEquals(44, run(context, "RandomSXCA").length());
        assertEquals("0x00000101 unknown command Nothing", run(context, "Nothing"));
        // the bundled root cannot be read: nothing goes out
        Context noAssets = new ContextWrapper(context) {
            @Override
            public AssetManager getAssets() {
                throw new IllegalStateException("AssetManager has been closed");
            }
        };
        assertEquals("0X00110000 网络数据异常", run(noAssets, "RandomSXCA"));
        // nothing listens: SSLUtil throws
        AddressConfig.business_port = 1;
        // business_port is static, so it is still 1 when this method returns.
        assertEquals("0X00110000 网络数据异常", run(context, "RandomSXCA"));
    }
}
