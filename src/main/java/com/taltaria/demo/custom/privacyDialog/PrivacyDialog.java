/*
 * Shows a privacy consent dialog over the welcome screen that only its two buttons or the back key
 * can close. onCreateDialog inflates the privacy_dialog layout and calls modifyText, which turns
 * the end of the message into a colored link to the privacy page. It then wires the buttons.
 * Agreeing stores a true agreePrivacy flag in the permission preferences and hands control back to
 * the welcome activity to continue. Refusing or pressing back finishes that activity.
 */
package com.taltaria.demo.custom.privacyDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.taltaria.demo.R;
import com.taltaria.demo.custom.customToast.CustomToast;
import com.taltaria.demo.database.constant.Constant;
import com.taltaria.demo.page.privacy.PrivacyActivity;
import com.taltaria.demo.page.welcome.WelcomeActivity;
import com.taltaria.demo.util.application.MyApplication;

public class PrivacyDialog extends DialogFragment {

    /**
     * Host screen that supplies the inflater, the preferences and navigation. The one-argument
     * constructor sets it; otherwise it is filled from the attached activity when the dialog is
     * built.
     */
    private WelcomeActivity welcomeActivity;

    //系统重建对话框（如旋转屏幕）时使用，欢迎页在onCreateDialog中取回
    public PrivacyDialog() {
    }

    public PrivacyDialog(WelcomeActivity welcomeActivity) {
        this.welcomeActivity = welcomeActivity;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This is null after construction with no arguments. The cast throws if the hosting
        // activity is not a WelcomeActivity.
        if (welcomeActivity == null) {
            welcomeActivity = (WelcomeActivity) requireActivity();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(welcomeActivity);
        View view = welcomeActivity.getLayoutInflater().inflate(R.layout.privacy_dialog, null);
        TextView textView = view.findViewById(R.id.privacy_dialog_message);
        // A transparent highlight keeps the pressed link from flashing a background color.
        textView.setHighlightColor(getResources().getColor(android.R.color.transparent));
        modifyText(textView);
        builder.setView(view)
                .setPositiveButton(MyApplication.getAppResources().getString(R.string.agree), (dialog, which) -> {
                    // The flag is written with apply, which returns before the disk write
                    // finishes, and the welcome activity then moves on.
                    SharedPreferences sharedPreferences = welcomeActivity.getSharedPreferences(Constant.PERMISSION_PREFERENCE_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(Constant.AGREE_PRIVACY_KEY_NAME, true);
                    editor.apply();
                    welcomeActivity.initNewsCategoryAndJumpToNewsListActivity();
                })
                .setNegativeButton(MyApplication.getAppResources().getString(R.string.refuse), (dialog, which) -> {
                    CustomToast.renderCustomToast(welcomeActivity, MyApplication.getAppResources().getString(R.string.privacy_deny));
                    welcomeActivity.finish();
                });
        AlertDialog alertDialog = builder.create();
        // With both cancel paths disabled, neither the back key nor a touch outside dismisses the
        // dialog by itself.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        // Back finishes the whole welcome activity, and returning false leaves the key event
        // unconsumed.
        alertDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                welcomeActivity.finish();
            }
            return false;
        });
        return alertDialog;
    }

    private void modifyText(TextView privacyDescription){
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("要继续使用该应用（英语听读），您需要同意以下隐私协议");
        // The message is 26 characters long, and offsets 22 to 26 cover its last four (隐私协议), so
        // any change to the text means recounting them. With EXCLUSIVE_INCLUSIVE, text appended at
        // the end would join the span.
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                PrivacyActivity.actionStart(welcomeActivity);
            }
        }, 22, 26, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary)),
                22, 26, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        privacyDescription.setText(builder);
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        privacyDescription.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
