/*
 * One news item, a plain holder that is Parcelable so it can be passed in an Intent or Bundle. Its
 * seven string fields are written to and read from the Parcel in one fixed order, and CREATOR
 * rebuilds instances from that stream.
 */
package com.priravo.preventfraud.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一条新闻
 */
public class NewsInfo implements Parcelable {
    private String newsId;//新闻ID
    private String title;//标题
    private String summary;//摘要
    private String source;//来源
    private String imageUrl;//图片地址
    private String pubTime;//发布时间
    private String url;//新闻页地址

    public NewsInfo() {
    }

    /**
     * The fields are read in the same order writeToParcel wrote them: id, title, summary, source,
     * image URL, publish time, URL. A field read out of place would take its neighbour's value
     * without any error, because all seven are strings.
     */
    protected NewsInfo(Parcel in) {
        newsId = in.readString();
        title = in.readString();
        summary = in.readString();
        source = in.readString();
        imageUrl = in.readString();
        pubTime = in.readString();
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this sequence must be made in the Parcel constructor too.
        dest.writeString(newsId);
        dest.writeString(title);
        dest.writeString(summary);
        dest.writeString(source);
        dest.writeString(imageUrl);
        dest.writeString(pubTime);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by reflection to unparcel NewsInfo, so it must stay public, static
     * and named CREATOR.
     */
    public static final Creator<NewsInfo> CREATOR = new Creator<NewsInfo>() {
        @Override
        public NewsInfo createFromParcel(Parcel in) {
            return new NewsInfo(in);
        }

        @Override
        public NewsInfo[] newArray(int size) {
            return new NewsInfo[size];
        }
    };

    public void setNewsId(String newsId) {
        this.newsId = newsId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPubTime() {
        return pubTime;
    }

    public void setPubTime(String pubTime) {
        this.pubTime = pubTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
