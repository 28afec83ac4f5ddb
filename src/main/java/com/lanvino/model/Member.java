/*
 * Describes one group member with id, inviter, name, role and join and leave times, all set once
 * by the constructor and only read afterwards. Gson maps only userId and inviter, under "user_id"
 * and "inviter".
 */
package com.lanvino.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The object of a member in a group; Serializable, so a GroupRoom's add-members list can be
 * parcelled.
 */
public class Member implements Serializable {

    @Expose
    @SerializedName("user_id")
    private String userId;

    @Expose
    @SerializedName("inviter")
    private String inviter;

    /**
     * These four fields have no Gson annotations and are filled only by the constructor here; role
     * and both times are boxed from primitive parameters, so a constructed Member never has them
     * null.
     */
    private String name;
    private Long joinTime;
    private Long leaveTime;
    private Integer role;

    public Member(String name, String userId, String inviter, int role,
                  long joinTime, long leaveTime) {
        this.name = name;
        this.userId = userId;
        this.inviter = inviter;
        this.role = role;
        this.joinTime = joinTime;
        this.leaveTime = leaveTime;
    }

    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    public String getInviter() {
        return inviter;
    }

    public Integer getRole() {
        return role;
    }

    public Long getJoinTime() {
        return joinTime;
    }

    public Long getLeaveTime() {
        return leaveTime;
    }
}
