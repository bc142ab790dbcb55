package com.priravo.preventfraud.callIntercept.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Label implements Parcelable {
    private String name;//标签名称
    private String description;//标签描述

    /**
     * Both flags start false for a Label built with the no-argument constructor.
     */
    private boolean interceptState = false;//标签拦截的状态
    private boolean state = false;

    public Label() {
    }

    /**
     * Order is name, description, interceptState, state, as written by writeToParcel.
     */
    protected Label(Parcel in) {
        name = in.readString();
        description = in.readString();
        // Each boolean travels as one byte, 1 for true and 0 for false. Any nonzero byte reads
        // back as true.
        interceptState = in.readByte() != 0;
        state = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(description);
        dest.writeByte((byte) (interceptState ? 1 : 0));
        dest.writeByte((byte) (state ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Label> CREATOR = new Creator<Label>() {
        @Override
        public Label createFromParcel(Parcel in) {
            return new Label(in);
        }

        @Override
        public Label[] newArray(int size) {
            return new Label[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isInterceptState() {
        return interceptState;
    }

    public void setInterceptState(boolean interceptState) {
        this.interceptState = interceptState;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }
}
