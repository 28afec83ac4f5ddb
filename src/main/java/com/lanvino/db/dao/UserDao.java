/*
 * Static helpers for the users table of a caller-supplied SQLite database. insertUser writes a
 * UserInfo into columns, and cursorToUsers and getUser read them back with the same pairing of
 * accessor and column, for example getNotifyLevel to is_friend and chat_index to setLastRead, so a
 * change on one side has to be mirrored on the other. The list queries filter on status and
 * is_friend and sort by chat_index descending. That value is drawn from DatabaseHelper's sequence
 * on insert and in updateUserChatIndex.
 */
package com.lanvino.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.db.columns.UserColumns;
import com.lanvino.model.PluginInfo;
import com.lanvino.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class UserDao {

    /**
     * Upsert keyed on user_id, which takes user.getRoomId(). It first tries an insert with
     * conflicts ignored and on -1 updates the existing row. Returns the new row id, or -1 when the
     * update path ran.
     */
    public static long insertUser(SQLiteDatabase db, UserInfo user) {
        long rowID;
        ContentValues cv = new ContentValues();
        cv.put("user_id", user.getRoomId());
        cv.put("nickname", user.getName());
        cv.put("photo", user.getPhoto());
        cv.put("status", user.getStatus());
        cv.put("ctime", user.getCreatedTime());
        cv.put("utime", user.getUpdatedTime());
        cv.put("attributes", user.getAttributesJson());
        cv.put("relation_time", user.getRelationTime());
        cv.put("is_friend", user.getNotifyLevel());
        cv.put("is_block", user.getPrivacyLevel());
        cv.put("is_added_by_user", user.getVisibility());
        cv.put("is_bot_enabled", user.getUnreadCount());
        // Drawn on every call, including when the insert is ignored. The update path below never
        // writes chat_index, so an existing user keeps its order position.
        cv.put("chat_index", DatabaseHelper.getInstance().nextSequenceValue());
        rowID = db.insertWithOnConflict("users", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        if (rowID < 0) {
            // Only fields that are set are copied: strings must be non-empty and boxed values
            // non-null, so a partly filled UserInfo changes just those columns and leaves the rest
            // as stored. For example, a UserInfo holding only a name and a status updates nickname
            // and status alone.
            cv = new ContentValues();
            // insert failed, for update
            if (!TextUtils.isEmpty(user.getRoomId())) {
                cv.put("user_id", user.getRoomId());
            }
            if (!TextUtils.isEmpty(user.getName())) {
                cv.put("nickname", user.getName());
            }
            if (!TextUtils.isEmpty(user.getPhoto())) {
                cv.put("photo", user.getPhoto());
            }
            if (user.getStatus() != null) {
                cv.put("status", user.getStatus());
            }
            if (user.getCreatedTime() != null) {
                cv.put("ctime", user.getCreatedTime());
            }
            if (user.getUpdatedTime() != null) {
                cv.put("utime", user.getUpdatedTime());
            }
            // The null test is on getAttributes(), while the stored value is its JSON form from
            // getAttributesJson().
            if (user.getAttributes() != null) {
                cv.put("attributes", user.getAttributesJson());
            }
            if (user.getRelationTime() != null) {
                cv.put("relation_time", user.getRelationTime());
            }
            if (user.getNotifyLevel() != null) {
                cv.put("is_friend", user.getNotifyLevel());
            }
            if (user.getPrivacyLevel() != null) {
                cv.put("is_block", user.getPrivacyLevel());
            }
            if (user.getVisibility() != null) {
                cv.put("is_added_by_user", user.getVisibility());
            }
            if (user.getUnreadCount() != null) {
                cv.put("is_bot_enabled", user.getUnreadCount());
            }
            db.update("users", cv, "user_id=?",
                    new String[]{user.getRoomId()});
        }
        return rowID;
    }

    /**
     * Sets is_friend for one user; returns the rows updated, 0 if the id is unknown.
     */
    public static int updateIsFriend(SQLiteDatabase db, String userId, int isFriend) {
        ContentValues cv = new ContentValues();
        cv.put("is_friend", isFriend);
        int updateCount = db.update("users",
                cv,
                "user_id=?", new String[]{userId});
        return updateCount;
    }

    /**
     * Sets is_block for one user and returns the rows updated.
     */
    public static int updateIsBlock(SQLiteDatabase db, String userId, int isBlock) {
        ContentValues cv = new ContentValues();
        cv.put("is_block", isBlock);
        int updateCount = db.update("users",
                cv,
                "user_id=?", new String[]{userId});
        return updateCount;
    }

    /**
     * Sets is_bot_enabled for one user and returns the rows updated.
     */
    public static int updateIsBotEnabled(SQLiteDatabase db, String userId, int isBotEnabled) {
        ContentValues cv = new ContentValues();
        cv.put("is_bot_enabled", isBotEnabled);
        int updateCount = db.update("users",
                cv,
                "user_id=?", new String[]{userId});
        return updateCount;
    }

    /**
     * Returns the number of rows deleted, 0 when no user has that id.
     */
    public static long deleteUser(SQLiteDatabase db, String userId) {
        long failCount;
        failCount = db.delete("users",
                "user_id=?", new String[]{userId});
        return failCount;
    }

    /**
     * A null where clause removes every user row; the count removed is returned.
     */
    public static long deleteAllUsers(SQLiteDatabase db) {
        long failCount;
        failCount = db.delete("users",
                null, null);
        return failCount;
    }


    /**
     * Gives the user a new chat_index from the shared sequence, which changes its place in every
     * chat_index DESC listing below; returns the rows updated.
     */
    public static int updateUserChatIndex(SQLiteDatabase db, String userId) {
        ContentValues cv = new ContentValues();
        cv.put("chat_index", DatabaseHelper.getInstance().nextSequenceValue());
        int updateCount = db.update("users",
                cv, "user_id=?", new String[]{String.valueOf(userId)});
        return updateCount;
    }

    /**
     * Users whose status is below 3, highest chat_index first; null when none match.
     */
    public static List<UserInfo> getNormalUsers(SQLiteDatabase db) {
        Cursor mResultCursor = db.query("users",
                UserColumns.columns,
                "status<?",
                new String[]{"3"},
                null,
                null,
                "chat_index DESC");
        return cursorToUsers(mResultCursor);
    }

    /**
     * Friends are rows with is_friend 1. withBots sets the status bound: true gives status<3 and
     * false gives status<2, so a row with status 2 appears only when withBots is true.
     */
    public static List<UserInfo> getFriends(SQLiteDatabase db, boolean withBots) {
        Cursor mResultCursor = db.query("users",
                UserColumns.columns,
                "status<? AND is_friend=?",
                new String[]{"" + (withBots ? 3 : 2),
                        "1"},
                null,
                null,
                "chat_index DESC");
        return cursorToUsers(mResultCursor);
    }

    /**
     * Rows whose status is exactly 3 or 4, which the status<3 filters of getNormalUsers and
     * getFriends never return.
     */
    public static List<UserInfo> getActiveUsers(SQLiteDatabase db) {
        Cursor mResultCursor = db.query("users",
                UserColumns.columns,
                "status=? OR status=?",
                new String[]{"3",
                        "4"},
                null,
                null,
                "chat_index DESC");
        return cursorToUsers(mResultCursor);
    }

    /**
     * Combines the getActiveUsers status test with is_friend=1; the parentheses keep the OR from
     * swallowing the is_friend condition.
     */
    public static List<UserInfo> getActiveFriends(SQLiteDatabase db) {
        Cursor mResultCursor = db.query("users",
                UserColumns.columns,
                "( status=? OR status=? ) AND is_friend=?",
                new String[]{"3",
                        "4",
                        "1"},
                null,
                null,
                "chat_index DESC");
        return cursorToUsers(mResultCursor);
    }

    /**
     * Turns every cursor row into a UserInfo. Returns null when the cursor is null or empty. Any
     * exception while building a row drops only that row. The cursor is always closed when not
     * null.
     */
    private static List<UserInfo> cursorToUsers(Cursor rs) {
        UserInfo user;
        List<UserInfo> mResult = null;
        if (rs != null && rs.moveToFirst()) {
            mResult = new ArrayList<>();
            int idIndex = rs.getColumnIndex("user_id");
            int nameIndex = rs.getColumnIndex("nickname");
            int photoIndex = rs.getColumnIndex("photo");
            int statusIndex = rs.getColumnIndex("status");
            int ctimeIndex = rs.getColumnIndex("ctime");
            int utimeIndex = rs.getColumnIndex("utime");
            int attributes = rs.getColumnIndex("attributes");
            int relationTimeIndex = rs.getColumnIndex("relation_time");
            int friendIndex = rs.getColumnIndex("is_friend");
            int blockIndex = rs.getColumnIndex("is_block");
            int addedByUserIndex = rs.getColumnIndex("is_added_by_user");
            int botEnabledIndex = rs.getColumnIndex("is_bot_enabled");
            int indexIndex = rs.getColumnIndex("chat_index");
            int localIdIndex = rs.getColumnIndex("_id");
            do {
                try {
                    user = new UserInfo();
                    user.setRoomId(rs.getString(idIndex));
                    user.setName(rs.getString(nameIndex));
                    user.setPhoto(rs.getString(photoIndex));
                    user.setStatus(rs.getInt(statusIndex));
                    user.setCreatedTime(rs.getLong(ctimeIndex));
                    user.setUpdatedTime(rs.getLong(utimeIndex));
                    // The attributes column holds the JSON written by insertUser and is parsed
                    // back into a PluginInfo.
                    user.setAttributes(GsonHelper.fromJson(rs.getString(attributes), PluginInfo.class));
                    user.setRelationTime(rs.getLong(relationTimeIndex));
                    user.setNotifyLevel(rs.getInt(friendIndex));
                    user.setPrivacyLevel(rs.getInt(blockIndex));
                    user.setVisibility(rs.getInt(addedByUserIndex));
                    user.setUnreadCount(rs.getInt(botEnabledIndex));
                    // chat_index is stored through setLastRead and the row's _id through setCount.
                    user.setLastRead(rs.getLong(indexIndex));
                    user.setCount(rs.getInt(localIdIndex));
                    mResult.add(user);
                } catch (Exception exp1) {
                }
            } while (rs.moveToNext());
        }
        if (rs != null) {
            rs.close();
        }
        return mResult;
    }

    /**
     * Reads one user by user_id; ordering by ctime with limit "1" picks the earliest created row
     * if several match. Returns null when no row matches.
     */
    public static UserInfo getUser(SQLiteDatabase db, String userId) {
        UserInfo user;
        UserInfo mResult = null;
        Cursor rs = db.query("users",
                UserColumns.columns,
                "user_id=?",
                new String[]{userId},
                null,
                null,
                "ctime",
                "1");
        if (rs != null && rs.moveToFirst()) {
            int idIndex = rs.getColumnIndex("user_id");
            int nameIndex = rs.getColumnIndex("nickname");
            int photoIndex = rs.getColumnIndex("photo");
            int statusIndex = rs.getColumnIndex("status");
            int ctimeIndex = rs.getColumnIndex("ctime");
            int utimeIndex = rs.getColumnIndex("utime");
            int attributes = rs.getColumnIndex("attributes");
            int relationTimeIndex = rs.getColumnIndex("relation_time");
            int friendIndex = rs.getColumnIndex("is_friend");
            int blockIndex = rs.getColumnIndex("is_block");
            int addedByUserIndex = rs.getColumnIndex("is_added_by_user");
            int botEnabledIndex = rs.getColumnIndex("is_bot_enabled");
            int indexIndex = rs.getColumnIndex("chat_index");
            int localIdIndex = rs.getColumnIndex("_id");
            try {
                user = new UserInfo();
                // mResult is set before the setters run, so if a later read or the JSON parse
                // throws, a partly filled UserInfo is returned rather than null. In the list path
                // the same failure drops the row instead.
                mResult = user;
                user.setRoomId(rs.getString(idIndex));
                user.setName(rs.getString(nameIndex));
                user.setPhoto(rs.getString(photoIndex));
                user.setStatus(rs.getInt(statusIndex));
                user.setCreatedTime(rs.getLong(ctimeIndex));
                user.setUpdatedTime(rs.getLong(utimeIndex));
                user.setAttributes(GsonHelper.fromJson(rs.getString(attributes), PluginInfo.class));
                user.setRelationTime(rs.getLong(relationTimeIndex));
                user.setNotifyLevel(rs.getInt(friendIndex));
                user.setPrivacyLevel(rs.getInt(blockIndex));
                user.setVisibility(rs.getInt(addedByUserIndex));
                user.setUnreadCount(rs.getInt(botEnabledIndex));
                user.setLastRead(rs.getLong(indexIndex));
                user.setCount(rs.getInt(localIdIndex));
            } catch (Exception exp1) {
            }
        }
        if (rs != null) {
            rs.close();
        }
        return mResult;
    }
}
