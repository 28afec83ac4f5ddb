/*
 * Copies the fields of a support-library RemoteInput into a Parcelable form and can rebuild an
 * equivalent RemoteInput from them. The RemoteInput constructor converts choices to strings,
 * toRemoteInput feeds them back through RemoteInput.Builder, and writeToParcel and the Parcel
 * constructor share one field order.
 */
package com.lanvino.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.RemoteInput;

import java.util.ArrayList;

public class RemoteInputData implements Parcelable {

    private final String resultKey;
    private final String label;
    /**
     * Created empty and filled in place; an empty list means no choices were given.
     */
    private final ArrayList<String> choices = new ArrayList<>();
    private final boolean allowFreeForm;
    private final Bundle extras;

    protected RemoteInputData(Parcel in) {
        resultKey = in.readString();
        label = in.readString();
        // readList fills the existing choices list, in the order writeToParcel uses: key, label,
        // choices, the free-form flag as a byte, then extras.
        in.readList(choices, String.class.getClassLoader());
        // A byte of 0 means false and any other value true, matching the 1 or 0 written by
        // writeToParcel.
        allowFreeForm = in.readByte() != 0;
        // readBundle uses this class's class loader to restore values inside extras.
        extras = in.readBundle(getClass().getClassLoader());
    }

    public RemoteInputData(RemoteInput object) {
        resultKey = object.getResultKey();
        // Requires the RemoteInput to have a label, since toString is called on it directly.
        label = object.getLabel().toString();
        CharSequence[] cChoices = object.getChoices();
        // getChoices may return null, which leaves choices empty.
        if (cChoices != null) {
            for (CharSequence choice : cChoices) {
                choices.add(choice.toString());
            }
        }
        allowFreeForm = object.getAllowFreeFormInput();
        extras = object.getExtras();
    }

    /**
     * Sets resultKey, label, the free-form flag and extras, then adds choices only when there is
     * at least one, so an empty list leaves the builder without choices.
     */
    public RemoteInput toRemoteInput() {
        RemoteInput.Builder builder = new RemoteInput.Builder(resultKey);
        builder.setLabel(label);
        builder.setAllowFreeFormInput(allowFreeForm);
        builder.addExtras(extras);

        if (choices != null && !choices.isEmpty()) {
            // Copies each string into a CharSequence array of the same size, keeping their order.
            CharSequence[] cChoices = new CharSequence[choices.size()];
            int count = 0;
            for (String choice : choices) {
                cChoices[count] = choice;
                count++;
            }
            builder.setChoices(cChoices);
        }
        return builder.build();
    }

    public String getResultKey() {
        return resultKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resultKey);
        dest.writeString(label);
        dest.writeList(choices);
        dest.writeByte((byte) (allowFreeForm ? 1 : 0));
        dest.writeBundle(extras);
    }

    public static final Creator<RemoteInputData> CREATOR = new Creator<RemoteInputData>() {
        @Override
        public RemoteInputData createFromParcel(Parcel in) {
            return new RemoteInputData(in);
        }

        @Override
        public RemoteInputData[] newArray(int size) {
            return new RemoteInputData[size];
        }
    };
}
