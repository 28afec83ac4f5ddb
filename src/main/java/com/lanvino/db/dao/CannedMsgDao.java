/*
 * Stores canned messages in the canned_msg table and reads them back as NotificationEntry objects,
 * mapping key to msg_id, tag to text and position to _order. Writes find existing rows by msg_id.
 * getAll returns rows sorted by _order, and getMaxOrder reports the highest order in use.
 */
package com.lanvino.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lanvino.db.columns.CannedMsgColumns;
import com.lanvino.notification.queue.NotificationEntry;
import com.lanvino.notification.queue.NotificationList;

public class CannedMsgDao {
    /**
     * Tries an ignore-on-conflict insert; when that returns -1, it updates the row with this
     * msg_id instead. The return is the new row id, or -1 after the update path.
     */
    public static long insertOrUpdate(SQLiteDatabase db, NotificationEntry entry) {
        String id = entry.getKey();
        String text = entry.getTag();
        int order = entry.getPosition();

        ContentValues values = new ContentValues();
        // An empty key or text is left out of the insert rather than stored.
        if (!TextUtils.isEmpty(id)) values.put("msg_id", id);
        if (!TextUtils.isEmpty(text)) values.put("text", text);
        values.put("_order", order);

        long result = db.insertWithOnConflict("canned_msg", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (result < 0) {
            ContentValues values2 = new ContentValues();
            if (!TextUtils.isEmpty(text)) values2.put("text", text);
            // Order is always written on update, while the stored text is kept when the new one is
            // empty.
            values2.put("_order", entry.getPosition());
            db.update("canned_msg", values2, "msg_id=?", new String[]{id});
        }
        return result;
    }

    /**
     * Updates by msg_id and returns the number of rows changed; newText is written as given.
     */
    public static int updateText(SQLiteDatabase db, String id, String newText) {
        ContentValues values = new ContentValues();
        values.put("text", newText);
        return db.update("canned_msg", values, "msg_id=?", new String[]{id});
    }

    public static int updateOrder(SQLiteDatabase db, String id, int order) {
        ContentValues values = new ContentValues();
        values.put("_order", order);
        return db.update("canned_msg", values, "msg_id=?", new String[]{id});
    }

    /**
     * Returns the number of deleted rows, which is 0 when no row has this id.
     */
    public static long deleteById(SQLiteDatabase db, String id) {
        return db.delete("canned_msg", "msg_id=?", new String[]{id});
    }

    /**
     * Returns every row in ascending _order and never returns null; an empty table gives an empty
     * list.
     */
    public static NotificationList getAll(SQLiteDatabase db) {
        Cursor cursor = db.query("canned_msg", CannedMsgColumns.columns, null, null, null, null, "_order");
        return readAll(cursor);
    }

    /**
     * Returns the largest _order, or 0 when no value can be read from the aggregate row.
     */
    public static int getMaxOrder(SQLiteDatabase db) {
        int maxOrder = 0;
        // alias the aggregate so it can be found by column name
        Cursor cursor = db.query("canned_msg", new String[]{"MAX(_order) AS _order"}, null, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int idxOrder = cursor.getColumnIndex("_order");
            try {
                maxOrder = cursor.getInt(idxOrder);
                cursor.close();
            } catch (Exception e) {
                // do nothing
            }
        }
        return maxOrder;
    }

    /**
     * Rows that throw while being read are skipped, so the list can be shorter than the cursor.
     */
    private static NotificationList readAll(Cursor cursor) {
        NotificationList list = new NotificationList();
        if (cursor != null && cursor.moveToFirst()) {
            // get column index
            int idxId = cursor.getColumnIndex("msg_id");
            int idxText = cursor.getColumnIndex("text");
            int idxOrder = cursor.getColumnIndex("_order");

            do {
                try {
                    // get column values
                    NotificationEntry entry = new NotificationEntry();
                    entry.setKey(cursor.getString(idxId));
                    entry.setTag(cursor.getString(idxText));
                    entry.setPosition(cursor.getInt(idxOrder));
                    list.add(entry);
                } catch (Exception e) {
                    // invalid entry
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return list;
    }
}
