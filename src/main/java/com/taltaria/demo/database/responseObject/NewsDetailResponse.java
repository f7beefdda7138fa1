/*
 * Response wrapper pairing a list of Sentence items with a numeric NewsId, a message and a
 * result1111 code; each field stays null or 0 until set.
 */
package com.taltaria.demo.database.responseObject;

import com.taltaria.demo.database.entity.Sentence;

import java.util.ArrayList;

public class NewsDetailResponse {

  private ArrayList<Sentence> data;
  /**
   * NewsId is an int here but a String in Sentence, so comparing the two needs a conversion.
   */
  private int NewsId;
  private String message;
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
