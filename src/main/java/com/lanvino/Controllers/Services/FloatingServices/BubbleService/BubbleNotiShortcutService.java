/*
 * Sends start and stop requests for the bubble shortcut through this started service. The static
 * helpers put an enabled flag into an Intent extra and start this same service through the
 * application context. On start, onStartCommand puts the service in the foreground with the
 * recent-friends notification. On stop, it removes that notification. In both cases it forwards to
 * BubbleService only when the flag is true.
 */
package com.lanvino.Controllers.Services.FloatingServices.BubbleService;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Utils.NotificationHelper;

public class BubbleNotiShortcutService extends Service {

    private static final String ACTION_START = "action_bubble_noti_shortcut_start";

    private static final String ACTION_STOP = "action_bubble_noti_shortcut_stop";

    private static final String EXTRA_IS_ENABLED = "is_enabled";

    public static void startShortcut(boolean isEnabled) {
        Bundle data = new Bundle();
        data.putBoolean(EXTRA_IS_ENABLED, isEnabled);
        sendAction(ACTION_START, data);
    }

    public static void stopShortcut(boolean isEnabled) {
        Bundle data = new Bundle();
        data.putBoolean(EXTRA_IS_ENABLED, isEnabled);
        sendAction(ACTION_STOP, data);
    }

    /**
     * Any exception from building or starting the intent is swallowed, so callers get no sign that
     * the request did not reach the service.
     */
    private static void sendAction(String action, Bundle data) {
        try {
            Context context = OneTalkApplication.getInstance();
            Intent intent = new Intent(context, BubbleNotiShortcutService.class);
            intent.setAction(action);
            intent.putExtras(data);
            context.startService(intent);
        } catch (Exception ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        switch (intent.getAction()) {
            case ACTION_START:
                // A missing extra reads as true, so an intent without it still starts
                // BubbleService.
                boolean isEnabled = intent.getBooleanExtra(EXTRA_IS_ENABLED, true);
                // The notification stays up under id 205 until the stop action calls
                // stopForeground(true).
                startForeground(205, NotificationHelper.buildRecentFriendsNotification());

                if (isEnabled) {
                    BubbleService.startBubbleService();
                }
                break;

            case ACTION_STOP:
                // Reuses the variable declared in the start case, because all cases of the switch
                // share one scope.
                isEnabled = intent.getBooleanExtra(EXTRA_IS_ENABLED, true);
                stopForeground(true); // clear notification
                if (isEnabled) {
                    BubbleService.stopBubbleService();
                }
                break;
        }

        // not get intent for next time
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
