package com.lanvino.Utils.Report;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Utils.BackgroundHandlerThread;
import com.lanvino.Utils.UserProfileStore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Records, once a day, that the registered user used the app. The record is kept locally, in
 * the preferences file {@link #PREFS}: the last reported day and the number of days reported.
 */
public class UsageReporter {

    static final String PREFS = "usage_reporter";
    static final String KEY_LAST_DAY = "last_day";
    static final String KEY_DAY_COUNT = "day_count";

    private static UsageReporter instance;

    private final SharedPreferences prefs;

    private final Runnable dailyTask = new Runnable() {
        @Override
        public void run() {
            reportUsage(false);
            scheduleDailyAlarm();
        }
    };

    /** Reading the preferences is the setup StartActivity keeps off the main thread. */
    private UsageReporter() {
        prefs = OneTalkApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        reportUsage(false);
    }

    public static synchronized UsageReporter getInstance() {
        if (instance == null) {
            instance = new UsageReporter();
        }
        return instance;
    }

    /**
     * Records today's use unless today is already recorded; force records it again. Nothing is
     * recorded before the user is registered.
     */
    public synchronized void reportUsage(boolean force) {
        if (!UserProfileStore.hasUserId()) {
            return;
        }
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        if (!force && today.equals(prefs.getString(KEY_LAST_DAY, null))) {
            return;
        }
        prefs.edit().putString(KEY_LAST_DAY, today)
                .putInt(KEY_DAY_COUNT, prefs.getInt(KEY_DAY_COUNT, 0) + 1).apply();
    }

    /** Runs the daily report at the next midnight, then every midnight while the process lives. */
    public void scheduleDailyAlarm() {
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DATE, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        Handler handler = BackgroundHandlerThread.getHandler();
        handler.removeCallbacks(dailyTask);
        handler.postDelayed(dailyTask, midnight.getTimeInMillis() - System.currentTimeMillis());
    }
}
