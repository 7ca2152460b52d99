/*
 * Checks what SimpleRequestThread hands its handler: message 100 with the parsed
 * SecretKeyReturnDataBean on success, or 102 with an error code on failure. POSTs go over plain
 * HTTP or, with setUseSsl(true), to an address written without a scheme. GETs are also run through
 * ConfigurableRequestThread on a GUOMI-flagged context. A token from a login POST is used to show
 * that a GET's params reach the server as headers.
 */
package quatetix.saas.mobileshield.sdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

import quatetix.saas.mobileshield.sdk.Channel;
import quatetix.saas.mobileshield.sdk.postinfo.bean.SecretKeyReturnDataBean;
import quatetix.saas.mobileshield.sdk.sxca.define.EsealModelimpl;
import quatetix.saas.mobileshield.sdk.sxca.define.EsealModelimplTest;

@RunWith(RobolectricTestRunner.class)
public class SimpleRequestThreadTest extends Channel {
    private static final String LOGIN = "http://127.0.0.1:9080/sxca/login";

    /**
     * Returns what reached the handler: the message code at index 0 and its object at index 1.
     */
    private static Object[] post(Context context, boolean useSsl, String url, String body) throws Exception {
        return handled(h -> new SimpleRequestThread(context, "post", SecretKeyReturnDataBean.class)
                .setUseSsl(useSsl).setUrl(url).setBody(body).setHandler(h).start());
    }

    private static String get(Context context, boolean useSsl, String url, Map<String, String> params) throws Exception {
        return Arrays.toString(handled(h -> new SimpleRequestThread(context, "get", SecretKeyReturnDataBean.class)
                .setUseSsl(useSsl).setUrl(url).setParams(params).setHandler(h).start()));
    }

    @Test
    public void postsOverHttpOrThroughSslUtil() throws Exception {
        Context context = app();
        // knownUser first makes the user a certificate, then this serialises their login bean with
        // pin 123456 as the body.
        String body = new Gson().toJson(EsealModelimplTest.knownUser(new EsealModelimpl(context, null), "123456"));
        Object[] plain = post(context, false, "http://127.0.0.1:9080/sxca/login", body);
        assertEquals(100, plain[0]);
        assertEquals(32, ((SecretKeyReturnDataBean) plain[1]).token.length());
        Object[] missing = post(context, false, "http://127.0.0.1:9080/sxca/none", body);
        // The unknown path is expected to give 102 with 0X00500000; joining the two into one
        // string allows a single assertion.
        assertEquals(102 + "0X00500000", missing[0] + "" + missing[1]);
        Object[] ssl = post(context, true, "127.0.0.1:9080/sxca/login", body);
        assertEquals(32, ((SecretKeyReturnDataBean) ssl[1]).token.length());
    }

    @Test
    public void serverErrorsAndFailedSslRequestsReachTheHandler() throws Exception {
        Context context = app();
        String wrongPin = new Gson().toJson(EsealModelimplTest.knownUser(new EsealModelimpl(context, null), "654321"));
        // Pin 654321 is refused with 0X01000001.
        assertEquals("[102, 0X01000001]", Arrays.toString(post(context, false, LOGIN, wrongPin)));
        // nothing listens
        assertEquals("[102, 0X00500000]", Arrays.toString(post(context, true, "127.0.0.1:1/sxca/login", wrongPin)));
    }

    @Test
    public void getWithoutBodyGoesThroughSslUtil() throws Exception {
        // A GET with no params or body, whether sent through ConfigurableRequestThread with GUOMI
        // or through SimpleRequestThread with SSL, gets the same 0X01000001 that a wrong pin gets.
        Context guomi = withFlag(GUOMI);
        assertEquals("[102, 0X01000001]", Arrays.toString(handled(h -> new ConfigurableRequestThread(guomi, "get",
                SecretKeyReturnDataBean.class).setUrl(LOGIN).setHandler(h).start())));
        assertEquals("[102, 0X01000001]", get(app(), true, "127.0.0.1:9080/sxca/login", null));
    }

    @Test
    public void getSendsItsParamsAsHeaders() throws Exception {
        Context context = app();
        String body = new Gson().toJson(EsealModelimplTest.knownUser(new EsealModelimpl(context, null), "123456"));
        String token = ((SecretKeyReturnDataBean) post(context, false, LOGIN, body)[1]).token;
        // The login token is passed in params under X-AUTH-TOKEN. A 100 from the eseal path shows
        // the params arrived as a header.
        assertTrue(get(context, false, "http://127.0.0.1:9080/sxca/eseal", Map.of("X-AUTH-TOKEN", token)).startsWith("[100, "));
    }
}
