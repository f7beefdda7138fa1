/*
 * Ranking reply: a list of users, each with a name, an avatar source, a sentence count and a total
 * score.
 */
package com.taltaria.demo.database.bean.response;

import java.util.ArrayList;

/**
 * 排行榜响应
 */
public class RankResponse {

    /**
     * Declared as ArrayList rather than List, so callers get ArrayList directly.
     */
    private ArrayList<RankUser> data;

    public ArrayList<RankUser> getData() {
        return data;
    }

    // 排行用户：句数与总分
    public static class RankUser {

        private String name;
        private String imgSrc;
        /**
         * If never set, count and scores keep Java's default of 0.
         */
        private int count;
        private int scores;

        public String getName() {
            return name;
        }

        public String getImgSrc() {
            return imgSrc;
        }

        public int getCount() {
            return count;
        }

        public int getScores() {
            return scores;
        }
    }
}
