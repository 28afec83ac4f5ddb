/*
 * Groups a room's owner with its member list and renders the members as a comma-separated name
 * string. The self checks compare each member's room id with UserProfileStore.getUserId(), and
 * isSelfOnly builds on containsSelf.
 */
package com.lanvino.model;

import android.text.TextUtils;

import com.lanvino.Utils.UserProfileStore;

import java.util.ArrayList;

public class RoomMembers {

    private UserInfo owner;
    private ArrayList<UserInfo> members;

    /**
     * members starts empty and grows only through addMember, which keeps duplicates.
     */
    public RoomMembers(UserInfo owner) {
        members = new ArrayList<>();
        this.owner = owner;
    }

    public void addMember(UserInfo user) {
        members.add(user);
    }

    public String getOwnerName() {
        return owner.getDisplayName();
    }

    public String joinNames() {
        String names = "";
        for (UserInfo member : members) {
            names += member.getDisplayName() + ", ";
        }
        // Each name is followed by ", ", so cutting at the last comma drops the trailing
        // separator: "Ann, Bo, " becomes "Ann, Bo". An empty list skips this and returns the empty
        // string.
        if (!TextUtils.isEmpty(names)) {
            names = names.substring(0, names.lastIndexOf(","));
        }
        return names;
    }

    /**
     * Same join, but skips members whose roomId equals UserProfileStore.getUserId().
     */
    public String joinOtherNames() {
        String names = "";
        for (UserInfo member : members) {
            if(!member.getRoomId().equals(UserProfileStore.getUserId())) {
                names += member.getDisplayName() + ", ";

            }
        }
        if (!TextUtils.isEmpty(names)) {
            names = names.substring(0, names.lastIndexOf(","));
        }
        return names;
    }

    /**
     * Stops at the first member whose room id matches.
     */
    public boolean containsSelf() {
        boolean contains = false;
        for (UserInfo member : members) {
            if(member.getRoomId().equals(UserProfileStore.getUserId())) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * True only when the list holds exactly one member and that member matches UserProfileStore.getUserId().
     */
    public boolean isSelfOnly() {
        return members.size() == 1 && containsSelf();
    }

}
