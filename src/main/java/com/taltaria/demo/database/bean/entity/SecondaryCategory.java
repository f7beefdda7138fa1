/*
 * Plain bean for one secondary category. A fresh instance already has id "0" and name "All", so it
 * works as the all-news entry without any setter calls.
 */
package com.taltaria.demo.database.bean.entity;

/**
 * 二级分类，以 JSON 存在 PrimaryCategory 中；无参构造即“全部”标签
 */
public class SecondaryCategory {

    // "0" 表示来源下的全部新闻
    private String categoryid = "0";
    /**
     * The default label; setCategory overwrites it.
     */
    private String category = "All";

    public String getCategoryid() {
        return categoryid;
    }

    public void setCategoryid(String categoryid) {
        this.categoryid = categoryid;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
