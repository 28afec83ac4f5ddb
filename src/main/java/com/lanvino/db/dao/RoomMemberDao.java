/*
 * Static helpers over two SQLite tables: room_members, keyed by a room and user pair, and
 * rm_histories, which holds membership change records. Member and RoomHistory objects are written
 * column by column and rebuilt through their constructors, whose argument order must match the
 * column reads. Both inserts try a write with conflicts ignored first and fall back to a second
 * step when it returns -1. Every query returns null instead of an empty list when nothing matches,
 * and closes its cursor whenever it is not null.
 */
package com.lanvino.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvino.db.columns.RoomInviteColumns;
import com.lanvino.db.columns.RoomMemberColumns;
import com.lanvino.model.Member;
import com.lanvino.model.RoomHistory;

import java.util.ArrayList;
import java.util.List;

public class RoomMemberDao {

    /**
     * Upsert of one membership row. The room_id column is filled from member.getName() and user_id
     * from getUserId(), and the fallback update matches on that same pair. Returns the new row id,
     * or -1 when the row already existed and the update path ran.
     */
    public static long insertRoomMember(SQLiteDatabase db, Member member) {
        long rowID;
        ContentValues cv = new ContentValues();
        cv.put("room_id", member.getName());
        cv.put("user_id", member.getUserId());
        cv.put("inviter", member.getInviter());
        cv.put("status", member.getRole());
        cv.put("ctime", member.getJoinTime());
        cv.put("utime", member.getLeaveTime());
        rowID = db.insertWithOnConflict("room_members", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        if (rowID < 0) {
            // ctime is left out of the update, so an existing member keeps its stored join time
            // while inviter, status and utime are overwritten.
            cv = new ContentValues();
            // insert failed, for update
            cv.put("room_id", member.getName());
            cv.put("user_id", member.getUserId());
            cv.put("inviter", member.getInviter());
            cv.put("status", member.getRole());
            cv.put("utime", member.getLeaveTime());
            db.update("room_members", cv, "room_id=? AND user_id=?",
                    new String[]{member.getName(), member.getUserId()});
        }
        return rowID;
    }

    /**
     * Sets the same status on every member row of the room, not on a single user, and returns the
     * number of rows updated.
     */
    public static long updateRoomMemberStatus(SQLiteDatabase db, String roomId, int status) {
        long rowID;
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        rowID = db.update("room_members", cv, "room_id=?",
                new String[]{roomId});
        return rowID;
    }

    /**
     * Clears the whole table and returns the count removed.
     */
    public static long deleteAllRoomMembers(SQLiteDatabase db) {
        long failCount;
        failCount = db.delete("room_members",
                null, null);
        return failCount;
    }

    /**
     * Clears every history record of every room and returns the count removed.
     */
    public static long deleteAllRoomHistories(SQLiteDatabase db) {
        long failCount;
        failCount = db.delete("rm_histories",
                null, null);
        return failCount;
    }

    /**
     * Adds a history record. When the insert is ignored as a conflict, the newest record with the
     * same room and member_names is fetched, and a second insert is tried only if the new ctime is
     * more than 3000 ms later. Example: stored ctime 10000 and new ctime 13500 give 3500 > 3000,
     * so a row is written; a new ctime of 12000 gives 2000 and nothing is written. If no record
     * with those member_names exists, nothing is written either.
     */
    public static long insertRoomHistory(SQLiteDatabase db, RoomHistory item) {
        long rowID;
        ContentValues cv = new ContentValues();
        cv.put("room_id", item.getRoomId());
        cv.put("inviter_name", item.getInviterName());
        cv.put("member_names", item.getMemberNames());
        cv.put("status", item.getStatus());
        cv.put("status_text", item.getStatusText());
        cv.put("ctime", item.getCreatedTime());
        rowID = db.insertWithOnConflict(
                "rm_histories", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        if (rowID < 0) {
            // record the same members again if the last record is more than 3 seconds older
            RoomHistory record = getRoomHistory(db, item.getRoomId(), item.getMemberNames());
            if (record != null && (item.getCreatedTime() - record.getCreatedTime() > 3000)) {
                // The retry row carries no inviter_name. Its insert uses db.insert without a
                // conflict mode, and its row id is discarded, so the method still returns the -1
                // from the first attempt.
                cv = new ContentValues();
                cv.put("room_id", item.getRoomId());
                cv.remove("inviter_name");
                cv.put("member_names", item.getMemberNames());
                cv.put("status", item.getStatus());
                cv.put("status_text", item.getStatusText());
                cv.put("ctime", item.getCreatedTime());
                db.insert("rm_histories", null, cv);
            }
        }
        return rowID;
    }

    public static long deleteRoomHistories(SQLiteDatabase db, String roomId) {
        long failCount;
        failCount = db.delete("rm_histories",
                "room_id=?",
                new String[]{roomId});
        return failCount;
    }

    /**
     * Returns every member row of the room, newest ctime first, whatever its status; null when the
     * room has none.
     */
    public static List<Member> getRoomMembers(SQLiteDatabase db, String roomId) {
        Member item;
        List<Member> mResultList = null;
        Cursor mResultCursor = db.query("room_members",
                RoomMemberColumns.columns,
                "room_id=?",
                new String[]{roomId},
                null, null, "ctime DESC");
        if (mResultCursor != null && mResultCursor.moveToFirst()) {
            mResultList = new ArrayList<>();
            int idIndex = mResultCursor.getColumnIndex("room_id");
            int userIdIndex = mResultCursor.getColumnIndex("user_id");
            int inviterIndex = mResultCursor.getColumnIndex("inviter");
            int statusIndex = mResultCursor.getColumnIndex("status");
            int ctimeIndex = mResultCursor.getColumnIndex("ctime");
            int utimeIndex = mResultCursor.getColumnIndex("utime");
            do {
                // Constructor arguments follow the order room_id, user_id, inviter, status, ctime,
                // utime; a row whose read or construction throws is dropped.
                try {
                    item = new Member(
                            mResultCursor.getString(idIndex),
                            mResultCursor.getString(userIdIndex),
                            mResultCursor.getString(inviterIndex),
                            mResultCursor.getInt(statusIndex),
                            mResultCursor.getLong(ctimeIndex),
                            mResultCursor.getLong(utimeIndex)
                    );
                    mResultList.add(item);
                } catch (Exception exp1) {
                }
            } while (mResultCursor.moveToNext());
        }
        if (mResultCursor != null) {
            mResultCursor.close();
        }
        return mResultList;
    }

    /**
     * Same as getRoomMembers but limited to rows whose status equals 1, bound to the placeholder
     * as the string "1".
     */
    public static List<Member> getActiveRoomMembers(SQLiteDatabase db, String roomId) {
        Member item;
        List<Member> mResultList = null;
        Cursor mResultCursor = db.query("room_members",
                RoomMemberColumns.columns,
                "room_id=? AND status=?",
                new String[]{roomId, "1"},
                null, null, "ctime DESC");
        if (mResultCursor != null && mResultCursor.moveToFirst()) {
            mResultList = new ArrayList<>();
            int idIndex = mResultCursor.getColumnIndex("room_id");
            int userIdIndex = mResultCursor.getColumnIndex("user_id");
            int inviterIndex = mResultCursor.getColumnIndex("inviter");
            int statusIndex = mResultCursor.getColumnIndex("status");
            int ctimeIndex = mResultCursor.getColumnIndex("ctime");
            int utimeIndex = mResultCursor.getColumnIndex("utime");
            do {
                try {
                    item = new Member(
                            mResultCursor.getString(idIndex),
                            mResultCursor.getString(userIdIndex),
                            mResultCursor.getString(inviterIndex),
                            mResultCursor.getInt(statusIndex),
                            mResultCursor.getLong(ctimeIndex),
                            mResultCursor.getLong(utimeIndex)
                    );
                    mResultList.add(item);
                } catch (Exception exp1) {
                }
            } while (mResultCursor.moveToNext());
        }
        if (mResultCursor != null) {
            mResultCursor.close();
        }
        return mResultList;
    }

    /**
     * Histories for one room, newest first, leaving out rows whose ctime is 0; null when none
     * remain.
     */
    public static List<RoomHistory> getRoomHistories(SQLiteDatabase db, String roomId) {
        RoomHistory item;
        List<RoomHistory> mResultList = null;
        Cursor mResultCursor = db.query("rm_histories",
                RoomInviteColumns.columns,
                "room_id=? AND ctime!=?",
                new String[]{roomId, "0"},
                null, null, "ctime DESC");
        if (mResultCursor != null && mResultCursor.moveToFirst()) {
            mResultList = new ArrayList<>();
            int idIndex = mResultCursor.getColumnIndex("room_id");
            // userIdIndex points at inviter_name and inviterIndex at member_names; these feed the
            // second and third RoomHistory constructor arguments.
            int userIdIndex = mResultCursor.getColumnIndex("inviter_name");
            int inviterIndex = mResultCursor.getColumnIndex("member_names");
            int statusIndex = mResultCursor.getColumnIndex("status");
            int statusTextIndex = mResultCursor.getColumnIndex("status_text");
            int ctimeIndex = mResultCursor.getColumnIndex("ctime");
            do {
                try {
                    item = new RoomHistory(
                            mResultCursor.getString(idIndex),
                            mResultCursor.getString(userIdIndex),
                            mResultCursor.getString(inviterIndex),
                            mResultCursor.getInt(statusIndex),
                            mResultCursor.getString(statusTextIndex),
                            mResultCursor.getLong(ctimeIndex)
                    );
                    mResultList.add(item);
                } catch (Exception exp1) {
                }
            } while (mResultCursor.moveToNext());
        }
        if (mResultCursor != null) {
            mResultCursor.close();
        }
        return mResultList;
    }

    /**
     * Reads only the newest record, the first row under ctime DESC, whose room_id and exact
     * member_names string match; insertRoomHistory relies on this for its 3000 ms check. Returns
     * null when nothing matches or the row cannot be built.
     */
    public static RoomHistory getRoomHistory(SQLiteDatabase db, String roomId, String memberName) {
        RoomHistory item;
        RoomHistory mResult = null;
        Cursor mResultCursor = db.query("rm_histories",
                RoomInviteColumns.columns,
                "room_id=? AND member_names=?",
                new String[]{roomId, memberName},
                null, null, "ctime DESC");
        if (mResultCursor != null && mResultCursor.moveToFirst()) {
            int idIndex = mResultCursor.getColumnIndex("room_id");
            int userIdIndex = mResultCursor.getColumnIndex("inviter_name");
            int inviterIndex = mResultCursor.getColumnIndex("member_names");
            int statusIndex = mResultCursor.getColumnIndex("status");
            int statusTextIndex = mResultCursor.getColumnIndex("status_text");
            int ctimeIndex = mResultCursor.getColumnIndex("ctime");
            try {
                item = new RoomHistory(
                        mResultCursor.getString(idIndex),
                        mResultCursor.getString(userIdIndex),
                        mResultCursor.getString(inviterIndex),
                        mResultCursor.getInt(statusIndex),
                        mResultCursor.getString(statusTextIndex),
                        mResultCursor.getLong(ctimeIndex)
                );
                // Assigned only after construction succeeds, so a failed row yields null rather
                // than a partial object.
                mResult = item;
            } catch (Exception exp1) {
            }
        }
        if (mResultCursor != null) {
            mResultCursor.close();
        }
        return mResult;
    }
}
