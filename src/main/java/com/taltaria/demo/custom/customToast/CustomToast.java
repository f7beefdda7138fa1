/*
 * Shows the given text as a short-duration toast, so every screen shows its toasts the same way.
 */
package com.taltaria.demo.custom.customToast;

import android.content.Context;
import android.widget.Toast;

/**
 * 统一的短提示
 */
public class CustomToast {

    public static void renderCustomToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
