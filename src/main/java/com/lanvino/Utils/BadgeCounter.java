/*
 * Sends a badge-count broadcast that names this app's package and StartActivity as the launcher
 * class, so a launcher that handles that action can show the count on the app icon.
 */
package com.lanvino.Utils;

import android.content.Context;

import com.lanvino.Controllers.Activities.StartActivity;
import com.lanvino.Utils.broadcast.BroadcastSender;
import com.lanvino.Utils.broadcast.IntentBuilder;

public class BadgeCounter {

    public static void broadcastBadgeCount(Context context, int badgeCount) {
        String launcherClassName = StartActivity.class.getCanonicalName();
        IntentBuilder intentBuilder = new IntentBuilder("android.intent.action.BADGE_COUNT_UPDATE")
                .putInt("badge_count", badgeCount)
                .putString("badge_count_package_name", context.getPackageName())
                .putString("badge_count_class_name", launcherClassName);
        BroadcastSender.sendIntent(context, intentBuilder);
    }
}
