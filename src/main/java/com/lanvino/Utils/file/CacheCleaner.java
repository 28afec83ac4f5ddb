/*
 * Deletes the local audio files of old messages on a background thread, at most once per day as
 * measured in server-corrected time. The posted task waits until the server time offset is known,
 * checks the last run time stored in preferences, removes files older than the configured number
 * of days, and then stores the new run time. The run time is saved only after removal finishes.
 */
package com.lanvino.Utils.file;

import android.text.TextUtils;

import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Utils.BackgroundHandlerThread;
import com.lanvino.Utils.datetime.DateFormatter;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.Message2;

import java.util.List;

public class CacheCleaner {

    /**
     * Cleanup cache from time to time.
     */
    public synchronized static void scheduleCleanup() {
        BackgroundHandlerThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // A zero offset is taken to mean that the server time is not known yet.
                if (OneTalkServer.getTimeOffset() != 0) {
                    // Converts local time to server time, for example a local time of 10,000 ms
                    // with an offset of 2,000 gives 8,000.
                    long currentTime = System.currentTimeMillis() - OneTalkServer.getTimeOffset();
                    if (isCleanupDue(currentTime)) {
                        removeOldMessages();
                        AppPreferences.getInstance().setAutoClearFileLastCheckedTime(currentTime);
                    }

                    BackgroundHandlerThread.getHandler().removeCallbacks(this);
                } else {
                    // Server time not known yet, retry in a second.
                    BackgroundHandlerThread.getHandler().postDelayed(this, 1000);
                }
            }
        });
    }

    private static boolean isCleanupDue(long currentTime) {
        long lastChecked = AppPreferences.getInstance().getAutoClearFileLastCheckedTime();

        // A stored value of 0 means cleanup has never run, so the first check always cleans. 24 *
        // 3600 * 1000 is 86,400,000 ms, so after a run at time T the next one needs currentTime of
        // at least T + 86,400,000.
        return lastChecked == 0 || (currentTime - lastChecked >= 24 * 3600 * 1000);
    }

    private static void removeOldMessages() {
        List<Message2> msgs = DatabaseHelper.getInstance().getAllMessages();
        if (msgs != null) {
            int daysToClear = AppPreferences.getInstance().getAutoClearFileDaysToClear();
            for (Message2 msg : msgs) {
                long days = DateFormatter.getDaysAgo(msg.getCtime());
                // A setting of Integer.MAX_VALUE turns removal off. Otherwise only messages
                // strictly older than the setting qualify: with 7, an 8-day-old message is cleared
                // and a 7-day-old one is kept.
                if (daysToClear != Integer.MAX_VALUE && days > daysToClear) {
                    String path = msg.getAudioLocal();
                    if (!TextUtils.isEmpty(path)) {
                        FileUtils.deleteFile(path);
                        // Runs only when a local path was present, and writes null for this
                        // message's uuid through updateMessageField after the file is gone.
                        DatabaseHelper.getInstance().updateMessageField(msg.getUuid(), (String) null);
                    }
                }
            }
        }
    }
}
