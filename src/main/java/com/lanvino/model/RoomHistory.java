package com.lanvino.model;

/**
 * One line of a group room's history ("X added Y", "Z left"), stored in table rm_histories and
 * shown between the messages by its time.
 */
public class RoomHistory {

    private String roomId;
    private String inviterName;
    private String memberNames;
    /** 1 = members joined or the room was created, 0 = a member left. */
    private int status;
    private String statusText;
    /** Milliseconds. */
    private long ctime;

    public RoomHistory(String roomId, String inviterName, String memberNames, int status, String statusText, long ctime) {
        this.roomId = roomId;
        this.inviterName = inviterName;
        this.memberNames = memberNames;
        this.status = status;
        this.statusText = statusText;
        this.ctime = ctime;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getInviterName() {
        return inviterName;
    }

    public String getMemberNames() {
        return memberNames;
    }

    public int getStatus() {
        return status;
    }

    /** The line shown in the chat. */
    public String getStatusText() {
        return statusText;
    }

    public long getCreatedTime() {
        return ctime;
    }
}
