/*
 * Holds the news category reply as a list of sources. Each source carries its category label and a
 * list of detailed subcategories, and each subcategory has an id and a name. Every field is read
 * through a getter; none has a setter.
 */
package com.taltaria.demo.database.bean.response;

import java.util.List;

/**
 * 新闻分类响应
 */
public class NewsCategoryResponse {

    private List<NewsCategory> data;

    public List<NewsCategory> getData() {
        return data;
    }

    // 新闻来源，category 形如 "<newsfrom>-<名称>"
    public static class NewsCategory {

        private String category;
        private List<DetailedCategory> cates;

        public String getCategory() {
            return category;
        }

        public List<DetailedCategory> getCates() {
            return cates;
        }

        // 来源下的子分类
        public static class DetailedCategory {

            /**
             * The id is a String, like SecondaryCategory's categoryid.
             */
            private String categoryid;
            private String category;

            public String getCategoryid() {
                return categoryid;
            }

            public String getCategory() {
                return category;
            }
        }
    }
}
