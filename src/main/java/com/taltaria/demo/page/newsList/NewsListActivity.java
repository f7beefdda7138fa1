/*
 * Shows a news list chosen first by a primary category (toolbar title and category dialog) and
 * then by a secondary category (the tabs), with a side drawer for account actions. Categories come
 * from the local LitePal store. Each news page is fetched over HTTP, cached per category pair in
 * newsListResponseList, and shown through NewsListAdapter, with ad rows mixed in when the user has
 * no active VIP status. Network callbacks store the response and send myHandler a code for the
 * category pair; the handler rebuilds the list only if that pair is still on screen. onResume
 * redraws everything, and the drawer logs in again with saved credentials and reloads the profile.
 */
package com.taltaria.demo.page.newsList;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltaria.demo.R;
import com.taltaria.demo.custom.customToast.CustomToast;
import com.taltaria.demo.custom.navigator.Navigator;
import com.taltaria.demo.custom.newsCategoryDialog.NewsCategoryDialog;
import com.taltaria.demo.database.bean.entity.News;
import com.taltaria.demo.database.bean.entity.PrimaryCategory;
import com.taltaria.demo.database.bean.entity.SecondaryCategory;
import com.taltaria.demo.database.bean.response.ListAdResponse;
import com.taltaria.demo.database.bean.response.LoginResponse;
import com.taltaria.demo.database.bean.response.NewsListResponse;
import com.taltaria.demo.database.bean.response.UserInfoResponse;
import com.taltaria.demo.database.constant.Constant;
import com.taltaria.demo.database.userInfo.UserInfo;
import com.taltaria.demo.page.feedback.FeedbackActivity;
import com.taltaria.demo.page.login.LoginActivity;
import com.taltaria.demo.page.privacy.PrivacyActivity;
import com.taltaria.demo.page.vipCenter.VipCenterActivity;
import com.taltaria.demo.util.activity.MyBaseActivity;
import com.taltaria.demo.util.application.MyApplication;
import com.taltaria.demo.util.dialog.LoginDialogUtil;
import com.taltaria.demo.util.json.GsonUtil;
import com.taltaria.demo.util.network.OkHttpUtil;
import com.taltaria.demo.util.string.MD5;
import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.reflect.TypeToken;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.litepal.LitePal;

/**
 * Relies on the order onCreate, then onRestoreInstanceState when a bundle exists, then onResume:
 * the category lists and tables must be filled before render() reads primaryCategoryList.get(x).
 */
public class NewsListActivity extends MyBaseActivity {
    private SmartRefreshLayout refreshLayout;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private CircleImageView circleImageView;
    private TextView usernameTextView, jiFenTextView, expireTimeTextView, titleTextView;
    private ImageView vipStatusImageView;
    private Navigator navigator;
    private RecyclerView recyclerView;
    private NewsListAdapter adapter;
    private List<PrimaryCategory> primaryCategoryList;
    private List<SecondaryCategory> secondaryCategoryList;
    /**
     * Holds up to 10 ad entries from the ad request. It stays null until that response arrives,
     * and while it is null refreshNewsList adds no ads.
     */
    private List<ListAdResponse.Data> listAdList;
    /**
     * Holds the last news response for each cell [x][y]. A null cell means nothing is loaded yet,
     * so refreshNewsList requests it. It is not saved in the bundle, so after a restore every cell
     * starts empty.
     */
    private NewsListResponse[][] newsListResponseList;
    /**
     * Holds the page number last requested for each cell, starting at 1. topRefresh resets it to
     * 1, and bottomRefresh advances it and steps it back on failure.
     */
    private int[][] pages;
    private static int x = 0, y = 0; // x 为一级分类下标，y 为二级分类下标
    /**
     * row is the number of primary categories and col the largest number of secondary categories
     * among them, so every [x][y] pair fits the tables. col also spreads the pairs into distinct
     * message codes: with col = 5, x = 1 and y = 2 give the code 7.
     */
    private static int row, col;
    private View navigationHeaderView;
    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there. Network callbacks post to it instead of touching the list themselves.
     */
    private final MyHandler myHandler = new MyHandler(this);
    /**
     * Becomes true once this activity has logged in with the saved credentials. renderDrawerLayout
     * then only reloads the profile instead of logging in again.
     */
    private boolean isLogin = false;

    /**
     * Static entry point that starts this activity from the given one with a plain intent.
     */
    public static void actionStart(Activity activity) {
        Intent intent = new Intent(activity, NewsListActivity.class);
        activity.startActivity(intent);
    }

    // 根据消息标识刷新当前分类的新闻列表，加载更多时保留滚动位置
    private static class MyHandler extends Handler {
        private final NewsListActivity newsListActivity;

        MyHandler(NewsListActivity newsListActivity) {
            this.newsListActivity = newsListActivity;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Codes are compared with the pair on screen now, not with the pair at request time. A
            // response for another pair matches neither branch and only stays cached until that
            // pair is shown. The load-more code is the plain code plus Integer.MIN_VALUE, so 7
            // becomes -2147483641, and the two kinds cannot collide while plain codes are
            // non-negative.
            if (msg.what == x * col + y + Integer.MIN_VALUE) {
                newsListActivity.refreshNewsList(true);
            } else if (msg.what == x * col + y) {
                newsListActivity.refreshNewsList(false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Gson turns both lists into JSON strings so the Bundle can hold them. The news cache and
        // the page table are not saved; they are rebuilt empty on restore.
        outState.putString("primaryCategoryListString", GsonUtil.objectToJson(primaryCategoryList, ArrayList.class));
        outState.putString("listAdListString", GsonUtil.objectToJson(listAdList, ArrayList.class));
        outState.putBoolean("isLogin", isLogin);
        // 下标与表格大小是静态的，进程被杀后会归零，一并保存
        outState.putInt("x", x);
        outState.putInt("y", y);
        outState.putInt("row", row);
        outState.putInt("col", col);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, which skipped initData's loading because a bundle exists, and
        // before onResume's render, so these fields are ready when the views are drawn.
        super.onRestoreInstanceState(savedInstanceState);
        primaryCategoryList = GsonUtil.jsonToObject(savedInstanceState.getString("primaryCategoryListString"), new TypeToken<ArrayList<PrimaryCategory>>() {
        }.getType());
        listAdList = GsonUtil.jsonToObject(savedInstanceState.getString("listAdListString"), new TypeToken<ArrayList<ListAdResponse.Data>>() {
        }.getType());
        isLogin = savedInstanceState.getBoolean("isLogin");
        x = savedInstanceState.getInt("x");
        y = savedInstanceState.getInt("y");
        row = savedInstanceState.getInt("row");
        col = savedInstanceState.getInt("col");
        // Rebuilds secondaryCategoryList for the restored primary category x, not for the first
        // one.
        secondaryCategoryList = GsonUtil.jsonToObject(primaryCategoryList.get(x).getSecondaryCategoryListString(), new TypeToken<ArrayList<SecondaryCategory>>() {
        }.getType());
        // Recreates the tables at the saved size with every cell empty and every page back to 1,
        // so each category is fetched again when it is first shown.
        newsListResponseList = new NewsListResponse[row][col];
        pages = new int[row][col];
        for (int i = 0; i < row; i++) {
            for (int j = 0; j < col; j++) {
                pages[i][j] = 1;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);
        // initData must run before onResume draws anything. bindView only finds views and attaches
        // listeners; drawing waits for render().
        initData(savedInstanceState);
        bindView();
    }

    private void initData(Bundle savedInstanceState) {
        // With a saved bundle, onRestoreInstanceState rebuilds these fields instead.
        if (savedInstanceState == null) {
            getNewsCategoryData();
            getListAdData();
        }
    }

    private void getNewsCategoryData() {
        // Reads the primary categories from the local database. get(0) needs at least one row, or
        // it throws.
        primaryCategoryList = LitePal.findAll(PrimaryCategory.class);
        primaryCategoryList.get(0).setChosen(true);
        // 新打开的列表从第一个分类的第一个 Tab 开始
        x = 0;
        y = 0;
        row = primaryCategoryList.size();
        col = 0;
        // The loop makes col the largest secondary count: sizes 3, 5 and 4 give col = 5, so the
        // tables are 3 × 5.
        for (int i = 0; i < primaryCategoryList.size(); i++) {
            secondaryCategoryList = GsonUtil.jsonToObject(primaryCategoryList.get(i).getSecondaryCategoryListString(), new TypeToken<ArrayList<SecondaryCategory>>() {
            }.getType());
            if (secondaryCategoryList.size() > col) {
                col = secondaryCategoryList.size();
            }
        }
        // The loop left secondaryCategoryList on the last category, so it is reset to the first
        // one to match x = 0.
        secondaryCategoryList = GsonUtil.jsonToObject(primaryCategoryList.get(0).getSecondaryCategoryListString(), new TypeToken<ArrayList<SecondaryCategory>>() {
        }.getType());
        newsListResponseList = new NewsListResponse[row][col];
        pages = new int[row][col];
        for (int i = 0; i < row; i++) {
            for (int j = 0; j < col; j++) {
                pages[i][j] = 1;
            }
        }
    }

    private void getListAdData() {
        // The ad request is sent only on a fresh start and answers later. A list built before the
        // answer has no ads until it is rebuilt.
        OkHttpUtil.get("http://dev.service.example/getAdEntryAll.jsp?uid=0&appId=YOUR_APP_ID&flag=3", new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String responseText = Objects.requireNonNull(response.body()).string();
                // 出错的应答（错误页）不解析，不加广告
                if (!response.isSuccessful()) {
                    return;
                }
                // Only the first element of the parsed array is used; its data holds the ad
                // entries.
                List<ListAdResponse> listAdResponseList = GsonUtil.jsonToObject(responseText, new TypeToken<ArrayList<ListAdResponse>>() {
                }.getType());
                // A new list is assigned only after a successful response, so refreshNewsList sees
                // null until then.
                listAdList = new ArrayList<>();
                // 最多取 10 条，不足 10 条时取全部
                for (int i = 0; i < 10 && i < listAdResponseList.get(0).getData().size(); i++) {
                    listAdList.add(listAdResponseList.get(0).getData().get(i));
                }
            }
        });
    }

    private void bindView() {
        // 绑定侧滑栏
        drawerLayout = findViewById(R.id.activity_news_list_drawer_layout);
        navigationView = findViewById(R.id.activity_news_list_navigation_view);
        // The VIP entry is the default checked item, and it is checked again after the logout
        // entry is added or removed.
        navigationView.setCheckedItem(R.id.navigation_menu_vip);
        // The listener returns true below, which marks the tapped item as selected.
        navigationView.setNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.navigation_menu_vip:
                    // 判断是否已经登录，对于未登录的用户自动提示登录弹窗
                    if (!UserInfo.logState) {
                        LoginDialogUtil.createLoginDialog(NewsListActivity.this);
                    } else {
                        // 跳转至 VipCenterActivity
                        VipCenterActivity.actionStart(NewsListActivity.this);
                    }
                    break;
                case R.id.navigation_menu_privacy:
                    PrivacyActivity.actionStart(NewsListActivity.this);
                    break;
                case R.id.navigation_menu_feedback:
                    FeedbackActivity.actionStart(NewsListActivity.this);
                    break;
                case R.id.navigation_menu_logout:
                    // 仅在已登录时弹出注销确认框
                    if (!UserInfo.logState) break;
                    // The dialog changes state only on confirm; cancel just closes it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewsListActivity.this);
                    builder.setTitle(MyApplication.getAppResources().getString(R.string.activity_news_list_logout_dialog_title));
                    builder.setPositiveButton(MyApplication.getAppResources().getString(R.string.confirm), (dialog, which) -> {
                        // 更改本地 userInfo 静态类中数据
                        UserInfo.logout();
                        isLogin = false;
                        // 更改本地 shared preferences 中数据
                        SharedPreferences.Editor editor = getSharedPreferences("userInfo", MODE_PRIVATE).edit();
                        // Overwrites every key storeUserInfo writes, using null strings and uid 0.
                        editor.putString("username", null);
                        editor.putString("password", null);
                        editor.putInt("uid", 0);
                        editor.putString("lastDate", null);
                        editor.apply();
                        // 更改 DrawerLayout 中数据
                        circleImageView.setImageResource(R.mipmap.icon);
                        ((TextView) navigationHeaderView.findViewById(R.id.navigation_header_username)).setText(null);
                        ((ImageView) navigationHeaderView.findViewById(R.id.navigation_header_vip_status)).setImageDrawable(null);
                        ((TextView) navigationHeaderView.findViewById(R.id.navigation_header_ji_fen)).setText(null);
                        ((TextView) navigationHeaderView.findViewById(R.id.navigation_header_vip_expire_time)).setText(null);
                        // 移除注销按钮
                        MenuItem menuItem = navigationView.getMenu().getItem(navigationView.getMenu().size()-1);
                        navigationView.getMenu().removeItem(menuItem.getItemId());
                        navigationView.setCheckedItem(R.id.navigation_menu_vip);
                        // Rebuilds the list so ad insertion follows the VIP fields after logout.
                        refreshNewsList(false);
                    });
                    builder.setNegativeButton(MyApplication.getAppResources().getString(R.string.cancel), (dialog, which) -> {
                    });
                    builder.show();
                    break;
            }
            return true;
        });
        // 获取个人信息控件
        View headerLayout = navigationView.getHeaderView(0);
        navigationHeaderView = headerLayout;
        circleImageView = headerLayout.findViewById(R.id.navigation_header_avatar);
        // A tap on the avatar opens login only when logged out; when logged in it does nothing.
        circleImageView.setOnClickListener(v -> {
            // 判断是否已经登录，对于未登录的用户自动跳转登录界面
            if (!UserInfo.logState) {
                LoginActivity.actionStart(NewsListActivity.this);
            }
        });
        usernameTextView = headerLayout.findViewById(R.id.navigation_header_username);
        vipStatusImageView = headerLayout.findViewById(R.id.navigation_header_vip_status);
        jiFenTextView = headerLayout.findViewById(R.id.navigation_header_ji_fen);
        expireTimeTextView = headerLayout.findViewById(R.id.navigation_header_vip_expire_time);
        // 获取toolbar标题控件
        titleTextView = findViewById(R.id.toolbar_title);
        // Navigator
        navigator = findViewById(R.id.activity_news_list_navigator);
        // Tab custom views are created lazily, so both callbacks add R.layout.custom_tab before
        // styling its text1. Selecting a tab sets y and shows that cell, loading it first if it is
        // empty.
        navigator.getTabLayout().addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getCustomView() == null) {
                    tab.setCustomView(R.layout.custom_tab);
                }
                TextView textView = tab.getCustomView().findViewById(android.R.id.text1);
                textView.setTextAppearance(NewsListActivity.this, R.style.TabLayoutTextSelectedTheme);
                y = tab.getPosition();
                refreshNewsList(false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getCustomView() == null) {
                    tab.setCustomView(R.layout.custom_tab);
                }
                TextView textView = tab.getCustomView().findViewById(android.R.id.text1);
                textView.setTextAppearance(NewsListActivity.this, R.style.TabLayoutTextUnSelectedTheme);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // RefreshLayout
        refreshLayout = findViewById(R.id.activity_news_list_refresh_layout);
        // Pull-down reloads page 1 of the current cell; pull-up appends the next page.
        refreshLayout.setOnRefreshListener(refreshLayout -> topRefresh());
        refreshLayout.setOnLoadMoreListener(refreshLayout -> bottomRefresh());
        // RecyclerView
        recyclerView = findViewById(R.id.activity_news_list_recyclerview);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.category_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // 打开 侧滑栏
            drawerLayout.openDrawer(GravityCompat.START);
        } else if (item.getItemId() == R.id.category) {
            // 打开 分类选择栏
            NewsCategoryDialog newsCategoryDialog = new NewsCategoryDialog(NewsListActivity.this, primaryCategoryList);
            // commitAllowingStateLoss lets the dialog be added even after the state has been
            // saved, where a plain commit would throw.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(newsCategoryDialog, "NewsCategoryChooseDialog")
                    .commitAllowingStateLoss();
        }
        // Returns true for every item, so the menu event always counts as handled.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constant.LOGIN_INTENT_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // Fills the drawer header from UserInfo, the same way getUserInfo does.
                    Glide.with(NewsListActivity.this).load(UserInfo.imgSrc).into(circleImageView);
                    usernameTextView.setText(UserInfo.username);
                    // The VIP icon is off when vipStatus is 0 or the VIP has expired.
                    if (UserInfo.vipStatus == 0 || UserInfo.isExpire) {
                        vipStatusImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.mipmap.vip_off, null));
                    } else {
                        vipStatusImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.mipmap.vip_on, null));
                    }
                    String jiFenText = MyApplication.getAppResources().getString(R.string.activity_news_list_ji_fen) + UserInfo.jiFen;
                    jiFenTextView.setText(jiFenText);
                    // The expiry line is hidden when no expiry is set (0) or when it has passed.
                    // Otherwise the seconds value becomes milliseconds, and 1000L keeps the
                    // product in long arithmetic.
                    if (UserInfo.expireTime == 0) {
                        expireTimeTextView.setVisibility(View.GONE);
                    } else if (UserInfo.isExpire) {
                        expireTimeTextView.setVisibility(View.GONE);
                    } else {
                        Date date = new Date();
                        date.setTime(UserInfo.expireTime * 1000L);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                        String expireTimeText = MyApplication.getAppResources().getString(R.string.activity_news_list_expire_time) + simpleDateFormat.format(date);
                        expireTimeTextView.setText(expireTimeText);
                        expireTimeTextView.setVisibility(View.VISIBLE);
                    }
                    Menu menu = navigationView.getMenu();
                    // Adds the logout entry to the group of the first menu item. The logout
                    // handler and renderDrawerLayout both treat the last item as this entry.
                    MenuItem menuItem = menu.add(menu.getItem(0).getGroupId(), R.id.navigation_menu_logout, 0, MyApplication.getAppResources().getString(R.string.navigation_menu_logout_title));
                    menuItem.setIcon(R.mipmap.logout_primary);
                    navigationView.setCheckedItem(R.id.navigation_menu_vip);
                    // Rebuilds the list so ads are kept or dropped according to the new VIP
                    // fields.
                    refreshNewsList(false);
                }
                break;
            case Constant.VIP_CENTER_INTENT_REQUEST_CODE:
                // Returning from the VIP center reloads the profile, so the header shows the
                // current VIP fields.
                renderDrawerLayout();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume redraws the toolbar, drawer, list layout and tabs, including after
        // returning from login or any page opened from the drawer.
        render();
    }

    private void render() {
        // 渲染 Toolbar
        renderToolbar();
        // 渲染 DrawerLayout
        renderDrawerLayout();
        // 渲染 RecyclerView
        renderRecyclerView();
        // 渲染 Navigator
        renderNavigator();
    }

    private void renderToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar on every render. Its own title is blanked because
        // titleTextView shows the app name with the primary category in brackets.
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        String titleString = Constant.APP_NAME + "(" + primaryCategoryList.get(x).getCategory() + ")";
        titleTextView.setText(titleString);
        titleTextView.getPaint().setFakeBoldText(true);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up button shows the menu icon. Its clicks reach onOptionsItemSelected as
            // android.R.id.home and open the drawer.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.mipmap.menu_white);
        }
    }

    private void renderDrawerLayout() {
        // UserInfo.logState says whether an account is signed in. isLogin says whether this
        // activity has already logged in again with the saved MD5 password.
        if (UserInfo.logState) {
            // 取出保存的登录信息
            SharedPreferences pref = getSharedPreferences("userInfo", MODE_PRIVATE);
            String username = pref.getString("username", null);
            String password = pref.getString("password", null);
            if (!isLogin) {
                // 登录，之后刷新用户信息
                login(username, password);
            } else {
                // 已经登录，不需要重复登录，直接刷新用户信息
                getUserInfo();
            }
        } else {
            // When logged out, the logout entry is dropped if it is still the last item, matched
            // by its title.
            MenuItem menuItem = navigationView.getMenu().getItem(navigationView.getMenu().size()-1);
            if (menuItem.getTitle().toString().contentEquals(MyApplication.getAppResources().getString(R.string.navigation_menu_logout_title))) {
                navigationView.getMenu().removeItem(menuItem.getItemId());
                navigationView.setCheckedItem(R.id.navigation_menu_vip);
            }
        }
    }

    private void renderRecyclerView() {
        // A new layout manager is attached on each resume. refreshNewsList reads the first fully
        // visible position from it.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void renderNavigator() {
        String[] categoryStringArray = new String[0];
        // The chosen flag, not x, picks which secondary list builds the tabs. getNewsCategoryData
        // sets that flag on the first category.
        for (int i = 0; i < primaryCategoryList.size(); i++) {
            if (primaryCategoryList.get(i).getChosen()) {
                secondaryCategoryList = GsonUtil.jsonToObject(primaryCategoryList.get(i).getSecondaryCategoryListString(), new TypeToken<ArrayList<SecondaryCategory>>() {}.getType());
                categoryStringArray = new String[secondaryCategoryList.size()];
                for (int j = 0; j < secondaryCategoryList.size(); j++) {
                    String category = secondaryCategoryList.get(j).getCategory();
                    // Capitalizes the first character, so news becomes News. Each name must have
                    // at least one character.
                    categoryStringArray[j] = category.substring(0, 1).toUpperCase() + category.substring(1);
                }
                break;
            }
        }
        // createNavigator 的第一个 Tab 会把 y 置 0，先记下 y
        int position = y;
        navigator.createNavigator(categoryStringArray);
        TabLayout tabLayout = navigator.findViewById(R.id.tab_layout);
        // Selects the tab for the remembered y again. position must be below the tab count, or
        // getTabAt returns null.
        tabLayout.getTabAt(position).select();
    }

    /**
     * Fetches page pages[x][y] of the current cell, 20 items per page, into the cell captured
     * below. On failure the cell is filled from locally saved news instead, so cached items can
     * still be shown.
     */
    private void getNewsListData() {
        // 记下发出请求时的分类：应答回来前用户可能已换了 Tab 或分类，应答存回这一分类
        int requestX = x, requestY = y;
        String categoryId = secondaryCategoryList.get(y).getCategoryid();
        OkHttpUtil.get("https://speech.service.example/news/getNewsNew.jsp?maxId=0&categoryId="
                + categoryId + "&pageCounts=20&pages=" + pages[x][y]
                + "&appid=YOUR_APP_ID&newsfrom=" + primaryCategoryList.get(x).getNewsfrom(), new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> CustomToast.renderCustomToast(NewsListActivity.this, "获取新闻列表出错，尝试使用缓存加载"));
                newsListResponseList[requestX][requestY] = new NewsListResponse();
                // The local fallback takes rows saved for this primary source and secondary
                // category id, newest NewsId first.
                List<News> data = LitePal.where("newsFrom = ? and Category = ?", primaryCategoryList.get(requestX).getNewsfrom(), categoryId).order("NewsId desc").find(News.class);
                newsListResponseList[requestX][requestY].setData(data);
                // 通知Handler刷新 RecyclerView
                Message message = new Message();
                // The handler shows this result only if the same cell is still on screen.
                message.what = requestX * col + requestY;
                myHandler.sendMessage(message);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String responseText = Objects.requireNonNull(response.body()).string();
                // 出错的应答（错误页）按请求失败处理，改用缓存
                if (!response.isSuccessful()) {
                    // Reuses onFailure, so an error status falls back to the cache just like a
                    // network error.
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                newsListResponseList[requestX][requestY] = GsonUtil.jsonToObject(responseText, NewsListResponse.class);
                if (newsListResponseList[requestX][requestY] != null) {
                    // Saves fetched items until the first one already stored and treats the rest
                    // as stored too. Each saved item is tagged with the primary source, so the
                    // fallback query can find it.
                    for (News news : newsListResponseList[requestX][requestY].getData()) {
                        if (LitePal.where("NewsId = ?", news.getNewsId()).find(News.class).size() == 0) {
                            news.setNewsFrom(primaryCategoryList.get(requestX).getNewsfrom());
                            news.save();
                        } else {
                            break;
                        }
                    }
                }
                // 通知Handler刷新 RecyclerView
                Message message = new Message();
                message.what = requestX * col + requestY;
                myHandler.sendMessage(message);
            }
        });
    }

    /**
     * Logs in again with the username and the MD5 password saved in preferences. The sign is the
     * MD5 of the protocol number, username, password and a fixed suffix. Success records the
     * session and chains into getUserInfo; failure clears UserInfo.
     */
    private void login(String username, String password) {
        // 密码的 MD5 与签名在查询串里，走 https；用户名编码后放入
        OkHttpUtil.get("https://api.service.example/v2/api.service?protocol=11001&username=" + Uri.encode(username) + "&password=" + password
                + "&x=0&y=0&appid=YOUR_APP_ID&sign=" + MD5.stringToMD5("11001" + username + password + "YOUR_SIGN_SALT") + "&format=json", new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                // A network error clears the UserInfo session, and the toast is shown through
                // runOnUiThread.
                UserInfo.logout();
                runOnUiThread(() -> CustomToast.renderCustomToast(NewsListActivity.this, MyApplication.getAppResources().getString(R.string.network_connection_error) + "，无法登录"));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String responseText = Objects.requireNonNull(response.body()).string();
                // 出错的应答（错误页）不解析；应答为空或没有 result 时按登录失败处理
                LoginResponse loginResponse = response.isSuccessful() ? GsonUtil.jsonToObject(responseText, LoginResponse.class) : null;
                // Only the result string 101 counts as success; any other value shows the
                // expired-login toast.
                if (loginResponse != null && "101".equals(loginResponse.getResult())) {
                    // Set here so that later resumes skip straight to getUserInfo.
                    isLogin = true;
                    // 二次登录成功，是利用 shared preferences 中保存的信息
                    // 此前，已经实时保存了 md5 password 信息，所以，直接复用
                    UserInfo.login(loginResponse, password);
                    getUserInfo();
                } else {
                    runOnUiThread(() -> CustomToast.renderCustomToast(NewsListActivity.this, MyApplication.getAppResources().getString(R.string.activity_news_list_login_status_expired)));
                    UserInfo.logout();
                }
            }
        });
    }

    /**
     * Loads the profile for UserInfo.uid, signed with the MD5 of the protocol number, uid and a
     * fixed suffix. On success it saves the credentials, fills the drawer header and rebuilds the
     * list, whose ads depend on the VIP fields.
     */
    private void getUserInfo() {
        OkHttpUtil.get("http://api.service.example/v2/api.service?platform=android&format=json&protocol=20001&id="
                + UserInfo.uid + "&myid=" + UserInfo.uid + "&appid=YOUR_APP_ID&sign="
                + MD5.stringToMD5("20001" + UserInfo.uid + "YOUR_SIGN_SALT"), new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> CustomToast.renderCustomToast(NewsListActivity.this, MyApplication.getAppResources().getString(R.string.network_connection_error) + "，加载个人信息失败"));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String responseText = Objects.requireNonNull(response.body()).string();
                // Any exception while parsing or applying the profile counts as a failed login and
                // clears the session.
                try {
                    UserInfo.updateInfo(GsonUtil.jsonToObject(responseText, UserInfoResponse.class));
                } catch (Exception e) {
                    runOnUiThread(() -> CustomToast.renderCustomToast(NewsListActivity.this, MyApplication.getAppResources().getString(R.string.network_connection_error) + "，无法登录"));
                    UserInfo.logout();
                    return;
                }
                // Saves the MD5 password, so the next login in renderDrawerLayout can reuse it.
                storeUserInfo(UserInfo.username, UserInfo.md5Password);
                runOnUiThread(() -> {
                    Glide.with(NewsListActivity.this).load(UserInfo.imgSrc).into(circleImageView);
                    usernameTextView.setText(UserInfo.username);
                    if (UserInfo.vipStatus == 0 || UserInfo.isExpire) {
                        vipStatusImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.mipmap.vip_off, null));
                    } else {
                        vipStatusImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.mipmap.vip_on, null));
                    }
                    String jiFenText = MyApplication.getAppResources().getString(R.string.activity_news_list_ji_fen) + UserInfo.jiFen;
                    jiFenTextView.setText(jiFenText);
                    if (UserInfo.expireTime == 0) {
                        expireTimeTextView.setVisibility(View.GONE);
                    } else if (UserInfo.isExpire) {
                        expireTimeTextView.setVisibility(View.GONE);
                    } else {
                        Date date = new Date();
                        date.setTime(UserInfo.expireTime * 1000L);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                        String expireTimeText = MyApplication.getAppResources().getString(R.string.activity_news_list_expire_time) + simpleDateFormat.format(date);
                        expireTimeTextView.setText(expireTimeText);
                        expireTimeTextView.setVisibility(View.VISIBLE);
                    }
                    // Rebuilt after the VIP fields are updated, so ads are added or dropped.
                    refreshNewsList(false);
                });
            }
        });
    }

    /**
     * Writes the same keys the logout handler clears, plus the current date in
     * Constant.DATE_FORMAT. apply() writes in the background without blocking.
     */
    private void storeUserInfo(String username, String password) {
        SharedPreferences.Editor editor = getSharedPreferences("userInfo", MODE_PRIVATE).edit();
        editor.putString("username", username);
        editor.putString("password", password);
        editor.putInt("uid", UserInfo.uid);
        editor.putString("lastDate", Constant.DATE_FORMAT.format(new Date()));
        editor.apply();
    }

    /**
     * Switches to the primary category at position: it retitles the toolbar, rebuilds the tabs
     * from that category's secondary list and shows its first tab. Unlike renderNavigator, the tab
     * names are used as stored, without capitalizing. A listener shaped like bindView's is
     * attached to the navigator's TabLayout.
     */
    public void refreshNewsCategory(int position) {
        x = position;
        String titleString = Constant.APP_NAME + "(" + primaryCategoryList.get(x).getCategory() + ")";
        titleTextView.setText(titleString);
        secondaryCategoryList = GsonUtil.jsonToObject(primaryCategoryList.get(x).getSecondaryCategoryListString(), new TypeToken<ArrayList<SecondaryCategory>>() {}.getType());
        String[] categoryStringArray = new String[secondaryCategoryList.size()];
        for (int i = 0; i < secondaryCategoryList.size(); i++) {
            categoryStringArray[i] = secondaryCategoryList.get(i).getCategory();
        }
        navigator.createNavigator(categoryStringArray);
        navigator.getTabLayout().addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getCustomView() == null) {
                    tab.setCustomView(R.layout.custom_tab);
                }
                TextView textView = tab.getCustomView().findViewById(android.R.id.text1);
                textView.setTextAppearance(NewsListActivity.this, R.style.TabLayoutTextSelectedTheme);
                y = tab.getPosition();
                refreshNewsList(false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getCustomView() == null) {
                    tab.setCustomView(R.layout.custom_tab);
                }
                TextView textView = tab.getCustomView().findViewById(android.R.id.text1);
                textView.setTextAppearance(NewsListActivity.this, R.style.TabLayoutTextUnSelectedTheme);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // y is set to 0 after the tabs are rebuilt, so the list shows the first secondary category
        // of the new primary one.
        y = 0;
        refreshNewsList(false);
    }

    /**
     * Shows the cached cell [x][y]. An empty cell starts a request, and the handler calls back
     * here when it answers. isPreserve keeps the scroll position when a page has been appended.
     */
    private void refreshNewsList(boolean isPreserve) {
        List<News> newsList = new ArrayList<>();
        if (newsListResponseList[x][y] == null) {
            getNewsListData();
        } else {
            List<News> responseNewsList = newsListResponseList[x][y].getData();
            if (UserInfo.vipStatus == 0 || UserInfo.isExpire) {
                int adIndex = 0;
                // For example, 10 news and 3 ads give N N N N A0 N N N N A1 N N A2, which is 13
                // rows. Ads start again at index 0 when they run out.
                for (int i = 0; i < responseNewsList.size(); i += 4) {
                    // 每 4 条新闻后插入一条广告，末尾不足 4 条时按实际数量添加
                    for (int j = i; j < i + 4 && j < responseNewsList.size(); j++) {
                        newsList.add(responseNewsList.get(j));
                    }
                    if (listAdList != null) {
                        if (adIndex == listAdList.size()) {
                            adIndex = 0;
                        }
                        // An ad row is a News with only the picture path (joined to a fixed host)
                        // and the title set.
                        News news = new News();
                        news.setPic("http://dev.service.example/" + listAdList.get(adIndex).getPic());
                        news.setTitle(listAdList.get(adIndex).getDesc1());
                        newsList.add(news);
                        adIndex++;
                    }
                }
            } else {
                // VIP users get the cached list object itself, not a copy.
                newsList = responseNewsList;
            }
            String newsFrom = primaryCategoryList.get(x).getNewsfrom();
            // The adapter is created once and then given new lists through update.
            if (adapter == null) {
                // 创建 Adapter
                adapter = new NewsListAdapter(newsList, newsFrom, this);
            } else {
                adapter.update(newsList, newsFrom);
            }
            runOnUiThread(() -> {
                int position = -1;
                // The first fully visible row is read before setAdapter, which resets the scroll.
                // A result of -1, when no row is fully visible, becomes 0.
                if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                    position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                }
                recyclerView.setAdapter(adapter);
                if (isPreserve) {
                    recyclerView.scrollToPosition(Math.max(position, 0));
                } else {
                    recyclerView.scrollToPosition(0);
                }
            });
        }
    }

    /**
     * Pull-down refresh reloads page 1 of the current cell, replaces the cached response, saves
     * new items and ends the refresh animation with the outcome.
     */
    private void topRefresh() {
        // 记下发出请求时的分类，应答存回这一分类
        int requestX = x, requestY = y;
        // The page resets to 1, so a later load-more continues from page 2.
        pages[x][y] = 1;
        OkHttpUtil.get("https://speech.service.example/news/getNewsNew.jsp?maxId=0&categoryId="
                + secondaryCategoryList.get(y).getCategoryid() + "&pageCounts=20&pages=" + pages[x][y]
                + "&appid=YOUR_APP_ID&newsfrom=" + primaryCategoryList.get(x).getNewsfrom(), new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                // A failure only ends the animation as failed and leaves the cached cell
                // unchanged.
                runOnUiThread(() -> refreshLayout.finishRefresh(false));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String responseText = Objects.requireNonNull(response.body()).string();
                // 出错的应答（错误页）按请求失败处理
                if (!response.isSuccessful()) {
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                newsListResponseList[requestX][requestY] = GsonUtil.jsonToObject(responseText, NewsListResponse.class);
                // An unparsable body ends the refresh as failed. The cell is null by then, so the
                // next refreshNewsList for it loads the cell again.
                if (newsListResponseList[requestX][requestY] == null) {
                    runOnUiThread(() -> refreshLayout.finishRefresh(false));
                    return;
                }
                for (News news : newsListResponseList[requestX][requestY].getData()) {
                    if (LitePal.where("NewsId = ?", news.getNewsId()).find(News.class).size() == 0) {
                        news.setNewsFrom(primaryCategoryList.get(requestX).getNewsfrom());
                        news.save();
                    } else {
                        break;
                    }
                }
                // 通知Handler刷新 RecyclerView
                Message message = new Message();
                // The plain code makes the list jump to the top, as a reload should.
                message.what = requestX * col + requestY;
                myHandler.sendMessage(message);
                runOnUiThread(() -> refreshLayout.finishRefresh(true));
            }
        });
    }

    /**
     * Pull-up load asks for the next page, appends it to the cached cell and keeps the scroll
     * position. The cell must already be loaded, because the new items are added to its list.
     */
    private void bottomRefresh() {
        // 记下发出请求时的分类，应答存回这一分类
        int requestX = x, requestY = y;
        // Advanced before the request so the URL asks for the next page: after page 1, this asks
        // for page 2.
        pages[x][y]++;
        OkHttpUtil.get("https://speech.service.example/news/getNewsNew.jsp?maxId=0&categoryId="
                + secondaryCategoryList.get(y).getCategoryid() + "&pageCounts=20&pages=" + pages[x][y]
                + "&appid=YOUR_APP_ID&newsfrom=" + primaryCategoryList.get(x).getNewsfrom(), new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                // 这一页没取到，下次仍取这一页
                pages[requestX][requestY]--;
                runOnUiThread(() -> refreshLayout.finishLoadMore(false));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String responseText = Objects.requireNonNull(response.body()).string();
                // 出错的应答（错误页）不解析；应答为空时同样按加载失败处理
                NewsListResponse newsListResponse = response.isSuccessful() ? GsonUtil.jsonToObject(responseText, NewsListResponse.class) : null;
                if (newsListResponse == null || newsListResponse.getData() == null) {
                    pages[requestX][requestY]--;
                    runOnUiThread(() -> refreshLayout.finishLoadMore(false));
                    return;
                }
                List<News> newsList = newsListResponse.getData();
                // A page with any count other than 20 is taken as the last one, matching
                // pageCounts=20; 12 items set isEnd.
                boolean isEnd = newsList.size() != 20;
                // Pages appended here are not saved to the local database, unlike on first load
                // and top refresh.
                newsListResponseList[requestX][requestY].getData().addAll(newsList);
                // 通知Handler刷新 RecyclerView
                Message message = new Message();
                // The offset code tells the handler to keep the scroll position.
                message.what = requestX * col + requestY + Integer.MIN_VALUE;
                myHandler.sendMessage(message);
                // Ends the load after 500 ms, marked as successful, and turns on the no-more-data
                // state when isEnd is true.
                runOnUiThread(() -> refreshLayout.finishLoadMore(500, true, isEnd));
            }
        });
    }
}
