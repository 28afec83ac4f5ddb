/*
 * Stand-in for Account Kit's login result (com.facebook.accountkit.AccountKitLoginResult, spelled
 * g in the app's code), handed back by the login activity in its result Intent.
 */
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

public class g implements Parcelable {
    private final boolean cancelled;

    public g(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * getError(): the stand-in login either signs in or is cancelled, so there is never an error.
     */
    public e a() {
        return null;
    }

    /**
     * wasCancelled().
     */
    public boolean b() {
        return cancelled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cancelled ? 1 : 0);
    }

    public static final Creator<g> CREATOR = new Creator<g>() {
        @Override
        public g createFromParcel(Parcel source) {
            return new g(source.readInt() != 0);
        }

        @Override
        public g[] newArray(int size) {
            return new g[size];
        }
    };
}
