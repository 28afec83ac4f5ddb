/*
 * Carries one sync response parsed by Gson: a timestamp, user records, friend and block additions,
 * rooms and remote term configuration, each exposed through a getter. findUser resolves a room id
 * to a UserInfo by checking, in order, the current user's stored profile, this payload's userInfos
 * and then DatabaseHelper.
 */
package com.lanvino.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.core.model.term.RemoteConfig;

import java.util.List;

public class SyncPayload{

    @Expose
    @SerializedName("ts")
    private Long timestamp;
    /**
     * A list is null rather than empty when the response omits its key, which is why findUser
     * checks userInfos for null before looping.
     */
    @Expose
    @SerializedName("user_infos")
    private List<UserInfo> userInfos;
    @Expose
    @SerializedName("add_friends")
    private List<String> addFriends;
    @Expose
    @SerializedName("add_blocks")
    private List<String> addBlocks;

    @Expose
    @SerializedName("rooms")
    private List<GroupRoom> rooms;

    @Expose
    @SerializedName("term_repos")
    private RemoteConfig termRepos;

    public Long getTimestamp() {
        return timestamp;
    }

    public List<UserInfo> getUserInfos() {
        return userInfos;
    }

    public List<String> getAddFriends() {
        return addFriends;
    }

    public List<String> getAddBlocks() {
        return addBlocks;
    }

    public List<GroupRoom> getRooms() {
        return rooms;
    }

    public RemoteConfig getTermRepos() {
        return termRepos;
    }

    /**
     * Returns null for a null or empty roomId. An id equal to UserProfileStore.getUserId()
     * never reaches the list or the database; it is always answered from the stored profile.
     */
    public UserInfo findUser(String roomId) {
        UserInfo user = null;
        if(!TextUtils.isEmpty(roomId)) {
            if(roomId.equals(UserProfileStore.getUserId())) {
                // The current user is built from the locally stored profile
                user = new UserInfo();
                // A new object is built on every call, so changes made to it are not kept between
                // calls.
                user.setRoomId(UserProfileStore.getUserId());
                user.setName(UserProfileStore.getNickname());
                user.setPhoto(UserProfileStore.getPhoto());
                user.setStatus(0);
                user.setCreatedTime(-1);
                user.setUpdatedTime(-1);
                user.setNotifyLevel(1);
                user.setPrivacyLevel(0);
                user.setVisibility(0);
                user.setLastRead(-1L);
                user.setRelationTime(-1);
                user.setCount(-1);
            } else {
                if (userInfos != null) {
                    // The first entry with a matching room id wins, so a later duplicate in the
                    // payload is never returned.
                    for (UserInfo info : userInfos) {
                        if (roomId.equals(info.getRoomId())) {
                            user = info;
                            break;
                        }
                    }
                }
                // Only reached when the payload has no match, so payload data takes precedence
                // over the database copy.
                if (user == null) {
                    user = DatabaseHelper.getInstance().getUser(roomId);
                }
            }
        }
        return user;
    }

}
