/*
 * Column names of a user row, including the friend, block and bot flags, as one array for use as a
 * query projection.
 */
package com.lanvino.db.columns;

public interface UserColumns {
    String[] columns = {
            "_id",
            "user_id",
            "nickname",
            "photo",
            "status",
            "ctime",
            "utime",
            "attributes",
            "relation_time",
            "is_friend",
            "is_block",
            "is_added_by_user",
            "is_bot_enabled",
            "chat_index"
    };
}
