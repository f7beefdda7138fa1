/*
 * Plain holder for a news-detail reply: a message, a result code, a numeric NewsId and the
 * sentences as a list of Sentence. It does not extend LitePalSupport, so it is not stored itself.
 */
package com.taltaria.demo.database.bean.response;

import com.taltaria.demo.database.bean.entity.Sentence;

import java.util.ArrayList;

public class NewsDetailResponse {

    private String message;
    /**
     * NewsId is an int here, while News and Sentence keep it as text, so matching them requires a
     * conversion.
     */
    private int NewsId;
    private ArrayList<Sentence> data;
    private int result1111;

    public int getResult1111() {
        return result1111;
    }

    public void setResult1111(int result1111) {
        this.result1111 = result1111;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getNewsId() {
        return NewsId;
    }

    public void setNewsId(int newsId) {
        NewsId = newsId;
    }

    public ArrayList<Sentence> getData() {
        return data;
    }

    public void setData(ArrayList<Sentence> data) {
        this.data = data;
    }
}
