/*
 * Checks and requests Android runtime permissions through the support library's ActivityCompat,
 * with the AppPermission enum mapping app choices to manifest permission strings.
 * requestMissingPermissions narrows the given permissions to those not yet granted and asks for
 * them in one request, so the activity gets them in a single result callback. The overlay and
 * write-settings checks read stored preference flags rather than asking the system.
 */
package com.lanvino.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.lanvino.Utils.preferences.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    public enum AppPermission{
        CAMERA(Manifest.permission.CAMERA),
        GET_ACCOUNTS(Manifest.permission.GET_ACCOUNTS),
        RECORD_AUDIO(Manifest.permission.RECORD_AUDIO),
        RECEIVE_SMS(Manifest.permission.RECEIVE_SMS),
        READ_EXTERNAL_STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE),
        WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        private String permissionName;

        AppPermission(String permissionName) {
            this.permissionName = permissionName;
        }
    }

    private static final String[] specialPermissions = new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.WRITE_SETTINGS};

    public static void requestMissingPermissions(Activity activity, AppPermission... permissionList){

        // Keeps argument order; a permission passed twice is added twice.
        List<String> permissionNeeded = new ArrayList<>();
        for(AppPermission permission : permissionList){
            if(!hasPermission(activity, permission)){
                permissionNeeded.add(permission.permissionName);
            }
        }

        // No request is made when all are granted or none were passed.
        if(!permissionNeeded.isEmpty()){
            requestPermissionsFor(activity, permissionNeeded.toArray(new String[0]));
        }
    }

    public static boolean hasAllPermissions(Activity activity, AppPermission... permissionList){
        // Starts true so an empty argument list counts as all granted; the loop stops at the first
        // missing one.
        boolean allPermissionGranted = true;

        for(AppPermission permission : permissionList){
            if(!hasPermission(activity, permission)){
                allPermissionGranted = false;
                break;
            }
        }

        return allPermissionGranted;
    }

    public static boolean hasPermission(Activity activity, AppPermission permission){
        return android.support.v4.app.ActivityCompat.checkSelfPermission(activity, permission.permissionName) == PackageManager.PERMISSION_GRANTED;
    }



    private static void requestPermissionsFor(Activity activity, String[] permissions){
        // Request code 3 is what onRequestPermissionsResult receives for this request.
        android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions, 3);
    }

    public static boolean isOverlayPermitted(){
        return AppPreferences.getInstance().isPermissionAtBeginning();
    }

    public static boolean isWriteSettingsPermitted(){
        return AppPreferences.getInstance().isPermissionWithDialog();
    }
}
