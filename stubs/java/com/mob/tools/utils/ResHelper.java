// Stand-in for com.mob.tools.utils.ResHelper (not served by any registry): screen width and dp to px from the display metrics.
package com.mob.tools.utils;

import android.content.Context;

public class ResHelper {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dipToPx(Context context, int dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
