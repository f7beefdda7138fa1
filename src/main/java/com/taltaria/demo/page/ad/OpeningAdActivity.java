package com.taltaria.demo.page.ad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.taltaria.demo.R;
import com.taltaria.demo.database.constant.Constant;

/**
 * OpeningAdActivity.
 *
 * shows the opening ad (a placeholder image), and returns RESULT_OK
 * when skipped (skip button or back) or after a few seconds.
 */
public class OpeningAdActivity extends AppCompatActivity {
    /** 广告展示时长（毫秒）. */
    private static final long AD_DURATION = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single instance, so removeCallbacks can find the posted runnable.
     */
    private final Runnable backRunnable = this::backToLastActivity;

    /**
     * Start OpeningAdActivity.
     *
     * @param activity current activity to start holding activity from
     */
    public static void actionStart(final Activity activity) {
        activity.startActivityForResult(new Intent(activity, OpeningAdActivity.class),
                Constant.OPENING_AD_INTENT_REQUEST_CODE);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opening_ad);
        // 跳过广告
        findViewById(R.id.activity_opening_ad_skip_button).setOnClickListener(view -> backToLastActivity());
        // 几秒后自动返回
        handler.postDelayed(backRunnable, AD_DURATION);
    }

    @Override
    public void onBackPressed() {
        // 返回键同跳过广告
        backToLastActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending timer so it cannot finish an activity that is already destroyed.
        handler.removeCallbacks(backRunnable);
    }

    /**
     * Back to last activity with RESULT_OK.
     */
    private void backToLastActivity() {
        // Cancel the timer so a skip and then the timeout do not both finish.
        handler.removeCallbacks(backRunnable);
        // RESULT_OK in every case: skip, back key or timeout.
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
