/*
 * Calls UpdateModule's certificate methods by reflection through HostExample; each returns a
 * JSONObject whose code, s and s1 fields the tests read. Before each test the stub servers start
 * and a fresh host app and module are made. install calls onRegister every time, and a repeated
 * registration still answers code success with the user-exists message, as the registration test
 * shows.
 */
package com.jaldavan.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The certificate jobs through UpdateModule as the host example creates and calls it, against the stub platform and CA. */
@RunWith(RobolectricTestRunner.class)
public class UpdateModuleCertTest {
    /**
     * A fixed user and PIN shared by every test. PIN equals the value ResetPin restores, which is
     * why the reset test changes it away first.
     */
    static final String USER = "13800000002", PIN = "111111";

    UpdateModule module;

    @Before
    public void host() throws Exception {
        StubServer.start();
        module = HostExample.module(HostExample.startApp());
    }

    /**
     * Passes the name and arguments to HostExample.invoke and casts the result, so any answer that
     * is not a JSONObject fails with a ClassCastException.
     */
    JSONObject call(String name, Object... args) throws Exception {
        return (JSONObject) HostExample.invoke(module, name, args);
    }

    static String account(String user) {
        // Built by string concatenation, so user must not contain quotes or backslashes; every
        // account carries the class PIN.
        return "{\"phone\":\"" + user + "\",\"password\":\"" + PIN + "\",\"email\":\"u@example.com\",\"nick_name\":\"Example Co\"}";
    }

    /** What the page does before the other jobs: register, make the P10, send it to the CA, install its answer. */
    JSONObject install() throws Exception {
        call("onRegister", account(USER));
        // s1 of the createP10 answer holds the P10, which becomes the body sent to the stub CA.
        // The CA's raw response goes to InstallCert unparsed, along with the user.
        String p10 = call("createP10", account(USER)).getString("s1");
        return call("InstallCert", HostExample.post("http://127.0.0.1:9080/ca/issue?user=" + USER, p10), USER);
    }

    @Test
    public void onRegisterRegistersOnceThenAnswersThatTheUserExists() throws Exception {
        // nanoTime modulo 100,000,000 keeps at most eight digits and drops leading zeros, so a
        // remainder of 1234 gives "1391234". The number only has to be new to the stub platform.
        String user = "139" + (System.nanoTime() % 100_000_000L);
        assertEquals("注册成功!", call("onRegister", account(user)).getString("s"));
        JSONObject again = call("onRegister", account(user));
        assertEquals("success", again.getString("code"));
        assertEquals("用户已存在。", again.getString("s"));
    }

    @Test
    public void createP10AnswersARequestForTheUsersKey() throws Exception {
        JSONObject p10 = call("createP10", account(USER));
        assertEquals("P10", p10.getString("s"));
        assertTrue(p10.getString("s1").startsWith("MII"));
    }

    @Test
    public void installCertInstallsTheCasAnswer() throws Exception {
        assertEquals("success", install().getString("code"));
    }

    @Test
    public void signP7SignsWithTheInstalledCertificate() throws Exception {
        install();
        JSONObject p7 = call("SignP7", USER, PIN, "text to sign");
        assertEquals("success", p7.getString("code"));
        // Only a length above 500 characters is checked, not the signature's content.
        assertTrue(p7.getString("s1").length() > 500);
    }

    @Test
    public void signP7WithoutAKeyAnswersThePublicKeyLookupsError() throws Exception {
        // No test installs a certificate for 13800000099, so the public-key lookup fails before
        // any signing happens.
        JSONObject p7 = call("SignP7", "13800000099", PIN, "text to sign");
        assertEquals("error", p7.getString("code"));
        assertEquals("获取公钥失败！", p7.getString("s"));
    }

    @Test
    public void encryptionEnvelopesTheTextToTheUsersEncryptionCertificate() throws Exception {
        install();
        JSONObject envelope = call("encryption", USER, "text to encrypt");
        assertEquals("success", envelope.getString("code"));
        assertTrue(envelope.getString("s1").startsWith("MII"));
    }

    @Test
    public void getCertInfoAnswersTheSigningCertificatesFields() throws Exception {
        install();
        JSONObject info = JSON.parseObject(call("getCertInfo", USER).getString("s1"));
        assertEquals("CN=Stub Root CA,O=Stub CA,C=CN", info.getString("issuer"));
        assertEquals("CN", info.getString("country"));
    }

    @Test
    public void checkPinAcceptsThePinAndRefusesAnother() throws Exception {
        install();
        assertEquals("success", call("CheckPin", USER, PIN).getString("code"));
        // The wrong PIN is checked by its s1 reason only, not by code.
        assertEquals("wrong PIN", call("CheckPin", USER, "999999").getString("s1"));
    }

    @Test
    public void changePinReplacesThePin() throws Exception {
        install();
        assertEquals("success", call("changePin", USER, PIN, "222222").getString("code"));
        assertEquals("success", call("CheckPin", USER, "222222").getString("code"));
    }

    @Test
    public void resetPinSetsThePinBackTo111111() throws Exception {
        install();
        // Because PIN is already 111111, checking 111111 without first changing the PIN would pass
        // even if ResetPin did nothing.
        call("changePin", USER, PIN, "222222");
        assertEquals("success", call("ResetPin", USER).getString("code"));
        assertEquals("success", call("CheckPin", USER, "111111").getString("code"));
    }
}
