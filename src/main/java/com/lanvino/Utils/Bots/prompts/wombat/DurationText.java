/*
 * Holds a numeric value, a string resource and a flag that says whether the value is formatted
 * into that string, and can be passed between components as a Parcelable. getText resolves the
 * resource through the application instance on each call.
 */
package com.lanvino.Utils.Bots.prompts.wombat;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvino.Controllers.Application.OneTalkApplication;

public class DurationText implements Parcelable {

    public static final Creator<DurationText> CREATOR = new Creator<DurationText>() {

        @Override
        public DurationText createFromParcel(Parcel in) {
            return new DurationText(in);
        }

        @Override
        public DurationText[] newArray(int size) {
            return new DurationText[size];
        }
    };

    private int value;
    private int textRes;
    private boolean useFormat;

    public DurationText(int value, int textRes, boolean useFormat) {
        this.value = value;
        this.textRes = textRes;
        this.useFormat = useFormat;
    }

    public int getValue() {
        return value;
    }

    public String getText() {
        String text = OneTalkApplication.getInstance().getString(textRes);
        // If the resource text were "%d min" and value 5, a true useFormat gives "5 min"; with
        // false the raw text is returned and value is unused.
        return useFormat ? String.format(text, value) : text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor exactly; the boolean is
        // written as one byte, 1 or 0.
        dest.writeInt(value);
        dest.writeInt(textRes);
        dest.writeByte((byte) (useFormat ? 1 : 0));
    }

    private DurationText(Parcel in) {
        value = in.readInt();
        textRes = in.readInt();
        // Any non-zero byte reads as true.
        useFormat = in.readByte() != 0;
    }
}
