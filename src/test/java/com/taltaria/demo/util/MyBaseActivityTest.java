/*
 * Checks the base activity's background timer and opening-ad rule with two activities: a host that
 * starts FeedbackActivity, and the page itself. Both are driven through pause, stop, restart and
 * resume, while the page's private timer and its sec field are read and set by reflection.
 */
package com.taltaria.demo.util;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.taltaria.demo.Jobs;
import com.taltaria.demo.page.ad.OpeningAdActivity;
import com.taltaria.demo.page.feedback.FeedbackActivity;
import com.taltaria.demo.util.application.MyApplication;
import com.taltaria.demo.util.timer.Timer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyBaseActivityTest {

    @Before
    public void setUp() {
        Jobs.backend();
        // 前面测试留下的未停止页面不算数
        ReflectionHelpers.setStaticField(MyApplication.class, "activityCount", 0);
    }

    // 后台三分钟及以上回来再显示开屏广告；不到三分钟、或只是应用内切换页面都不显示
    @Test
    public void adAfterThreeMinutesInBackground() {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        FeedbackActivity.actionStart(host.get());
        ActivityController<FeedbackActivity> page = Robolectric.buildActivity(FeedbackActivity.class,
                Jobs.started(FeedbackActivity.class)).setup();
        // The host is stopped first, so the page's stop is the one that sends the app to the
        // background and creates the timer.
        host.pause().stop();

        page.pause().stop();
        Timer timer = ReflectionHelpers.getField(page.get(), "timer");
        // 计时线程按真实秒数累加；刚跳到 1 秒后改秒数，下一秒前回到前台
        Jobs.waitFor("计时一秒", () -> (int) ReflectionHelpers.getField(timer, "sec") == 1);
        // 179 is one second short of three minutes, so returning now stays under the limit and no
        // ad starts.
        ReflectionHelpers.setField(timer, "sec", 179);
        page.restart().resume();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // 之后不经后台的暂停与恢复（如权限对话框）不再判断旧的计时
        ReflectionHelpers.setField(timer, "sec", 180);
        page.pause().resume();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        page.pause().stop();
        // The timer is read again because the new stop replaces it. At 180 the limit is reached,
        // and the restart starts OpeningAdActivity.
        ReflectionHelpers.setField(ReflectionHelpers.getField(page.get(), "timer"), "sec", 180);
        page.restart().resume();
        Jobs.started(OpeningAdActivity.class);

        // 应用内另一页面仍在前台时停止，不计时
        host.restart();
        page.pause().stop();
        // With the host started again, the page's stop leaves the app in the foreground, so the
        // timer field stays null.
        assertNull(ReflectionHelpers.getField(page.get(), "timer"));
    }
}
