/*
 * Plain holder for one news item: every field is a String with a matching getter and setter and no
 * other logic. Field names keep their capitals and underscores; with Gson's default naming each
 * one matches a JSON key of exactly the same spelling, so renaming a field changes which key fills
 * it. Implementing Serializable lets an instance travel in an Intent extra or a Bundle. With no
 * serialVersionUID declared, changing the fields changes the computed version.
 */
package com.taltaria.demo.database.entity;

import java.io.Serializable;

public class News implements Serializable {

  private String TFlag;
  /**
   * Spelled as written; the getter and setter follow the same spelling.
   */
  private String CreatTime;
  private String HardWeight;
  private String Category;
  private String UserName;
  private String Title;
  private String Sound;
  private String Pic;
  private String Flag;
  private String Source;
  private String Url;
  private String NewsId;
  private String GroupId;
  private String Auid;
  private String Uid;
  private String Type;
  private String DescCn;
  /**
   * Title_cn and DescCn must keep these exact spellings, underscore included, to keep matching
   * their keys.
   */
  private String Title_cn;
  /**
   * Counts such as WordCount and ReadCount are held as text, so any numeric use needs them parsed
   * first.
   */
  private String WordCount;
  private String TopicId;
  private String ReadCount;
  private String VFlag;

  public String getTFlag() {
    return TFlag;
  }

  public void setTFlag(String TFlag) {
    this.TFlag = TFlag;
  }

  public String getCreatTime() {
    return CreatTime;
  }

  public void setCreatTime(String CreatTime) {
    this.CreatTime = CreatTime;
  }

  public String getHardWeight() {
    return HardWeight;
  }

  public void setHardWeight(String HardWeight) {
    this.HardWeight = HardWeight;
  }

  public String getCategory() {
    return Category;
  }

  public void setCategory(String Category) {
    this.Category = Category;
  }

  public String getUserName() {
    return UserName;
  }

  public void setUserName(String UserName) {
    this.UserName = UserName;
  }

  public String getTitle() {
    return Title;
  }

  public void setTitle(String Title) {
    this.Title = Title;
  }

  public String getSound() {
    return Sound;
  }

  public void setSound(String Sound) {
    this.Sound = Sound;
  }

  public String getPic() {
    return Pic;
  }

  public void setPic(String Pic) {
    this.Pic = Pic;
  }

  public String getFlag() {
    return Flag;
  }

  public void setFlag(String Flag) {
    this.Flag = Flag;
  }

  public String getSource() {
    return Source;
  }

  public void setSource(String Source) {
    this.Source = Source;
  }

  public String getUrl() {
    return Url;
  }

  public void setUrl(String Url) {
    this.Url = Url;
  }

  public String getNewsId() {
    return NewsId;
  }

  public void setNewsId(String NewsId) {
    this.NewsId = NewsId;
  }

  public String getGroupId() {
    return GroupId;
  }

  public void setGroupId(String GroupId) {
    this.GroupId = GroupId;
  }

  public String getAuid() {
    return Auid;
  }

  public void setAuid(String Auid) {
    this.Auid = Auid;
  }

  public String getUid() {
    return Uid;
  }

  public void setUid(String Uid) {
    this.Uid = Uid;
  }

  public String getType() {
    return Type;
  }

  public void setType(String Type) {
    this.Type = Type;
  }

  public String getDescCn() {
    return DescCn;
  }

  public void setDescCn(String DescCn) {
    this.DescCn = DescCn;
  }

  public String getTitle_cn() {
    return Title_cn;
  }

  public void setTitle_cn(String Title_cn) {
    this.Title_cn = Title_cn;
  }

  public String getWordCount() {
    return WordCount;
  }

  public void setWordCount(String WordCount) {
    this.WordCount = WordCount;
  }

  public String getTopicId() {
    return TopicId;
  }

  public void setTopicId(String TopicId) {
    this.TopicId = TopicId;
  }

  public String getReadCount() {
    return ReadCount;
  }

  public void setReadCount(String ReadCount) {
    this.ReadCount = ReadCount;
  }

  public String getVFlag() {
    return VFlag;
  }

  public void setVFlag(String VFlag) {
    this.VFlag = VFlag;
  }
}
