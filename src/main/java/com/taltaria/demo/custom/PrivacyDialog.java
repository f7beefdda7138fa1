/*
 * Shows a consent dialog over the host activity whose message turns the last four characters into
 * a tinted link to the privacy page. Agreeing saves "agree" = true in the "privacy" preferences,
 * opens the news list and finishes the host. Refusing, or pressing back, finishes the host. The
 * activity field is shared by the button, key and link callbacks, so it is resolved before any of
 * them can run.
 */
package com.taltaria.demo.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.taltaria.demo.R;
import com.taltaria.demo.page.newsList.NewsListActivity;
import com.taltaria.demo.page.privacy.PrivacyActivity;

public class PrivacyDialog extends DialogFragment {

  /**
   * Read by every callback built below, so it must be non-null by the time onCreateDialog returns.
   */
  private Activity activity;

  //系统重建对话框（如旋转屏幕）时使用，宿主页面在onCreateDialog中取回
  public PrivacyDialog() {
  }

  /**
   * Holds the activity passed in; a dialog that the framework recreates through the no-argument
   * constructor takes its host activity instead.
   */
  public PrivacyDialog(Activity activity) {
    this.activity = activity;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    if (activity == null) {
      activity = requireActivity();
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    // Inflated with a null parent because the AlertDialog supplies its own container through
    // setView.
    View v = activity.getLayoutInflater().inflate(R.layout.privacy_dialog_layout, null);

    TextView message = v.findViewById(R.id.privacy_dialog_message);
    // A transparent highlight stops the clickable span from painting a colored background while it
    // is pressed.
    message.setHighlightColor(getResources().getColor(android.R.color.transparent));
    modifyText(message);

    builder.setView(v)
      .setPositiveButton("同意", (dialog, id) -> {
        // apply() writes asynchronously; the file name "privacy" and key "agree" are the only
        // record of consent written here, so any reader must use the same names.
        SharedPreferences sp = activity.getSharedPreferences("privacy", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("agree", true);
        editor.apply();

        Intent intent = new Intent(activity, NewsListActivity.class);  //Intent(当前页面，要开启的页面)
        activity.startActivity(intent);//开启跳转
        activity.finish();//关闭当前页面
      })
      .setNegativeButton("拒绝", (dialog, id) -> activity.finish());

    AlertDialog alertDialog = builder.create();
    alertDialog.setCancelable(false);//点击对话框外不会消失
    alertDialog.setCanceledOnTouchOutside(false);//点击对话框外不会消失
    // Back finishes the host; returning false leaves the event to the dialog's default handling,
    // and this listener sees both the press and the release of the key.
    alertDialog.setOnKeyListener((dialog, keyCode, event) -> {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        activity.finish();//关闭当前页面
      }
      return false;
    });

    return alertDialog;
  }

  /**
   * Both spans cover offsets 22 to 26, which are the last four characters, 隐私协议, of the
   * 26-character text, so the range must be recounted whenever the text changes.
   */
  private void modifyText(TextView textView) {
    SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
    stringBuilder.append("要继续使用该应用（英语听读），您需要同意以下隐私协议");
    stringBuilder.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(@NonNull View widget) {
                              // Opens the privacy page on top without dismissing the dialog, so
                              // the dialog is still there when the user comes back.
                              Intent intent = new Intent(activity, PrivacyActivity.class);
                              activity.startActivity(intent);
                            }
                          },
      22, 26,
      Spannable.SPAN_INCLUSIVE_INCLUSIVE);

    stringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary)),
      22, 26,
      Spannable.SPAN_INCLUSIVE_INCLUSIVE);

    textView.setText(stringBuilder);
    textView.setMovementMethod(LinkMovementMethod.getInstance());//使TextView中文本可以点击
  }
}
