/*
 * Drives the news list screen under Robolectric against the backend stub. Each test reaches the
 * list through the welcome flow in open(), then checks tabs, paging, ad rows, the offline cache,
 * the category dialog, state restore, and the drawer's login and VIP header. News, ads and logins
 * arrive asynchronously, so results are awaited with Jobs.waitFor conditions instead of fixed
 * sleeps. Row counts come from newsRows, which counts view type 0, so ads are the adapter's other
 * rows. The login saved in the userInfo preferences decides who is logged in on the next open().
 */
package com.taltaria.demo.newsList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.taltaria.demo.Jobs;
import com.taltaria.demo.R;
import com.taltaria.demo.custom.navigator.Navigator;
import com.taltaria.demo.database.bean.entity.News;
import com.taltaria.demo.database.bean.entity.PrimaryCategory;
import com.taltaria.demo.database.userInfo.UserInfo;
import com.taltaria.demo.page.ad.OpeningAdActivity;
import com.taltaria.demo.page.feedback.FeedbackActivity;
import com.taltaria.demo.page.login.LoginActivity;
import com.taltaria.demo.page.newsDetail.NewsDetailActivity;
import com.taltaria.demo.page.newsList.NewsListActivity;
import com.taltaria.demo.page.privacy.PrivacyActivity;
import com.taltaria.demo.page.register.RegisterActivity;
import com.taltaria.demo.page.welcome.WelcomeActivity;
import com.taltaria.demo.util.network.OkHttpUtil;
import com.taltaria.demo.util.string.MD5;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class NewsListActivityTest {
    /**
     * One day in seconds. VIP expiry times are built as current epoch seconds plus or minus
     * multiples of it.
     */
    private static final long DAY = 86400L;

    @Before
    public void setUp() {
        // Called before every test. The tests then change BackendStub state (failing, offline, VIP
        // grants) on top of this setup.
        Jobs.backend();
    }

    @Test
    public void listShowsTabsPagesAdsAndOpensRows() {
        NewsListActivity a = open();
        TabLayout tabs = ((Navigator) a.findViewById(R.id.activity_news_list_navigator)).getTabLayout();
        // The first category has four tabs, and index 1 is titled Tech. After the first page, the
        // store holds 20 news rows from source 109.
        assertEquals(4, tabs.getTabCount());
        assertEquals("Tech", tabs.getTabAt(1).getText().toString());
        assertEquals(20, LitePal.where("newsFrom = ?", "109").find(News.class).size());
        // 未开通 VIP：下拉刷新第一页，每四条新闻后一条广告
        assertEquals(5, adRows(a));
        RecyclerView rv = a.findViewById(R.id.activity_news_list_recyclerview);
        SmartRefreshLayout refresh = a.findViewById(R.id.activity_news_list_refresh_layout);
        // With 20 news items and an ad after every fourth, the 25 rows repeat four news rows and
        // one ad. So positions 4, 9, 14, 19 and 24 (i % 5 == 4) have view type 1.
        for (int i = 0; i < 25; i++) {
            assertEquals(i % 5 == 4 ? 1 : 0, rv.getAdapter().getItemViewType(i));
        }
        // Row 0 is a news item, so clicking it opens the detail page with that item's id and
        // source.
        click(rv, 0);
        Intent detail = Jobs.started(NewsDetailActivity.class);
        assertEquals("3003", detail.getStringExtra("newsId"));
        assertEquals("109", detail.getStringExtra("newsFrom"));
        // Row 4 is the first ad. Clicking it starts a plain ACTION_VIEW intent instead of the
        // detail page.
        click(rv, 4);
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // 服务出错：加载更多以失败结束，列表不变
        BackendStub.setFailing(true);
        // autoLoadMore must return true for pull to accept it. The failed load leaves the 25 rows
        // unchanged.
        pull(refresh, refresh.autoLoadMore());
        assertEquals(25, rv.getAdapter().getItemCount());
        BackendStub.setFailing(false);
        // 第二页 13 条（不足 20）后没有更多
        pull(refresh, refresh.autoLoadMore());
        // 33 counts the 20 news items of page one plus the 13 of page two. A short page ends
        // paging, so a further autoLoadMore returns false.
        assertEquals(33 + 9, rv.getAdapter().getItemCount());
        assertFalse(refresh.autoLoadMore());
    }

    @Test
    public void offlineTabShowsStoredNews() {
        NewsListActivity a = open();
        RecyclerView rv = a.findViewById(R.id.activity_news_list_recyclerview);
        BackendStub.setOffline(true);
        ((Navigator) a.findViewById(R.id.activity_news_list_navigator)).getTabLayout().getTabAt(1).select();
        // Tab 0 showed 20 news rows, so any other count means the tab 1 list has replaced it.
        Jobs.waitFor("stored news", () -> newsRows(rv) != 20);
        assertEquals("获取新闻列表出错，尝试使用缓存加载", ShadowToast.getTextOfLatestToast());
        // 联网时存下的 tech 新闻：1026..1014
        assertEquals(13, newsRows(rv));
        // The top row holds the highest stored id, so the cached list is shown from the newest id
        // downward.
        click(rv, 0);
        assertEquals("1026", Jobs.started(NewsDetailActivity.class).getStringExtra("newsId"));
    }

    @Test
    public void categoryDialogChoosesAndRefreshes() throws Exception {
        NewsListActivity a = open();
        // The category menu item opens a list of the two stored primary categories. Idling the
        // looper lets the dialog show before it is read.
        shadowOf(a).clickMenuItem(R.id.category);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getCount());
        // Choosing position 1 switches to the second category. Its first tab yields 8 news rows,
        // the toolbar title changes, and the tabs are rebuilt to three.
        dialog.getListView().performItemClick(null, 1, 1);
        RecyclerView rv = a.findViewById(R.id.activity_news_list_recyclerview);
        Jobs.waitFor("fox news", () -> newsRows(rv) == 8);
        assertTrue(((TextView) a.findViewById(R.id.toolbar_title)).getText().toString().endsWith("(FOX NEWS)"));
        TabLayout tabs = ((Navigator) a.findViewById(R.id.activity_news_list_navigator)).getTabLayout();
        assertEquals(3, tabs.getTabCount());
        // 选 Health 后离开再回来：标题、Tab 数与选中的 Tab 不变；Tab 1 的请求未回就换 Tab，它的新闻仍存回 Tab 1
        CountDownLatch release = holdNewsHost();
        // While the hold lasts, the tab 1 request stays queued, so selecting tab 2 right away
        // leaves it unanswered until release.
        tabs.getTabAt(1).select();
        tabs.getTabAt(2).select();
        release.countDown();
        Jobs.waitFor("health", () -> newsRows(rv) == 3);
        // The [1][1] slot of newsListResponseList filling in shows the delayed reply was kept. The
        // wait before it has already confirmed tab 2's three rows are on screen.
        Jobs.waitFor("tab 1 news", () -> ((Object[][]) field(a, "newsListResponseList"))[1][1] != null);
        // The row view is captured before coming back. Once the list is laid out again, it no
        // longer maps to an adapter position.
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        Jobs.comeBack(a);
        // 列表重排时点到的行没有位置：不打开
        row.performClick();
        assertTrue(((TextView) a.findViewById(R.id.toolbar_title)).getText().toString().endsWith("(FOX NEWS)"));
        assertEquals(3, tabs.getTabCount());
        assertEquals(2, tabs.getSelectedTabPosition());
        // The chosen flag in the stored categories has moved from the first category to the
        // second.
        List<PrimaryCategory> stored = LitePal.findAll(PrimaryCategory.class);
        assertFalse(stored.get(0).getChosen());
        assertTrue(stored.get(1).getChosen());
        // A fresh click on row 0 opens an item of the second category, identified by source 123.
        click(rv, 0);
        assertEquals("123", Jobs.started(NewsDetailActivity.class).getStringExtra("newsFrom"));
        // 进程在后台被杀（静态下标归零）后恢复：分类与选中的 Tab 仍在
        Bundle state = new Bundle();
        // The bundle keeps the activity state. The four listed static fields are zeroed by
        // reflection (setInt with a null target, since they are static), as a new process would
        // leave them.
        a.onSaveInstanceState(state);
        for (String name : new String[]{"x", "y", "row", "col"}) {
            Field f = NewsListActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(null, 0);
        }
        // setup(state) passes the bundle through create and restore, so the rebuilt activity must
        // take category and tab from it. Three rows means the same tab is shown again.
        NewsListActivity restored = Robolectric.buildActivity(NewsListActivity.class).setup(state).get();
        Jobs.waitFor("restored", () -> newsRows(restored.findViewById(R.id.activity_news_list_recyclerview)) == 3);
        assertTrue(((TextView) restored.findViewById(R.id.toolbar_title)).getText().toString().endsWith("(FOX NEWS)"));
        // 新打开的列表从第一个分类的第一个 Tab 开始
        NewsListActivity again = open();
        assertTrue(((TextView) again.findViewById(R.id.toolbar_title)).getText().toString().endsWith("(CNET NEWS)"));
        assertEquals(0, ((Navigator) again.findViewById(R.id.activity_news_list_navigator)).getTabLayout().getSelectedTabPosition());
    }

    @Test
    public void drawerLoggedOutLoginHeaderAndLogout() {
        NewsListActivity a = open();
        NavigationView nav = a.findViewById(R.id.activity_news_list_navigation_view);
        Menu menu = nav.getMenu();
        View header = nav.getHeaderView(0);
        // Logged out, the drawer menu has no logout item. The privacy, feedback and avatar entries
        // each start their own page.
        assertNull(menu.findItem(R.id.navigation_menu_logout));
        menu.performIdentifierAction(R.id.navigation_menu_privacy, 0);
        Jobs.started(PrivacyActivity.class);
        menu.performIdentifierAction(R.id.navigation_menu_feedback, 0);
        Jobs.started(FeedbackActivity.class);
        header.findViewById(R.id.navigation_header_avatar).performClick();
        Jobs.started(LoginActivity.class);
        // 未登录点 VIP：登录弹窗，去登录
        menu.performIdentifierAction(R.id.navigation_menu_vip, 0);
        positive();
        Intent toLogin = Jobs.started(LoginActivity.class);
        // 普通用户登录再注销后，VIP 用户登录仍显示到期时间
        login(a, toLogin, "lily", "lily2024");
        assertEquals(View.GONE, header.findViewById(R.id.navigation_header_vip_expire_time).getVisibility());
        menu.performIdentifierAction(R.id.navigation_menu_logout, 0);
        positive();
        // Expiry is in epoch seconds, 30 days ahead. The expected header date is formatted from
        // expiry * 1000 because SimpleDateFormat works in milliseconds.
        long expiry = System.currentTimeMillis() / 1000 + 30 * DAY;
        BackendStub.grantVip("reader", expiry);
        BackendStub.setCredits("reader", 7);
        login(a, toLogin, "reader", "reader123");
        assertEquals("reader", text(header, R.id.navigation_header_username));
        assertEquals("积分：7", text(header, R.id.navigation_header_ji_fen));
        assertEquals("到期时间：" + new SimpleDateFormat("yyyy-MM-dd").format(expiry * 1000),
                text(header, R.id.navigation_header_vip_expire_time));
        assertEquals(View.VISIBLE, header.findViewById(R.id.navigation_header_vip_expire_time).getVisibility());
        // The status icon is checked by the resource it was created from, vip_on for an active
        // VIP.
        assertEquals(R.mipmap.vip_on, shadowOf(((ImageView) header.findViewById(R.id.navigation_header_vip_status))
                .getDrawable()).getCreatedFromResId());
        // 注销：确认后清空用户与保存的登录
        menu.performIdentifierAction(R.id.navigation_menu_logout, 0);
        positive();
        assertFalse(UserInfo.logState);
        assertNull(a.getSharedPreferences("userInfo", 0).getString("username", null));
        assertNull(menu.findItem(R.id.navigation_menu_logout));
        assertEquals("", text(header, R.id.navigation_header_username));
    }

    @Test
    public void nextLaunchLogsInFromStoredLogin() {
        // 有效 VIP：没有广告
        BackendStub.grantVip("reader", System.currentTimeMillis() / 1000 + DAY);
        // The saved login is user reader with the MD5 of the right password, so open() logs in
        // from the preferences without the login page.
        storeLogin("reader123");
        NewsListActivity a = open();
        View header = ((NavigationView) a.findViewById(R.id.activity_news_list_navigation_view)).getHeaderView(0);
        Jobs.waitFor("header", () -> "reader".equals(text(header, R.id.navigation_header_username)));
        // 1001 is the uid the backend returns for reader.
        assertEquals(1001, UserInfo.uid);
        // adRows waits for the ad list and then refreshes. A valid VIP gets no ad rows, while the
        // expired one below gets 5 for 20 news items.
        assertEquals(0, adRows(a));
        // 过期的 VIP：有广告
        BackendStub.grantVip("reader", System.currentTimeMillis() / 1000 - DAY);
        a = open();
        View header2 = ((NavigationView) a.findViewById(R.id.activity_news_list_navigation_view)).getHeaderView(0);
        Jobs.waitFor("header", () -> "reader".equals(text(header2, R.id.navigation_header_username)));
        assertEquals(5, adRows(a));
        // 回到页面时 VIP 已续费：显示到期时间
        BackendStub.grantVip("reader", System.currentTimeMillis() / 1000 + DAY);
        // After comeBack, the header picks up the renewed VIP, shown by the expiry line becoming
        // visible.
        Jobs.comeBack(a);
        Jobs.waitFor("expiry", () -> header2.findViewById(R.id.navigation_header_vip_expire_time).getVisibility() == View.VISIBLE);
        // 保存的密码已不对：提示过期并登出
        storeLogin("changed");
        open();
        Jobs.waitFor("expired", () -> !UserInfo.logState);
        // The looper is idled so the toast posted with the logout is shown before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals("登录状态已过期，请重新登录", ShadowToast.getTextOfLatestToast());
        // 用户名含 &：登录后，下次启动仍从保存的登录自动登录
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((TextView) r.findViewById(R.id.activity_register_username_edit_text)).setText("tom&jerry");
        ((TextView) r.findViewById(R.id.activity_register_phone_edit_text)).setText("13800000000");
        ((TextView) r.findViewById(R.id.activity_register_email_edit_text)).setText("tj@mail.cn");
        ((TextView) r.findViewById(R.id.activity_register_password_edit_text)).setText("secret_1");
        // Registering finishes the register page. The new account then logs in through Jobs.logIn
        // with no login intent, and open() must restore it from the saved login even though the
        // name contains &.
        r.findViewById(R.id.activity_register_register_button).performClick();
        Jobs.waitFor("register", r::isFinishing);
        Jobs.logIn(null, "tom&jerry", "secret_1");
        View header3 = ((NavigationView) open().findViewById(R.id.activity_news_list_navigation_view)).getHeaderView(0);
        Jobs.waitFor("header", () -> "tom&jerry".equals(text(header3, R.id.navigation_header_username)));
    }

    // 像以前同意过一样走欢迎页：取分类、存下，然后打开新闻列表并等第一页
    private static NewsListActivity open() {
        Jobs.agreedBefore();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Jobs.started(OpeningAdActivity.class);
        // The welcome page's category step is called directly instead of through the ad result. It
        // finishes the welcome page once it is done.
        welcome.initNewsCategoryAndJumpToNewsListActivity();
        Jobs.waitFor("categories", welcome::isFinishing);
        NewsListActivity a = Jobs.openStarted(NewsListActivity.class);
        RecyclerView rv = a.findViewById(R.id.activity_news_list_recyclerview);
        // A non-null adapter marks the first page as shown. Callers that count ads still wait for
        // them separately.
        Jobs.waitFor("first page", () -> rv.getAdapter() != null);
        return a;
    }

    // 在登录页登录，把结果交回新闻列表
    private static void login(NewsListActivity a, Intent toLogin, String username, String password) {
        Jobs.logIn(toLogin, username, password);
        // Handing RESULT_OK for the login intent back to the list makes it refresh the drawer
        // header that the tests then read.
        shadowOf(a).receiveResult(toLogin, Activity.RESULT_OK, null);
    }

    /**
     * Saves a login in the app's own form: username reader and the MD5 of the given password.
     * commit() writes synchronously, so the next open() reads it.
     */
    private static void storeLogin(String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit()
                .putString("username", "reader").putString("password", MD5.stringToMD5(password)).commit();
    }

    // 等广告取到后下拉刷新，数出广告行
    private static int adRows(NewsListActivity a) {
        // Ads go into the list only after listAdList is loaded, so refreshing earlier would count
        // no ad rows.
        Jobs.waitFor("ads", () -> field(a, "listAdList") != null);
        SmartRefreshLayout refresh = a.findViewById(R.id.activity_news_list_refresh_layout);
        pull(refresh, refresh.autoRefresh());
        RecyclerView rv = a.findViewById(R.id.activity_news_list_recyclerview);
        return rv.getAdapter().getItemCount() - newsRows(rv);
    }

    /**
     * started is the boolean from autoRefresh or autoLoadMore, and false fails the test here. The
     * wait ends when the layout is back to RefreshState.None.
     */
    private static void pull(SmartRefreshLayout refresh, boolean started) {
        assertTrue(started);
        Jobs.waitFor("refresh", () -> refresh.getState() == RefreshState.None);
    }

    private static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posts to the main looper before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    // 占住 OkHttp 对新闻主机的 5 个并发名额，直到 countDown()：其间发出的新闻请求排队不回（像慢网络）
    private static CountDownLatch holdNewsHost() {
        // Each of the five calls blocks in onResponse on the latch, and OkHttp counts an async
        // call against its host until the callback returns. A call that fails returns from
        // onFailure at once and frees its slot.
        CountDownLatch release = new CountDownLatch(1);
        for (int i = 0; i < 5; i++) {
            OkHttpUtil.get("https://speech.service.example/", new Callback() {
                public void onFailure(Call call, IOException e) {
                }

                public void onResponse(Call call, Response response) {
                    try {
                        release.await();
                    } catch (InterruptedException ignored) {
                    }
                    // The response is closed once released so its connection is given back.
                    response.close();
                }
            });
        }
        return release;
    }

    private static int newsRows(RecyclerView rv) {
        int n = 0;
        // The loop condition also yields 0 while no adapter is set.
        for (int i = 0; rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
            n += rv.getAdapter().getItemViewType(i) == 0 ? 1 : 0;
        }
        return n;
    }

    private static void click(RecyclerView rv, int position) {
        // Scrolling then idling lays out the target row. Without it,
        // findViewHolderForAdapterPosition returns null for positions not on screen.
        rv.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, not its superclasses. Any
            // reflection failure becomes an AssertionError, so the test fails.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
