/*
 * Shows each sentence as a row with its Chinese and English text, coloured by the sentence's focus
 * flag. The owning ListenFragment sets and clears that flag and calls notifyItemChanged, and each
 * row click is passed back to it by row index. A single showChinese flag, flipped by translate,
 * decides whether the Chinese line is shown; a change reaches a row only when that row is next
 * bound.
 */
package com.taltaria.demo.page.newsDetail.listen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taltaria.demo.R;
import com.taltaria.demo.database.bean.entity.Sentence;
import com.taltaria.demo.util.application.MyApplication;

import java.util.List;

public class ListenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ListenFragment listenFragment;
    private final List<Sentence> sentenceList;
    /**
     * Starts true, so both lines show until translate is first called.
     */
    private boolean showChinese = true;

    public ListenAdapter(ListenFragment listenFragment, List<Sentence> sentenceList) {
        this.listenFragment = listenFragment;
        this.sentenceList = sentenceList;
    }

    /**
     * Only flips the flag; the caller must make the list rebind its rows, as ListenFragment does
     * by setting the adapter again.
     */
    public void translate() {
        showChinese = !showChinese;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_news_detail_listen_fragment_sentence, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // The listener is attached once per created view and reads the holder's adapter position
        // at click time, so a recycled holder reports the row it currently shows.
        view.setOnClickListener(v -> listenFragment.onClickSentence(viewHolder.getAdapterPosition()));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            Sentence sentence = sentenceList.get(position);
            viewHolder.cnView.setText(sentence.getSentence_cn());
            viewHolder.enView.setText(sentence.getSentence());
            Context context = MyApplication.getAppContext();
            // A focused sentence uses the accent colour for both lines and any other sentence the
            // normal colour; with showChinese off, the Chinese line is hidden instead of
            // recoloured.
            if (!sentence.getFocus()) {
                viewHolder.enView.setTextColor(context.getResources().getColor(R.color.normal));
                if (showChinese) {
                    viewHolder.cnView.setTextColor(context.getResources().getColor(R.color.normal));
                } else {
                    viewHolder.cnView.setVisibility(View.GONE);
                }
            } else {
                viewHolder.enView.setTextColor(context.getResources().getColor(R.color.accent));
                if (showChinese) {
                    viewHolder.cnView.setTextColor(context.getResources().getColor(R.color.accent));
                } else {
                    viewHolder.cnView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return sentenceList.size();
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {

        TextView cnView;
        TextView enView;

        public ViewHolder(View view) {
            super(view);
            cnView = view.findViewById(R.id.listen_cn_text);
            enView = view.findViewById(R.id.listen_en_text);
        }

    }

}
