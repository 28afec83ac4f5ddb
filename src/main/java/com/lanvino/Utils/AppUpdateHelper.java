/*
 * Decides whether the installed build is current, should be updated or is blocked. checkForUpdate
 * posts to a background handler and fetches remote config, then compares the installed versionCode
 * with the minimum and latest codes kept in AppPreferences, stores the result and calls one
 * UpdateCallback method. The other static methods read or write related AppPreferences entries or
 * open the store page or block screen. scheduleUpdateCheck sets a repeating alarm that broadcasts
 * to AppVersionCheckReceiver.
 */
package com.lanvino.Utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.lanvino.BroadcastReceivers.AppVersionCheckReceiver;
import com.lanvino.Controllers.Activities.BlockActivity;
import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.Utils.remoteconfig.RemoteConfigManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AppUpdateHelper {

    public enum UpdateStatus {
        LATEST,
        BLOCK,
        UPDATE;

        /**
         * valueOf throws for any name that is not a constant, null included, so an unknown stored
         * value falls back to LATEST.
         */
        public static UpdateStatus fromString(String str) {
            try {
                return valueOf(str);
            } catch (Exception ignore) {
            }
            return LATEST;
        }
    }

    public interface UpdateCallback {
        void onLatest();

        void onBlocked();

        void onUpdateAvailable();
    }

    public static void checkForUpdate(UpdateCallback callback) {
        BackgroundHandlerThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The status is resolved only inside onFetchComplete, so the callback depends on
                // the fetch reporting completion.
                RemoteConfigManager.getInstance().fetchRemoteConfig(new RemoteConfigManager.RemoteConfigListener() {
                    @Override
                    public void onFetchComplete() {
                        applyUpdateStatus(callback);
                    }
                });
            }
        });
    }

    private static UpdateStatus resolveUpdateStatus() {
        try {
            // versionCode is an int here and is widened to long to compare with the stored codes.
            long installedVersion = OneTalkApplication.getInstance().getPackageManager().getPackageInfo(OneTalkApplication.getInstance().getPackageName(), 0).versionCode;
            long serverVersion = AppPreferences.getInstance().getAppVersionLatest();
            long serverMinVersion = AppPreferences.getInstance().getAppVersionMin();

            // A zero minimum or latest code is read as not configured, so it neither blocks nor
            // prompts.
            if (serverMinVersion == 0 || serverVersion == 0) {
                return UpdateStatus.LATEST;
            }

            // Example with min 10 and latest 15: 9 gives BLOCK, 10 to 14 give UPDATE, and 15 or
            // more gives LATEST.
            return installedVersion < serverMinVersion ? UpdateStatus.BLOCK :
                    (serverMinVersion <= installedVersion && installedVersion < serverVersion) ? UpdateStatus.UPDATE
                            : UpdateStatus.LATEST;
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        // Reached only when the package lookup fails.
        return UpdateStatus.LATEST;
    }

    private static void applyUpdateStatus(UpdateCallback callback) {
        UpdateStatus status = resolveUpdateStatus();
        // The status is stored before dispatch, so getUpdateStatus already returns it inside the
        // callback, and a null callback still records it.
        AppPreferences.getInstance().setAppVersionStatus(status);
        switch (status) {
            case BLOCK:
                if (callback != null) {
                    callback.onBlocked();
                }
                break;
            case UPDATE:
                if (callback != null) {
                    callback.onUpdateAvailable();
                }
                break;
            case LATEST:
            default:
                if (callback != null) {
                    callback.onLatest();
                }
        }
    }

    public static void openStorePage(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lanvino")));
    }

    public static void showBlockScreen(ServiceBoundActivity activity) {
        try {
            // Exceptions from navigation are printed and not rethrown.
            activity.navigateTo(BlockActivity.class, true);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public static UpdateStatus getUpdateStatus() {
        return AppPreferences.getInstance().getAppVersionStatus();
    }

    public static void setUpdateReminderEnabled(boolean enabled) {
        AppPreferences.getInstance().setAppVersionDetailChecked(enabled);
    }

    public static boolean shouldShowUpdate() {
        return AppPreferences.getInstance().isAppVersionDetailChecked();
    }

    public static String getServerVersion() {
        return AppPreferences.getInstance().getAppVersionDetails();
    }

    public static long getInstalledVersionCode() {
        // Stays -1 when the package lookup throws.
        long version = -1;
        try {
            version = OneTalkApplication.getInstance().getPackageManager().getPackageInfo(OneTalkApplication.getInstance().getPackageName(), 0).versionCode;
        } catch (Exception ignore) {
        }
        return version;
    }

    public static void resetUpdateCheck() {
        AppPreferences.getInstance().saveLastAppVersion();
    }

    public static long getLastCheckTime() {
        return AppPreferences.getInstance().getLastAppVersion();
    }

    public static void scheduleUpdateCheck() {
        Context context = OneTalkApplication.getInstance();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Translate to server time
        long currentTimeMillis = System.currentTimeMillis() - OneTalkServer.getTimeOffset();

        // Set up alarm time at the next hour that is a multiple of three
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(currentTimeMillis);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        // Always moves to the next multiple of three, never the current hour: 14 gives 15, 15
        // gives 18, and 22 gives 24, which the lenient default calendar rolls over to hour 0 of
        // the next day.
        int nextAlarmHour = currentHour + (3 - (currentHour % 3));
        Calendar alarmTime = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE), nextAlarmHour, 0, 0);

        // Setup the pending intent with the alarm time stamp as extra
        Intent intent = new Intent(context, AppVersionCheckReceiver.class);
        // The receiver gets the first alarm time in server time, and FLAG_UPDATE_CURRENT replaces
        // the extra on an existing matching PendingIntent.
        intent.putExtra("key_time", alarmTime.getTimeInMillis());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Finally schedule the job for every three hours
        long delay = alarmTime.getTimeInMillis() - currentTimeMillis;
        // Cancelling first drops any earlier alarm with the same intent. The delay, measured in
        // server time, is added to device time, and 10800 * 1000 ms repeats the alarm every three
        // hours.
        alarmManager.cancel(pendingIntent);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay,
                10800 * 1000, pendingIntent);
    }
}
