/*
 * Persistent model for one news item, stored through LitePal by inheriting LitePalSupport. It
 * holds only private String fields, each with a matching getter and setter. No value is checked,
 * parsed or derived here, so counts, times and identifiers all stay as text. Field spellings such
 * as Title_cn and CreatTime are used exactly as written, while newsFrom and sentenceListString
 * start in lowercase. LitePal takes column names from field names, so renaming a field changes
 * what is stored.
 */
package com.taltaria.demo.database.bean.entity;

import org.litepal.crud.LitePalSupport;

public class News extends LitePalSupport {

    /**
     * No field has a default, so an unset value reads back as null.
     */
    private String Category;
    private String Title;
    private String Source;
    private String Url;
    private String GroupId;
    private String NewsId;
    private String Auid;
    private String Uid;
    private String Type;
    private String DescCn;
    private String Title_cn;
    private String Pic;
    /**
     * WordCount, ReadCount and HardWeight are text, so a caller that needs a number must parse
     * them and handle null or non-numeric values.
     */
    private String WordCount;
    /**
     * The creation time is kept as raw text, and no format is enforced on it.
     */
    private String CreatTime;
    private String Flag;
    private String Sound;
    private String UserName;
    private String TFlag;
    private String HardWeight;
    private String TopicId;
    private String ReadCount;
    private String VFlag;
    private String newsFrom;
    /**
     * Holds the news item's sentences as a single string rather than a list, so reading them needs
     * a conversion step that this class does not perform.
     */
    private String sentenceListString;

    public String getNewsFrom() {
        return newsFrom;
    }

    public void setNewsFrom(String newsFrom) {
        this.newsFrom = newsFrom;
    }

    public String getSentenceListString() {
        return sentenceListString;
    }

    public void setSentenceListString(String sentenceListString) {
        this.sentenceListString = sentenceListString;
    }

    public String getTFlag() {
        return TFlag;
    }

    /**
     * Where the parameter has the same name as the field (TFlag, VFlag, newsFrom,
     * sentenceListString), the assignment needs this. The other parameters differ in case and are
     * assigned directly.
     */
    public void setTFlag(String TFlag) {
        this.TFlag = TFlag;
    }

    public String getCreatTime() {
        return CreatTime;
    }

    public void setCreatTime(String creatTime) {
        CreatTime = creatTime;
    }

    public String getHardWeight() {
        return HardWeight;
    }

    public void setHardWeight(String hardWeight) {
        HardWeight = hardWeight;
    }

    public String getCategory() {
        return Category;
    }

    public void setCategory(String category) {
        Category = category;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getSound() {
        return Sound;
    }

    public void setSound(String sound) {
        Sound = sound;
    }

    public String getPic() {
        return Pic;
    }

    public void setPic(String pic) {
        Pic = pic;
    }

    public String getFlag() {
        return Flag;
    }

    public void setFlag(String flag) {
        Flag = flag;
    }

    public String getSource() {
        return Source;
    }

    public void setSource(String source) {
        Source = source;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public String getNewsId() {
        return NewsId;
    }

    public void setNewsId(String newsId) {
        NewsId = newsId;
    }

    public String getGroupId() {
        return GroupId;
    }

    public void setGroupId(String groupId) {
        GroupId = groupId;
    }

    public String getAuid() {
        return Auid;
    }

    public void setAuid(String auid) {
        Auid = auid;
    }

    public String getUid() {
        return Uid;
    }

    public void setUid(String uid) {
        Uid = uid;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getDescCn() {
        return DescCn;
    }

    public void setDescCn(String descCn) {
        DescCn = descCn;
    }

    public String getTitle_cn() {
        return Title_cn;
    }

    public void setTitle_cn(String title_cn) {
        Title_cn = title_cn;
    }

    public String getWordCount() {
        return WordCount;
    }

    public void setWordCount(String wordCount) {
        WordCount = wordCount;
    }

    public String getTopicId() {
        return TopicId;
    }

    public void setTopicId(String topicId) {
        TopicId = topicId;
    }

    public String getReadCount() {
        return ReadCount;
    }

    public void setReadCount(String readCount) {
        ReadCount = readCount;
    }

    public String getVFlag() {
        return VFlag;
    }

    public void setVFlag(String VFlag) {
        this.VFlag = VFlag;
    }
}
