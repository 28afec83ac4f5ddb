/*
 * Stands in for the v7 NotificationCompat of appcompat-v7 (android.support.v7.app.NotificationCompat,
 * gone from 28.0.0); its builder is the real support-v4 NotificationCompat.Builder, which has every
 * setter the app calls.
 */
package android.support.v7.app;

import android.content.Context;

public class NotificationCompat extends android.support.v4.app.NotificationCompat {

    public static class Builder extends android.support.v4.app.NotificationCompat.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}
