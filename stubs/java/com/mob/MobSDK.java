// Stand-in for com.mob.MobSDK (not served by any registry): keeps the app context and the privacy grant.
package com.mob;

import android.content.Context;

public class MobSDK {

    private static Context context;
    // 用户是否同意了隐私政策
    private static boolean policyGranted;

    public static void init(Context context) {
        MobSDK.context = context;
    }

    public static Context getContext() {
        return context;
    }

    // 调用处回调都传 null
    public static void submitPolicyGrantResult(boolean granted, Object callback) {
        policyGranted = granted;
    }
}
