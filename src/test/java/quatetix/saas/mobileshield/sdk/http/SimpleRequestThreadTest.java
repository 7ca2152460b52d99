package quatetix.saas.mobileshield.sdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quatetix.saas.mobileshield.sdk.Channel;
import quatetix.saas.mobileshield.sdk.postinfo.bean.SecretKeyReturnDataBean;
import quatetix.saas.mobileshield.sdk.sxca.define.EsealModelimpl;
import quatetix.saas.mobileshield.sdk.sxca.define.EsealModelimplTest;

@RunWith(RobolectricTestRunner.class)
public class SimpleRequestThreadTest extends Channel {
    private static Object[] post(Context context, boolean useSsl, String url, String body) throws Exception {
        return handled(h -> new SimpleRequestThread(context, "post", SecretKeyReturnDataBean.class)
                .setUseSsl(useSsl).setUrl(url).setBody(body).setHandler(h).start());
    }

    @Test
    public void postsOverHttpOrThroughSslUtil() throws Exception {
        Context context = app();
        String body = new Gson().toJson(EsealModelimplTest.knownUser(new EsealModelimpl(context, null), "123456"));
        Object[] plain = post(context, false, "http://127.0.0.1:9080/sxca/login", body);
        assertEquals(100, plain[0]);
        assertTrue(((String) plain[1]).startsWith("{\"errCode\":\"0X01000000\",\"token\":"));
        Object[] missing = post(context, false, "http://127.0.0.1:9080/sxca/none", body);
        assertEquals(102 + "0X00500000", missing[0] + "" + missing[1]);
        Object[] ssl = post(context, true, "127.0.0.1:9080/sxca/login", body);
        assertEquals(32, ((SecretKeyReturnDataBean) ssl[1]).token.length());
    }
}
