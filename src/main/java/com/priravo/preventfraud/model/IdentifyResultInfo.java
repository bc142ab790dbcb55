/*
 * One item of a report's processing result, passed between screens as a Parcelable. The
 * constructor that takes a Parcel reads the fields back in exactly the order writeToParcel wrote
 * them.
 */
package com.priravo.preventfraud.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 举报处理结果中的一项
 */
public class IdentifyResultInfo implements Parcelable {
    private String content;//举报的内容
    private String result;//处理结果
    private boolean fraud = false;//是否有威胁

    public IdentifyResultInfo() {
    }

    /**
     * The read order must match writeToParcel field by field. Adding a field means adding it at
     * the same position in both, or the values shift into the wrong fields.
     */
    protected IdentifyResultInfo(Parcel in) {
        content = in.readString();
        result = in.readString();
        fraud = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        dest.writeString(result);
        // Parcel has no boolean write in this form, so fraud travels as a byte, 1 or 0. The reader
        // treats any non-zero byte as true.
        dest.writeByte((byte) (fraud ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IdentifyResultInfo> CREATOR = new Creator<IdentifyResultInfo>() {
        @Override
        public IdentifyResultInfo createFromParcel(Parcel in) {
            return new IdentifyResultInfo(in);
        }

        @Override
        public IdentifyResultInfo[] newArray(int size) {
            return new IdentifyResultInfo[size];
        }
    };

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public boolean getFraud() {
        return fraud;
    }

    public void setFraud(boolean fraud) {
        this.fraud = fraud;
    }
}
