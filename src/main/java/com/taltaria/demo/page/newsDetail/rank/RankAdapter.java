/*
 * Fills a ranking list in which the row at adapter position 0 is a podium card for up to three top
 * users and every later row shows one user from the normal list. getItemViewType picks the card or
 * the row type from the position alone, and onCreateViewHolder inflates the matching layout.
 * Normal rows keep their views in NormalViewHolder, while the card's views are looked up each time
 * it is bound. Both kinds show an avatar loaded through Glide, the name, the sentence count, an
 * average computed as scores divided by count, and the total score, all taken from
 * RankResponse.RankUser.
 */
package com.taltaria.demo.page.newsDetail.rank;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.taltaria.demo.R;
import com.taltaria.demo.custom.marqueeTextView.MarqueeTextView;
import com.taltaria.demo.database.bean.response.RankResponse;
import com.taltaria.demo.util.application.MyApplication;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class RankAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used only to give Glide the fragment's activity when loading avatars.
     */
    private final RankFragment rankFragment;
    /**
     * View type of the single podium card at position 0.
     */
    private static final int TOP_USER = 1;
    /**
     * View type of every row after the card.
     */
    private static final int NORMAL_USER = 2;
    /**
     * Users shown on the podium card; null or empty is shown as a hint on the card.
     */
    private final ArrayList<RankResponse.RankUser> topUserList;
    /**
     * Sets the item count and is indexed by adapter position when normal rows are bound.
     */
    private final ArrayList<RankResponse.RankUser> normalUserList;

    public RankAdapter(RankFragment rankFragment, ArrayList<RankResponse.RankUser> topUserList, ArrayList<RankResponse.RankUser> normalUserList) {
        this.rankFragment = rankFragment;
        this.topUserList = topUserList;
        this.normalUserList = normalUserList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than TOP_USER falls through to the normal row layout.
        if (viewType == TOP_USER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_news_detail_rank_fragment_top_users, parent, false);
            return new TopViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_news_detail_rank_fragment_normal_users, parent, false);
        return new NormalViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof NormalViewHolder) {
            NormalViewHolder normalViewHolder = (NormalViewHolder) holder;
            // The shown rank is the adapter position plus 3; e.g. position 1 shows 4.
            normalViewHolder.userRank.setText(String.valueOf(position + 3));
            // Every field of a row is read from the normal list at the same adapter position.
            Glide.with(rankFragment.getActivity()).load(normalUserList.get(position).getImgSrc()).into(normalViewHolder.userAvatar);
            normalViewHolder.userUsername.setText(normalUserList.get(position).getName());
            normalViewHolder.userCount.setText(MyApplication.getAppResources().getString(R.string.activity_news_detail_rank_adapter_count_of_sentence) + normalUserList.get(position).getCount());
            // The average is computed here from the response's total and count rather than read
            // from it; e.g. scores 270 and count 3 give a quotient of 90.
            normalViewHolder.userAverageScore.setText(MyApplication.getAppResources().getString(R.string.activity_news_detail_rank_adapter_average_score) + normalUserList.get(position).getScores() / normalUserList.get(position).getCount());
            normalViewHolder.userTotalScore.setText(MyApplication.getAppResources().getString(R.string.activity_news_detail_rank_adapter_total_score) + normalUserList.get(position).getScores());
        } else if (holder instanceof TopViewHolder) {
            // The card keeps no cached views, so each of its views is found from itemView on every
            // bind.
            View itemView = holder.itemView;

            // Each podium slot is a container holding avatar, name, count, average and total
            // views, repeated for first, second and third place.
            ConstraintLayout userFirst = itemView.findViewById(R.id.activity_news_detail_rank_fragment_top_user_1st);
            CircleImageView firstAvatar = itemView.findViewById(R.id.activity_news_detail_rank_fragment_top_user_1st_avatar);
            MarqueeTextView firstUsername = itemView.findViewById(R.id.activity_news_detail_rank_fragment_top_user_1st_username);
            TextView firstCount = itemView.findViewById(R.id.activity_news_detail_rank_fragment_top_user_1st_count);
            TextView firstAverageScore = itemView.findViewById(R.id.activity_news_detail_rank_fragment_top_user_1st_average_score);
            TextView firstTotalScore = itemView.findViewById(R.id.activity_news_detail_rank_fragment_top_user_1st_total_score);

            ConstraintLayout userSecond = itemView.findViewById(R.id.activity_news_detail_rank_fragment_top_user_2nd);
            CircleImageView secondAvatar = itemView.findViewById(R.id.activity_news_detail_rank_fragment_top_user_2nd_avatar);
            MarqueeTextView secondUsername = itemView.findViewById(R.id.activity_news_detail_rank_fragment_top_user_2nd_username);
            TextView secondCount = itemView.findViewById(R.id.activity_news_detail_rank_fragment_top_user_2nd_count);
            TextView secondAverageScore = itemView.findViewById(R.id.activity_news_detail_rank_fragment_top_user_2nd_average_score);
            TextView secondTotalScore = itemView.findViewById(R.id.activity_news_detail_rank_fragment_top_user_2nd_total_score);

            ConstraintLayout userThird = itemView.findViewById(R.id.activity_news_detail_rank_fragment_top_user_3rd);
            CircleImageView thirdAvatar = itemView.findViewById(R.id.activity_news_detail_rank_fragment_top_user_3rd_avatar);
            MarqueeTextView thirdUsername = itemView.findViewById(R.id.activity_news_detail_rank_fragment_top_user_3rd_username);
            TextView thirdCount = itemView.findViewById(R.id.activity_news_detail_rank_fragment_top_user_3rd_count);
            TextView thirdAverageScore = itemView.findViewById(R.id.activity_news_detail_rank_fragment_top_user_3rd_average_score);
            TextView thirdTotalScore = itemView.findViewById(R.id.activity_news_detail_rank_fragment_top_user_3rd_total_score);

            // No top users: all three slots are hidden and a hint is shown in their place.
            if (topUserList == null || topUserList.size() == 0) {
                userFirst.setVisibility(View.GONE);
                userSecond.setVisibility(View.GONE);
                userThird.setVisibility(View.GONE);

                TextView nobodyHint = itemView.findViewById(R.id.activity_news_detail_rank_fragment_top_user_nobody_hint);
                nobodyHint.setVisibility(View.VISIBLE);
                nobodyHint.setText(MyApplication.getAppResources().getString(R.string.activity_news_detail_rank_adapter_error_hint));
            } else if (topUserList.size() == 1) {
                Glide.with(rankFragment.getActivity()).load(topUserList.get(0).getImgSrc()).into(firstAvatar);
                firstUsername.setText(topUserList.get(0).getName());
                // The card's count, average and total texts append a unit suffix after the number,
                // while normal rows show the bare number.
                firstCount.setText(MyApplication.getAppResources().getString(R.string.activity_news_detail_rank_adapter_count_of_sentence)
                        + topUserList.get(0).getCount() + "句");
                firstAverageScore.setText(
                        MyApplication.getAppResources().getString(R.string.activity_news_detail_rank_adapter_average_score)
                                + topUserList.get(0).getScores() / topUserList.get(0).getCount() + "分");
                firstTotalScore.setText(MyApplication.getAppResources().getString(R.string.activity_news_detail_rank_adapter_total_score)
                        + topUserList.get(0).getScores() + "分");

                userSecond.setVisibility(View.GONE);
                userThird.setVisibility(View.GONE);
            } else if (topUserList.size() == 2) {
                Glide.with(rankFragment.getActivity()).load(topUserList.get(0).getImgSrc()).into(firstAvatar);
                firstUsername.setText(topUserList.get(0).getName());
                firstCount.setText(MyApplication.getAppResources().getString(R.string.activity_news_detail_rank_adapter_count_of_sentence)
                        + topUserList.get(0).getCount() + "句");
                firstAverageScore.setText(MyApplication.getAppResources().getString(R.string.activity_news_detail_rank_adapter_average_score)
                        + topUserList.get(0).getScores() / topUserList.get(0).getCount() + "分");
                firstTotalScore.setText(MyApplication.getAppResources().getString(R.string.activity_news_detail_rank_adapter_total_score)
                        + topUserList.get(0).getScores() + "分");

                Glide.with(rankFragment.getActivity()).load(topUserList.get(1).getImgSrc()).into(secondAvatar);
                secondUsername.setText(topUserList.get(1).getName());
                secondCount.setText(MyApplication.getAppResources().getString(R.string.activity_news_detail_rank_adapter_count_of_sentence)
                        + topUserList.get(1).getCount() + "句");
                secondAverageScore.setText(MyApplication.getAppResources().getString(R.string.activity_news_detail_rank_adapter_average_score)
                        + topUserList.get(1).getScores() / topUserList.get(1).getCount() + "分");
                secondTotalScore.setText(MyApplication.getAppResources().getString(R.string.activity_news_detail_rank_adapter_total_score)
                        + topUserList.get(1).getScores() + "分");
                userThird.setVisibility(View.GONE);
            } else if (topUserList.size() == 3) {
                Glide.with(rankFragment.getActivity()).load(topUserList.get(0).getImgSrc()).into(firstAvatar);
                firstUsername.setText(topUserList.get(0).getName());
                firstCount.setText(MyApplication.getAppResources().getString(R.string.activity_news_detail_rank_adapter_count_of_sentence)
                        + topUserList.get(0).getCount() + "句");
                firstAverageScore.setText(MyApplication.getAppResources().getString(R.string.activity_news_detail_rank_adapter_average_score)
                        + topUserList.get(0).getScores() / topUserList.get(0).getCount() + "分");
                firstTotalScore.setText(MyApplication.getAppResources().getString(R.string.activity_news_detail_rank_adapter_total_score)
                        + topUserList.get(0).getScores() + "分");

                Glide.with(rankFragment.getActivity()).load(topUserList.get(1).getImgSrc()).into(secondAvatar);
                secondUsername.setText(topUserList.get(1).getName());
                secondCount.setText(MyApplication.getAppResources().getString(R.string.activity_news_detail_rank_adapter_count_of_sentence)
                        + topUserList.get(1).getCount() + "句");
                secondAverageScore.setText(MyApplication.getAppResources().getString(R.string.activity_news_detail_rank_adapter_average_score)
                        + topUserList.get(1).getScores() / topUserList.get(1).getCount() + "分");
                secondTotalScore.setText(MyApplication.getAppResources().getString(R.string.activity_news_detail_rank_adapter_total_score)
                        + topUserList.get(1).getScores() + "分");

                Glide.with(rankFragment.getActivity()).load(topUserList.get(2).getImgSrc()).into(thirdAvatar);
                thirdUsername.setText(topUserList.get(2).getName());
                thirdCount.setText(MyApplication.getAppResources().getString(R.string.activity_news_detail_rank_adapter_count_of_sentence)
                        + topUserList.get(2).getCount() + "句");
                thirdAverageScore.setText(MyApplication.getAppResources().getString(R.string.activity_news_detail_rank_adapter_average_score)
                        + topUserList.get(2).getScores() / topUserList.get(2).getCount() + "分");
                thirdTotalScore.setText(MyApplication.getAppResources().getString(R.string.activity_news_detail_rank_adapter_total_score)
                        + topUserList.get(2).getScores() + "分");
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from the normal list alone and includes the card at position 0; e.g.
        // five normal users give five items, the card plus rows at positions 1 to 4.
        return normalUserList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the card, so there is at most one TopViewHolder bound at a time.
        return position == 0 ? TOP_USER : NORMAL_USER;
    }

    /**
     * Caches the six views of a normal row, found once when the row is created.
     */
    private static class NormalViewHolder extends RecyclerView.ViewHolder {

        TextView userRank;
        CircleImageView userAvatar;
        TextView userUsername;
        TextView userCount;
        TextView userAverageScore;
        TextView userTotalScore;

        public NormalViewHolder(View view) {
            super(view);
            userRank = view.findViewById(R.id.activity_news_detail_rank_fragment_normal_user_rank);
            userAvatar = view.findViewById(R.id.activity_news_detail_rank_fragment_normal_user_avatar);
            userUsername = view.findViewById(R.id.activity_news_detail_rank_fragment_normal_user_username);
            userCount = view.findViewById(R.id.activity_news_detail_rank_fragment_normal_user_count);
            userAverageScore = view.findViewById(R.id.activity_news_detail_rank_fragment_normal_user_average_score);
            userTotalScore = view.findViewById(R.id.activity_news_detail_rank_fragment_normal_user_count_total_score);
        }

    }

    /**
     * Holds no views of its own; onBindViewHolder finds the card's views from itemView.
     */
    private static class TopViewHolder extends RecyclerView.ViewHolder {

        public TopViewHolder(View itemView) {
            super(itemView);
        }

    }

}
