/*
 * Shows one of two cached news lists in a pull-to-refresh RecyclerView. initData fires two GET
 * requests, for source 109 and source 123. Each callback stores its parsed response and posts a
 * message to MyHandler, which redraws only if that list belongs to the selected tab and then stops
 * the spinner. The public refresh(index) records the index and shows the cached list for it,
 * creating the adapter once and updating it on later calls. A floating button scrolls back to the
 * top and hides itself when the first item is fully visible.
 */
package com.taltaria.demo.page.newsList;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.taltaria.demo.R;
import com.taltaria.demo.database.bean.entity.News;
import com.taltaria.demo.database.bean.response.NewsListResponse;
import com.taltaria.demo.util.network.OkHttpUtil;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class NewsListFragment extends Fragment {

  /**
   * 0 selects the source 109 list; any other value selects source 123. Setting it before data
   * arrives makes the pending response redraw when it lands.
   */
  private int navigatorIndex = 0;

  /**
   * The no-argument Handler constructor binds it to the looper of the thread that constructs the
   * fragment, so handleMessage, and with it refresh, runs there rather than on the network
   * callback thread.
   */
  private final MyHandler myHandler = new MyHandler(this);

  private View newsDetailFragmentLayout;
  private RecyclerView recyclerView;
  private FloatingActionButton topButton;
  private SwipeRefreshLayout swipeRefreshLayout;

  /**
   * Each stays null until its first successful response, and keeps its last value when a later
   * response fails or returns an error status.
   */
  private NewsListResponse newsListResponseCnetNews;
  private NewsListResponse newsListResponseFoxNews;

  private NewsListAdapter adapter;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    //解析布局
    View view = inflater.inflate(R.layout.news_list_fragment_layout,
      container, false);

    swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
    // 设置下拉进度的主题颜色
    swipeRefreshLayout.setColorSchemeResources(R.color.primary);
    // 下拉时触发SwipeRefreshLayout的下拉动画，动画完毕之后就会回调这个方法
    swipeRefreshLayout.setOnRefreshListener(this::refreshNews);

    recyclerView = view.findViewById(R.id.news_list_recyclerview);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        // Position 0 fully visible means the list is at the top; the check runs on each scroll
        // state change, not on every scrolled pixel.
        int firstCompletelyVisibleItemPosition =
          ((LinearLayoutManager) recyclerView.getLayoutManager())
            .findFirstCompletelyVisibleItemPosition();
        if (firstCompletelyVisibleItemPosition == 0) {
          topButton.setVisibility(View.GONE);
        } else {
          topButton.setVisibility(View.VISIBLE);
        }
      }
    });

    // The scroll listener reads topButton only when a scroll happens, which is after this
    // assignment has run.
    topButton = view.findViewById(R.id.news_list_top_button);
    topButton.setOnClickListener(v -> {
      recyclerView.smoothScrollToPosition(0);
    });

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    newsDetailFragmentLayout =
      getActivity().findViewById(R.id.news_detail_fragment_layout);

    initData();
  }

  /**
   * Example: refresh(1) before the 123 response arrives stores 1 and returns; when message 1 later
   * arrives, the handler sees index 1 and calls refresh(1), which now finds the list.
   */
  public void refresh(int navigatorIndex) {
    this.navigatorIndex = navigatorIndex;

    List<News> newsList;
    if (navigatorIndex == 0) {
      if (newsListResponseCnetNews == null) {
        return;
      }
      newsList = newsListResponseCnetNews.getData();
    } else {
      if (newsListResponseFoxNews == null) {
        return;
      }
      newsList = newsListResponseFoxNews.getData();
    }

    String newsFrom;
    if (navigatorIndex == 0) {
      newsFrom = "109";
    } else {
      newsFrom = "123";
    }

    // 应答到达时页面可能已离开（getActivity() 为 null），此时不再刷新
    if (getActivity() == null) {
      return;
    }

    // Created once, with the host cast to NewsListActivity, so this fragment must sit in that
    // activity; later calls pass the new list and source id to the same adapter.
    if (adapter == null) {
      adapter = new NewsListAdapter(newsList, newsFrom, (NewsListActivity) getActivity());
    } else {
      adapter.update(newsList, newsFrom);
    }

    // setAdapter is applied again on every call, after an update too, and is posted through
    // runOnUiThread.
    getActivity().runOnUiThread(() -> {
      recyclerView.setAdapter(adapter);
    });
  }

  private void refreshNews() {
    initData();
  }

  /**
   * Issues both list requests in parallel. Each response caches its list and posts a message: 0
   * for source 109, 1 for source 123; a failed request posts -1.
   */
  private void initData() {
    // Both requests share every parameter except newsfrom: up to 200 items from page 1 of category
    // 120.
    String url1 = "https://speech.iyuba.cn/news/getNews.jsp?" +
      "maxId=" + 0 +
      "&categoryId=" + 120 +
      "&pageCounts=" + 200 +
      "&pages=" + 1 +
      "&appid=" + 10 +
      "&newsfrom=" + 109;

    OkHttpUtil.get(url1, new okhttp3.Callback() {
      @Override
      public void onResponse(@NotNull Call call, @NotNull Response response)
        throws IOException {
        // The body is read before the status check, so it is consumed on both success and error.
        String json = response.body().string();
        // 出错的应答（错误页）不解析，保留已取到的列表
        if (response.isSuccessful()) {
          newsListResponseCnetNews = new Gson().fromJson(json, NewsListResponse.class);
        }

        // Sent even for an error status, so the handler still stops the spinner and redraws from
        // whatever list is already cached.
        Message message = new Message();
        message.what = 0;
        myHandler.sendMessage(message);
      }

      @Override
      public void onFailure(@NotNull Call call, @NotNull IOException e) {
        e.printStackTrace();
        // getActivity() is null if the fragment is detached by the time the request fails;
        // then no toast is shown.
        FragmentActivity activity = getActivity();
        if (activity != null) {
          activity.runOnUiThread(() -> {
            Toast.makeText(activity, "获取信息失败", Toast.LENGTH_SHORT).show();
          });
        }
        // 失败也通知 Handler，停止下拉刷新
        myHandler.sendEmptyMessage(-1);
      }
    });

    String url2 = "https://speech.iyuba.cn/news/getNews.jsp?" +
      "maxId=" + 0 +
      "&categoryId=" + 120 +
      "&pageCounts=" + 200 +
      "&pages=" + 1 +
      "&appid=" + 10 +
      "&newsfrom=" + 123;

    // Same flow as the first request, filling the 123 cache and posting 1.
    OkHttpUtil.get(url2, new okhttp3.Callback() {
      @Override
      public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
        String json = response.body().string();
        // 出错的应答（错误页）不解析，保留已取到的列表
        if (response.isSuccessful()) {
          newsListResponseFoxNews = new Gson().fromJson(json, NewsListResponse.class);
        }

        Message message = new Message();
        message.what = 1;
        myHandler.sendMessage(message);
      }

      @Override
      public void onFailure(@NotNull Call call, @NotNull IOException e) {
        e.printStackTrace();
        FragmentActivity activity = getActivity();
        if (activity != null) {
          activity.runOnUiThread(() -> {
            Toast.makeText(activity, "获取信息失败", Toast.LENGTH_SHORT).show();
          });
        }
        myHandler.sendEmptyMessage(-1);
      }
    });
  }

  /**
   * Static nested class that reaches the fragment through the reference passed in, rather than
   * through an implicit outer instance.
   */
  static class MyHandler extends Handler {
    private final NewsListFragment newsListFragment;

    MyHandler(NewsListFragment newsListFragment) {
      this.newsListFragment = newsListFragment;
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
      // Messages 0 and 1 redraw only if they match the current tab; -1 and any other value skip
      // straight to stopping the spinner.
      switch (msg.what) {
        case 0:
          if (newsListFragment.navigatorIndex == 0) {
            newsListFragment.refresh(0);
          }
          break;
        case 1:
          if (newsListFragment.navigatorIndex == 1) {
            newsListFragment.refresh(1);
          }
          break;
        default:
      }

      // Any arriving response or failure (-1) stops the pull-to-refresh spinner, even if the other
      // request is still pending.
      newsListFragment.swipeRefreshLayout.setRefreshing(false);
    }
  }
}
