/*
 * Brings up the opening ad again after the app has been in the background. onStop starts a Timer
 * only when no activity of the app is still started, and the next onResume stops it and launches
 * the ad if timer.judge() says so.
 */
package com.taltaria.demo.util.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.taltaria.demo.page.ad.OpeningAdActivity;
import com.taltaria.demo.util.application.MyApplication;
import com.taltaria.demo.util.timer.Timer;

public class MyBaseActivity extends AppCompatActivity {
    protected Timer timer = null;

    @Override
    protected void onResume() {
        super.onResume();
        if (timer != null) {
            timer.stopTiming();
            //判断是否需要跳转到开屏广告页面
            if (timer.judge()) {
                OpeningAdActivity.actionStart(this);
            }
            //已判断过，之后不经后台的暂停与恢复不再判断
            timer = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        //判断应用是否处于后台
        if (MyApplication.isForeground()) {
            // Stopping while another activity of the app is still started clears the timer, so
            // moving between the app's own screens does not count as background time.
            timer = null;
        } else {
            timer = new Timer();
            timer.startTiming();
        }
    }
}
