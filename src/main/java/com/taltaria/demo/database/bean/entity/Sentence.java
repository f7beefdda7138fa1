/*
 * LitePal model for one sentence of a news item. It is linked to the item by a NewsId text field
 * rather than by a relation. Its text, translation, audio source, timing, paragraph and image
 * details are all Strings. It also carries a list of per-word evaluation entries held by the
 * nested SentenceEvaluateWord, plus a focus flag.
 */
package com.taltaria.demo.database.bean.entity;

import java.util.List;

import org.litepal.crud.LitePalSupport;

public class Sentence extends LitePalSupport {

    private String NewsId;
    /**
     * The field shares the class name. Java reads Sentence as this field in expressions and as the
     * type in declarations, so setSentence assigns the text and does not create an object.
     */
    private String Sentence;
    private String AudioSrc;
    /**
     * Timing and EndTiming are text, so any arithmetic on them needs parsing first.
     */
    private String Timing;
    private String EndTiming;
    private String ParaId;
    private String IdIndex;
    private String ImgPath;
    private String Sentence_cn;
    private String ImgDesc;
    private String ImgWords;
    private List<SentenceEvaluateWord> words;
    /**
     * Starts false, is not derived from any other field and changes only through setFocus.
     */
    private boolean focus = false;

    public List<SentenceEvaluateWord> getWords() {
        return words;
    }

    public void setWords(List<SentenceEvaluateWord> words) {
        this.words = words;
    }

    public String getImgPath() {
        return ImgPath;
    }

    public void setImgPath(String imgPath) {
        ImgPath = imgPath;
    }

    public String getEndTiming() {
        return EndTiming;
    }

    public void setEndTiming(String endTiming) {
        EndTiming = endTiming;
    }

    public String getParaId() {
        return ParaId;
    }

    public void setParaId(String paraId) {
        ParaId = paraId;
    }

    public String getIdIndex() {
        return IdIndex;
    }

    public void setIdIndex(String idIndex) {
        IdIndex = idIndex;
    }

    public String getImgDesc() {
        return ImgDesc;
    }

    public void setImgDesc(String imgDesc) {
        ImgDesc = imgDesc;
    }

    public String getImgWords() {
        return ImgWords;
    }

    public void setImgWords(String imgWords) {
        ImgWords = imgWords;
    }

    public String getSentence_cn() {
        return Sentence_cn;
    }

    public void setSentence_cn(String sentence_cn) {
        Sentence_cn = sentence_cn;
    }

    public String getTiming() {
        return Timing;
    }

    public void setTiming(String timing) {
        Timing = timing;
    }

    public String getAudioSrc() {
        return AudioSrc;
    }

    public void setAudioSrc(String audioSrc) {
        AudioSrc = audioSrc;
    }

    public String getSentence() {
        return Sentence;
    }

    public void setSentence(String sentence) {
        Sentence = sentence;
    }

    public String getNewsId() {
        return NewsId;
    }

    public void setNewsId(String newsId) {
        NewsId = newsId;
    }

    public boolean getFocus() {
        return focus;
    }

    public void setFocus(boolean focus) {
        this.focus = focus;
    }

    /**
     * Static nested holder for one word's result. Unlike the enclosing class, it does not extend
     * LitePalSupport. index defaults to 0 when unset, and score stays text.
     */
    public static class SentenceEvaluateWord {
        private String content;// word
        private int index; // 单词序号
        private String score;// 分数

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public String getScore() {
            return score;
        }

        public void setScore(String score) {
            this.score = score;
        }
    }
}
