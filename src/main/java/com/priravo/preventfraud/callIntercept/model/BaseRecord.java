package com.priravo.preventfraud.callIntercept.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 基本记录类，用于记录比如短信、通话等记录的基本参数
 */
public class BaseRecord implements Parcelable {
    private int id;//记录ID
    private long timestamp;//时刻
    private String number;//号码
    private String cause;//拦截原因

    public BaseRecord() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, timestamp, number, cause.
     * Changing the order on one side only shifts every later field.
     */
    protected BaseRecord(Parcel in) {
        id = in.readInt();
        timestamp = in.readLong();
        number = in.readString();
        cause = in.readString();
    }

    /**
     * Field order here must mirror the Parcel constructor. Null number or cause is carried through
     * writeString.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeLong(timestamp);
        dest.writeString(number);
        dest.writeString(cause);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BaseRecord> CREATOR = new Creator<BaseRecord>() {
        @Override
        public BaseRecord createFromParcel(Parcel in) {
            return new BaseRecord(in);
        }

        @Override
        public BaseRecord[] newArray(int size) {
            return new BaseRecord[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCause() {
        return cause;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }
}
