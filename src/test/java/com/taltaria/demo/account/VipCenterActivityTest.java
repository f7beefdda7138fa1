/*
 * Drives the VIP center screen under Robolectric against the backend stub. Each test opens the
 * center from a throwaway host activity, picks a plan tab and a duration, and commits to reach the
 * order confirmation screen. It then checks that screen's plan, month and price texts and the
 * toast a pay click raises. The stub's billing-paid and offline flags decide which toast appears
 * and whether the order screen finishes.
 */
package com.taltaria.demo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.taltaria.demo.Jobs;
import com.taltaria.demo.R;
import com.taltaria.demo.custom.navigator.Navigator;
import com.taltaria.demo.page.confirmOrder.ConfirmOrderActivity;
import com.taltaria.demo.page.vipCenter.VipCenterActivity;
import com.taltaria.demo.page.vipCenter.all.AllVipFragment;
import com.taltaria.demo.page.vipCenter.only.OnlyVipFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class VipCenterActivityTest {
    private VipCenterActivity vip;

    @Before
    public void setUp() {
        Jobs.backend();
        ShadowToast.reset();
        // The center is launched through its own static starter from a set-up host, so the intent
        // under test is the one the screen builds, not one made here.
        VipCenterActivity.actionStart(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        vip = Jobs.openStarted(VipCenterActivity.class);
        // Runs posted main-looper work so the first plan fragment is attached before plan() looks
        // it up.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns whatever fragment fills the center's frame layout; tests check its type to learn
     * which plan tab is showing.
     */
    private Object plan() {
        return vip.getSupportFragmentManager().findFragmentById(R.id.activity_vip_center_frame_layout);
    }

    /**
     * Clicks a duration option, then the commit button, both by view ID on the current fragment,
     * and returns the confirmation screen that commit opened.
     */
    private ConfirmOrderActivity order(int months, int commit) {
        vip.findViewById(months).performClick();
        vip.findViewById(commit).performClick();
        return Jobs.openStarted(ConfirmOrderActivity.class);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void pay(ConfirmOrderActivity order, String toast) {
        // Resetting first means the wait can only end on a toast from this click, not one left by
        // an earlier pay.
        ShadowToast.reset();
        order.findViewById(R.id.activity_confirm_order_pay_button).performClick();
        Jobs.waitFor("pay answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    // 作业 14：两个套餐标签、选时长、提交打开确认订单；替身默认未支付，测试设为已支付后关闭
    @Test
    public void choosePlanAndPay() {
        assertTrue(plan() instanceof AllVipFragment);
        ConfirmOrderActivity order = order(R.id.activity_vip_center_all_vip_fragment_06,
                R.id.activity_vip_center_all_vip_fragment_commit);
        assertEquals("全站VIP", text(order, R.id.activity_confirm_order_plan));
        assertEquals("开通时长：6个月", text(order, R.id.activity_confirm_order_month));
        assertEquals("应付金额：￥198.00", text(order, R.id.activity_confirm_order_price));
        pay(order, "支付未完成，未开通会员");
        assertFalse(order.isFinishing());
        BackendStub.setBillingPaid(true);
        pay(order, "支付成功");
        assertTrue(order.isFinishing());

        ((Navigator) vip.findViewById(R.id.activity_vip_center_navigator)).getTabLayout().getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        assertTrue(plan() instanceof OnlyVipFragment);
        order = order(R.id.activity_vip_center_only_vip_fragment_12, R.id.activity_vip_center_only_vip_fragment_commit);
        assertEquals("本应用VIP", text(order, R.id.activity_confirm_order_plan));
        assertEquals("开通时长：12个月", text(order, R.id.activity_confirm_order_month));
        assertEquals("应付金额：￥99.00", text(order, R.id.activity_confirm_order_price));
        // 从确认订单回来仍是刚才的套餐
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(vip);
        ShadowLooper.idleMainLooper();
        assertTrue(plan() instanceof OnlyVipFragment);
    }

    // 返回键：页面结束时已设 RESULT_OK，调用方收到的就是它
    @Test
    public void backKeyAnswersOk() {
        Probe probe = Robolectric.buildActivity(Probe.class).setup().get();
        probe.onBackPressed();
        assertEquals(Activity.RESULT_OK, probe.resultAtFinish);
    }

    // 记下第一次 finish() 时的结果，即交给调用方的结果
    public static class Probe extends VipCenterActivity {
        /**
         * -9 matches neither RESULT_OK nor RESULT_CANCELED, so an untouched value fails the
         * assertion.
         */
        int resultAtFinish = -9;

        @Override
        public void finish() {
            // isFinishing() is false only before the first super.finish(), so later finish() calls
            // do not overwrite the captured code.
            if (!isFinishing()) {
                resultAtFinish = shadowOf(this).getResultCode();
            }
            super.finish();
        }
    }

    // 确认订单：断网时同样提示未支付，页面不关闭
    @Test
    public void offlinePaymentFails() {
        ConfirmOrderActivity order = order(R.id.activity_vip_center_all_vip_fragment_36,
                R.id.activity_vip_center_all_vip_fragment_commit);
        // Going offline after the order screen is open makes only the pay request meet the dead
        // network.
        BackendStub.setOffline(true);
        pay(order, "支付未完成，未开通会员");
        assertFalse(order.isFinishing());
    }
}
