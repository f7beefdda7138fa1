package com.taltaria.demo.page.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taltaria.demo.R;
import com.taltaria.demo.custom.customToast.CustomToast;
import com.taltaria.demo.database.bean.response.LoginResponse;
import com.taltaria.demo.database.bean.response.UserInfoResponse;
import com.taltaria.demo.database.constant.Constant;
import com.taltaria.demo.database.userInfo.UserInfo;
import com.taltaria.demo.page.register.RegisterActivity;
import com.taltaria.demo.util.application.MyApplication;
import com.taltaria.demo.util.json.GsonUtil;
import com.taltaria.demo.util.network.OkHttpUtil;
import com.taltaria.demo.util.string.MD5;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * LoginActivity.
 *
 * this activity used to fill in userInfo and then log in.
 * it's depend on {@link UserInfo}.
 *
 * @see UserInfo
 *
 */
public class LoginActivity extends AppCompatActivity {
    /** [UI]UsernameEditText. */
    private TextInputEditText usernameEditText;
    /** [UI]UsernameLayout. */
    private TextInputLayout usernameLayout;
    /** [UI]PasswordEditText. */
    private TextInputEditText passwordEditText;
    /** [UI]PasswordLayout. */
    private TextInputLayout passwordLayout;
    /** [UI]RegisterButton. */
    private MaterialButton registerButton;
    /** [UI]LoginButton. */
    private MaterialButton loginButton;

    /** [Data]Username. */
    private String username;
    /** [Data]Password. */
    private String password;

    /**
     * Start LoginActivity.
     *
     * @param activity current activity to start holding activity from
     */
    public static void actionStart(final Activity activity) {
        // The caller gets the result under LOGIN_INTENT_REQUEST_CODE. A finished login returns
        // RESULT_OK, while leaving through home or back finishes without setResult, which gives
        // RESULT_CANCELED.
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), Constant.LOGIN_INTENT_REQUEST_CODE);
    }

    /**
     * Back to last activity.
     *
     * when login is finished, we just need to back
     * to the last activity.
     *
     */
    private void backToLastActivity() {
        final Intent intent = new Intent();
        // The result carries no extras. The caller learns of the login only from RESULT_OK and the
        // shared UserInfo state.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Save values at corresponding bundle.
     *
     * this method has been called when one instance's configuration is changed.
     *
     * @param outState bundle used to save values
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These fields are set only when login is tapped, so they hold the last submitted values,
        // not the text being typed.
        outState.putString("username", username);
        outState.putString("password", password);
    }

    /**
     * Restore values from corresponding bundle.
     *
     * this method has been called when one instance is re-created
     * after previous one is destroyed with configuration changed.
     *
     * @param savedInstanceState bundle used to store values
     */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The "" default also replaces a null that was saved.
        username = savedInstanceState.getString("username", "");
        password = savedInstanceState.getString("password", "");
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        bindView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        render();
    }

    /**
     * Bind view.
     *
     *
     */
    private void bindView() {
        usernameLayout = findViewById(R.id.activity_login_username_input_layout);
        usernameEditText = findViewById(R.id.activity_login_username_edit_text);
        usernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
                // this method intentionally does nothing.
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {
                // Editing the field hides its error until the next failed check calls setError
                // again.
                usernameLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // this method intentionally does nothing.
            }
        });

        passwordLayout = findViewById(R.id.activity_login_password_input_layout);
        passwordEditText = findViewById(R.id.activity_login_password_edit_text);
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
                // this method intentionally does nothing.
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {
                passwordLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // this method intentionally does nothing.
            }
        });

        registerButton = findViewById(R.id.activity_login_register_button);
        registerButton.setOnClickListener(view ->
                RegisterActivity.actionStart(LoginActivity.this));

        loginButton = findViewById(R.id.activity_login_login_button);
        loginButton.setOnClickListener(view -> {
            username = usernameEditText.getText().toString();
            password = passwordEditText.getText().toString();

            // No request is sent unless both fields pass.
            if (judgeLegitimacy()) {
                login();
            }
        });
    }

    /**
     * Render page.
     *
     *
     */
    private void render() {
        renderToolbar();
    }

    /**
     * Render toolbar.
     *
     *
     */
    private void renderToolbar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar supportActionBar = getSupportActionBar();
        // Blank the built-in title so only the custom toolbar_title view shows text.
        supportActionBar.setTitle("");

        final TextView toolbarTitle = findViewById(R.id.toolbar_title);
        final String title = Constant.APP_NAME;
        toolbarTitle.setText(title);
        toolbarTitle.getPaint().setFakeBoldText(true);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Every item is reported as handled, not only home.
        return true;
    }

    /**
     * Judge legitimacy.
     *
     * @return if data is legitimate, return true
     */
    private boolean judgeLegitimacy() {
        // Both fields are checked every time, so both errors can show together. The else-if gives
        // each field at most one message. Lengths of 16 pass and 17 fail.
        boolean isLegal = true;
        // judge whether username is empty.
        if (username.contentEquals("")) {
            usernameLayout.setError(MyApplication.getAppResources().getString(R.string.username_can_not_be_empty));
            isLegal = false;
        } else if (username.length() > 16) {
            usernameLayout.setError(MyApplication.getAppResources().getString(R.string.username_length_can_not_over_16));
            isLegal = false;
        }

        // judge whether password is empty.
        if (password.contentEquals("")) {
            passwordLayout.setError(getString(R.string.password_can_not_be_empty));
            isLegal = false;
        } else if (password.length() > 16) {
            passwordLayout.setError(getString(R.string.password_length_can_not_over_16));
            isLegal = false;
        }

        return isLegal;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constant.REGISTER_INTENT_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    final String registeredUsername = data.getStringExtra("username");
                    final String registeredPassword = data.getStringExtra("password");

                    // Filling the fields does not log in; the user still taps login. setText fires
                    // the watchers, so any errors shown are cleared.
                    usernameEditText.setText(registeredUsername);
                    passwordEditText.setText(registeredPassword);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Login.
     *
     * send username and password to server with okhttp,
     * check whether it could signIn.
     *
     * {@link #callbackActionUponLoginStatus(LoginResponse)}
     *
     */
    private void login() {
        // 密码的 MD5 与签名在查询串里，走 https
        final String loginUrl = "https://api.iyuba.com.cn/v2/api.iyuba?protocol=11001" +
                "&username=" + Uri.encode(username) +
                "&password=" + MD5.stringToMD5(password) +
                "&x=0" +
                "&y=0" +
                "&appid=YOUR_APP_ID" +
                "&sign=" + MD5.stringToMD5(
                "11001" +
                        username +
                        MD5.stringToMD5(password) +
                        "YOUR_SIGN_KEY") +
                "&format=json";

        // The sign is the MD5 of "11001", the raw username, the password's MD5 and the key, joined
        // in that order. The username in the query is URI-encoded, but the signed one is not. Any
        // change to the parts or their order changes the digest.
        OkHttpUtil.get(loginUrl, new Callback() {
            @Override
            public void onFailure(@NonNull final Call call, @NonNull final IOException e) {
                e.printStackTrace();
                // OkHttp callbacks run off the UI thread, so the toast is posted back to it.
                runOnUiThread(() -> CustomToast.renderCustomToast(LoginActivity.this,
                        getString(R.string.app_network_connection_error)));
            }

            @Override
            public void onResponse(@NonNull final Call call,
                                   @NonNull final Response response) throws IOException {
                // The body is read for every status. Only a 2xx body is parsed; anything else
                // becomes null and counts as a failed login.
                final String rawJson = response.body().string();

                // 出错的应答（错误页）不解析，按登录失败处理
                final LoginResponse loginResponse = response.isSuccessful()
                        ? GsonUtil.jsonToObject(rawJson, LoginResponse.class) : null;

                // This still runs on the OkHttp thread, and the callback posts its own UI work.
                callbackActionUponLoginStatus(loginResponse);
            }

        });
    }

    /**
     * Callback upon login status, which contains failure or success.
     *
     * @see GsonUtil
     *
     * @param loginResponse contains response from server, which used to generate login status
     */
    private void callbackActionUponLoginStatus(final LoginResponse loginResponse) {
        // 应答为空或没有 result 时也按登录失败处理
        if (loginResponse != null && "101".equals(loginResponse.getResult())) {
            // set the global logState true, and uid.
            UserInfo.login(loginResponse, password);
            // get userInfo from server.
            getUserInfo();
        } else {
            // okHttp callbacks run off the UI thread.
            runOnUiThread(() -> CustomToast.renderCustomToast(LoginActivity.this, getString(R.string.activity_login_fail)));
        }
    }

    /**
     * Get user's info after it logs in successfully.
     *
     * {@link #callbackActionOnGettingUserInfo(String)}
     *
     */
    private void getUserInfo() {
        // UserInfo.login has already run, so UserInfo.uid is the account just logged in. id and
        // myid both carry it. The sign is the MD5 of "20001", the uid and the key, in that order.
        String getInfoUrl = "http://api.iyuba.com.cn/v2/api.iyuba?" +
                "platform=android" +
                "&format=json" +
                "&protocol=20001" +
                "&id=" + UserInfo.uid +
                "&myid=" + UserInfo.uid +
                "&appid=YOUR_APP_ID" +
                "&sign=" + MD5.stringToMD5(
                        "20001" +
                                UserInfo.uid +
                                "YOUR_SIGN_KEY");

        OkHttpUtil.get(getInfoUrl, new Callback() {
            @Override
            public void onFailure(@NonNull final Call call, @NonNull final IOException e) {
                // Undoing the login here means a failed info request never leaves a logged-in
                // state with no profile.
                e.printStackTrace();
                // getting userInfo failed, do logout.
                UserInfo.logout();
                runOnUiThread(() -> CustomToast.renderCustomToast(LoginActivity.this,
                        getString(R.string.app_network_connection_error)));
            }

            @Override
            public void onResponse(@NonNull final Call call,
                                   @NonNull final Response response) throws IOException {
                // The status is not checked here. A body that fails to parse or update is caught
                // in callbackActionOnGettingUserInfo, which also logs out.
                final String rawJson = response.body().string();

                callbackActionOnGettingUserInfo(rawJson);
            }

        });
    }

    /**
     * Callback action on getting UserInfo.
     *
     * @see GsonUtil
     *
     * @param rawJson contains userInfo from server
     */
    private void callbackActionOnGettingUserInfo(final String rawJson) {
        // Any exception while parsing or updating rolls back the login and stops here, so nothing
        // is stored and the page stays open.
        try {
            // deserialize data from server.
            final UserInfoResponse userInfoResponse =
                    GsonUtil.jsonToObject(rawJson, UserInfoResponse.class);
            // update UserInfo with UserInfoResponse.
            UserInfo.updateInfo(userInfoResponse);
        } catch (Exception e) {
            // getting userInfo failed, do logout.
            UserInfo.logout();
            runOnUiThread(() -> CustomToast.renderCustomToast(LoginActivity.this,
                    getString(R.string.app_network_connection_error)));

            // Returning skips storing the user info and closing the page.
            return;
        }

        // okHttp callbacks run off the UI thread.
        runOnUiThread(() -> CustomToast.renderCustomToast(
                LoginActivity.this,
                "[" + UserInfo.username + "]" +
                        getString(R.string.activity_login_success)));

        // store userInfo into sp.
        storeUserInfo(username, password);

        // Runs after storeUserInfo has queued the write, and hands RESULT_OK to the caller.
        backToLastActivity();
    }

    /**
     * Store userInfo into SharedPreferences.
     *
     * after userInfo is obtained from server, it's time
     * to store it into local SharedPreferences.
     *
     * {@link SharedPreferences}
     *
     * @param username part of userInfo
     * @param password part of userInfo
     */
    private void storeUserInfo(final String username, final String password) {
        // Private "userInfo" file with the keys username, password and lastDate. apply writes in
        // the background and reports no result.
        final SharedPreferences userInfoSp =
                getSharedPreferences("userInfo", MODE_PRIVATE);
        // use SharedPreferencesEditor to put data into SharedPreferences.
        final SharedPreferences.Editor userInfoSpEditor = userInfoSp.edit();

        // The username is stored as typed, without the URI encoding used in the request.
        userInfoSpEditor.putString("username", username);
        // store the password as MD5 instead of plain text.
        userInfoSpEditor.putString("password", MD5.stringToMD5(password));
        // get current date and store it into SharedPreferences.
        userInfoSpEditor.putString("lastDate", Constant.DATE_FORMAT.format(new Date()));

        // submit data into SharedPreferences.
        userInfoSpEditor.apply();
    }
}
