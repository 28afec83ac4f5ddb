/*
 * Stands in for the v7 NotificationCompat of appcompat-v7 (gone from 28.0.0) under the short names
 * the app calls it by; its builder hands each call on to the real support-v4 NotificationCompat.Builder.
 */
package android.support.v7.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

public class x {

    /**
     * NotificationCompat.Builder under the one-letter setter names used by NotificationHelper.
     */
    public static class b_2 extends NotificationCompat.Builder {

        public b_2(Context context) {
            super(context);
        }

        /** setSmallIcon */
        public b_2 a(int icon) { setSmallIcon(icon); return this; }

        /** setContentTitle */
        public b_2 a(CharSequence title) { setContentTitle(title); return this; }

        /** setContentText */
        public b_2 b(CharSequence text) { setContentText(text); return this; }

        /** setTicker */
        public b_2 c(CharSequence ticker) { setTicker(ticker); return this; }

        /** setContentIntent */
        public b_2 a(PendingIntent intent) { setContentIntent(intent); return this; }

        /** setAutoCancel */
        public b_2 b(boolean autoCancel) { setAutoCancel(autoCancel); return this; }

        /** setColor */
        public b_2 d(int argb) { setColor(argb); return this; }

        /** setSound */
        public b_2 a(Uri sound) { setSound(sound); return this; }

        /** setDefaults */
        public b_2 b(int defaults) { setDefaults(defaults); return this; }

        /** setPriority */
        public b_2 c(int priority) { setPriority(priority); return this; }

        /** setLargeIcon */
        public b_2 a(Bitmap icon) { setLargeIcon(icon); return this; }

        /** setContent */
        public b_2 a(RemoteViews views) { setContent(views); return this; }

        /** setCustomBigContentView */
        public b_2 b(RemoteViews views) { setCustomBigContentView(views); return this; }

        /** build */
        public Notification a() { return build(); }
    }
}
