/*
 * Stores the signed-in user's profile in app preferences and reads single fields back. saveProfile
 * copies each field of a UserInfo but skips empty or null values. A partial object therefore
 * updates only what it carries and leaves earlier values stored. The single setters pass on
 * whatever they are given. The user id is taken from the UserInfo's room id.
 */
package com.lanvino.Utils;

import android.text.TextUtils;

import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.model.UserInfo;

public class UserProfileStore {

    public static void saveProfile(UserInfo userInfo){
        // A null UserInfo changes nothing.
        if(userInfo != null) {
            String param_deviceType = userInfo.getDeviceType();
            String param_deviceId = userInfo.getDeviceId();
            String param_country = userInfo.getCountry();
            String param_account = userInfo.getAccount();
            String param_fcmToken = userInfo.getFcmToken();
            String param_token = userInfo.getToken();
            String param_userId = userInfo.getRoomId();
            String param_nickname = userInfo.getName();
            String param_photo = userInfo.getPhoto();
            // Both times become text here, so they pass the same emptiness check as the other
            // fields.
            String param_ctime = String.valueOf(userInfo.getCreatedTime());
            String param_utime = String.valueOf(userInfo.getUpdatedTime());

            // Each field is written only when it is non-empty. For example, a UserInfo with only a
            // token set updates the token and leaves the stored device id, account and the rest as
            // they were.
            if(!TextUtils.isEmpty(param_deviceType)){
                AppPreferences.getInstance().setMyProfileDeviceType(param_deviceType);
            }

            if(!TextUtils.isEmpty(param_deviceId)){
                AppPreferences.getInstance().setMyProfileDeviceId(param_deviceId);
            }

            if(!TextUtils.isEmpty(param_country)){
                AppPreferences.getInstance().setMyProfileCountry(param_country);
            }

            if(!TextUtils.isEmpty(param_account)){
                AppPreferences.getInstance().setMyProfileAccount(param_account);
            }

            if(!TextUtils.isEmpty(param_fcmToken)){
                AppPreferences.getInstance().setMyProfileFcmToken(param_fcmToken);
            }

            if(!TextUtils.isEmpty(param_token)){
                AppPreferences.getInstance().setMyProfileToken(param_token);
            }

            if(!TextUtils.isEmpty(param_userId)){
                AppPreferences.getInstance().setMyProfileUserId(param_userId);
            }

            if(!TextUtils.isEmpty(param_nickname)){
                AppPreferences.getInstance().setMyProfileNickname(param_nickname);
            }

            if(!TextUtils.isEmpty(param_photo)){
                AppPreferences.getInstance().setMyProfilePhoto(param_photo);
            }

            if(!TextUtils.isEmpty(param_ctime)){
                AppPreferences.getInstance().setMyProfileCtime(param_ctime);
            }

            if(!TextUtils.isEmpty(param_utime)){
                AppPreferences.getInstance().setMyProfileUtime(param_utime);
            }
        }
    }

    public static String getDeviceId() {
        return AppPreferences.getInstance().getMyProfileDeviceId();
    }

    public static String getCountry() {
        return AppPreferences.getInstance().getMyProfileCountry();
    }

    public static void setAccount(String account) {
        // Passes the value on without any check, unlike saveProfile, which skips empty values.
        AppPreferences.getInstance().setMyProfileAccount(account);
    }

    public static String getAccount() {
        return AppPreferences.getInstance().getMyProfileAccount();
    }

    public static void setFcmToken(String fcmToken) {
        // Passes the value on without any check, as setAccount does.
        AppPreferences.getInstance().setMyProfileFcmToken(fcmToken);
    }

    public static String getFcmToken() {
        return AppPreferences.getInstance().getMyProfileFcmToken();
    }

    public static String getToken() {
        return AppPreferences.getInstance().getMyProfileToken();
    }

    public static String getUserId() {
        return AppPreferences.getInstance().getMyProfileUserId();
    }

    public static String getNickname() {
        return AppPreferences.getInstance().getMyProfileNickname();
    }

    public static String getPhoto() {
        return AppPreferences.getInstance().getMyProfilePhoto();
    }

    public static boolean hasUserId() {
        // True when the stored user id is neither null nor empty.
        return !TextUtils.isEmpty(getUserId());
    }

    public static boolean hasUserAvatar() {
        // Answers from the stored account value, not from the photo.
        return !TextUtils.isEmpty(getAccount());
    }
}
