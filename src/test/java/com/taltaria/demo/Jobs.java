/*
 * Helpers shared by the app's Robolectric tests. backend() restores the stub server and clears the
 * logged-in user. waitFor polls a condition while advancing the main looper. started and
 * openStarted take the Intent the app last launched and build that activity from it. logIn fills
 * in the login page and waits for it to close. State lives in the stub, in UserInfo and in the
 * shadow application, so tests call backend() in setUp before anything else.
 */
package com.taltaria.demo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.taltaria.demo.database.userInfo.UserInfo;
import com.taltaria.demo.page.login.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendStub;

/**
 * 测试共用：后端替身、等待异步请求、打开应用启动的页面。
 */
public final class Jobs {

    /**
     * Static helpers only; no instances.
     */
    private Jobs() {
    }

    /** 启动后端替身，回到数据文件的状态，并清掉上一个测试留下的登录用户。 */
    public static void backend() {
        BackendStub.start();
        BackendStub.reset();
        // UserInfo's login state is read through static members, so it outlives a test in the same
        // JVM unless cleared here.
        UserInfo.logout();
    }

    /** 运行主线程（时钟随真实时间前进），直到条件成立；15 秒内不成立则失败。 */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Each round advances the looper clock by 50 ms and sleeps 50 ms of real time, so
            // posted callbacks run and background work progresses.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs anything posted by the step that made the condition true.
        ShadowLooper.idleMainLooper();
    }

    /** 应用最近启动的页面的 Intent，检查它是哪个页面。 */
    public static Intent started(Class<? extends Activity> type) {
        // getNextStartedActivity consumes the Intent, so a second call for the same launch sees
        // the next one, or null.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A missing Intent fails as a mismatch against null instead of a NullPointerException.
        assertEquals(type.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** 打开应用最近启动的页面（由它的 actionStart 发出的 Intent）。 */
    public static <T extends Activity> T openStarted(Class<T> type) {
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }

    /** 在登录页（由 intent 打开，可为 null）填入用户名与密码，登录并等它关闭。 */
    public static void logIn(Intent intent, String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.activity_login_username_edit_text)).setText(username);
        ((EditText) login.findViewById(R.id.activity_login_password_edit_text)).setText(password);
        login.findViewById(R.id.activity_login_login_button).performClick();
        // The page finishing marks a successful login; a refused login fails here after 15 s.
        waitFor("login", login::isFinishing);
    }

    /** 离开页面再回来：onPause 后 onResume。 */
    public static void comeBack(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Only onPause and onResume are called; onStop, onRestart and onStart do not run.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
    }

    /** 存好四个权限与隐私同意，像用户以前都同意过一样。 */
    public static void agreedBefore() {
        // commit writes synchronously, so the flags are in place before the next activity reads
        // them.
        RuntimeEnvironment.getApplication().getSharedPreferences("permission", Context.MODE_PRIVATE).edit()
                .putBoolean("readPhoneState", true).putBoolean("readExternalStorage", true)
                .putBoolean("writeExternalStorage", true).putBoolean("recordAudio", true)
                .putBoolean("agreePrivacy", true).commit();
    }
}
