// Stand-in for com.mob.tools.utils.UIHandler (not served by any registry): runs a callback on the main looper.
package com.mob.tools.utils;

import android.os.Handler;
import android.os.Looper;

public class UIHandler {

    // 回调在主线程收到 what 为给定值的 Message
    public static boolean sendEmptyMessage(int what, Handler.Callback callback) {
        return new Handler(Looper.getMainLooper(), callback).sendEmptyMessage(what);
    }
}
