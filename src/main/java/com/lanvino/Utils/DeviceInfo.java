package com.lanvino.Utils;

import android.os.Build;

/**
 * Facts about the device the app runs on.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    /** The maker's name as the system reports it. */
    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }
}
