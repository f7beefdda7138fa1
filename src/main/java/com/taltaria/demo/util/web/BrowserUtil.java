/*
 * Opens a URL in whatever app handles ACTION_VIEW for it, usually the default browser.
 */
package com.taltaria.demo.util.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class BrowserUtil {

    /**
     * 跳转系统默认的文档浏览器或其他浏览器
     * @param context 上下文
     * @param url 网址
     */
    public static void openWebByDefaultBrowser(Activity context, String url) {
        Uri uri = Uri.parse(url);
        //intent系统默认Action，用于打开默认的浏览器
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Throws ActivityNotFoundException when no app can handle the URI.
        context.startActivity(intent);
    }
}
