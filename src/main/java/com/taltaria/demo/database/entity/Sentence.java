/*
 * Holds one sentence of a news item as strings for text, translation, timing, image and audio. It
 * also holds one int, focus, which starts at 0 and changes only through its setter. Unlike News it
 * is not Serializable, so it cannot be put into a Bundle as a Serializable object.
 */
package com.taltaria.demo.database.entity;

public class Sentence {

  private String ImgPath;
  private String EndTiming;
  private String ParaId;
  private String IdIndex;
  private String ImgDesc;
  private String ImgWords;
  private String Sentence_cn;
  /**
   * Timing and EndTiming are strings; any comparison against a playback position needs them parsed
   * first.
   */
  private String Timing;
  private String AudioSrc;
  private String Sentence;
  private String NewsId;

  /**
   * No range is enforced: the setter stores any int as given.
   */
  private int focus = 0;

  public String getImgPath() {
    return ImgPath;
  }

  public void setImgPath(String ImgPath) {
    this.ImgPath = ImgPath;
  }

  public String getEndTiming() {
    return EndTiming;
  }

  public void setEndTiming(String EndTiming) {
    this.EndTiming = EndTiming;
  }

  public String getParaId() {
    return ParaId;
  }

  public void setParaId(String ParaId) {
    this.ParaId = ParaId;
  }

  public String getIdIndex() {
    return IdIndex;
  }

  public void setIdIndex(String IdIndex) {
    this.IdIndex = IdIndex;
  }

  public String getImgDesc() {
    return ImgDesc;
  }

  public void setImgDesc(String ImgDesc) {
    this.ImgDesc = ImgDesc;
  }

  public String getImgWords() {
    return ImgWords;
  }

  public void setImgWords(String ImgWords) {
    this.ImgWords = ImgWords;
  }

  public String getSentence_cn() {
    return Sentence_cn;
  }

  public void setSentence_cn(String Sentence_cn) {
    this.Sentence_cn = Sentence_cn;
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

  public void setAudioSrc(String AudioSrc) {
    this.AudioSrc = AudioSrc;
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

  public int getFocus() {
    return focus;
  }

  public void setFocus(int focus) {
    this.focus = focus;
  }
}
