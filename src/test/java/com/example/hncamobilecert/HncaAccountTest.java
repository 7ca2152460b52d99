/*
 * Drives HncaMobileCert's account calls under Robolectric: registration and the user-exists check,
 * PIN check, change, reset and find, and the Save/Read/Remove store. Each test starts from
 * Jobs.init and a new name from Jobs.newUser, so tests share no users. run yields an answer as
 * status, message and data, and ok is used where a call must succeed.
 */
package com.example.hncamobilecert;

import static com.example.hncamobilecert.Jobs.PIN;
import static com.example.hncamobilecert.Jobs.ok;
import static com.example.hncamobilecert.Jobs.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HncaAccountTest {
    @Test
    public void registerOnceThenTheUserExists() throws Exception {
        HncaMobileCert cert = Jobs.init();
        String user = Jobs.newUser();
        // Before registering, UserNameIsExist answers error. A repeated Register still answers
        // success; only its message changes to say the user exists.
        assertArrayEquals(new String[]{"error", "用户不存在", ""}, run(l -> cert.UserNameIsExist(user, l)));
        assertArrayEquals(new String[]{"success", "注册成功!", ""}, run(l -> cert.Register(user, PIN, "测试公司", user, "t@example.com", l)));
        assertArrayEquals(new String[]{"success", "用户已存在。", ""}, run(l -> cert.Register(user, PIN, "测试公司", user, "t@example.com", l)));
        assertArrayEquals(new String[]{"success", "用户已存在。", ""}, run(l -> cert.UserNameIsExist(user, l)));
    }

    @Test
    public void registerRefusesAnEmptyField() throws Exception {
        HncaMobileCert cert = Jobs.init();
        String user = Jobs.newUser();
        // Each empty field is reported by its own message, and the final existence check shows
        // that nothing was created. The user name also serves as the phone number here.
        assertArrayEquals(new String[]{"error", "用户名为空", ""}, run(l -> cert.Register("", PIN, "测试公司", user, "t@example.com", l)));
        assertArrayEquals(new String[]{"error", "邮箱为空", ""}, run(l -> cert.Register(user, PIN, "测试公司", user, "", l)));
        assertArrayEquals(new String[]{"error", "用户不存在", ""}, run(l -> cert.UserNameIsExist(user, l)));
    }

    @Test
    public void pinIsCheckedChangedResetAndFound() throws Exception {
        HncaMobileCert cert = Jobs.init();
        String user = Jobs.newUser();
        ok(l -> cert.CreateP10(user, PIN, l));
        assertTrue(cert.GetUserList(RuntimeEnvironment.getApplication()).contains(user));

        ok(l -> cert.CheckPin(user, PIN, l));
        // A wrong PIN fails with the check-failed message; after ChangePin only the new PIN
        // passes.
        assertEquals("密码校验失败！", run(l -> cert.CheckPin(user, "000000", l))[1]);
        ok(l -> cert.ChangePin(user, PIN, "654321", l));
        assertEquals("error", run(l -> cert.CheckPin(user, PIN, l))[0]);
        ok(l -> cert.CheckPin(user, "654321", l));

        // After ResetPin the PIN that CheckPin accepts is 111111. It is then changed back to PIN
        // before FindPin is tried.
        ok(l -> cert.ResetPin(user, l));
        ok(l -> cert.CheckPin(user, "111111", l));
        ok(l -> cert.ChangePin(user, "111111", PIN, l));
        // FindPin with 000000 fails. With 111111 it succeeds, and 111111 is then the PIN that
        // CheckPin accepts.
        assertEquals("找回PIN码失败", run(l -> cert.FindPin(user, "000000", l))[1]);
        ok(l -> cert.FindPin(user, "111111", l));
        ok(l -> cert.CheckPin(user, "111111", l));
    }

    @Test
    public void saveReadRemove() throws Exception {
        HncaMobileCert cert = Jobs.init();
        Context context = RuntimeEnvironment.getApplication();
        cert.Save("phone", "13900000000", context);
        assertEquals("13900000000", cert.Read("phone", context));
        cert.Remove("phone", context);
        // After Remove, Read answers an empty string rather than null.
        assertEquals("", cert.Read("phone", context));
    }
}
