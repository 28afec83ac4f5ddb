/*
 * Models three fixed chat bots, each with a code and a room tag derived from it, and writes
 * messages into that bot's room through DatabaseHelper. Every send method builds a Message2 whose
 * msgId is one more than countUnreadInRoom(tag) and whose time is the local clock corrected by
 * OneTalkServer's offset. Messages that may repeat get a time-based uuid from nextTime, whose
 * static lastTime is shared by all bots. Once-only messages get a uuid built from a caller's
 * notification id and are skipped when a row with that uuid already exists.
 */
package com.lanvino.Utils.Bots;

import android.text.TextUtils;

import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.Utils.NotificationHelper;
import com.lanvino.Utils.RoomUtils;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.Youtube.YouTubeHelper;
import com.lanvino.model.Message2;
import com.lanvino.model.UserInfo;
import com.lanvino.database.DatabaseHelper;

import java.util.ArrayList;

public enum BotType {
    BOT_OTTER("BO-TS-0000"),
    BOT_DJ("BO-TS-0001"),
    BOT_WOMBAT("BO-TS-0002");

    final String code;
    /**
     * Room id for this bot, computed once per constant when the enum is initialised; it is both
     * the room of every message written here and the first part of every uuid.
     */
    final String tag;

    BotType(String code) {
        this.code = code;
        this.tag = RoomUtils.getRoomDisplayName(code);
    }

    public String getCode() {
        return code;
    }

    public String getTag() {
        return tag;
    }

    /**
     * In-memory flag per constant, false until set; since each constant is a single instance,
     * every caller in the process sees the same value.
     */
    private boolean active;

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getActive() {
        return active;
    }

    /**
     * Static, so one sequence is shared by all three bots, and nextTime's class lock orders their
     * updates.
     */
    private static long lastTime;

    /**
     * The server-corrected time for a new message, at least 1 ms after the one before, so two
     * messages written in the same millisecond keep their own uuids (the table replaces a row
     * with the same uuid) and their order.
     */
    private static synchronized long nextTime() {
        // With lastTime 1000 and a corrected clock of 1000 the result is 1001; with a clock of
        // 1500 it is 1500. A clock or offset that moves backwards still yields increasing values.
        lastTime = Math.max(System.currentTimeMillis() - OneTalkServer.getTimeOffset(), lastTime + 1);
        return lastTime;
    }

    /**
     * Returns the uuid so the caller can find the stored row later; mediaUrl is stored as the
     * audio field and mediaPath as its local copy.
     */
    public String sendMessage(String msg, String mediaUrl, String mediaPath, final DatabaseHelper.ResultCallback resultCallback) {
        final long time = nextTime();
        // Read before the insert; the new row takes this count plus one as its msgId.
        final int msgId = DatabaseHelper.getInstance().countUnreadInRoom(tag);

        // The uuid ends in the corrected time, which nextTime keeps apart for every message.
        final String uuid = tag + "_" + UserProfileStore.getUserId() + "_" + time;

        Message2 message2 = new Message2();
        message2.setRoomId(tag);
        message2.setUuid(uuid);
        message2.setMsgId(msgId + 1);
        // The sender is the user id, not the bot code, so this message is stored as sent by
        // the user. The other send methods use the bot code.
        message2.setSender(UserProfileStore.getUserId());
        message2.setText(msg);
        message2.setAudio(mediaUrl);
        message2.setCtime(time);
        message2.setUtime(time);
        message2.setAudioLocal(mediaPath);
        message2.setStartOffset(1);
        message2.setEndOffset(1);

        DatabaseHelper.getInstance().addMessage(message2, resultCallback);

        return uuid;
    }

    /**
     * Stores a message sent by the bot with a time-based uuid, then posts a system notification
     * built from the bot's own user record.
     */
    public void sendToPage(String msg, final DatabaseHelper.ResultCallback resultCallback) {
        final long time = nextTime();
        final int msgId = DatabaseHelper.getInstance().countUnreadInRoom(tag);

        final String uuid = tag + "_" + UserProfileStore.getUserId() + "_" + time;

        Message2 message2 = new Message2();
        message2.setRoomId(tag);
        message2.setUuid(uuid);
        message2.setMsgId(msgId + 1);
        message2.setSender(code);
        message2.setText(msg);
        message2.setCtime(time);
        message2.setUtime(time);
        message2.setStartOffset(0);
        message2.setEndOffset(4);

        DatabaseHelper.getInstance().addMessage(message2, resultCallback);

        // The result is used without a null check, so the bot's user row must already exist.
        final UserInfo botInfo = DatabaseHelper.getInstance().getUser(code);

        final String fullName = botInfo.getName();
        final String avatar = botInfo.getPhoto();
        // The id is the user's count plus 10000: a count of 3 gives 10003.
        final int notifyId = botInfo.getCount().intValue() + 10000;

        // Posted right after addMessage is called, whatever the callback later reports.
        NotificationHelper.showMessageNotification(MainActivity.Page.PAGE_BOT, fullName, msg, avatar, code, notifyId);
    }

    /**
     * Because the uuid ends in notificationId rather than a time, a second call with the same id
     * finds the existing row and writes nothing. The time is taken straight from the clock, not
     * nextTime, because the uuid does not depend on it.
     */
    public void sendOnce(int notificationId, String msg, DatabaseHelper.ResultCallback resultCallback) {
        final long time = System.currentTimeMillis() - OneTalkServer.getTimeOffset();
        final String uuid = tag + "_" + UserProfileStore.getUserId() + "_" + notificationId;

        if (DatabaseHelper.getInstance().getMessage(uuid) == null) {
            final int msgId = DatabaseHelper.getInstance().countUnreadInRoom(tag);

            Message2 message2 = new Message2();
            message2.setRoomId(tag);
            message2.setUuid(uuid);
            message2.setMsgId(msgId + 1);
            message2.setSender(code);
            message2.setText(msg);
            message2.setCtime(time);
            message2.setUtime(time);
            message2.setStartOffset(0);
            message2.setEndOffset(4);

            DatabaseHelper.getInstance().addMessage(message2, resultCallback);
        }
    }

    /**
     * Only BOT_DJ writes anything; for other bots, and for an id already stored, the callback is
     * never called.
     */
    public void sendPlaylist(int notificationId, String title, final ArrayList<YouTubeVideo> youTubeVideos, final DatabaseHelper.ResultCallback resultCallback) {
        if (this == BOT_DJ) {
            final long time = System.currentTimeMillis() - OneTalkServer.getTimeOffset();
            final String uuid = tag + "_" + UserProfileStore.getUserId() + "_" + notificationId;

            if (DatabaseHelper.getInstance().getMessage(uuid) == null) {
                final int msgId = DatabaseHelper.getInstance().countUnreadInRoom(tag);

                final String videosString = YouTubeHelper.encodeVideoList(youTubeVideos);

                Message2 message2 = new Message2();
                message2.setRoomId(tag);
                message2.setUuid(uuid);
                message2.setMsgId(msgId + 1);
                message2.setSender(code);
                message2.setCtime(time);
                message2.setUtime(time);
                message2.setStartOffset(0);
                message2.setEndOffset(4);
                // With a title, the title is the text and the encoded video list goes to
                // youtubeJson; with a null or empty title, the encoded list itself becomes the
                // text.
                if (!TextUtils.isEmpty(title)) {
                    message2.setText(title);
                    message2.setYoutubeJson(videosString);
                } else {
                    message2.setText(videosString);
                }

                DatabaseHelper.getInstance().addMessage(message2, resultCallback);
            }
        }
    }

    /**
     * Returns true only when a new row was inserted with a positive row id; it returns false when
     * the uuid already exists or addMessage returns zero or less. text2 is stored both as the text
     * and as extraTwo.
     */
    public boolean sendLinkedOnce(int notificationId, String text, String text2, String text3, String text4, String text5, String text6, DatabaseHelper.ResultCallback resultCallback) {
        final long time = System.currentTimeMillis() - OneTalkServer.getTimeOffset();
        final String uuid = tag + "_" + UserProfileStore.getUserId() + "_" + notificationId;
        boolean bReturn = false;
        if (DatabaseHelper.getInstance().getMessage(uuid) == null) {
            final int msgId = DatabaseHelper.getInstance().countUnreadInRoom(tag);

            Message2 message2 = new Message2();
            message2.setRoomId(tag);
            message2.setUuid(uuid);
            message2.setMsgId(msgId + 1);
            message2.setSender(code);
            message2.setText(text2);
            message2.setCtime(time);
            message2.setUtime(time);
            message2.setStartOffset(0);
            message2.setEndOffset(4);
            message2.setExtraOne(text);
            message2.setExtraTwo(text2);
            message2.setExtraThree(text3);
            message2.setExtraFour(text4);
            message2.setExtraFive(text5);
            message2.setExtraSix(text6);

            long rowId = DatabaseHelper.getInstance().addMessage(message2, resultCallback);
            if(rowId > 0) {
                bReturn = true;
            }

        }

        return bReturn;

    }

    /**
     * Like sendPlaylist, but the uuid comes from nextTime and there is no existence check, so each
     * call adds a new row.
     */
    public void sendPlaylistNow(String title, final ArrayList<YouTubeVideo> youTubeVideos, final DatabaseHelper.ResultCallback resultCallback) {
        if (this == BOT_DJ) {
            final long time = nextTime();
            final String uuid = tag + "_" + UserProfileStore.getUserId() + "_" + time;
            final int msgId = DatabaseHelper.getInstance().countUnreadInRoom(tag);

            final String videosString = YouTubeHelper.encodeVideoList(youTubeVideos);

            Message2 message2 = new Message2();
            message2.setRoomId(tag);
            message2.setUuid(uuid);
            message2.setMsgId(msgId + 1);
            message2.setSender(code);
            message2.setCtime(time);
            message2.setUtime(time);
            message2.setStartOffset(0);
            message2.setEndOffset(4);
            if (!TextUtils.isEmpty(title)) {
                message2.setText(title);
                message2.setYoutubeJson(videosString);
            } else {
                message2.setText(videosString);
            }

            DatabaseHelper.getInstance().addMessage(message2, resultCallback);
        }
    }

    /**
     * Linear search over the three constants; an unknown or null code matches none and yields
     * null, so callers must handle null.
     */
    public static BotType fromCode(String code) {
        try {
            BotType[] values = BotType.values();

            for (BotType type : values) {
                if (type.getCode().equals(code)) {
                    return type;
                }
            }
        } catch (Exception e) {

        }

        return null;
    }

}
