/*
 * Wraps a list of News entities. Unlike the other replies it has a setter, so code can replace the
 * list after parsing.
 */
package com.taltaria.demo.database.bean.response;

import com.taltaria.demo.database.bean.entity.News;

import java.util.List;

/**
 * 新闻列表响应
 */
public class NewsListResponse {

    private List<News> data;

    public List<News> getData() {
        return data;
    }

    public void setData(List<News> data) {
        this.data = data;
    }
}
