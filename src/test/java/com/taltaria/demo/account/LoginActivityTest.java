/*
 * Tests the login and register pages against the backend stub. A good login sets UserInfo, saves
 * the username and the MD5 of the password in the "userInfo" preferences, and returns RESULT_OK. A
 * refused or failing login shows a toast and stays on the page. Field checks block the request.
 * The register page, opened from login, checks its fields and returns the new username and
 * password, which are filled into the login form. setUp resets the stub and the toast history,
 * clears saved credentials, and opens login through actionStart.
 */
package com.taltaria.demo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.taltaria.demo.Jobs;
import com.taltaria.demo.R;
import com.taltaria.demo.database.userInfo.UserInfo;
import com.taltaria.demo.page.login.LoginActivity;
import com.taltaria.demo.page.register.RegisterActivity;
import com.taltaria.demo.util.string.MD5;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity login;

    @Before
    public void setUp() {
        Jobs.backend();
        ShadowToast.reset();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Clears saved credentials, since the refused-login test expects no username to be stored.
        host.getSharedPreferences("userInfo", 0).edit().clear().commit();
        LoginActivity.actionStart(host);
        login = Jobs.openStarted(LoginActivity.class);
    }

    /**
     * Package-visible so FeedbackActivityTest can share it; it works on EditText because EditText
     * extends TextView.
     */
    static void fill(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Returns null when the layout has no error set.
     */
    static CharSequence error(Activity a, int id) {
        return ((TextInputLayout) a.findViewById(id)).getError();
    }

    private void submit(String username, String password) {
        fill(login, R.id.activity_login_username_edit_text, username);
        fill(login, R.id.activity_login_password_edit_text, password);
        login.findViewById(R.id.activity_login_login_button).performClick();
    }

    // 作业 6：登录、取用户信息、保存登录、返回 RESULT_OK
    @Test
    public void loginStoresUserAndReturnsOk() {
        submit("reader", "reader123");
        Jobs.waitFor("login finishes", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(UserInfo.logState);
        // The uid and the reader/reader123 account come from the stub's data, restored by
        // Jobs.backend().
        assertEquals(1001, UserInfo.uid);
        assertEquals("reader", UserInfo.username);
        assertEquals("[reader]登录成功", ShadowToast.getTextOfLatestToast());
        SharedPreferences sp = login.getSharedPreferences("userInfo", 0);
        assertEquals("reader", sp.getString("username", null));
        // Only the MD5 hex of the password is stored, matched through the same MD5 helper.
        assertEquals(MD5.stringToMD5("reader123"), sp.getString("password", null));
    }

    // 登录失败：提示，留在页面，不保存
    @Test
    public void refusedLoginToastsAndStays() {
        submit("reader", "wrong123");
        Jobs.waitFor("fail toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("登录失败，用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(UserInfo.logState);
        assertNull(login.getSharedPreferences("userInfo", 0).getString("username", null));
        // 服务出错（错误页）：同样提示登录失败，留在页面
        ShadowToast.reset();
        BackendStub.setFailing(true);
        submit("reader", "reader123");
        Jobs.waitFor("fail toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(login.isFinishing());
    }

    // 字段检查：为空、超过 16 位都不发请求；输入后错误消失
    @Test
    public void fieldChecks() {
        // 17 characters is one over the 16 limit; both fields' errors show together, so every
        // field is checked before the request is blocked.
        submit("", "12345678901234567");
        assertEquals("用户名不能为空", error(login, R.id.activity_login_username_input_layout));
        assertEquals("密码不能超过16位", error(login, R.id.activity_login_password_input_layout));
        submit("12345678901234567", "");
        assertEquals("用户名不能超过16位", error(login, R.id.activity_login_username_input_layout));
        assertEquals("密码不能为空", error(login, R.id.activity_login_password_input_layout));
        fill(login, R.id.activity_login_username_edit_text, "reader");
        // Typing into the field turns its error off.
        assertFalse(((TextInputLayout) login.findViewById(R.id.activity_login_username_input_layout)).isErrorEnabled());
    }

    // 作业 7：注册按钮以请求码 2 打开注册页，注册成功带回用户名与密码填入登录表单
    @Test
    public void registerFillsLoginForm() {
        login.findViewById(R.id.activity_login_register_button).performClick();
        // The register button starts RegisterActivity for a result with request code 2.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        assertEquals(RegisterActivity.class.getName(), started.intent.getComponent().getClassName());
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, started.intent).setup().get();
        registerWith(register, "newbie", "13800000000", "new@mail.cn", "secret_1");
        Jobs.waitFor("register finishes", register::isFinishing);
        // Returns the register page's result to login by hand, since the two activities were built
        // separately.
        shadowOf(login).receiveResult(started.intent, shadowOf(register).getResultCode(),
                shadowOf(register).getResultIntent());
        assertEquals("newbie", ((TextView) login.findViewById(R.id.activity_login_username_edit_text)).getText().toString());
        assertEquals("secret_1", ((TextView) login.findViewById(R.id.activity_login_password_edit_text)).getText().toString());
    }

    // 注册的字段检查（Constant 的正则）与被拒绝时的提示
    @Test
    public void registerChecksFieldsAndRefusal() {
        login.findViewById(R.id.activity_login_register_button).performClick();
        RegisterActivity register = Jobs.openStarted(RegisterActivity.class);
        // The phone number has 10 digits, the email has no dot after the @, and the 5-character
        // password is below 6, so all four checks fail.
        registerWith(register, "", "2380000000", "new@mail", "short");
        assertEquals("用户名不能为空", error(register, R.id.activity_register_username_input_layout));
        assertEquals("请输入正确的11位手机号码", error(register, R.id.activity_register_phone_input_layout));
        assertEquals("请输入正确的邮箱地址", error(register, R.id.activity_register_email_input_layout));
        assertEquals("密码须为6到16位字母、数字或下划线", error(register, R.id.activity_register_password_input_layout));
        // A hyphen is not allowed in the password, while the underscore in the next attempt is.
        registerWith(register, "reader", "13800000000", "new@mail.cn", "secret-1");
        assertEquals("密码须为6到16位字母、数字或下划线", error(register, R.id.activity_register_password_input_layout));
        // Every field passes here, so the request is sent; the stub refuses "reader", the account
        // the login tests use, and the page stays open.
        registerWith(register, "reader", "13800000000", "new@mail.cn", "secret_1");
        Jobs.waitFor("fail toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("注册失败", ShadowToast.getTextOfLatestToast());
        assertFalse(register.isFinishing());
    }

    private static void registerWith(Activity a, String username, String phone, String email, String password) {
        fill(a, R.id.activity_register_username_edit_text, username);
        fill(a, R.id.activity_register_phone_edit_text, phone);
        fill(a, R.id.activity_register_email_edit_text, email);
        fill(a, R.id.activity_register_password_edit_text, password);
        a.findViewById(R.id.activity_register_register_button).performClick();
    }
}
