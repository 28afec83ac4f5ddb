/*
 * Column names of a room invite row, for use as a query projection.
 */
package com.lanvino.db.columns;

public interface RoomInviteColumns {
    String[] columns = {
            "room_id",
            "inviter_name",
            "member_names",
            "status",
            "status_text",
            "ctime"
    };
}
