/*
 * Shows a mixed list of news items and ads in a RecyclerView, where an entry whose news id is null
 * counts as an ad. getItemViewType decides the row kind, onCreateViewHolder inflates the matching
 * layout and attaches a click handler, and onBindViewHolder fills that holder, casting it on the
 * same decision. A news tap opens the detail screen with the item's title, id and the current
 * source tag. An ad tap sends the user, with their uid appended, to an external page. The list and
 * source tag can be swapped later through update.
 */
package com.taltaria.demo.page.newsList;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taltaria.demo.R;
import com.taltaria.demo.database.bean.entity.News;
import com.taltaria.demo.database.userInfo.UserInfo;
import com.taltaria.demo.page.newsDetail.NewsDetailActivity;
import com.taltaria.demo.util.application.MyApplication;
import com.bumptech.glide.Glide;

import java.util.List;

public class NewsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    //每条新闻对应一个viewHolder，每条广告对应另一个viewHolder
    private static final int TYPE_NEWS = 0;
    private static final int TYPE_AD = 1;

    /**
     * Serves as the Glide lifecycle scope and as the context that starts both the detail screen
     * and the browser intent.
     */
    private final NewsListActivity newsListActivity;
    private List<News> newsList;
    /**
     * Opaque source tag passed unchanged to the detail screen on every news tap.
     */
    private String newsFrom;

    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView picView;
        TextView titleView;
        TextView wordCountView;
        TextView dateView;

        public ItemViewHolder(View view) {
            super(view);
            picView = view.findViewById(R.id.news_picture);
            titleView = view.findViewById(R.id.news_title);
            wordCountView = view.findViewById(R.id.news_wordCount);
            dateView = view.findViewById(R.id.news_date);
        }
    }

    private static class AdViewHolder extends RecyclerView.ViewHolder {
        ImageView picView;
        TextView titleView;

        public AdViewHolder(View view){
            super(view);
            picView = view.findViewById(R.id.ad_picture);
            titleView = view.findViewById(R.id.ad_title);
        }
    }

    public NewsListAdapter(List<News> newsList, String newsFrom, NewsListActivity newsListActivity) {
        this.newsListActivity = newsListActivity;
        this.newsList = newsList;
        this.newsFrom = newsFrom;
    }

    /**
     * Replaces the list and source tag read by later binds and clicks; it does not refresh the
     * view by itself.
     */
    public void update(List<News> newsList, String newsFrom) {
        this.newsList = newsList;
        this.newsFrom = newsFrom;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, so any value other than TYPE_NEWS gets the ad
        // layout and the ad click handler.
        if (viewType == TYPE_NEWS) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_news_list_news, parent, false);
            RecyclerView.ViewHolder holder =  new ItemViewHolder(view);
            view.setOnClickListener(clickedView -> {
                // The position is read when the click happens, not when the view is created,
                // because a recycled holder is bound to different items over time. It can be
                // RecyclerView.NO_POSITION (-1) during a layout change; such a tap opens nothing.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Reads the adapter's current list, so after update a tap resolves against the new
                // list, not the one present when the holder was made.
                News news = newsList.get(position);
                NewsDetailActivity.actionStart(newsListActivity, news.getTitle(), newsFrom, news.getNewsId());
            });
            return holder;
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_news_list_ad, parent, false);
            AdViewHolder holder = new AdViewHolder(view);
            view.setOnClickListener(clickedView -> {
                // Appends the logged-in user's uid to the query and hands the link to an outside
                // app instead of opening it in-app.
                openWebByOriginalBrowser("http://app.demo-provider.example/android/?appId=YOUR_APP_ID&uid=" + UserInfo.uid);
            });
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The casts below hold only because this check matches the one used when the holder was
        // created for this view type.
        if (getItemViewType(position) == TYPE_NEWS) {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            News news = newsList.get(position);
            Glide.with(newsListActivity).load(news.getPic()).error(R.mipmap.loading_pictrue_error).into(viewHolder.picView);
            viewHolder.titleView.setText(news.getTitle());
            // The localized label is joined with a full-width colon, and the word count fills %s;
            // for a label "Words" and a count of 850 the text is "Words：850".
            viewHolder.wordCountView.setText(String.format(MyApplication.getAppResources().getString(R.string.activity_news_list_adapter_word_count) + "：%s", news.getWordCount()));
            // Keeps only the text before the first space, so a value "A B" shows "A"; a value with
            // no space is shown whole.
            viewHolder.dateView.setText(news.getCreatTime().split(" ")[0]);
        } else {
            AdViewHolder viewHolder = (AdViewHolder) holder;
            News news = newsList.get(position);
            Glide.with(newsListActivity).load(news.getPic()).error(R.mipmap.loading_pictrue_error).into(viewHolder.picView);
            viewHolder.titleView.setText(news.getTitle());
        }
    }

    @Override
    public int getItemCount() {
        return newsList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null news id is the only marker of an ad; any non-null id, even an empty one, is
        // treated as news.
        News news = newsList.get(position);
        if (news.getNewsId() == null) return TYPE_AD;
        else return TYPE_NEWS;
    }

    private void openWebByOriginalBrowser(String url) {
        // ACTION_VIEW lets the system pick whichever installed app handles the link, usually a
        // browser.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        newsListActivity.startActivity(intent);
    }
}
