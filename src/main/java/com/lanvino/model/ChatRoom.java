/*
 * Holds one chat's id, name, photo, timestamps and read state, filled by Gson from JSON or through
 * setters, and passed between Android components as a Parcelable. The parcel constructor reads
 * fields in the same order writeToParcel writes them, and GroupRoom extends both with its own
 * fields appended. getDisplayName and getLabel derive user-facing strings from roomId with help
 * from BotManager and RoomUtils.
 */
package com.lanvino.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanvino.Utils.ImAppHelper;
import com.lanvino.Utils.Bots.BotManager;
import com.lanvino.Utils.RoomUtils;
import com.lanvino.db.columns.BubbleColumns;

/** Storing single chat's info. */
public class ChatRoom implements Parcelable, Labeled {

    /**
     * Gson fills this from "room_id", or from "user_id" when that key appears instead, so JSON
     * keyed by either name lands here.
     */
    @SerializedName(value = "room_id", alternate = {"user_id"})
    @Expose
    protected String roomId;

    /**
     * Likewise accepts either "name" or "nickname" from JSON.
     */
    @SerializedName(value = "name", alternate = {"nickname"})
    @Expose
    protected String name;

    @SerializedName("photo")
    @Expose
    protected String photo;

    @SerializedName("ctime")
    @Expose
    protected Long createdTime;

    @SerializedName("utime")
    @Expose
    protected Long updatedTime;

    /**
     * lastRead, count and status carry no Gson annotations; in this code they are set through
     * setters, GroupRoom's constructor or a parcel.
     */
    protected Long lastRead;

    protected Integer count;

    /**
     * Parcelled by its enum name and restored through BubbleStatus.fromName; a null status is
     * written as a null string.
     */
    protected BubbleColumns.BubbleStatus status;

    public ChatRoom() {
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getPhoto() {
        return photo;
    }

    /**
     * Takes a primitive that is boxed into the Long field; the getter still returns null if this
     * was never called.
     */
    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public Long getUpdatedTime() {
        return updatedTime;
    }

    public void setLastRead(Long lastRead) {
        this.lastRead = lastRead;
    }

    public Long getLastRead() {
        return lastRead;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Integer getCount() {
        return count;
    }

    public String getDisplayName() {
        // Returns an empty string when roomId is null or empty; otherwise the name, passed through
        // BotManager.pickLocalizedText when BotManager.isTaskFinished(this) or
        // BotManager.isOtterBot(roomId) is true, else the raw name.
        return !TextUtils.isEmpty(roomId) ?
                (BotManager.isTaskFinished(this) || BotManager.isOtterBot(roomId)) ?
                    BotManager.pickLocalizedText(name) : name : "";
    }

    public void setStatus(BubbleColumns.BubbleStatus status) {
        this.status = status;
    }

    // Channel type. Returns OneTalk by default.
    public ImAppHelper.ImApp getChannelType() {
        // Subclasses may override this; getLabel uses the result to choose the package-name
        // prefix.
        return ImAppHelper.ImApp.ONETALK;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor must read in this order, and GroupRoom appends its fields after
        // these. createdTime, updatedTime, lastRead and count are written as values, so any of
        // them may be null.
        dest.writeString(roomId);
        dest.writeString(name);
        dest.writeString(photo);
        dest.writeValue(createdTime);
        dest.writeValue(updatedTime);
        dest.writeValue(lastRead);
        dest.writeValue(count);
        dest.writeString(status != null ? status.name() : null);
    }

    /**
     * Used by CREATOR and by GroupRoom's parcel constructor, which goes on reading its own fields
     * after these eight values.
     */
    protected ChatRoom(Parcel src) {
        roomId = src.readString();
        name = src.readString();
        photo = src.readString();
        createdTime = (Long) src.readValue(Long.class.getClassLoader());
        updatedTime = (Long) src.readValue(Long.class.getClassLoader());
        lastRead = (Long) src.readValue(Long.class.getClassLoader());
        count = (Integer) src.readValue(Integer.class.getClassLoader());
        status = BubbleColumns.BubbleStatus.fromName(src.readString());
    }

    @Override
    public String getLabel() {
        // Joins the channel's package name and RoomUtils' display name for roomId with a comma, so
        // a package name p and display name d give "p,d".
        return getChannelType().getPackageName() + ',' + RoomUtils.getRoomDisplayName(getRoomId());
    }

    /**
     * Creates only base ChatRoom instances; GroupRoom has its own CREATOR for its longer parcel
     * layout.
     */
    public static final Creator<ChatRoom> CREATOR = new Creator<ChatRoom>() {
        @Override
        public ChatRoom createFromParcel(Parcel source) {
            return new ChatRoom(source);
        }

        @Override
        public ChatRoom[] newArray(int size) {
            return new ChatRoom[size];
        }
    };
}
