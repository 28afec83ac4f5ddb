/*
 * Reports whether a running process has exactly this app's package name, using an ActivityManager
 * fetched from the application context when the lazily created singleton is first built.
 */
package com.lanvino.Utils;

import android.app.ActivityManager;
import android.content.Context;

import com.lanvino.Controllers.Application.OneTalkApplication;

import java.util.List;

public class AppProcessChecker {
    private static AppProcessChecker instance;
    private static ActivityManager activityManager;

    public static synchronized AppProcessChecker getInstance() {
        if (instance == null) {
            instance = new AppProcessChecker();
        }
        return instance;
    }

    private AppProcessChecker() {
        activityManager = (ActivityManager) OneTalkApplication.getInstance().
                getSystemService(Context.ACTIVITY_SERVICE);
    }

    public boolean isAppRunning() {
        // A null list from the system counts as not running, and only an exact name match counts,
        // so a process whose name adds a suffix after the package name does not.
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        if (procInfos != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                if (processInfo.processName.equals(OneTalkApplication.getInstance().getPackageName())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
