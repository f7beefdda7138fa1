/*
 * Lists the names of the given primary categories in list order. A tap marks only the tapped entry
 * as chosen, saves every entry and passes the tapped index to the activity's refreshNewsCategory.
 * That index is a position in the list given to the constructor. The list item click also closes
 * the dialog, as the existing comment notes.
 */
package com.taltaria.demo.custom.newsCategoryDialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.taltaria.demo.R;
import com.taltaria.demo.database.bean.entity.PrimaryCategory;
import com.taltaria.demo.page.newsList.NewsListActivity;
import com.taltaria.demo.util.application.MyApplication;

import java.util.List;

/**
 * Lists the stored primary categories by name; choosing one marks it chosen (and the others
 * not), stores that, and refreshes the news list.
 */
public class NewsCategoryDialog extends DialogFragment {

    /**
     * The activity is held directly and serves as the dialog's context and as the refresh target.
     */
    private final NewsListActivity newsListActivity;
    private final List<PrimaryCategory> primaryCategoryList;

    public NewsCategoryDialog(NewsListActivity newsListActivity, List<PrimaryCategory> primaryCategoryList) {
        this.newsListActivity = newsListActivity;
        this.primaryCategoryList = primaryCategoryList;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // names[i] matches primaryCategoryList index i, which the click handler relies on when it
        // uses `which` as a list index.
        String[] names = new String[primaryCategoryList.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = primaryCategoryList.get(i).getCategory();
        }
        // 列表项点击后对话框自动关闭
        return new AlertDialog.Builder(newsListActivity)
                .setTitle(MyApplication.getAppResources().getString(R.string.dialog_news_category_title))
                .setItems(names, (dialog, which) -> {
                    // 仅选中的分类为 chosen，并保存到数据库
                    for (int i = 0; i < primaryCategoryList.size(); i++) {
                        PrimaryCategory primaryCategory = primaryCategoryList.get(i);
                        // With three categories and a tap on row 1, rows 0 and 2 get false and row
                        // 1 gets true. All three are saved, so the stored flags agree with the
                        // tap.
                        primaryCategory.setChosen(i == which);
                        primaryCategory.save();
                    }
                    // Runs after every save has been called, so the activity refreshes with the
                    // new choice already applied.
                    newsListActivity.refreshNewsCategory(which);
                })
                .create();
    }
}
