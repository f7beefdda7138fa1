/*
 * Collects a username, phone, email and password and validates all four together, showing an error
 * under each bad field. Only when every field passes does it call the sign-in service with
 * protocol 11002. A "111" result returns the entered username and plain password to the launching
 * activity as RESULT_OK extras. Any other result shows a failure toast and keeps the form open.
 * Typing into a field hides that field's error again.
 */
package com.taltaria.demo.page.register;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taltaria.demo.R;
import com.taltaria.demo.custom.customToast.CustomToast;
import com.taltaria.demo.database.bean.response.LoginResponse;
import com.taltaria.demo.database.constant.Constant;
import com.taltaria.demo.util.application.MyApplication;
import com.taltaria.demo.util.json.GsonUtil;
import com.taltaria.demo.util.network.OkHttpUtil;
import com.taltaria.demo.util.string.MD5;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * RegisterActivity.
 *
 * this activity used to register a new user, and then return
 * its username and password to LoginActivity.
 */
public class RegisterActivity extends AppCompatActivity {
    /** [UI]Input layouts and edit texts. */
    private TextInputLayout usernameLayout, phoneLayout, emailLayout, passwordLayout;
    /**
     * Assigned in bindView during onCreate, before any listener can read them.
     */
    private TextInputEditText usernameEditText, phoneEditText, emailEditText, passwordEditText;

    /** [Data]Form values. */
    private String username, phone, email, password;

    /**
     * Start RegisterActivity.
     *
     * @param activity current activity to start holding activity from
     */
    public static void actionStart(final Activity activity) {
        // Started for a result with REGISTER_INTENT_REQUEST_CODE, so the caller can match this
        // screen's reply by that code.
        activity.startActivityForResult(new Intent(activity, RegisterActivity.class),
                Constant.REGISTER_INTENT_REQUEST_CODE);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Views are bound once here; the toolbar is rendered in onResume instead.
        bindView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies the toolbar again each time the screen comes back to the front.
        renderToolbar();
    }

    /**
     * Bind view.
     */
    private void bindView() {
        // Each layout is paired with its own edit text; the pairs are passed together to
        // clearErrorOnInput below.
        usernameLayout = findViewById(R.id.activity_register_username_input_layout);
        usernameEditText = findViewById(R.id.activity_register_username_edit_text);
        phoneLayout = findViewById(R.id.activity_register_phone_input_layout);
        phoneEditText = findViewById(R.id.activity_register_phone_edit_text);
        emailLayout = findViewById(R.id.activity_register_email_input_layout);
        emailEditText = findViewById(R.id.activity_register_email_edit_text);
        passwordLayout = findViewById(R.id.activity_register_password_input_layout);
        passwordEditText = findViewById(R.id.activity_register_password_edit_text);

        // Each field gets its own watcher, so typing in one field clears only that field's error.
        clearErrorOnInput(usernameEditText, usernameLayout);
        clearErrorOnInput(phoneEditText, phoneLayout);
        clearErrorOnInput(emailEditText, emailLayout);
        clearErrorOnInput(passwordEditText, passwordLayout);

        // The click handler reads the form, validates it and calls register only when it is valid.
        findViewById(R.id.activity_register_register_button).setOnClickListener(view -> {
            // The text is copied into fields at click time because register and the background
            // response callback read these copies later.
            username = usernameEditText.getText().toString();
            phone = phoneEditText.getText().toString();
            email = emailEditText.getText().toString();
            password = passwordEditText.getText().toString();

            // Every check runs even after a failure, so all bad fields show their errors at once.
            if (judgeLegitimacy()) {
                register();
            }
        });
    }

    /**
     * Hide the layout's error once its text changes.
     */
    private void clearErrorOnInput(final TextInputEditText editText, final TextInputLayout layout) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
                // this method intentionally does nothing.
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {
                // Hides the error text; the next failed setError in judgeLegitimacy shows it
                // again.
                layout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // this method intentionally does nothing.
            }
        });
    }

    /**
     * Render toolbar.
     */
    private void renderToolbar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar supportActionBar = getSupportActionBar();
        // An empty built-in title leaves only the custom toolbar_title text visible.
        supportActionBar.setTitle("");

        final TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(MyApplication.getAppResources().getString(R.string.activity_register_title));
        toolbarTitle.getPaint().setFakeBoldText(true);

        // Shows the home arrow, which onOptionsItemSelected turns into finish.
        supportActionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Leaving by the arrow sets no result, so the caller receives RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Judge legitimacy.
     *
     * @return if data is legitimate, return true
     */
    private boolean judgeLegitimacy() {
        // Starts true, and any failed check sets it false without stopping the remaining checks.
        boolean isLegal = true;
        // 用户名不能为空，且不超过 16 位（与登录页一致）
        if (username.contentEquals("")) {
            // The else-if means an empty username shows only the empty error and never the length
            // error.
            usernameLayout.setError(MyApplication.getAppResources().getString(R.string.username_can_not_be_empty));
            isLegal = false;
        } else if (username.length() > 16) {
            // A 17-character username fails here, while a 16-character one passes.
            usernameLayout.setError(MyApplication.getAppResources().getString(R.string.username_length_can_not_over_16));
            isLegal = false;
        }
        // 手机号码
        if (!Pattern.matches(Constant.phoneNumberRegexPattern, phone)) {
            phoneLayout.setError(MyApplication.getAppResources().getString(R.string.activity_register_phone_error));
            isLegal = false;
        }
        // 邮箱
        if (!Pattern.matches(Constant.emailRegexPattern, email)) {
            emailLayout.setError(MyApplication.getAppResources().getString(R.string.activity_register_email_error));
            isLegal = false;
        }
        // 密码
        if (!Pattern.matches(Constant.passwordRegexPattern, password)) {
            passwordLayout.setError(MyApplication.getAppResources().getString(R.string.activity_register_password_error));
            isLegal = false;
        }
        // True only if every check passed; each failed field already has its error set.
        return isLegal;
    }

    /**
     * Register through the sign-in service (protocol 11002), with the same sign as login.
     */
    private void register() {
        // 密码的 MD5 与签名在查询串里，走 https
        final String registerUrl = "https://api.service.example/v2/api.service?protocol=11002" +
                "&username=" + Uri.encode(username) +
                "&password=" + MD5.stringToMD5(password) +
                "&email=" + Uri.encode(email) +
                "&mobile=" + phone +
                "&platform=android" +
                "&appid=YOUR_APP_ID" +
                "&sign=" + MD5.stringToMD5(
                "11002" +
                        username +
                        MD5.stringToMD5(password) +
                        "YOUR_SIGN_KEY") +
                "&format=json";

        // The sign is the MD5 of "11002" + the raw username + the password's MD5 + the key. The
        // query itself carries the URI-encoded username and email.
        OkHttpUtil.get(registerUrl, new Callback() {
            @Override
            public void onFailure(@NonNull final Call call, @NonNull final IOException e) {
                // A network failure only prints the stack trace: no toast appears, and the form
                // stays as it was.
                e.printStackTrace();
            }

            @Override
            public void onResponse(@NonNull final Call call,
                                   @NonNull final Response response) throws IOException {
                // The body is read once as a string and parsed into LoginResponse, which has the
                // same result, uid and username shape as the login reply.
                final LoginResponse registerResponse =
                        GsonUtil.jsonToObject(response.body().string(), LoginResponse.class);

                // Only "111" counts as a successful registration; every other code takes the toast
                // branch.
                if (registerResponse.getResult().contentEquals("111")) {
                    // 注册成功，把用户名与密码带回登录页
                    final Intent intent = new Intent();
                    // These are the click-time field copies; the plain password goes back, not its
                    // hash.
                    intent.putExtra("username", username);
                    intent.putExtra("password", password);
                    // setResult and finish are posted to the UI thread, because this callback runs
                    // on OkHttp's thread.
                    runOnUiThread(() -> {
                        setResult(RESULT_OK, intent);
                        finish();
                    });
                } else {
                    // okHttp callbacks run off the UI thread.
                    runOnUiThread(() -> CustomToast.renderCustomToast(RegisterActivity.this,
                            MyApplication.getAppResources().getString(R.string.activity_register_fail)));
                }
            }
        });
    }
}
