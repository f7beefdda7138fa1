/*
 * Walks the welcome flow under Robolectric: the opening ad's result, the permission dialog, the
 * privacy dialog fragment, storing primary categories, and the move to the news list. launch()
 * opens the welcome page and answers its ad with a skip. Each test then grants or refuses
 * permissions and presses dialog buttons through press, which idles the main looper after every
 * click. Outcomes are read from the permission preferences, from toasts, from stored
 * PrimaryCategory rows and from which activity was started.
 */
package com.taltaria.demo.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.taltaria.demo.Jobs;
import com.taltaria.demo.R;
import com.taltaria.demo.database.bean.entity.PrimaryCategory;
import com.taltaria.demo.page.ad.OpeningAdActivity;
import com.taltaria.demo.page.newsList.NewsListActivity;
import com.taltaria.demo.page.privacy.PrivacyActivity;
import com.taltaria.demo.page.welcome.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * The order matters because the grant arrays passed to onRequestPermissionsResult line up with
     * it, so index 1 is READ_EXTERNAL_STORAGE.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO};

    @Before
    public void setUp() {
        Jobs.backend();
    }

    // 首次启动：广告 → 权限同意 → 隐私同意 → 分类入库 → 新闻列表
    @Test
    public void firstLaunch() {
        WelcomeActivity welcome = launch();
        // The RESULT_OK from the skipped ad makes the welcome layout appear.
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.activity_welcome_logo).getVisibility());
        // Permissions are granted before the dialog is accepted, so the flow moves on to the
        // privacy dialog without a separate grant result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        press(privacyDialog(welcome), DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("agreePrivacy", false));
        Jobs.waitFor("新闻列表", welcome::isFinishing);
        Jobs.started(NewsListActivity.class);
        // Source 109 is stored with its secondary categories kept as a JSON string that includes
        // tech, and two primary categories exist in total.
        List<PrimaryCategory> rows = LitePal.where("newsfrom = ?", "109").find(PrimaryCategory.class);
        assertEquals("CNET NEWS", rows.get(0).getCategory());
        assertTrue(rows.get(0).getSecondaryCategoryListString().contains("\"tech\""));
        assertEquals(2, LitePal.findAll(PrimaryCategory.class).size());
    }

    // 隐私对话框的链接打开隐私页：加载协议地址，返回键关闭
    @Test
    public void privacyPage() {
        WelcomeActivity welcome = launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The first clickable span in the privacy message opens PrivacyActivity.
        TextView message = privacyDialog(welcome).findViewById(R.id.privacy_dialog_message);
        ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class)[0].onClick(message);
        PrivacyActivity privacy = Jobs.openStarted(PrivacyActivity.class);
        // The web view must have loaded exactly this protocol URL.
        assertEquals("https://ai.demo-provider.example/api/protocol.jsp?apptype=%E8%8B%B1%E8%AF%AD%E5%90%AC%E8%AF%BB",
                shadowOf((WebView) privacy.findViewById(R.id.activity_privacy_web_view)).getLastLoadedUrl());
        // The toolbar home item finishes the privacy page.
        shadowOf(privacy).clickMenuItem(android.R.id.home);
        assertTrue(privacy.isFinishing());
    }

    // 广告未返回 RESULT_OK 时不显示欢迎页；返回键同跳过；广告 3 秒后自行返回
    @Test
    public void adResultGatesLayout() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent adIntent = Jobs.started(OpeningAdActivity.class);
        // A cancelled ad result leaves the welcome layout unset and shows no dialog.
        shadowOf(welcome).receiveResult(adIntent, Activity.RESULT_CANCELED, null);
        assertNull(welcome.findViewById(R.id.activity_welcome_logo));
        assertNull(ShadowDialog.getLatestDialog());
        Activity back = Robolectric.buildActivity(OpeningAdActivity.class, adIntent).setup().get();
        // Back on the ad counts as a skip and sets RESULT_OK.
        back.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());
        Activity ad = Robolectric.buildActivity(OpeningAdActivity.class, adIntent).setup().get();
        // The ad closes itself at 3000 ms: still open at 2900 ms, and finishing after 100 ms more.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertFalse(ad.isFinishing());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(ad.isFinishing());
        // Feeding that result back shows the permission dialog.
        shadowOf(welcome).receiveResult(adIntent, shadowOf(ad).getResultCode(), null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // 拒绝权限对话框、系统拒绝授权、拒绝隐私协议都关闭应用
    @Test
    public void refusals() {
        WelcomeActivity welcome = launch();
        // Declining the permission dialog finishes the welcome page at once.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(welcome.isFinishing());

        welcome = launch();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(welcome.isFinishing());
        // A single denial, at index 1, shows the permission_deny toast, finishes the page and
        // leaves recordAudio unset.
        welcome.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.permission_deny),
                ShadowToast.getTextOfLatestToast());
        assertTrue(welcome.isFinishing());
        assertFalse(prefs().getBoolean("recordAudio", false));

        welcome = launch();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // new int[4] is all PERMISSION_GRANTED (0), which sets recordAudio before the privacy
        // dialog appears.
        welcome.onRequestPermissionsResult(1, PERMISSIONS, new int[4]);
        assertTrue(prefs().getBoolean("recordAudio", false));
        // Refusing privacy shows the privacy_deny toast, finishes the page and leaves agreePrivacy
        // false.
        press(privacyDialog(welcome), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.privacy_deny),
                ShadowToast.getTextOfLatestToast());
        assertTrue(welcome.isFinishing());
        assertFalse(prefs().getBoolean("agreePrivacy", false));
    }

    // 首次启动取分类失败（服务器出错）时存入两个默认分类；之后的启动跳过对话框，失败（断网）不再重复存入，成功则更新
    @Test
    public void seedOnlyOnFirstRun() {
        // With a failing backend on the first run, the two default categories are stored,
        // including the one for source 123.
        BackendStub.setFailing(true);
        WelcomeActivity welcome = launch();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        press(privacyDialog(welcome), DialogInterface.BUTTON_POSITIVE);
        Jobs.waitFor("新闻列表", welcome::isFinishing);
        Jobs.started(NewsListActivity.class);
        assertEquals(2, LitePal.findAll(PrimaryCategory.class).size());
        assertEquals("FOX NEWS", LitePal.where("newsfrom = ?", "123").find(PrimaryCategory.class).get(0).getCategory());

        // The last dialog is kept to show the next launch opens none: with agreement stored, the
        // same object is still the latest dialog.
        Object dialog = ShadowDialog.getLatestDialog();
        BackendStub.setOffline(true);
        welcome = launch();
        Jobs.waitFor("新闻列表", welcome::isFinishing);
        Jobs.started(NewsListActivity.class);
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals(2, LitePal.findAll(PrimaryCategory.class).size());

        // With the backend back to normal, the row for source 123 is updated in place to include
        // health, and the total stays at two.
        BackendStub.reset();
        welcome = launch();
        Jobs.waitFor("新闻列表", welcome::isFinishing);
        Jobs.started(NewsListActivity.class);
        List<PrimaryCategory> rows = LitePal.where("newsfrom = ?", "123").find(PrimaryCategory.class);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).getSecondaryCategoryListString().contains("\"health\""));
        assertEquals(2, LitePal.findAll(PrimaryCategory.class).size());
    }

    // 隐私对话框显示时页面重建（如旋转屏幕）：对话框随之重建，同意照常继续；旧版对话框同样
    @Test
    public void privacyDialogsSurviveRecreation() {
        // Permissions are granted up front, so accepting the permission dialog leads straight to
        // the privacy dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
        shadowOf(c.get()).receiveResult(Jobs.started(OpeningAdActivity.class), Activity.RESULT_OK, null);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        privacyDialog(c.get());
        // recreate() rebuilds the activity. The privacy dialog is found again by its fragment tag,
        // and accepting it still reaches the news list.
        WelcomeActivity welcome = c.recreate().get();
        press(privacyDialog(welcome), DialogInterface.BUTTON_POSITIVE);
        Jobs.waitFor("新闻列表", welcome::isFinishing);

        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        // The PrivacyDialog from the custom package is shown as a DialogFragment in a plain
        // AppCompatActivity. After recreate, the fragment manager returns it by tag with its
        // dialog showing.
        new com.taltaria.demo.custom.PrivacyDialog(host.get()).show(host.get().getSupportFragmentManager(), "old");
        ShadowLooper.idleMainLooper();
        DialogFragment old = (DialogFragment) host.recreate().get().getSupportFragmentManager().findFragmentByTag("old");
        assertTrue(old.getDialog().isShowing());
    }

    // 启动欢迎页，打开它启动的广告，点跳过，把广告的结果交回
    private static WelcomeActivity launch() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // peek leaves the ad intent queued, so openStarted can still open it while the intent is
        // kept for receiveResult.
        Intent adIntent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        OpeningAdActivity ad = Jobs.openStarted(OpeningAdActivity.class);
        ad.findViewById(R.id.activity_opening_ad_skip_button).performClick();
        assertTrue(ad.isFinishing());
        // The skip's result code is passed back to the welcome page as the ad's activity result.
        shadowOf(welcome).receiveResult(adIntent, shadowOf(ad).getResultCode(), null);
        return welcome;
    }

    private static AlertDialog privacyDialog(WelcomeActivity welcome) {
        // The privacy dialog is a DialogFragment tagged PrivacyDialog, and its AlertDialog is
        // returned once the fragment exists.
        Jobs.waitFor("隐私对话框", () -> welcome.getSupportFragmentManager().findFragmentByTag("PrivacyDialog") != null);
        return (AlertDialog) ((DialogFragment) welcome.getSupportFragmentManager().findFragmentByTag("PrivacyDialog")).getDialog();
    }

    private static void press(android.app.Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // Idling runs the work the click posts before the caller checks results.
        ShadowLooper.idleMainLooper();
    }

    private static SharedPreferences prefs() {
        // These preferences hold the agreePrivacy and recordAudio flags the tests check.
        return RuntimeEnvironment.getApplication().getSharedPreferences("permission", Context.MODE_PRIVATE);
    }
}
