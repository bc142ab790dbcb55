/*
 * Describes an interception label: its id, its display name, whether it is built in and whether
 * interception is switched on for it. Both flags default to false. When a label crosses a Parcel,
 * the two strings go first, and each flag is then packed into its own byte.
 */
package com.priravo.preventfraud.callIntercept.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Label implements Parcelable {
    private String id;//标签ID
    private String name;//标签名称

    private boolean builtIn = false;//默认标签
    private boolean interceptState = false;//标签拦截的状态

    public Label() {
    }

    /**
     * Order is id, name, builtIn, interceptState, as written by writeToParcel.
     */
    protected Label(Parcel in) {
        id = in.readString();
        name = in.readString();
        // Any nonzero byte reads as true. writeToParcel only ever writes 1 or 0.
        builtIn = in.readByte() != 0;
        interceptState = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        // true is written as 1 and false as 0, so each flag comes back exactly as it was sent.
        dest.writeByte((byte) (builtIn ? 1 : 0));
        dest.writeByte((byte) (interceptState ? 1 : 0));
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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isBuiltIn() {
        return builtIn;
    }

    public void setBuiltIn(boolean builtIn) {
        this.builtIn = builtIn;
    }

    public boolean isInterceptState() {
        return interceptState;
    }

    public void setInterceptState(boolean interceptState) {
        this.interceptState = interceptState;
    }
}
