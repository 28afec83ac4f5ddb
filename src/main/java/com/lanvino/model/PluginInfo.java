/*
 * Carries plugin details from JSON through Gson and between Android components as a Parcelable,
 * with attr, introduction and minAndroid written and read back in the same order.
 */
package com.lanvino.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PluginInfo implements Parcelable {

    @SerializedName("attr")
    @Expose
    private String attr;

    @SerializedName("introduction")
    @Expose
    private String introduction;

    /**
     * Boxed, so a missing "min_android" key leaves it null, and setMinAndroid may also set null.
     */
    @SerializedName("min_android")
    @Expose
    private Long minAndroid;

    public PluginInfo() {
    }

    public String getIntroduction() {
        return introduction;
    }

    public Long getMinAndroid() {
        return minAndroid;
    }

    public void setMinAndroid(Long minAndroid) {
        this.minAndroid = minAndroid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(attr);
        dest.writeString(introduction);
        // writeValue records the value's type along with it, so a null minAndroid comes back as
        // null after the round trip.
        dest.writeValue(minAndroid);
    }

    public static final Creator<PluginInfo> CREATOR = new Creator<PluginInfo>() {
        @Override
        public PluginInfo createFromParcel(Parcel source) {
            return new PluginInfo(source);
        }

        @Override
        public PluginInfo[] newArray(int size) {
            return new PluginInfo[size];
        }
    };

    /**
     * Reads in writeToParcel's order; attr has no getter, so in this class it only passes through
     * parcels.
     */
    private PluginInfo(Parcel src) {
        attr = src.readString();
        introduction = src.readString();
        minAndroid = (Long) src.readValue(Long.class.getClassLoader());
    }
}
