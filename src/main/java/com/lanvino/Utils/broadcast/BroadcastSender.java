/*
 * Sends broadcast intents built by IntentBuilder, either through a given Context or through the
 * application instance. Every overload ends in the two-argument sendIntent, which drops any
 * exception from sendBroadcast, so a failed send gives the caller no signal.
 */
package com.lanvino.Utils.broadcast;

import android.content.Context;
import android.net.Uri;

import com.lanvino.Controllers.Application.OneTalkApplication;

public class BroadcastSender {

    public static void sendAction(String action) {
        // Uses the application instance as context, so callers without a Context can still
        // broadcast.
        sendAction(OneTalkApplication.getInstance(), action);
    }

    public static void sendAction(Context context, String action) {
        sendIntent(context, new IntentBuilder(action));
    }

    public static void sendActionWithData(Context context, String action, Uri uri) {
        sendIntent(context, new IntentBuilder(action, uri));
    }

    public static void sendIntent(IntentBuilder intentBuilder) {
        sendIntent(OneTalkApplication.getInstance(), intentBuilder);
    }

    public static void sendIntent(Context context, IntentBuilder intentBuilder) {
        try {
            context.sendBroadcast(intentBuilder.getIntent());
        } catch (Exception ignore) {
        }
    }
}
