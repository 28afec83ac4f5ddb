/*
 * Static helpers that read and write the rooms table of an SQLite database passed in by the
 * caller, who owns opening, transactions and closing. Writes map a GroupRoom onto columns, and
 * reads rebuild it through the GroupRoom constructor in a fixed column order. The chat_index
 * column is filled from DatabaseHelper's shared sequence on insert and in updateRoomChatIndex. It
 * is the sort key for getAllRooms, so those two calls decide where each room appears in the list.
 */
package com.lanvino.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvino.database.DatabaseHelper;
import com.lanvino.db.columns.RoomColumns;
import com.lanvino.model.GroupRoom;

import java.util.ArrayList;
import java.util.List;

public class RoomDao {

    /**
     * Upsert: tries a plain insert first, and when CONFLICT_IGNORE makes it return -1 because the
     * row clashes with a constraint, it updates the row with the same room_id instead. The return
     * is the new row id, or -1 when the update path ran, so it does not tell the caller whether
     * any row changed.
     */
    public static long insertRoom(SQLiteDatabase db, GroupRoom room) {
        long rowID;
        ContentValues cv = new ContentValues();
        cv.put("room_id", room.getRoomId());
        cv.put("creator", room.getCreator());
        cv.put("name", room.getName());
        cv.put("photo", room.getPhoto());
        cv.put("ctime", room.getCreatedTime());
        cv.put("utime", room.getUpdatedTime());
        // A sequence value is drawn on every call, even when the insert is then ignored and the
        // value goes unused.
        cv.put("chat_index", DatabaseHelper.getInstance().nextSequenceValue());
        rowID = db.insertWithOnConflict("rooms", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        if (rowID < 0) {
            // The fresh ContentValues has no chat_index, so updating an existing room keeps its
            // place in the getAllRooms order.
            cv = new ContentValues();
            // insert failed, for update
            cv.put("room_id", room.getRoomId());
            cv.put("creator", room.getCreator());
            cv.put("name", room.getName());
            cv.put("photo", room.getPhoto());
            cv.put("ctime", room.getCreatedTime());
            cv.put("utime", room.getUpdatedTime());
            db.update("rooms", cv, "room_id=?",
                    new String[]{room.getRoomId()});
        }
        return rowID;
    }

    /**
     * Returns the number of rows deleted, 0 when no room has that id.
     */
    public static long deleteRoom(SQLiteDatabase db, String roomId) {
        long failCount;
        failCount = db.delete("rooms",
                "room_id=?", new String[]{roomId});
        return failCount;
    }

    /**
     * A null where clause removes every row; the count of removed rows is returned.
     */
    public static long deleteAllRooms(SQLiteDatabase db) {
        long failCount;
        failCount = db.delete("rooms",
                null, null);
        return failCount;
    }


    /**
     * Gives the room a new chat_index from the shared sequence, and getAllRooms sorts by that
     * value descending, so this changes the room's position. Returns the rows updated, 0 for an
     * unknown id.
     */
    public static int updateRoomChatIndex(SQLiteDatabase db, String roomId) {
        ContentValues cv = new ContentValues();
        cv.put("chat_index", DatabaseHelper.getInstance().nextSequenceValue());
        int updateCount = db.update("rooms",
                cv, "room_id=?", new String[]{String.valueOf(roomId)});
        return updateCount;
    }

    public static List<GroupRoom> getAllRooms(SQLiteDatabase db) {
        GroupRoom item;
        // Stays null unless the cursor has at least one row, so callers get null rather than an
        // empty list when the table is empty.
        List<GroupRoom> mResultList = null;
        Cursor mResultCursor = db.query("rooms",
                RoomColumns.columns,
                null,
                null,
                null,
                null,
                "chat_index DESC");
        if (mResultCursor != null && mResultCursor.moveToFirst()) {
            mResultList = new ArrayList<>();
            int idIndex = mResultCursor.getColumnIndex("room_id");
            int creatorIndex = mResultCursor.getColumnIndex("creator");
            int nameIndex = mResultCursor.getColumnIndex("name");
            int photoIndex = mResultCursor.getColumnIndex("photo");
            int ctimeIndex = mResultCursor.getColumnIndex("ctime");
            int utimeIndex = mResultCursor.getColumnIndex("utime");
            int contactorIndex = mResultCursor.getColumnIndex("chat_index");
            int localIdIndex = mResultCursor.getColumnIndex("_id");
            do {
                // A row whose read or construction throws is skipped, and the remaining rows are
                // still returned.
                try {
                    item = new GroupRoom(
                            mResultCursor.getString(idIndex),
                            mResultCursor.getString(creatorIndex),
                            mResultCursor.getString(nameIndex),
                            mResultCursor.getString(photoIndex),
                            mResultCursor.getLong(ctimeIndex),
                            mResultCursor.getLong(utimeIndex),
                            mResultCursor.getLong(contactorIndex),
                            mResultCursor.getInt(localIdIndex)
                    );
                    mResultList.add(item);
                } catch (Exception exp1) {
                }
            } while (mResultCursor.moveToNext());
        }
        // This close runs for both the empty and the filled cursor.
        if (mResultCursor != null) {
            mResultCursor.close();
        }
        return mResultList;
    }
    public static GroupRoom getRoom(SQLiteDatabase db, String roomId) {
        GroupRoom item = null;
        // Ordered by ctime with limit "1", so if several rows share the room_id, the earliest
        // created one is read.
        Cursor mResultCursor = db.query("rooms",
                RoomColumns.columns,
                "room_id=?",
                new String[] {roomId},
                null,
                null,
                "ctime",
                "1");
        if (mResultCursor != null && mResultCursor.moveToFirst()) {
            int idIndex = mResultCursor.getColumnIndex("room_id");
            int creatorIndex = mResultCursor.getColumnIndex("creator");
            int nameIndex = mResultCursor.getColumnIndex("name");
            int photoIndex = mResultCursor.getColumnIndex("photo");
            int ctimeIndex = mResultCursor.getColumnIndex("ctime");
            int utimeIndex = mResultCursor.getColumnIndex("utime");
            int contactorIndex = mResultCursor.getColumnIndex("chat_index");
            int localIdIndex = mResultCursor.getColumnIndex("_id");
                // On any exception item stays null, so null means either no matching row or a row
                // that could not be read.
                try {
                    item = new GroupRoom(
                            mResultCursor.getString(idIndex),
                            mResultCursor.getString(creatorIndex),
                            mResultCursor.getString(nameIndex),
                            mResultCursor.getString(photoIndex),
                            mResultCursor.getLong(ctimeIndex),
                            mResultCursor.getLong(utimeIndex),
                            mResultCursor.getLong(contactorIndex),
                            mResultCursor.getInt(localIdIndex)
                    );
                } catch (Exception exp1) {
                }
        }
        if (mResultCursor != null) {
            mResultCursor.close();
        }
        return item;
    }
}
