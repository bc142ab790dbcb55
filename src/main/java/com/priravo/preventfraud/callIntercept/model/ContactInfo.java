/*
 * Pairs a phone number with a contact name so the pair can travel between Android components as a
 * Parcelable.
 */
package com.priravo.preventfraud.callIntercept.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactInfo implements Parcelable {
    private String number;
    private String name;

    public ContactInfo() {
    }

    /**
     * Reads number and then name, the same order writeToParcel uses. Either may be null, because
     * Parcel's string read and write carry null through unchanged.
     */
    protected ContactInfo(Parcel in) {
        number = in.readString();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(number);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ContactInfo> CREATOR = new Creator<ContactInfo>() {
        @Override
        public ContactInfo createFromParcel(Parcel in) {
            return new ContactInfo(in);
        }

        @Override
        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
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
}
