/*
 * Looks up details of an installed package by name through the context's PackageManager, with no
 * extra query flags. Each lookup catches NameNotFoundException and returns a fallback instead of
 * throwing: null for the version name, "(unknown)" for the label, 0 for the uid.
 */
package com.lanvino.Utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfoUtils {

    public static String getVersionName(Context context, String packageName){
        // Stays null if the package isn't installed, so callers must null-check the result.
        String version = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            version = packageInfo.versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {}

        return version;
    }

    public static String getAppLabel(Context context, String packageName){
        String label = "(unknown)";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            label = (String)packageManager.getApplicationLabel(info);
        } catch (final PackageManager.NameNotFoundException e) {}

        return label;
    }

    public static int getAppUid(Context context, String packageName){
        // A missing package leaves 0 as the result.
        int uid = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            uid = info.uid;
        } catch (final PackageManager.NameNotFoundException e) {}

        return uid;
    }
}
