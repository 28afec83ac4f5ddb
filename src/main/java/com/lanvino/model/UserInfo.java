/*
 * Extends ChatRoom with per-user data: device, account and push details, a friend list, plugin
 * attributes and local notification, privacy and visibility settings. Gson maps the annotated
 * fields by their serialized names, three static factories fill the subsets needed for device,
 * linked and account users, and the attribute accessors read and write through a PluginInfo.
 * Parcelling writes the ChatRoom fields first and then these, and CREATOR rebuilds a user by
 * reading them back in that order.
 */
package com.lanvino.model;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanvino.Utils.Gson.GsonHelper;

import java.util.List;

public class UserInfo extends ChatRoom{

    @Expose
    @SerializedName("device_type")
    private String deviceType;
    @Expose
    @SerializedName("device_id")
    private String deviceId;
    @Expose
    @SerializedName("country")
    private String country;
    @Expose
    @SerializedName("account")
    private String account;
    @Expose
    @SerializedName("link_id")
    private String linkId;
    @Expose
    @SerializedName("fcm_token")
    private String fcmToken;
    @Expose
    @SerializedName("token")
    private String token;
    /**
     * Named status2 here but mapped to the JSON key status; getStatus and setStatus read and write
     * it.
     */
    @Expose
    @SerializedName("status")
    private Integer status2;
    @Expose
    @SerializedName("friends")
    private List<String> friends;
    @Expose
    @SerializedName("attributes")
    private PluginInfo attributes;

    private Integer unreadCount;
    @Expose
    @SerializedName("relation_time")
    private Long relationTime;
    private Integer notifyLevel;
    private Integer privacyLevel;
    private Integer visibility;

    public UserInfo() {
    }

    /**
     * Fills the fields a device registration needs. deviceType is always "android", and the token
     * argument is stored in account, leaving the token field null.
     */
    public static UserInfo createDeviceUser(String deviceId, String nickname, String country, String photo, String token, String linkId, List<String> friends, String fcmToken) {
        UserInfo user = new UserInfo();
        user.deviceType = "android";
        user.deviceId = deviceId;
        user.name = nickname;
        user.country = country;
        user.photo = photo;
        user.account = token;
        user.linkId = linkId;
        user.friends = friends;
        user.fcmToken = fcmToken;
        return user;
    }

    /**
     * The externalEmail argument becomes the inherited roomId; every other field stays unset.
     */
    public static UserInfo createLinkedUser(String deviceId, String externalEmail) {
        UserInfo user = new UserInfo();
        user.deviceId = deviceId;
        user.roomId = externalEmail;
        return user;
    }

    /**
     * Sets only name, photo and fcmToken.
     */
    public static UserInfo createAccountUser(String nickname, String image, String fcmToken) {
        UserInfo user = new UserInfo();
        user.name = nickname;
        user.photo = image;
        user.fcmToken = fcmToken;
        return user;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getCountry() {
        return country;
    }

    public String getAccount() {
        return account;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public String getToken() {
        return token;
    }

    public Integer getStatus() {
        return status2;
    }

    public Long getRelationTime() {
        return relationTime;
    }

    public PluginInfo getAttributes() {
        return attributes;
    }

    /**
     * Serialises attributes to JSON through GsonHelper, or returns null when there are none.
     */
    public String getAttributesJson() {
        return attributes != null ? GsonHelper.toJson(attributes) : null;
    }

    /**
     * This accessor and the time accessor below read PluginInfo's introduction and minAndroid
     * values, and both give null when attributes is null.
     */
    public String getAttributesName() {
        return attributes != null ? attributes.getIntroduction() : null;
    }

    public Long getAttributesTime() {
        return attributes != null ? attributes.getMinAndroid() : null;
    }

    public Integer getNotifyLevel() {
        return notifyLevel;
    }

    public Integer getPrivacyLevel() {
        return privacyLevel;
    }

    public Integer getVisibility() {
        return visibility;
    }

    public Integer getUnreadCount() {
        return unreadCount;
    }

    public void setStatus(int status) {
        this.status2 = status;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    /** Sets the attributes' time, creating empty attributes when there are none. */
    public void setAttributesTime(Long time) {
        if (attributes == null) {
            attributes = new PluginInfo();
        }
        attributes.setMinAndroid(time);
    }

    /**
     * Stores the number as its decimal string, so 42 becomes "42".
     */
    public void setLinkId(int linkId) {
        this.linkId = String.valueOf(linkId);
    }

    public void setAttributes(PluginInfo attributes) {
        this.attributes = attributes;
    }

    public void setRelationTime(long relationTime) {
        this.relationTime = relationTime;
    }

    public void setNotifyLevel(int level) {
        this.notifyLevel = level;
    }

    /**
     * Maps true to level 1 and false to level 0, replacing any other level set through
     * setNotifyLevel; setPrivacyOn does the same for privacyLevel.
     */
    public void setNotifyOn(boolean on) {
        this.notifyLevel = on ?  1 : 0;
    }

    public void setPrivacyLevel(int level) {
        this.privacyLevel = level;
    }

    public void setPrivacyOn(boolean on) {
        this.privacyLevel = on ? 1 : 0;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * Works on the raw text, not on parsed JSON: every occurrence of "name" becomes "nickname" and
     * every "room_id" becomes "user_id", whether it sits in a key or in a value. The name
     * replacement runs first.
     */
    public static String normalizeKeys(String responseJson) {
        return responseJson.replace("name", "nickname").replace("room_id", "user_id");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parent fields go first and must be read first by the Parcel constructor. status2,
     * relationTime, notifyLevel, privacyLevel and visibility are written as values, so each may
     * be null. unreadCount is not parcelled and comes back null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.deviceType);
        dest.writeString(this.deviceId);
        dest.writeString(this.country);
        dest.writeString(this.account);
        dest.writeString(this.linkId);
        dest.writeString(this.fcmToken);
        dest.writeString(this.token);
        dest.writeValue(this.status2);
        dest.writeParcelable(this.attributes, flags);
        dest.writeValue(this.relationTime);
        dest.writeValue(this.notifyLevel);
        dest.writeValue(this.privacyLevel);
        dest.writeValue(this.visibility);
    }

    /**
     * Must call super(in) first because writeToParcel wrote the ChatRoom fields before these. The
     * readValue calls return boxed values or null, matching the writeValue calls.
     */
    private UserInfo(Parcel in) {
        super(in);
        this.deviceType = in.readString();
        this.deviceId = in.readString();
        this.country = in.readString();
        this.account = in.readString();
        this.linkId = in.readString();
        this.fcmToken = in.readString();
        this.token = in.readString();
        this.status2 = (Integer) in.readValue(Integer.class.getClassLoader());
        // Uses PluginInfo's class loader so the nested Parcelable's class can be found.
        this.attributes = in.readParcelable(PluginInfo.class.getClassLoader());
        this.relationTime = (Long) in.readValue(Long.class.getClassLoader());
        this.notifyLevel = (Integer) in.readValue(Integer.class.getClassLoader());
        this.privacyLevel = (Integer) in.readValue(Integer.class.getClassLoader());
        this.visibility = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Android calls createFromParcel to rebuild a UserInfo and newArray to size typed arrays.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

}
