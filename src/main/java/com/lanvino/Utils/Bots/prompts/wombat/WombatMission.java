/*
 * Stores one mission: target app package, user id and name, total and current counts, a start
 * minute, two term strings and a success flag. Gson maps each field to its snake_case JSON key for
 * persistence, and Parcelable lets a mission travel in intents or bundles; both paths carry all
 * nine fields. matches compares the six fields a broadcast supplies and ignores the terms and the
 * success flag.
 */
package com.lanvino.Utils.Bots.prompts.wombat;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WombatMission implements Parcelable {

    public static final Creator<WombatMission> CREATOR = new Creator<WombatMission>() {

        @Override
        public WombatMission createFromParcel(Parcel in) {
            return new WombatMission(in);
        }

        @Override
        public WombatMission[] newArray(int size) {
            return new WombatMission[size];
        }
    };

    @Expose
    @SerializedName("app_package")
    private String appPackage;

    @Expose
    @SerializedName("user_id")
    private String userId;

    @Expose
    @SerializedName("user_name")
    private String userName;

    @Expose
    @SerializedName("total_times")
    private int totalTimes;

    /**
     * The broadcast receiver treats -2 here as a marker: on the latest mission it overwrites this
     * with the broadcast's count instead of adding a new mission.
     */
    @Expose
    @SerializedName("current_times")
    private int currentTimes;

    /**
     * On a mission whose count is -2, a non-zero value here makes the receiver post the
     * start-executing message before updating it.
     */
    @Expose
    @SerializedName("from_time_in_minute")
    private int fromTimeInMinute;

    @Expose
    @SerializedName("term_intro_index")
    private String termIntroIndex;

    @Expose
    @SerializedName("term_love_index")
    private String termLoveIndex;

    @Expose
    @SerializedName("is_succeed")
    private boolean succeeded;

    /**
     * Used by the receiver together with the setters; Gson can also use this no-argument
     * constructor when deserializing.
     */
    public WombatMission() {
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setTotalTimes(int totalTimes) {
        this.totalTimes = totalTimes;
    }

    public void setCurrentTimes(int currentTimes) {
        this.currentTimes = currentTimes;
    }

    public void setFromTimeInMinute(int fromTimeInMinute) {
        this.fromTimeInMinute = fromTimeInMinute;
    }

    public void setTermIntroIndex(String termIntroIndex) {
        this.termIntroIndex = termIntroIndex;
    }

    public void setTermLoveIndex(String termLoveIndex) {
        this.termLoveIndex = termLoveIndex;
    }

    public void setSucceeded(boolean succeeded) {
        this.succeeded = succeeded;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public int getTotalTimes() {
        return totalTimes;
    }

    public int getCurrentTimes() {
        return currentTimes;
    }

    public int getFromTimeInMinute() {
        return fromTimeInMinute;
    }

    public String getTermIntroIndex() {
        return termIntroIndex;
    }

    public String getTermLoveIndex() {
        return termLoveIndex;
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    /**
     * The argument must be non-null, and each string is compared with equals only when this side
     * is non-null, so two missions that both have a null user name never match. Example: the same
     * package, id, name and totals but current counts 3 and 4 give false.
     */
    public boolean matches(WombatMission mission) {
        return appPackage != null && appPackage.equals(mission.getAppPackage())
                && userId != null && userId.equals(mission.getUserId())
                && userName != null && userName.equals(mission.getUserName())
                && totalTimes == mission.getTotalTimes()
                && currentTimes == mission.getCurrentTimes()
                && fromTimeInMinute == mission.getFromTimeInMinute();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor field by field; a new
        // field has to be added to both at the same position.
        dest.writeString(appPackage);
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeInt(totalTimes);
        dest.writeInt(currentTimes);
        dest.writeInt(fromTimeInMinute);
        dest.writeString(termIntroIndex);
        dest.writeString(termLoveIndex);
        dest.writeByte((byte) (succeeded ? 1 : 0));
    }

    private WombatMission(Parcel in) {
        appPackage = in.readString();
        userId = in.readString();
        userName = in.readString();
        totalTimes = in.readInt();
        currentTimes = in.readInt();
        fromTimeInMinute = in.readInt();
        termIntroIndex = in.readString();
        termLoveIndex = in.readString();
        // Any non-zero byte reads as true.
        succeeded = in.readByte() != 0;
    }
}
