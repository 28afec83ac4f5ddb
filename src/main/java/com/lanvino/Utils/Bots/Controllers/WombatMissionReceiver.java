/*
 * Handles a broadcast that names a target app, user and mission counters, holding a partial wake
 * lock while it works. It loads the stored mission list and either updates the latest mission,
 * when that mission's current count is -2, or appends a new mission built from the extras. It then
 * saves the list and passes the mission to the manager for dispatch. The wakeLock field is shared
 * by acquireWakeLock and releaseWakeLock, and each acquire must be paired with a release.
 */
package com.lanvino.Utils.Bots.Controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Utils.Bots.BotManager;
import com.lanvino.Utils.Bots.Managers.WombatMissionManager;
import com.lanvino.Utils.Bots.prompts.wombat.MissionList;
import com.lanvino.Utils.Bots.prompts.wombat.WombatMessage;
import com.lanvino.Utils.Bots.prompts.wombat.WombatMission;

public class WombatMissionReceiver extends BroadcastReceiver {

    /**
     * Created lazily on the first acquire and cleared once it is no longer held, so a later
     * broadcast builds a fresh lock.
     */
    private PowerManager.WakeLock wakeLock = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null) {
            acquireWakeLock();
            // releaseWakeLock sits in the finally block, so it runs after the early return and
            // after any swallowed exception as well as on the normal path.
            try {
                String appPackage = intent.getStringExtra("key_target_app_package");
                String userId = intent.getStringExtra("key_target_user_id");
                String userName = intent.getStringExtra("key_target_user_name");
                int totalTimes = intent.getIntExtra("key_times_total", -1);
                int currentTimes = intent.getIntExtra("key_times_current", -1);
                int fromTime = intent.getIntExtra("key_from_time_in_minute", -1);
                // Each int default is -1, so these checks reject a broadcast that lacks any of
                // those extras; userName is not checked and may be null.
                if (!TextUtils.isEmpty(appPackage)
                        && !TextUtils.isEmpty(userId)
                        && totalTimes != -1
                        && currentTimes != -1
                        && fromTime != -1) {
                    MissionList list = WombatMissionManager.loadMissions();
                    if (list == null) {
                        return;
                    }
                    WombatMission mission = list.getLatest();
                    // Only the newest entry is examined; a current count of -2 on it selects the
                    // update branch, and any other value appends a fresh mission.
                    if (mission.getCurrentTimes() == -2) {
                        // The start message is posted only when the stored start minute is
                        // non-zero; in either case the broadcast's count replaces the -2.
                        if (mission.getFromTimeInMinute() != 0) {
                            BotManager.dispatchBot(WombatMessage.MSG_START_EXECUTING.getTemplate());
                        }
                        mission.setCurrentTimes(currentTimes);
                    } else {
                        // All six broadcast values are copied; the term strings and the success
                        // flag keep their defaults.
                        mission = new WombatMission();
                        mission.setAppPackage(appPackage);
                        mission.setUserId(userId);
                        mission.setUserName(userName);
                        mission.setTotalTimes(totalTimes);
                        mission.setCurrentTimes(currentTimes);
                        mission.setFromTimeInMinute(fromTime);
                        list.add(mission);
                    }
                    // The list is saved before dispatch, so the stored list already holds the
                    // mission being dispatched.
                    WombatMissionManager.saveMissions(list);
                    WombatMissionManager.dispatch(mission);
                }
            } catch (Exception ignore) {
            } finally {
                releaseWakeLock();
            }
        }

    }

    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) OneTalkApplication.getInstance().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WombatMissionReceiver");
        }
        // No timeout is given, so the lock lasts until the matching release in onReceive's finally
        // block.
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            // Wake locks are reference counted by default, so after one release the lock can still
            // be held by another acquire; the reference is dropped only once nothing holds it.
            if (!wakeLock.isHeld()) {
                wakeLock = null;
            }
        }
    }

}
