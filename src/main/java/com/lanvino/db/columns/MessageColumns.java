/*
 * Lists the column names of a message row as one array for query projections. It covers the text,
 * audio, image and video fields, timestamps, read and send status, and ad fields.
 */
package com.lanvino.db.columns;

public interface MessageColumns {
    String[] columns = {
            "room_id",
            "uuid",
            "msg_id",
            "sender",
            "text",
            "audio",
            "audio_text",
            "emotion",
            "image",
            "ctime",
            "utime",
            "_video",
            "audio_file_path",
            "read_status",
            "send_status",
            "original_text",
            "ad_type",
            "ad_title",
            "ad_subtitle",
            "ad_image",
            "ad_action_name",
            "ad_action"
    };
}
