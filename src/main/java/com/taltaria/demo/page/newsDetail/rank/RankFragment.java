/*
 * Loads a ranking of up to 50 users for one news item each time the fragment resumes, and shows it
 * in a RecyclerView through RankAdapter. onCreateView must run first, because it binds
 * recyclerView, which every later render uses. getRankData sends a signed GET request with OkHttp.
 * Its callbacks run on a background thread, so both paths hop to the hosting activity's UI thread
 * before touching views. A successful reply is split into a top-three list and a list of the rest.
 * A failed or unusable reply renders an empty state with a toast instead.
 */
package com.taltaria.demo.page.newsDetail.rank;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltaria.demo.R;
import com.taltaria.demo.custom.customToast.CustomToast;
import com.taltaria.demo.database.bean.response.RankResponse;
import com.taltaria.demo.database.userInfo.UserInfo;
import com.taltaria.demo.page.newsDetail.NewsDetailActivity;
import com.taltaria.demo.util.application.MyApplication;
import com.taltaria.demo.util.json.GsonUtil;
import com.taltaria.demo.util.network.OkHttpUtil;
import com.taltaria.demo.util.string.MD5;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * newsDetailActivity is only used to post work to the UI thread from the network callbacks.
 */
public class RankFragment extends Fragment implements Serializable {
    private NewsDetailActivity newsDetailActivity = null;

    private final String newsId;

    private View mView;

    private RecyclerView recyclerView;

    /**
     * newsId is the topic id in the ranking request and is also part of the request signature.
     */
    public RankFragment(NewsDetailActivity newsDetailActivity, String newsId) {
        this.newsDetailActivity = newsDetailActivity;
        this.newsId = newsId;
    }

    // 系统重建碎片时使用的无参构造
    public RankFragment() {
        this(null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 由无参构造重建时，取所在的页面
        if (newsDetailActivity == null) newsDetailActivity = (NewsDetailActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.activity_news_detail_rank_fragment, container, false);
        // 初始化UI组件
        bindView();
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 获取排行数据
        getRankData();
    }

    // 初始化UI组件
    private void bindView() {
        recyclerView = mView.findViewById(R.id.activity_news_detail_rank_fragment_recyclerview);
    }

    // 获取排行数据
    private void getRankData() {
        String uid;
        // A logged-out user is sent as uid "0", and that same string goes into the signature.
        if (UserInfo.logState) uid = String.valueOf(UserInfo.uid);
        else uid = "0";
        // The signature includes today's date as yyyy-MM-dd in the device's time zone, so it
        // changes every day.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());

        OkHttpUtil.get("http://daxue.iyuba.cn/ecollege/getTopicRanking.jsp?" +
                "topic=" + "englishlistenandread" +
                "&topicid=" + this.newsId +
                "&uid=" + uid +
                "&type=D" +
                "&start=0" +
                "&total=50" +
                "&sign=" + MD5.stringToMD5(uid + "englishlistenandread" + this.newsId + "050" + today), new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                // 空数据
                ArrayList<RankResponse.RankUser> ranks = new ArrayList<>();
                // The single null entry stands in for the rank list, and the top-three list is
                // passed as null, so RankAdapter renders its empty state.
                ranks.add(null);
                // 错误提示
                newsDetailActivity.runOnUiThread(() -> {
                    CustomToast.renderCustomToast(MyApplication.getAppContext(), MyApplication.getAppResources().getString(R.string.app_network_connection_error));
                    // 渲染RecyclerView
                    renderRecyclerView(null, ranks);
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String responseData = response.body().string();
                RankResponse rankResponse = GsonUtil.jsonToObject(responseData, new TypeToken<RankResponse>(){}.getType());
                // 出错的响应（错误状态、非JSON或没有排行列表）与访问网络不成功一样处理
                if (rankResponse == null || rankResponse.getData() == null) {
                    // This calls the failure handler directly, still on the OkHttp thread, so it
                    // posts its own UI work just like a real network failure.
                    onFailure(call, new IOException("ranking response " + response.code()));
                    return;
                }
                // 获取排行列表
                ArrayList<RankResponse.RankUser> ranks = rankResponse.getData();
                // 前3名
                ArrayList<RankResponse.RankUser> topThreeRanks;
                // 4名后
                ArrayList<RankResponse.RankUser> otherRanks = new ArrayList<>();
                // otherRanks always begins with one null element before any real entries, which is
                // the same shape the failure path builds.
                otherRanks.add(null);
                // 总数大于3时
                if (ranks.size() > 3) {
                    // 截取前3
                    topThreeRanks = new ArrayList<>();
                    for (int i = 0; i < 3; i++) {
                        topThreeRanks.add(ranks.get(i));
                    }

                    // 获取4名后
                    for (int i = 3; i < ranks.size(); i++) {
                        otherRanks.add(ranks.get(i));
                    }
                }
                // 总数不大于3时
                else {
                    // 直接显示
                    topThreeRanks = new ArrayList<>(ranks);
                }

                // 渲染RecyclerView
                newsDetailActivity.runOnUiThread(() -> renderRecyclerView(topThreeRanks, otherRanks));
            }
        });
    }

    /**
     * A new layout manager and a new adapter are attached on every call, so each resume replaces
     * the previous list completely rather than updating it.
     */
    private void renderRecyclerView(ArrayList<RankResponse.RankUser> topThreeRanks, ArrayList<RankResponse.RankUser> otherRanks) {
        // 线性布局管理器（纵向）
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // 设置布局管理器
        recyclerView.setLayoutManager(linearLayoutManager);

        RankAdapter recyclerAdapter = new RankAdapter(this, topThreeRanks, otherRanks);
        recyclerView.setAdapter(recyclerAdapter);
    }
}
