/*
 * Identifies the device maker from the reported manufacturer string and opens a maker-specific
 * permission screen. getManufacturer does a case-insensitive substring lookup over
 * DeviceManufacturer. isOppoDevice and isXiaomi use exact, case-sensitive equality, so the two can
 * disagree: a reported "oppo" gives OPPO from getManufacturer but false from isOppoDevice. Only
 * the OPPO entry carries a settings target; the others hold null.
 */
package com.lanvino.Utils;

import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;

import com.lanvino.Controllers.Application.OneTalkApplication;

import java.util.Locale;

public class ManufacturerHelper {
    /**
     * Package and activity of a maker's permission editor, used to build an explicit component.
     */
    private enum PermissionSettingsTarget {
        OPPO("com.color.safecenter", "com.color.safecenter.permission.PermissionManagerActivity"),
        XIAOMI("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");

        private final String packageName;
        private final String activityName;

        PermissionSettingsTarget(String packageName, String activityName) {
            this.packageName = packageName;
            this.activityName = activityName;
        }
    }

    /**
     * Display names are matched against the reported manufacturer. NOT_DEFINE comes first and is
     * also the result when nothing matches.
     */
    public enum DeviceManufacturer {
        NOT_DEFINE("not_define", null),
        OPPO("OPPO", PermissionSettingsTarget.OPPO),
        XIAOMI("Xiaomi", null),
        LENOVO("LENOVO", null),
        HUAWEI("Huawei", null);

        private final String displayName;
        private final PermissionSettingsTarget permissionSettings;

        DeviceManufacturer(String displayName, PermissionSettingsTarget permissionSettings) {
            this.displayName = displayName;
            this.permissionSettings = permissionSettings;
        }
    }

    public static boolean isXiaomiDevice() {
        return isXiaomi();
    }

    /**
     * Substring match in declaration order, first hit wins. The lower-cased display name must
     * contain the lower-cased reported value, e.g. reported "OPPO" or "oppo" matches OPPO. A null
     * value throws inside the loop, which is caught, so the result is NOT_DEFINE.
     */
    public static DeviceManufacturer getManufacturer() {
        String systemManufacturer = DeviceInfo.getDeviceManufacturer();

        try {
            for (DeviceManufacturer dm : DeviceManufacturer.values()) {
                if (dm.displayName.toLowerCase(Locale.ENGLISH).contains(systemManufacturer.toLowerCase(Locale.ENGLISH))) {
                    return dm;
                }
            }
        } catch (Exception ignored) {
        }

        return DeviceManufacturer.NOT_DEFINE;
    }

    public static boolean isOppoDevice() {
        String manufacturer = DeviceInfo.getDeviceManufacturer();

        // isEmpty guards against null, then the value must equal "OPPO" exactly.
        return !TextUtils.isEmpty(manufacturer) && manufacturer.equals(DeviceManufacturer.OPPO.displayName);
    }

    public static boolean isXiaomi() {
        String manufacturer = DeviceInfo.getDeviceManufacturer();

        return !TextUtils.isEmpty(manufacturer) && manufacturer.equals(DeviceManufacturer.XIAOMI.displayName);
    }

    public static void openPermissionSettings() {
        Intent intent = new Intent();
        // The activity is started from the application context rather than an activity, so the
        // new-task flag is required.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("packageName", "com.lanvino");

        // Always targets the OPPO component, whatever the device. Nothing here catches a failure
        // to start it, so the caller sees that failure.
        intent.setComponent(
                new ComponentName(
                        DeviceManufacturer.OPPO.permissionSettings.packageName,
                        DeviceManufacturer.OPPO.permissionSettings.activityName
                )
        );
        OneTalkApplication.getInstance().startActivity(intent);
    }
}
