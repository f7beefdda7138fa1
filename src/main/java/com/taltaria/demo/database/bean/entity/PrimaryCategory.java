/*
 * Persistent top-level news category for LitePal, holding a display name, a newsfrom code, its
 * subcategories as one serialized string and a chosen flag. The static init builds the two default
 * categories in memory only, and nothing here saves them.
 */
package com.taltaria.demo.database.bean.entity;

import com.taltaria.demo.util.json.GsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.LitePalSupport;

public class PrimaryCategory extends LitePalSupport {

    private String newsfrom;
    private String category;
    private String secondaryCategoryListString;
    /**
     * Starts false, so newly built categories stay unselected until setChosen is called.
     */
    private boolean chosen = false;

    public static ArrayList<PrimaryCategory> init() {
        // A capacity of two matches the two categories added below.
        ArrayList<PrimaryCategory> primaryCategoryList = new ArrayList<>(2);
        List<SecondaryCategory> secondaryCategoryList = new ArrayList<>();
        SecondaryCategory secondaryCategory = new SecondaryCategory();
        // One list holding a single default-constructed SecondaryCategory is serialized separately
        // for each category. Both therefore receive the same string, and they share no objects.
        secondaryCategoryList.add(secondaryCategory);
        PrimaryCategory cnet = new PrimaryCategory();
        cnet.setCategory("CNET NEWS");
        cnet.setNewsfrom("109");
        cnet.setSecondaryCategoryListString(GsonUtil.objectToJson(secondaryCategoryList, ArrayList.class));
        primaryCategoryList.add(cnet);
        PrimaryCategory fox = new PrimaryCategory();
        fox.setCategory("FOX NEWS");
        fox.setNewsfrom("123");
        fox.setSecondaryCategoryListString(GsonUtil.objectToJson(secondaryCategoryList, ArrayList.class));
        primaryCategoryList.add(fox);
        return primaryCategoryList;
    }

    public String getNewsfrom() {
        return newsfrom;
    }

    public void setNewsfrom(String newsfrom) {
        this.newsfrom = newsfrom;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSecondaryCategoryListString() {
        return secondaryCategoryListString;
    }

    public void setSecondaryCategoryListString(String secondaryCategoryListString) {
        this.secondaryCategoryListString = secondaryCategoryListString;
    }

    public boolean getChosen() {
        return chosen;
    }

    public void setChosen(boolean chosen) {
        this.chosen = chosen;
    }
}
