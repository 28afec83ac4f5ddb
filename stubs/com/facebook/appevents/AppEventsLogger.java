/*
 * Stand-in for Facebook's app-event analytics (com.facebook.appevents.AppEventsLogger): no events
 * are sent, so activating it does nothing.
 */
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    /**
     * Does nothing.
     */
    public static void activateApp(Application application) {
    }
}
