/*
 * When a broadcast carries a "key_time" extra, asks AppUpdateHelper whether this app version is
 * still allowed, holding a partial wake lock from before the check until checkForUpdate returns.
 * Only the blocked outcome acts: with the app in the background the whole process is killed, while
 * in the foreground the block screen is shown on the current activity.
 */
package com.lanvino.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Utils.AppUpdateHelper;

import java.util.GregorianCalendar;

public class AppVersionCheckReceiver extends BroadcastReceiver {

    /**
     * Created on first acquire and cleared only once it is no longer held, so a later broadcast
     * builds a fresh lock.
     */
    private PowerManager.WakeLock wakeLock = null;

    @Override
    public void onReceive(Context context, final Intent intent) {
        if (intent == null) {
            return;
        }
        acquireWakeLock();
        try {
            // -1 marks a missing extra; then no check runs, though the wake lock is still taken
            // and released.
            long milliseconds = intent.getLongExtra("key_time", -1L);
            if (milliseconds != -1) {
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTimeInMillis(milliseconds);
                AppUpdateHelper.checkForUpdate(new AppUpdateHelper.UpdateCallback() {
                    @Override
                    public void onLatest() {
                    }

                    @Override
                    public void onBlocked() {
                        // In the background the process is killed. Otherwise the block screen
                        // is shown on the current activity, which must be a ServiceBoundActivity.
                        if (!OneTalkApplication.isInForeground()) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        } else {
                            AppUpdateHelper.showBlockScreen((ServiceBoundActivity) OneTalkApplication.getCurrentActivity());
                        }
                    }

                    @Override
                    public void onUpdateAvailable() {
                    }
                });
            }
        } catch (Exception e) {
        }
        // Sits outside the try, so the lock is released whether the check returned normally or
        // threw an Exception that the empty catch swallowed.
        releaseWakeLock();
    }

    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) OneTalkApplication.getInstance().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AppVersionCheckReceiver");
        }
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            // Wake locks are reference counted by default, so release drops the hold only once
            // each acquire has been matched.
            if (!wakeLock.isHeld()) {
                wakeLock = null;
            }
        }
    }
}
