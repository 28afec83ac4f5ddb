/*
 * Keeps favorite playlists in favorite_list, looked up by list_id, and their items in
 * favorite_objects, looked up by the list_id and obj_id pair. Both write methods try an
 * ignore-on-conflict insert and fall back to updating only the non-empty fields of the matching
 * row. A playlist's label goes in type and its JSON in _order. getList reads these back through
 * setTypeByName and loadOrder, and updateListOrder replaces _order on its own. Items are stored as
 * a data JSON string and decoded as YouTubeVideo objects by getObjects.
 */
package com.lanvino.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.db.columns.FavoriteListColumns;
import com.lanvino.db.columns.FavoriteObjectColumns;
import com.lanvino.model.Playlist;
import com.lanvino.model.PlaylistItem2;

import java.util.ArrayList;
import java.util.List;

public class FavoriteDao {
    /**
     * Returns the new row id, or -1 when the insert was ignored and the list_id row was updated
     * instead.
     */
    public static long insertOrUpdateList(SQLiteDatabase db, Playlist playlist) {
        ContentValues values = new ContentValues();
        values.put("list_id", playlist.getListId());
        values.put("type", playlist.getLabel());
        // _order holds the playlist's JSON, the same text getList later passes to loadOrder.
        values.put("_order", playlist.getJson());

        long result = db.insertWithOnConflict("favorite_list", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (result < 0) {
            ContentValues values2 = new ContentValues();
            // Empty fields are skipped on update, so they never clear stored values.
            if (!TextUtils.isEmpty(playlist.getListId())) values2.put("list_id", playlist.getListId());
            if (!TextUtils.isEmpty(playlist.getLabel())) values2.put("type", playlist.getLabel());
            if (!TextUtils.isEmpty(playlist.getJson())) values2.put("_order", playlist.getJson());
            db.update("favorite_list", values2, "list_id=?", new String[]{playlist.getListId()});
        }
        return result;
    }

    /**
     * Uses the same insert-then-update pattern as insertOrUpdateList, matching the existing row on
     * both list_id and obj_id.
     */
    public static long insertOrUpdateObject(SQLiteDatabase db, String listId, PlaylistItem2 item) {
        ContentValues values = new ContentValues();
        values.put("list_id", listId);
        values.put("obj_id", item.getId());
        values.put("data", item.getDataJson());

        long result = db.insertWithOnConflict("favorite_objects", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (result < 0) {
            ContentValues values2 = new ContentValues();
            if (!TextUtils.isEmpty(listId)) values2.put("list_id", listId);
            if (!TextUtils.isEmpty(item.getId())) values2.put("obj_id", item.getId());
            if (!TextUtils.isEmpty(item.getDataJson())) values2.put("data", item.getDataJson());
            db.update("favorite_objects", values2, "list_id=? AND obj_id=?", new String[]{listId, item.getId()});
        }
        return result;
    }

    /**
     * Returns the number of deleted rows.
     */
    public static long deleteObject(SQLiteDatabase db, String listId, String objectId) {
        return db.delete("favorite_objects", "list_id=? AND obj_id=?", new String[]{listId, objectId});
    }

    /**
     * Overwrites only _order, using order as given, and returns the number of rows changed.
     */
    public static long updateListOrder(SQLiteDatabase db, String listId, String order) {
        ContentValues values = new ContentValues();
        values.put("_order", order);
        return db.update("favorite_list", values, "list_id=?", new String[]{listId});
    }

    /**
     * Returns null when no row has this list_id and reads only the first row. If a setter throws,
     * the playlist is returned with whatever fields were set before it.
     */
    public static Playlist getList(SQLiteDatabase db, String listId) {
        Playlist playlist = null;

        Cursor cursor =  db.query("favorite_list", FavoriteListColumns.columns, "list_id=?", new String[]{listId}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            playlist = new Playlist();
            int idxId = cursor.getColumnIndex("list_id");
            int idxType = cursor.getColumnIndex("type");
            int idxOrder = cursor.getColumnIndex("_order");

            try {
                playlist.setListId(cursor.getString(idxId));
                playlist.setTypeByName(cursor.getString(idxType));
                playlist.loadOrder(cursor.getString(idxOrder));
            } catch (Exception e) {
                // do nothing
            }
        }
        if (cursor != null) cursor.close();
        return playlist;
    }

    /**
     * Returns null, not an empty list, when the list has no rows; items come back in ascending _id
     * order.
     */
    public static List<PlaylistItem2> getObjects(SQLiteDatabase db, String listId, Playlist.PlaylistType type) {
        List<PlaylistItem2> list = null;

        Cursor cursor = db.query("favorite_objects", FavoriteObjectColumns.columns, "list_id=?", new String[]{listId}, null, null, "_id");
        if (cursor != null && cursor.moveToFirst()) {
            list = new ArrayList<>();

            cursor.getColumnIndex("list_id");
            int idxObjId = cursor.getColumnIndex("obj_id");
            int idxData = cursor.getColumnIndex("data");

            do {
                try {
                    // every stored object is read as a video
                    switch (type) {
                        case TYPE_VIDEO:
                        default: {
                            // A row whose data yields no video, or throws (the exception is
                            // printed), is skipped. The row's obj_id replaces any video id inside
                            // the JSON.
                            YouTubeVideo video = GsonHelper.fromJson(cursor.getString(idxData), YouTubeVideo.class);
                            if (video != null) {
                                video.setVideoId(cursor.getString(idxObjId));
                                list.add(video);
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return list;
    }

    /**
     * Counts rows with this obj_id, within listId when it is non-empty and across all lists
     * otherwise. It returns true when the count is above 0.
     */
    public static boolean exists(SQLiteDatabase db, String listId, String objId) {
        boolean exists = false;
        boolean hasListId = !TextUtils.isEmpty(listId);
        String selectQuery = "SELECT COUNT( obj_id ) FROM favorite_objects"
                + " WHERE obj_id=?"
                + ((hasListId) ? " AND list_id=?" : "");
        // String.valueOf turns a null objId into the text "null", so a string is always bound.
        String[] args = (hasListId)
                ? new String[]{String.valueOf(objId), listId}
                : new String[]{String.valueOf(objId)};
        Cursor cursor = db.rawQuery(selectQuery, args);
        if (cursor != null) {
            // COUNT returns a single row even when nothing matches, so the count alone decides the
            // result.
            exists = cursor.moveToFirst() && cursor.getInt(0) > 0;
            cursor.close();
        }
        return exists;
    }
}
