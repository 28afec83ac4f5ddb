/*
 * Column names of a chat room row, as one array for query projections.
 */
package com.lanvino.db.columns;

public interface RoomColumns {
    String[] columns = {
            "_id",
            "room_id",
            "creator",
            "name",
            "photo",
            "ctime",
            "utime",
            "chat_index"
    };
}
