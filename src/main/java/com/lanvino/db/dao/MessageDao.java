package com.lanvino.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lanvino.Utils.Bots.BotType;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.db.columns.MessageColumns;
import com.lanvino.model.Message2;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers over the "messages" table. Column to field: _video is youtubeJson,
 * audio_file_path is audioLocal, read_status is startOffset (0 = unread), send_status is
 * endOffset (0 failed, 1 sent, 2 sending, 3 uploaded, 4 bot message still loading),
 * original_text is youtubeSource (the text before an edit), ad_type to ad_action are extraOne to
 * extraSix. Lists are in ctime order, oldest first.
 */
public class MessageDao {

    /**
     * Insert-or-update keyed by uuid, returning -1 when the message already existed. The update
     * writes only the text fields that are present, so a server reply does not blank the local
     * audio path, and it never turns a read message back to unread.
     */
    public static long saveMessage(SQLiteDatabase db, Message2 message) {
        ContentValues cv = new ContentValues();
        cv.put("room_id", message.getRoomId());
        cv.put("uuid", message.getUuid());
        cv.put("msg_id", message.getMsgId());
        cv.put("sender", message.getSender());
        cv.put("text", message.getText());
        cv.put("audio", message.getAudio());
        cv.put("audio_text", message.getAudioText());
        cv.put("emotion", message.getEmotion());
        cv.put("image", message.getImage());
        cv.put("ctime", message.getCtime());
        cv.put("utime", message.getUtime());
        cv.put("_video", message.getYoutubeJson());
        cv.put("audio_file_path", message.getAudioLocal());
        cv.put("read_status", message.getStartOffset());
        cv.put("send_status", message.getEndOffset());
        cv.put("original_text", message.getYoutubeSource());
        cv.put("ad_type", message.getExtraOne());
        cv.put("ad_title", message.getExtraTwo());
        cv.put("ad_subtitle", message.getExtraThree());
        cv.put("ad_image", message.getExtraFour());
        cv.put("ad_action_name", message.getExtraFive());
        cv.put("ad_action", message.getExtraSix());
        long rowID = db.insertWithOnConflict("messages", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        if (rowID < 0) {
            ContentValues update = new ContentValues();
            for (String key : new String[]{"room_id", "sender", "text", "audio", "audio_text", "emotion", "image",
                    "_video", "audio_file_path", "original_text", "ad_type", "ad_title", "ad_subtitle", "ad_image",
                    "ad_action_name", "ad_action"}) {
                if (!TextUtils.isEmpty(cv.getAsString(key))) {
                    update.put(key, cv.getAsString(key));
                }
            }
            update.put("msg_id", message.getMsgId());
            update.put("ctime", message.getCtime());
            update.put("utime", message.getUtime());
            update.put("send_status", message.getEndOffset());
            if (message.getStartOffset() != 0) {
                update.put("read_status", message.getStartOffset());
            }
            db.update("messages", update, "uuid=?", new String[]{message.getUuid()});
        }
        return rowID;
    }

    public static void updateAudioFilePath(SQLiteDatabase db, String uuid, String filePath) {
        ContentValues cv = new ContentValues();
        cv.put("audio_file_path", filePath);
        db.update("messages", cv, "uuid=?", new String[]{uuid});
    }

    /**
     * Sets the read status of every message of the room; returns the number of rows changed. No
     * room (null: no chat open yet) has no messages.
     */
    public static long updateReadStatusByRoom(SQLiteDatabase db, String roomId, int flag) {
        if (roomId == null) {
            return 0;
        }
        ContentValues cv = new ContentValues();
        cv.put("read_status", flag);
        return db.update("messages", cv, "room_id=?", new String[]{roomId});
    }

    public static void updateSendStatusByUuid(SQLiteDatabase db, String uuid, int flag) {
        ContentValues cv = new ContentValues();
        cv.put("send_status", flag);
        db.update("messages", cv, "uuid=?", new String[]{uuid});
    }

    /** Marks the message with that msg_id as failed to send (send_status 0). */
    public static void markFailedSendStatus(SQLiteDatabase db, int msgId) {
        ContentValues cv = new ContentValues();
        cv.put("send_status", 0);
        db.update("messages", cv, "msg_id=?", new String[]{String.valueOf(msgId)});
    }

    public static void deleteByRoom(SQLiteDatabase db, String roomId) {
        db.delete("messages", "room_id=?", new String[]{roomId});
    }

    public static void deleteByUuid(SQLiteDatabase db, String uuid) {
        db.delete("messages", "uuid=?", new String[]{uuid});
    }

    public static void deleteAll(SQLiteDatabase db) {
        db.delete("messages", null, null);
    }

    /** Deletes every message the DJ bot sent. */
    public static void deleteBotDjMessages(SQLiteDatabase db) {
        db.delete("messages", "sender=?", new String[]{BotType.BOT_DJ.getCode()});
    }

    /** Deletes the messages the user sent in the DJ bot's room. */
    public static void deleteBotDjMessagesForUser(SQLiteDatabase db) {
        db.delete("messages", "room_id=? AND sender=?",
                new String[]{BotType.BOT_DJ.getTag(), UserProfileStore.getUserId()});
    }

    /**
     * Puts the content (an encoded video list) in the text of the message and clears its audio
     * and local audio path.
     */
    public static void clearAudioContent(SQLiteDatabase db, String uuid, String content) {
        ContentValues cv = new ContentValues();
        cv.put("text", content);
        cv.putNull("audio");
        cv.putNull("audio_file_path");
        db.update("messages", cv, "uuid=?", new String[]{uuid});
    }

    /** Messages that have a local audio file. */
    public static List<Message2> getMessagesWithAudioFile(SQLiteDatabase db) {
        return cursorToMessages(db.query("messages", MessageColumns.columns,
                "audio_file_path IS NOT NULL AND audio_file_path!=?", new String[]{""}, null, null, "ctime"));
    }

    /** Null when the room has no messages; no room (null: no chat open yet) has none. */
    public static List<Message2> getMessagesByRoom(SQLiteDatabase db, String roomId) {
        if (roomId == null) {
            return null;
        }
        return cursorToMessages(db.query("messages", MessageColumns.columns,
                "room_id=?", new String[]{roomId}, null, null, "ctime"));
    }

    /** Null when no message has the uuid. */
    public static Message2 getMessageByUuid(SQLiteDatabase db, String uuid) {
        return first(cursorToMessages(db.query("messages", MessageColumns.columns,
                "uuid=?", new String[]{uuid}, null, null, null, "1")));
    }

    /** The newest message of the room, null when it has none. */
    public static Message2 getLatestMessage(SQLiteDatabase db, String roomId) {
        return first(cursorToMessages(db.query("messages", MessageColumns.columns,
                "room_id=?", new String[]{roomId}, null, null, "ctime DESC", "1")));
    }

    public static int countUnreadInRoom(SQLiteDatabase db, String roomId) {
        return (int) DatabaseUtils.queryNumEntries(db, "messages", "room_id=? AND read_status=?",
                new String[]{roomId, "0"});
    }

    /** Unread messages of the room, or of all rooms when roomId is null (the app badge). */
    public static int countRoomMessages(SQLiteDatabase db, String roomId) {
        if (roomId == null) {
            return (int) DatabaseUtils.queryNumEntries(db, "messages", "read_status=?", new String[]{"0"});
        }
        return countUnreadInRoom(db, roomId);
    }

    /** Unread messages in the bots' rooms. */
    public static int countAllMessages(SQLiteDatabase db) {
        BotType[] bots = BotType.values();
        String[] args = new String[bots.length + 1];
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < bots.length; i++) {
            in.append(i == 0 ? "?" : ",?");
            args[i] = bots[i].getTag();
        }
        args[bots.length] = "0";
        return (int) DatabaseUtils.queryNumEntries(db, "messages",
                "room_id IN (" + in + ") AND read_status=?", args);
    }

    /** Unread messages in the chats with friends: not a group room, not a bot's room. */
    public static int countUnreadMessages(SQLiteDatabase db) {
        return countUnreadRoomMessages(db, false) - countAllMessages(db);
    }

    /** Unread messages in the group rooms. */
    public static int countUnreadRoomMessages(SQLiteDatabase db) {
        return countUnreadRoomMessages(db, true);
    }

    private static int countUnreadRoomMessages(SQLiteDatabase db, boolean groupRooms) {
        return (int) DatabaseUtils.queryNumEntries(db, "messages",
                "room_id " + (groupRooms ? "" : "NOT ") + "LIKE ? AND read_status=?", new String[]{"ROOM%", "0"});
    }

    /** Messages of the room, or of all rooms when roomId is null, sent by the sender. */
    public static int countMessages(SQLiteDatabase db, String roomId, String sender) {
        if (roomId == null) {
            return (int) DatabaseUtils.queryNumEntries(db, "messages", "sender=?", new String[]{sender});
        }
        return (int) DatabaseUtils.queryNumEntries(db, "messages", "room_id=? AND sender=?",
                new String[]{roomId, sender});
    }

    private static Message2 first(List<Message2> list) {
        return list != null ? list.get(0) : null;
    }

    /**
     * Turns every cursor row into a Message2. Returns null when the cursor is null or empty; a row
     * that fails to build is dropped.
     */
    private static List<Message2> cursorToMessages(Cursor rs) {
        List<Message2> mResult = null;
        if (rs != null && rs.moveToFirst()) {
            mResult = new ArrayList<>();
            do {
                try {
                    Message2 message = new Message2();
                    message.setRoomId(rs.getString(rs.getColumnIndex("room_id")));
                    message.setUuid(rs.getString(rs.getColumnIndex("uuid")));
                    message.setMsgId(rs.getInt(rs.getColumnIndex("msg_id")));
                    message.setSender(rs.getString(rs.getColumnIndex("sender")));
                    message.setText(rs.getString(rs.getColumnIndex("text")));
                    message.setAudio(rs.getString(rs.getColumnIndex("audio")));
                    message.setAudioText(rs.getString(rs.getColumnIndex("audio_text")));
                    message.setEmotion(rs.getString(rs.getColumnIndex("emotion")));
                    message.setImage(rs.getString(rs.getColumnIndex("image")));
                    message.setCtime(rs.getLong(rs.getColumnIndex("ctime")));
                    message.setUtime(rs.getLong(rs.getColumnIndex("utime")));
                    message.setYoutubeJson(rs.getString(rs.getColumnIndex("_video")));
                    message.setAudioLocal(rs.getString(rs.getColumnIndex("audio_file_path")));
                    message.setStartOffset(rs.getInt(rs.getColumnIndex("read_status")));
                    message.setEndOffset(rs.getInt(rs.getColumnIndex("send_status")));
                    message.setYoutubeSource(rs.getString(rs.getColumnIndex("original_text")));
                    message.setExtraOne(rs.getString(rs.getColumnIndex("ad_type")));
                    message.setExtraTwo(rs.getString(rs.getColumnIndex("ad_title")));
                    message.setExtraThree(rs.getString(rs.getColumnIndex("ad_subtitle")));
                    message.setExtraFour(rs.getString(rs.getColumnIndex("ad_image")));
                    message.setExtraFive(rs.getString(rs.getColumnIndex("ad_action_name")));
                    message.setExtraSix(rs.getString(rs.getColumnIndex("ad_action")));
                    mResult.add(message);
                } catch (Exception ignored) {
                }
            } while (rs.moveToNext());
        }
        if (rs != null) {
            rs.close();
        }
        return mResult;
    }
}
