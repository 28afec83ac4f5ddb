/*
 * Extends ChatRoom with a group's creator and member lists, serving both as a Gson payload and as
 * a Parcelable. The create factories fill only name, photo and members, the public constructor
 * fills the stored room fields and creator, and the parcel form appends the four group fields
 * after ChatRoom's.
 */
package com.lanvino.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GroupRoom extends ChatRoom implements Parcelable {

    /**
     * The creator of the group.
     */
    @SerializedName("creator")
    @Expose
    private String creator;

    /**
     * The member ids of the group.
     */
    @SerializedName("members")
    @Expose
    private List<String> members;

    /**
     * The members to add to the group.
     */
    @SerializedName("add_members")
    @Expose
    private List<Member> addMembers;

    /**
     * Ids of members to remove, under the key "remove_members"; nothing in this class sets it, so
     * outside Gson or a parcel it stays null.
     */
    @SerializedName("remove_members")
    @Expose
    private List<String> removeMembers;

    public static GroupRoom create(String name, String photo, List<String> members) {
        return new GroupRoom(name, photo, members);
    }

    public static GroupRoom create(String name, String photo) {
        return new GroupRoom(name, photo, null);
    }

    /**
     * With only members given, name and photo stay null.
     */
    public static GroupRoom create(List<String> members) {
        return new GroupRoom(null, null, members);
    }

    private GroupRoom(String name, String profileUrl, List<String> members) {
        this.name = name;
        this.photo = profileUrl;
        this.members = members;
    }

    /**
     * Takes primitives, so every timestamp and the count get a value; members and the add and
     * remove lists stay null here.
     */
    public GroupRoom(String roomId, String creator, String name, String photo, long createdTime,
                     long updatedTime, long lastRead, int count) {
        this.roomId = roomId;
        this.creator = creator;
        this.name = name;
        this.photo = photo;
        this.createdTime = createdTime;
        this.updatedTime = updatedTime;
        this.lastRead = lastRead;
        this.count = count;
    }

    public String getCreator() {
        return creator;
    }

    public List<Member> getAddMembers() {
        return addMembers;
    }

    public List<String> getRemoveMembers() {
        return removeMembers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's fields go first because ChatRoom's parcel constructor reads them before
        // this class reads its own.
        super.writeToParcel(dest, flags);
        dest.writeString(creator);
        dest.writeStringList(members);
        dest.writeList(addMembers);
        dest.writeStringList(removeMembers);
    }

    private GroupRoom(Parcel src) {
        super(src);
        // The lists are created before reading because readStringList and readList fill an
        // existing list, so all three are non-null after unparcelling.
        members = new ArrayList<>();
        addMembers = new ArrayList<>();
        removeMembers = new ArrayList<>();
        creator = src.readString();
        src.readStringList(members);
        // The raw List cast lets readList fill a List of Member; Member is Serializable, so each
        // element is written serialized and restored with Member's class loader.
        src.readList((List) addMembers, Member.class.getClassLoader());
        src.readStringList(removeMembers);
    }

    public static final Creator<GroupRoom> CREATOR = new Creator<GroupRoom>() {
        @Override
        public GroupRoom createFromParcel(Parcel source) {
            return new GroupRoom(source);
        }

        @Override
        public GroupRoom[] newArray(int size) {
            return new GroupRoom[size];
        }
    };
}
