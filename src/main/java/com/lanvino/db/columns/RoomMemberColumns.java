/*
 * Column names of a room membership row, for use as a query projection.
 */
package com.lanvino.db.columns;

public interface RoomMemberColumns {
    String[] columns = {
            "room_id",
            "user_id",
            "inviter",
            "status",
            "ctime",
            "utime"
    };
}
