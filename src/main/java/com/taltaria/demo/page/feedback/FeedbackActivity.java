/*
 * Collects a feedback message and a contact email, checks them on the device, and sends them to a
 * server in a single GET request. onCreate binds the views and wires the input listeners once, and
 * onResume redraws the toolbar and the tappable phone line each time the screen returns. Tapping
 * submit copies both inputs into the content and email fields, validates them, and only then
 * builds the request. The network callbacks run on a background thread, so they hand their toasts
 * to the UI thread with runOnUiThread. After a successful reply the screen closes; on a failure it
 * stays open so the user can submit again.
 */
package com.taltaria.demo.page.feedback;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.taltaria.demo.R;
import com.taltaria.demo.custom.customToast.CustomToast;
import com.taltaria.demo.database.constant.Constant;
import com.taltaria.demo.database.userInfo.UserInfo;
import com.taltaria.demo.util.activity.MyBaseActivity;
import com.taltaria.demo.util.application.MyApplication;
import com.taltaria.demo.util.network.OkHttpUtil;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * FeedbackActivity.
 *
 * this activity used to edit some message as a feedback.
 */
public class FeedbackActivity extends MyBaseActivity {
    /** [UI]ContentEditText. */
    private TextInputEditText contentEditText;
    /** [UI]ContentLayout. */
    private TextInputLayout contentLayout;
    /** [UI]EmailEditText. */
    private TextInputEditText emailEditText;
    /** [UI]EmailLayout. */
    private TextInputLayout emailLayout;
    /** [UI]SubmitButton. */
    private MaterialButton submitButton;

    /** [Data]Email. */
    private String email;
    /** [Data]Content. */
    private String content;

    /**
     * Start FeedbackActivity.
     *
     * @param activity current activity to start holdingActivity from
     */
    public static void actionStart(final Activity activity) {
        // Uses a plain startActivity, so this screen returns no result to its caller.
        activity.startActivity(new Intent(activity, FeedbackActivity.class));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // Views are looked up and listeners attached only here. Everything in render() runs again
        // on each resume.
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
        contentLayout = findViewById(R.id.activity_feedback_content_input_layout);
        contentEditText = findViewById(R.id.activity_feedback_content_edit_text);
        emailLayout = findViewById(R.id.activity_feedback_email_input_layout);
        emailEditText = findViewById(R.id.activity_feedback_email_edit_text);

        contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
                // this method intentionally does nothing.
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {
                // Typing in the field clears any error left by the last submit, so the message
                // goes away as soon as the user edits the text.
                contentLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // this method intentionally does nothing.
            }
        });

        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
                // this method intentionally does nothing.
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {
                emailLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // this method intentionally does nothing.
            }
        });

        submitButton = findViewById(R.id.activity_feedback_submit_button);
        // The fields are read only at click time. content and email always hold what was typed
        // when submit was last pressed.
        submitButton.setOnClickListener(view -> {
            content = contentEditText.getText().toString();
            email = emailEditText.getText().toString();

            // Nothing is sent unless every check passes.
            if (judgeLegitimacy()) {
                sendFeedbackData();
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

        // This runs on every resume, so the span text is rebuilt each time instead of piling up
        // spans on the old text.
        renderPhoneNumber();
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
        // Blanks the built-in action bar title, so only the custom toolbar_title view shows a
        // title.
        supportActionBar.setTitle("");

        final TextView toolbarTitle = findViewById(R.id.toolbar_title);

        final String title = MyApplication.getAppResources().getString(R.string.activity_feedback_title);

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
        // Returning true consumes every menu item, not only home.
        return true;
    }

    /**
     * Render phone number.
     *
     * @see android.text.Spannable
     * @see android.text.SpannableStringBuilder
     *
     */
    private void renderPhoneNumber() {
        final TextView phoneNumber = findViewById(R.id.activity_feedback_phone);
        // A transparent highlight color stops the tapped span from being drawn with a colored
        // background when it is pressed.
        phoneNumber.setHighlightColor(getResources().getColor(android.R.color.transparent));

        final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // append the whole string.
        spannableStringBuilder.append(MyApplication.getAppResources().getString(R.string.activity_feedback_phone));

        // set spans.
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull final View widget) {
                dialPhoneNumber();
            }
        }, 3, 13, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // Both spans cover characters 3 to 12 of the resource string, since the end index 13 is
        // exclusive. If that string is shorter than 13 characters, setSpan throws.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(
                        getResources().getColor(R.color.primary)),
                3, 13, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        phoneNumber.setText(spannableStringBuilder);
        // LinkMovementMethod sends touch events to the ClickableSpan. Without it, tapping the text
        // would not dial.
        phoneNumber.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Dial phone number.
     *
     *
     */
    private void dialPhoneNumber() {
        final Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        dialIntent.setData(Uri.parse("tel:5550100123"));
        startActivity(dialIntent);
    }

    /**
     * Judge legitimacy.
     *
     * @return if data is legitimate, return true
     */
    private boolean judgeLegitimacy() {
        // All three checks run even after one fails, so every field with a problem shows its own
        // error at the same time.
        boolean isLegal = true;
        // judge whether content is empty.
        if (content.contentEquals("")) {
            contentLayout.setError(MyApplication.getAppResources().getString(R.string.activity_feedback_content_error_hint_1));
            isLegal = false;
        }

        // judge whether content is too long.
        if (content.length() > 300) {
            // Empty and too-long content cannot both be true, so at most one content error is set.
            // For example, 301 characters fails here while 300 passes.
            contentLayout.setError(MyApplication.getAppResources().getString(R.string.activity_feedback_content_error_hint_2));
            isLegal = false;
        }
        // judge whether email is legal.
        if (!Pattern.matches(Constant.emailRegexPattern, email)) {
            // Pattern.matches needs the whole string to match the pattern, so an empty email fails
            // here too.
            emailLayout.setError(MyApplication.getAppResources().getString(R.string.activity_feedback_email_error_hint));
            isLegal = false;
        }

        // Returns true only when no check set an error.
        return isLegal;
    }

    /**
     * Send feedback data, post email and content to server, make a feedback.
     *
     * @see #content
     * @see #email
     *
     */
    private void sendFeedbackData() {
        // Encodes the content and writes the result back into the field. For example, "a b"
        // becomes "a%20b".
        content = Uri.encode(content);
        // A uid of 0 is sent when the user is not logged in.
        final String feedbackUrl = "http://api.iyuba.cn/mobile/android/englishlistenandread/feedback.xml" +
                "?uid=" + (UserInfo.logState ? UserInfo.uid : 0) +
                "&email=" + email +
                "&content=" + content;

        // Both callbacks below run on an OkHttp background thread, not the UI thread.
        OkHttpUtil.get(feedbackUrl, new Callback() {
            @Override
            public void onFailure(@NonNull final Call call, @NonNull final IOException e) {
                // This path only shows a toast and leaves the screen open, so the user can press
                // submit again.
                e.printStackTrace();
                // 发送失败时提示用户，页面不关闭，可以再次提交
                runOnUiThread(() -> CustomToast.renderCustomToast(FeedbackActivity.this,
                        MyApplication.getAppResources().getString(R.string.app_network_connection_error)));
            }

            @Override
            public void onResponse(@NonNull final Call call,
                                   @NonNull final Response response) {
                response.close();
                // 服务器返回错误状态时反馈未被接收，按发送失败处理
                if (!response.isSuccessful()) {
                    // A non-2xx reply goes through the same path as a network error. For example,
                    // a 500 status shows the connection-error toast.
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                // okHttp callbacks run off the UI thread.
                runOnUiThread(() -> CustomToast.renderCustomToast(FeedbackActivity.this,
                        MyApplication.getAppResources().getString(R.string.activity_feedback_success)));

                // Closes the screen only after a 2xx status, once the success toast has been
                // posted.
                finish();
            }

        });
    }
}
