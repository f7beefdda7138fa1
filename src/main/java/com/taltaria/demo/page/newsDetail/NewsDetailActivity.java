/*
 * Shows one news item under three tabs (listening, speaking and ranking), each hosted as a
 * fragment in a single frame layout. The news source, id and title come from Intent extras on a
 * fresh start, or from saved state after recreation. On each resume the toolbar and tabs are
 * rebuilt; then the sentence list is either fetched over HTTP or, if already held, handed straight
 * to MyHandler. Fetch callbacks store the sentences, set downloadFlag and post message 1, and
 * MyHandler swaps in the fragment for navigatorPosition. A toolbar menu item lets logged-in users
 * export a PDF: the returned file address is copied to the clipboard, and points are charged to
 * non-VIP users.
 */
package com.taltaria.demo.page.newsDetail;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.taltaria.demo.R;
import com.taltaria.demo.custom.customToast.CustomToast;
import com.taltaria.demo.custom.navigator.Navigator;
import com.taltaria.demo.database.bean.entity.News;
import com.taltaria.demo.database.bean.entity.Sentence;
import com.taltaria.demo.database.bean.response.NewsDetailResponse;
import com.taltaria.demo.database.userInfo.UserInfo;
import com.taltaria.demo.page.newsDetail.listen.ListenFragment;
import com.taltaria.demo.page.newsDetail.rank.RankFragment;
import com.taltaria.demo.page.newsDetail.read.ReadFragment;
import com.taltaria.demo.util.activity.MyBaseActivity;
import com.taltaria.demo.util.application.MyApplication;
import com.taltaria.demo.util.dialog.LoginDialogUtil;
import com.taltaria.demo.util.json.GsonUtil;
import com.taltaria.demo.util.network.OkHttpUtil;
import com.taltaria.demo.util.string.MD5;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * NewsDetailActivity 新闻详情页面
 */

public class NewsDetailActivity extends MyBaseActivity {

    // 导航器
    private Navigator navigator;

    // newsTitle 新闻标题、newsId、newsFrom 新闻来源途径
    private String newsTitle, newsId, newsFrom;

    // 存储当前新闻的句子信息
    private List<Sentence> sentenceList;

    // progressBar 进度条
    private ProgressBar progressBar;

    // 句子信息从网络获取过来之后，Handler更新页面
    private final MyHandler myHandler = new MyHandler(this);

    // 句子信息是否已获取
    private boolean downloadFlag = false;

    // 导航器位置，默认是LISTEN也就是0
    private int navigatorPosition = 0;

    /**
     * Puts the three strings under the same extra keys that initData reads back when there is no
     * saved state.
     */
    public static void actionStart(
            Activity activity, String newsTitle, String newsFrom, String newsId) {
        Intent intent = new Intent(activity, NewsDetailActivity.class);
        intent.putExtra("newsTitle", newsTitle);
        intent.putExtra("newsFrom", newsFrom);
        intent.putExtra("newsId", newsId);
        activity.startActivity(intent);
    }

    /**
     * Writes every field onRestoreInstanceState reads back, under matching keys. Saving
     * downloadFlag and navigatorPosition lets a recreated screen skip the refetch and reopen the
     * same tab. The sentence list is stored as one JSON string.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        // 把新闻来源途径、新闻ID、新闻标题、句子信息、下载标志等信息全部存进来
        state.putString("newsFrom", newsFrom);
        state.putString("newsId", newsId);
        state.putString("newsTitle", newsTitle);
        String json = GsonUtil.objectToJson(sentenceList, ArrayList.class);
        state.putString("sentenceListString", json);
        state.putBoolean("downloadFlag", downloadFlag);
        state.putInt("navigatorPosition", navigatorPosition);
    }

    /**
     * Runs after onStart and before onResume, so the restored downloadFlag and navigatorPosition
     * are already in place when onResume decides whether to fetch. initData leaves these fields
     * alone whenever saved state exists.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // 从Bundle中取出信息
        newsFrom = savedInstanceState.getString("newsFrom");
        newsId = savedInstanceState.getString("newsId");
        newsTitle = savedInstanceState.getString("newsTitle");
        String json = savedInstanceState.getString("sentenceListString");
        // The full generic type is needed so Gson rebuilds the elements as Sentence objects rather
        // than generic maps.
        Type type = new TypeToken<ArrayList<Sentence>>() {}.getType();
        sentenceList = GsonUtil.jsonToObject(json, type);
        // If the saved flag is true, onResume reuses this restored list instead of sending a new
        // request.
        downloadFlag = savedInstanceState.getBoolean("downloadFlag");
        navigatorPosition = savedInstanceState.getInt("navigatorPosition");
    }

    /**
     * Only reads the extras and finds the views. Rendering and loading wait for onResume, which
     * runs again each time the screen returns to the foreground.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        // 获取Intent传来的新闻信息
        initData(savedInstanceState);
        // 绑定视图
        bindView();
    }

    private void bindView() {
        navigator = findViewById(R.id.activity_news_detail_navigator);
        progressBar = findViewById(R.id.activity_news_detail_progress_bar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tabs are rebuilt on every resume. The tab selection at the end of render can itself
        // replace the fragment when data is already held.
        render();
        // 句子信息数据只需要获取一次
        if (!downloadFlag) {
            // 获取句子信息
            getNewsDetailData();
        } else {
            // Data is already present, either restored or fetched on an earlier resume. Posting
            // message 1 lets MyHandler show the current tab's fragment without a new request.
            Message message = new Message();
            message.what = 1;
            myHandler.sendMessage(message);
        }
    }

    /**
     * On a fresh start the Intent is the only source. When saved state exists,
     * onRestoreInstanceState fills these fields instead.
     */
    private void initData(Bundle savedInstanceState) {
        // 获取Intent信息
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            newsFrom = intent.getStringExtra("newsFrom");
            newsId = intent.getStringExtra("newsId");
            newsTitle = intent.getStringExtra("newsTitle");
        }
    }

    private void render() {
        renderToolbar();
        renderNavigator();
    }

    /**
     * The action bar's own title is blanked and the news title is drawn in a separate TextView
     * inside the toolbar layout. The home arrow enabled here is handled in onOptionsItemSelected
     * by finishing the activity.
     */
    private void renderToolbar() {
        // 设置Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        TextView titleTextView = findViewById(R.id.toolbar_title);
        titleTextView.setText(newsTitle);
        titleTextView.getPaint().setFakeBoldText(true);
        ActionBar actionbar = getSupportActionBar();
        if(actionbar != null) {
            // 显示homeAsUp
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pdf_menu, menu);
        return true;
    }

    /**
     * Returns true for every item, so unknown ids are also treated as consumed. The download item
     * needs UserInfo.logState; without it, a login dialog is shown instead of the export dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
        } else if(item.getItemId() == R.id.download_pdf) {
            // 需要用户登录才能使用
            if(!UserInfo.logState) {
                LoginDialogUtil.createLoginDialog(NewsDetailActivity.this);
            } else {
                exportPDF();
            }
        }
        return true;
    }

    /**
     * Rebuilds the three tabs. Positions 0 and 1 need the sentence list and show nothing until
     * downloadFlag is true; position 2 needs only newsId. The listener is attached only after
     * createNavigator, and the closing select reopens the remembered tab, e.g. RANKING (2) after a
     * rotation.
     */
    private void renderNavigator() {
        // 渲染Navigator
        String[] titles = {"LISTEN" ,"SPEAK", "RANKING" };
        // 去掉上次渲染加的监听，免得 createNavigator 的第一个 Tab 把 navigatorPosition 置 0
        navigator.getTabLayout().clearOnTabSelectedListeners();
        navigator.createNavigator(titles);
        // 给Navigator的Tab添加监听事件
        navigator.getTabLayout().addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tabs get the custom_tab layout the first time they are selected or unselected.
                // This ensures the text1 view exists before its text appearance is changed.
                if(tab.getCustomView() == null) {
                    tab.setCustomView(R.layout.custom_tab);
                }
                TextView textView = tab.getCustomView().findViewById(android.R.id.text1);
                textView.setTextAppearance(NewsDetailActivity.this, R.style.TabLayoutTextSelectedTheme);
                // onSaveInstanceState and MyHandler later read this value to pick which fragment
                // to show.
                navigatorPosition = tab.getPosition();
                switch(navigatorPosition) {
                    case 0:
                        // Before the sentences arrive, this tab stays empty; MyHandler fills it in
                        // once message 1 is posted.
                        if(downloadFlag) {
                            ListenFragment listenFragment = new ListenFragment(NewsDetailActivity.this, sentenceList);
                            replaceFragment(listenFragment);
                        }
                        break;
                    case 1:
                        if(downloadFlag) {
                            ReadFragment readFragment = new ReadFragment(NewsDetailActivity.this, newsId, sentenceList);
                            replaceFragment(readFragment);
                        }
                        break;
                    case 2:
                        // The ranking fragment is built at once, whether or not the sentences have
                        // loaded.
                        RankFragment rankFragment = new RankFragment(NewsDetailActivity.this, newsId);
                        replaceFragment(rankFragment);
                        break;
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if(tab.getCustomView() == null) {
                    tab.setCustomView(R.layout.custom_tab);
                }
                TextView textView = tab.getCustomView().findViewById(android.R.id.text1);
                textView.setTextAppearance(NewsDetailActivity.this, R.style.TabLayoutTextUnSelectedTheme);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

        });
        // 选中当前导航器位置对应的Tab
        TabLayout tabLayout = navigator.findViewById(R.id.tab_layout);
        // Selecting a tab that is not already selected fires onTabSelected above, which styles the
        // tab and, when data is present, swaps the fragment.
        tabLayout.getTabAt(navigatorPosition).select();
    }

    /**
     * Every tab switch and every handler message goes through here, always replacing whatever
     * fragment the frame currently holds. commitAllowingStateLoss lets the swap go through even
     * after state has been saved, for example when a reply lands while the screen is in the
     * background.
     */
    private void replaceFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.activity_news_detail_frame_layout, fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Builds the request from newsFrom and newsId. The success path and the failure path both end
     * by setting downloadFlag and posting message 1, so the screen moves on either way.
     */
    private void getNewsDetailData() {
        // 发送http请求获得句子信息
        String newsDetailAddress = "https://speech.iyuba.cn/news/getText?categoryId=120&newsfrom=" + newsFrom + "&NewsId=" + newsId;
        OkHttpUtil.get(newsDetailAddress, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 获得的NewsDetailResponse需要筛选AudioSrc是空的句子
                String responseText = response.body().string();
                NewsDetailResponse newsDetailResponse = GsonUtil.jsonToObject(responseText, NewsDetailResponse.class);
                // 出错的响应（错误状态、非JSON或没有句子列表）与访问网络不成功一样处理
                if (newsDetailResponse == null || newsDetailResponse.getData() == null) {
                    // Handing over to onFailure reuses its local-cache fallback, so a bad status
                    // or body behaves like no network. The return keeps the success steps from
                    // running afterwards.
                    onFailure(call, new IOException("news detail response " + response.code()));
                    return;
                }
                sentenceList = new ArrayList<>();
                for(Sentence sentence : newsDetailResponse.getData()) {
                    // Sentences with an empty audio source are dropped and the rest keep their
                    // order. For example, five sentences with one empty AudioSrc leave four.
                    if (sentence.getAudioSrc().contentEquals("")) {
                        continue;
                    }
                    sentenceList.add(sentence);
                }
                // 把句子信息保存在本地
                List<News> newsList = LitePal.where("NewsId = ?", newsId).find(News.class);
                if (newsList.size() != 0) {
                    News news = newsList.get(0);
                    if (news.getSentenceListString() == null) {
                        String sentenceListString = GsonUtil.objectToJson(sentenceList,ArrayList.class);
                        // A fresh News with only the sentence string set is passed to updateAll,
                        // so LitePal writes that column to every row matching the id.
                        News newsUpdate = new News();
                        newsUpdate.setSentenceListString(sentenceListString);
                        newsUpdate.updateAll("NewsId = ?", newsId);
                    }
                }
                // Marks the list as loaded so later resumes reuse it instead of fetching again.
                downloadFlag = true;

                // 给Handler发送Message
                Message message = new Message();
                message.what = 1;
                myHandler.sendMessage(message);
            }
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // The toast is posted to the UI thread; the cache lookup below continues in the
                // callback.
                runOnUiThread(() -> CustomToast.renderCustomToast(NewsDetailActivity.this,
                        MyApplication.getAppResources().getString(R.string.activity_news_detail_get_news_detail_network_connection_error)));

                // 访问网络不成功，则从本地保存的数据中获取句子信息
                List<News> newsList = LitePal.where("NewsId = ?", newsId).find(News.class);
                // Falls back to the cached JSON of the first matching row. With no matching row,
                // sentenceList keeps whatever value it had before.
                if (newsList.size() != 0) {
                    News news = newsList.get(0);
                    String json = news.getSentenceListString();
                    Type type = new TypeToken<ArrayList<Sentence>>() {}.getType();
                    sentenceList = GsonUtil.jsonToObject(json, type);
                }
                // Set even when nothing was found locally, so later resumes of this screen do not
                // repeat the request.
                downloadFlag = true;

                // 给Handler发送Message
                Message message = new Message();
                message.what = 1;
                myHandler.sendMessage(message);
            }
        });
    }

    /**
     * Only builds and shows the choice dialog. The message differs for non-VIP or expired users
     * versus active VIPs, and the two buttons call downloadPDF with the English-only or the
     * Chinese-and-English request.
     */
    private void exportPDF() {
        // 创建对话框里的选项
        AlertDialog.Builder builder = new AlertDialog.Builder(NewsDetailActivity.this);
        // 设置对话框标题
        builder.setTitle(MyApplication.getAppResources().getString(R.string.activity_news_detail_export_PDF_title));
        String dialogContent;
        if(UserInfo.vipStatus == 0 || UserInfo.isExpire) {
            dialogContent = MyApplication.getAppResources().getString(R.string.activity_news_detail_export_PDF_not_vip_content);
        } else {
            dialogContent = MyApplication.getAppResources().getString(R.string.activity_news_detail_export_PDF_vip_content);
        }
        builder.setMessage(dialogContent);
        // 设置对话框里的第一个选项：英文
        String englishOption = MyApplication.getAppResources().getString(R.string.activity_news_detail_export_PDF_en);
        builder.setPositiveButton(englishOption, (dialog, which) ->
                downloadPDF("https://speech.iyuba.cn/news/getNewsPdfFile_eg.jsp?newsfrom=" + newsFrom + "&newsid=" + newsId));
        // 设置对话框里的第二个选项：中英
        String chineseAndEnglishOption = MyApplication.getAppResources().getString(R.string.activity_news_detail_export_PDF_zh_and_en);
        builder.setNegativeButton(chineseAndEnglishOption, (dialog, which) ->
                downloadPDF("https://speech.iyuba.cn/news/getNewsPdfFile.jsp?newsfrom=" + newsFrom + "&newsid=" + newsId));
        // 显示对话框
        builder.show();
    }

    /**
     * Replaces the system clipboard's primary clip with the text as plain text. The download
     * callback calls it with the application context.
     */
    public void putTextIntoClip(Context context, String text) {
        //获取剪贴板管理器：
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // 创建普通字符型ClipData
        ClipData clipData = ClipData.newPlainText("Fucking PDF", text);
        // 将ClipData内容放到系统剪贴板里。
        clipboardManager.setPrimaryClip(clipData);
    }

    /**
     * Disables the download item's view and shows the progress bar before anything else. The
     * request is sent only for an active VIP or a user with at least 20 points; for example, a
     * non-VIP with 25 points passes, one with 15 is refused. Every exit path re-enables the view
     * and hides the bar.
     */
    private void downloadPDF(String url) {
        // 出现ProgressBar之后按钮不能再按
        View view1 = findViewById(R.id.download_pdf);
        view1.setClickable(false);
        progressBar.setVisibility(View.VISIBLE);
        if((UserInfo.vipStatus != 0 && !UserInfo.isExpire) || UserInfo.jiFen >= 20) {
            // 获得PDF下载接口的response结果
            OkHttpUtil.get(url, new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // 获得接口的响应结果
                    String responseText = response.body().string();
                    // PDF下载处理结果
                    JSONObject pdfResult_JsonData = null;
                    try {
                        pdfResult_JsonData = new JSONObject(responseText);
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                    // Success needs a body that parses as JSON and has a result field equal to the
                    // string 200. A parse failure leaves the object null, which falls through to
                    // the failure toast.
                    if(pdfResult_JsonData != null && pdfResult_JsonData.optString("result").contentEquals("200")) {
                        String fileAddress = pdfResult_JsonData.optString("filePath");
                        // The file address goes to the clipboard; the file is not downloaded here.
                        // Points are charged only after this success and only for non-VIP users,
                        // through returnCreditConsume, whose outcome is not waited for.
                        putTextIntoClip(MyApplication.getAppContext(), fileAddress);
                        // 如果为普通用户，扣除积分
                        if(UserInfo.vipStatus == 0 || UserInfo.isExpire) {
                            // 接口调用修改数据库积分
                            returnCreditConsume();
                        }
                        runOnUiThread(() -> {
                            CustomToast.renderCustomToast(MyApplication.getAppContext(), "PDF下载地址已复制至剪贴板，请前往浏览器下载");
                            view1.setClickable(true);
                            progressBar.setVisibility(View.GONE);
                        });
                    } else {
                        runOnUiThread(() -> {
                            CustomToast.renderCustomToast(NewsDetailActivity.this,
                                    MyApplication.getAppResources().getString(R.string.activity_news_detail_export_PDF_fail));
                            view1.setClickable(true);
                            progressBar.setVisibility(View.GONE);
                        });
                    }
                }
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    // 提示网络异常，恢复按钮并隐藏ProgressBar
                    runOnUiThread(() -> {
                        CustomToast.renderCustomToast(NewsDetailActivity.this,
                                MyApplication.getAppResources().getString(R.string.app_network_connection_error));
                        view1.setClickable(true);
                        progressBar.setVisibility(View.GONE);
                    });
                }
            });
        } else {
            // 提示用户积分不够用
            CustomToast.renderCustomToast(NewsDetailActivity.this,
                    MyApplication.getAppResources().getString(R.string.activity_news_detail_export_PDF_ji_fen));
            view1.setClickable(true);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a request recording the points charge for the current user and news id. The user is
     * not told the outcome: failure is only logged, and the response is closed unread. The flag is
     * the MD5 of the current time formatted as yyyyMMddHHmmss.
     */
    private void returnCreditConsume() {
        //调用接口修改普通用户的积分
        String brand = "40";
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        String format;
        format = simpleDateFormat.format(date);

        String flag = MD5.stringToMD5(format);

        String newsId = this.newsId;

        String url = "http://api.iyuba.cn/credits/updateScore.jsp?srid=" + brand + "&mobile=1&flag=" + flag + "&uid="
                + String.valueOf(UserInfo.uid) + "&appid=YOUR_APP_ID&idindex=" + newsId;

        // 访问网络
        OkHttpUtil.get(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }
            @Override
            public void onResponse(Call call, Response response) {
                // Closing the unread response releases its connection.
                response.close();
            }
        });
    }

    /**
     * Created together with the activity, so its messages are handled on the main thread's looper.
     * This lets network callbacks hand off their result without touching fragments themselves. It
     * reads the activity's fields when the message is handled, so a tab change made after posting
     * decides which fragment is shown.
     */
    private static class MyHandler extends Handler {
        private final NewsDetailActivity newsDetailActivity;

        MyHandler(NewsDetailActivity newsDetailActivity)
        {
            this.newsDetailActivity = newsDetailActivity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 页面已销毁时不再提交碎片事务
                    if(newsDetailActivity.isDestroyed()) {
                        break;
                    }
                    // Uses the same position-to-fragment mapping as the tab listener, but without
                    // checking downloadFlag, because every sender has already set it or found it
                    // true.
                    if(newsDetailActivity.navigatorPosition == 0) {
                        ListenFragment listenFragment = new ListenFragment(newsDetailActivity, newsDetailActivity.sentenceList);
                        newsDetailActivity.replaceFragment(listenFragment);
                    } else if(newsDetailActivity.navigatorPosition == 1) {
                        ReadFragment readFragment = new ReadFragment(newsDetailActivity, newsDetailActivity.newsId, newsDetailActivity.sentenceList);
                        newsDetailActivity.replaceFragment(readFragment);
                    } else if(newsDetailActivity.navigatorPosition == 2) {
                        RankFragment rankFragment = new RankFragment(newsDetailActivity, newsDetailActivity.newsId);
                        newsDetailActivity.replaceFragment(rankFragment);
                    }
                    break;
            }
        }
    }
}
