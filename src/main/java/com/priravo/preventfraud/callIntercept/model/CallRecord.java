/*
 * Holds one call entry (number, contact name, type, timestamp and duration) as a mutable bean that
 * Android components can pass to each other through a Parcel. The Parcel constructor and
 * writeToParcel must agree on the field order number, name, type, timestamp, duration, and CREATOR
 * hands that constructor to the framework.
 */
package com.priravo.preventfraud.callIntercept.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CallRecord implements Parcelable {
    private String number;//号码
    private String name;//联系人
    private int type;//类型
    private long timestamp;//时刻
    private int duration;//持续时间

    public CallRecord() {

    }

    /**
     * Reads the fields back in the order writeToParcel wrote them. Moving one read shifts every
     * field after it: swapping the type and timestamp reads, for example, would read an int from
     * where a long was written.
     */
    protected CallRecord(Parcel in) {
        number = in.readString();
        name = in.readString();
        type = in.readInt();
        timestamp = in.readLong();
        duration = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(number);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeLong(timestamp);
        dest.writeInt(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CallRecord> CREATOR = new Creator<CallRecord>() {
        @Override
        public CallRecord createFromParcel(Parcel in) {
            return new CallRecord(in);
        }

        @Override
        public CallRecord[] newArray(int size) {
            return new CallRecord[size];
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

    public int getType() {
        return type;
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

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
