/*
 * Reply to a single-sentence evaluation. Its data holds the per-word results, a URL and the total
 * score. Both the total and each word's score are kept as strings, so any numeric comparison needs
 * parsing by the caller. Each word also carries its content and an integer index.
 */
package com.taltaria.demo.database.bean.response;

import java.util.List;

/**
 * 单句评测响应
 */
public class SentenceEvaluateResponse {

    private SentenceEvaluateData data;

    public SentenceEvaluateData getData() {
        return data;
    }

    // 评测结果
    public static class SentenceEvaluateData {

        private List<SentenceEvaluateWord> words;
        private String URL;
        private String total_score;

        public List<SentenceEvaluateWord> getWords() {
            return words;
        }

        public String getURL() {
            return URL;
        }

        public String getTotal_score() {
            return total_score;
        }

        // 单词评分
        public static class SentenceEvaluateWord {

            private String content;
            private int index;
            private String score;

            public String getContent() {
                return content;
            }

            public int getIndex() {
                return index;
            }

            public String getScore() {
                return score;
            }
        }
    }
}
