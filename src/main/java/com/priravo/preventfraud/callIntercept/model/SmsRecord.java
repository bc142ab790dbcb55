/*
 * Carries one text-message entry (number, contact name, type, timestamp and message content) as a
 * mutable bean that can pass through a Parcel. The Parcel constructor and writeToParcel share the
 * order number, name, type, timestamp, content, and CREATOR exposes the constructor to the
 * framework.
 */
package com.priravo.preventfraud.callIntercept.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SmsRecord implements Parcelable {
    private String number;
    private String name;
    private int type;
    private long timestamp;
    private String content;

    public SmsRecord() {
    }

    /**
     * Strings, an int and a long are interleaved here, so every read must match the write order
     * exactly. A single misplaced read throws every later field out of step.
     */
    protected SmsRecord(Parcel in) {
        number = in.readString();
        name = in.readString();
        type = in.readInt();
        timestamp = in.readLong();
        content = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(number);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeLong(timestamp);
        // content is written last, and a null body comes back as null after the round trip.
        dest.writeString(content);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SmsRecord> CREATOR = new Creator<SmsRecord>() {
        @Override
        public SmsRecord createFromParcel(Parcel in) {
            return new SmsRecord(in);
        }

        @Override
        public SmsRecord[] newArray(int size) {
            return new SmsRecord[size];
        }
    };

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
