/*
 * Drives the certificate library's asynchronous jobs from tests on the Robolectric main thread.
 * init starts the stub servers and initialises a HncaMobileCert. run hands a job a Listener and
 * pumps the main looper until a callback fills the answer, and ok insists that answer is a
 * success. enroll chains these through register, P10, an HTTP POST to the stub CA's issue endpoint
 * and installation, so init must come first for the CA to be listening.
 */
package com.example.hncamobilecert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.function.Consumer;

import stubserver.StubServer;

/** Runs the library's jobs as UpdateModule does, against the stub servers, on the main thread. */
final class Jobs {
    /**
     * Used both to register users and to guard the key each P10 makes, so the later steps of
     * enroll rely on the same value.
     */
    static final String PIN = "123456";

    static HncaMobileCert init() throws Exception {
        StubServer.start();
        HncaMobileCert cert = new HncaMobileCert();
        cert.Init(RuntimeEnvironment.getApplication(), "100035");
        return cert;
    }

    /** A phone number no test has registered on the (per-process) stub platform yet. */
    static String newUser() {
        // nextInt(90_000_000) gives 0 to 89,999,999, so the result is "139" and eight digits from
        // 10000000 to 99999999; for example, 5 gives "13910000005". Repeats are possible but
        // unlikely.
        return "139" + (10_000_000 + new Random().nextInt(90_000_000));
    }

    /** The listener's answer: {"success" or "error", key, value}. */
    static String[] run(Consumer<Listener> job) throws InterruptedException {
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals; each callback writes into its single slot.
        String[][] answer = new String[1][];
        job.accept(new Listener() {
            @Override
            public void onSuccess(String key, String value) {
                answer[0] = new String[]{"success", key, value};
            }

            @Override
            public void onError(String key, String value) {
                answer[0] = new String[]{"error", key, value};
            }
        });
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds, so
        // callbacks posted to the main looper get delivered. The loop stops at the first answer; a
        // second callback arriving later would overwrite it.
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNotNull("no answer", answer[0]);
        return answer[0];
    }

    /** The value of a successful answer. */
    static String ok(Consumer<Listener> job) throws InterruptedException {
        String[] answer = run(job);
        // The failure message carries the key and value, so an error answer shows its reason.
        assertEquals(answer[1] + " " + answer[2], "success", answer[0]);
        return answer[2];
    }

    /** Registers user, makes the P10, has the stub CA issue and installs as UpdateModule.InstallCert does; answers the CA's JSON. */
    static JSONObject enroll(HncaMobileCert cert, String user) throws Exception {
        ok(l -> cert.Register(user, PIN, "测试公司", user, "t@example.com", l));
        String p10 = ok(l -> cert.CreateP10(user, PIN, l));
        JSONObject ca = JSON.parseObject(post("http://127.0.0.1:9080/ca/issue?user=" + user, p10));
        BCCert bcCert = new BCCert();
        // Line breaks are stripped so both certificates reach InstallCert as single-line text.
        String sign = bcCert.getCertFromP7b(ca.getString("P7b")).replace("\r\n", "").replace("\n", "");
        String enc = bcCert.getCertFromP7b(ca.getString("DoubleP7b")).replace("\r\n", "").replace("\n", "");
        ok(l -> cert.InstallCert(user, sign, enc, ca.getString("DoubleEncryptedPrivateKey"), l));
        return ca;
    }

    /**
     * The body is written before the response is read. Setting doOutput makes HttpURLConnection
     * send a POST, and getInputStream throws on an HTTP error status.
     */
    static String post(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private Jobs() {
    }
}
