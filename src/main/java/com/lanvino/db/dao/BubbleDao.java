/*
 * Persists cross-app contacts as bubble rows keyed by the pair (bubble_id, app_package) and
 * rebuilds them through the notification parser factory on read. A write first tries an
 * ignore-on-conflict insert; when that insert is skipped, it updates the matching row with only
 * the non-empty fields. On read, bubble_type decides whether bubble_name holds a group name or a
 * sender name, and the list readers drop rows of any other type. migrateLineBubbles reuses the
 * same write path to copy bubbles_line rows into bubbles.
 */
package com.lanvino.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lanvino.Utils.ImAppHelper.ImApp;
import com.lanvino.db.columns.BubbleColumns;
import com.lanvino.db.columns.BubbleColumns.BubbleStatus;
import com.lanvino.db.columns.BubbleColumns.BubbleType;
import com.lanvino.notification.parser.CrossAppContact;
import com.lanvino.notification.parser.NotificationParserFactory;

import java.util.ArrayList;
import java.util.List;

public class BubbleDao {
    private static final String TABLE_BUBBLES = "bubbles";
    private static final String TABLE_BUBBLES_LINE = "bubbles_line";
    /**
     * The UNIQUE pair makes (bubble_id, app_package) the row key. The statement-level
     * CONFLICT_IGNORE used by insertOrUpdate takes precedence over this REPLACE clause, so a
     * duplicate is skipped rather than replacing the row. Status and type default to 0 (NORMAL,
     * NOT_SET) when omitted.
     */
    public static final String createTableSql =
            "CREATE TABLE " + TABLE_BUBBLES + " (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "bubble_id TEXT DEFAULT null, " +
                    "bubble_name TEXT DEFAULT null, " +
                    "bubble_photo TEXT DEFAULT null, " +
                    "bubble_status  INTEGER DEFAULT " + BubbleStatus.NORMAL.getValue() + ", " +
                    "bubble_type  INTEGER DEFAULT " + BubbleType.NOT_SET.getValue() + ", " +
                    "app_package TEXT DEFAULT null, " +
                    "UNIQUE (bubble_id,app_package) ON CONFLICT REPLACE " +
                    ");";

    /**
     * Returns the new row id when the insert succeeds. It returns -1 when the insert was ignored
     * and the existing row was updated instead, so the update's row count is never reported.
     */
    public static long insertOrUpdate(SQLiteDatabase db, CrossAppContact contact) {
        String id = contact.getId();
        boolean isGroup = contact.isGroup();
        // A group contact stores its group name and type 3 (CROSS_APP_GROUP); any other contact
        // stores its sender name and type 4 (CROSS_APP_USER).
        String name = (isGroup) ? contact.getGroupName() : contact.getSenderName();
        String photo = contact.getPhoto();
        BubbleStatus status = contact.getStatus();
        BubbleType type = (isGroup) ? BubbleType.CROSS_APP_GROUP : BubbleType.CROSS_APP_USER;
        ImApp imApp = contact.getImApp();
        String packageName = (imApp != null) ? imApp.getPackageName() : null;

        ContentValues values = new ContentValues();
        values.put("bubble_id", id);
        values.put("bubble_name", name);
        values.put("bubble_photo", photo);
        // A null status is left out, so a new row takes the column default NORMAL.
        if (status != null) values.put("bubble_status", status.getValue());
        values.put("bubble_type", type.getValue());
        // An empty package is left out, and app_package stays null on insert.
        if (!TextUtils.isEmpty(packageName)) values.put("app_package", packageName);
        long result = db.insertWithOnConflict(TABLE_BUBBLES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // A negative result means the insert was ignored on the (bubble_id, app_package) key or
        // failed, so the row is updated instead.
        if (result < 0) {

            ContentValues values2 = new ContentValues();
            // Only non-empty fields are written here. An update with no photo keeps the stored
            // photo, whereas the insert path above would store null.
            if (!TextUtils.isEmpty(id)) values2.put("bubble_id", id);
            if (!TextUtils.isEmpty(name)) values2.put("bubble_name", name);
            if (!TextUtils.isEmpty(photo)) values2.put("bubble_photo", photo);
            if (status != null) values2.put("bubble_status", status.getValue());
            values2.put("bubble_type", type.getValue());
            if (!TextUtils.isEmpty(packageName)) values2.put("app_package", packageName);

            // Matches the same pair as the UNIQUE key, so at most one row is touched.
            String where = "bubble_id=? AND app_package=?";
            String[] args = {id, packageName};
            db.update(TABLE_BUBBLES, values2, where, args);
        }
        // For example, saving contact "42" a second time for the same package takes the update
        // path and returns -1.
        return result;
    }

    /**
     * Unlike insertOrUpdate, this writes photo even when it is null, which clears the stored
     * photo. status and imApp must be non-null, and the return is the number of rows updated.
     */
    public static long updateStatusAndPhoto(SQLiteDatabase db, ImApp imApp, String bubbleId, BubbleStatus status, String photo) {
        ContentValues values = new ContentValues();
        values.put("bubble_status", status.getValue());
        values.put("bubble_photo", photo);

        String where = "app_package=? AND bubble_id=?";
        String[] args = {imApp.getPackageName(), bubbleId};
        return db.update(TABLE_BUBBLES, values, where, args);
    }

    /**
     * Returns matching contacts highest _id first, or null when none match.
     */
    public static List<CrossAppContact> getByStatus(SQLiteDatabase db, BubbleStatus status) {
        String where = "bubble_status=?";
        // The int is bound as text; the INTEGER affinity of bubble_status makes "1" compare equal
        // to 1.
        String[] args = {"" + status.getValue()};
        Cursor cursor = db.query(TABLE_BUBBLES, BubbleColumns.columns, where, args, null, null, "_id DESC");
        return readBubbles(cursor);
    }

    /**
     * Same as getByStatus, but it also filters on type 3 for groups or type 4 for users.
     */
    public static List<CrossAppContact> getByStatusAndType(SQLiteDatabase db, BubbleStatus status, boolean isGroup) {
        String where = "bubble_status=? AND bubble_type=?";
        String[] args = {
                "" + status.getValue(),
                "" + ((isGroup) ? BubbleType.CROSS_APP_GROUP.getValue() : BubbleType.CROSS_APP_USER.getValue())
        };
        Cursor cursor = db.query(TABLE_BUBBLES, BubbleColumns.columns, where, args, null, null, "_id DESC");
        return readBubbles(cursor);
    }

    /**
     * Looks up one contact by package and id. It returns null when no row matches or when the
     * factory throws.
     */
    public static CrossAppContact getBubble(SQLiteDatabase db, ImApp imApp, String bubbleId) {
        String where = "app_package=? AND bubble_id=?";
        String[] args = {imApp.getPackageName(), bubbleId};
        Cursor cursor = db.query(TABLE_BUBBLES, BubbleColumns.columns, where, args, null, null, null);
        CrossAppContact bubble = null;
        if (cursor != null && cursor.moveToFirst()) {
            int idxId = cursor.getColumnIndex("bubble_id");
            int idxName = cursor.getColumnIndex("bubble_name");
            int idxPhoto = cursor.getColumnIndex("bubble_photo");
            int idxStatus = cursor.getColumnIndex("bubble_status");
            int idxType = cursor.getColumnIndex("bubble_type");
            int idxPackage = cursor.getColumnIndex("app_package");

            // The body runs once, so only the first row is read; the unique key allows no more
            // than one match anyway.
            do {
                try {
                    BubbleType type = BubbleType.fromValue(cursor.getInt(idxType));
                    String packageName = cursor.getString(idxPackage);
                    // bubble is assigned before the type switch, so a row whose type is neither 3
                    // nor 4 is returned without its id, name, photo or status set.
                    bubble = new NotificationParserFactory(packageName).create();
                    switch (type) {
                        case CROSS_APP_GROUP: {
                            bubble.setId(cursor.getString(idxId));
                            bubble.setGroupName(cursor.getString(idxName));
                            bubble.setPhoto(cursor.getString(idxPhoto));
                            bubble.setStatus(BubbleStatus.fromValue(cursor.getInt(idxStatus)));
                            break;
                        }

                        case CROSS_APP_USER: {
                            bubble.setId(cursor.getString(idxId));
                            bubble.setSenderName(cursor.getString(idxName));
                            bubble.setPhoto(cursor.getString(idxPhoto));
                            bubble.setStatus(BubbleStatus.fromValue(cursor.getInt(idxStatus)));
                            break;
                        }

                        default:
                            break;
                    }
                } catch (Exception e) {
                    // ignore malformed row
                }
            } while (false);
        }
        // The cursor is closed on every path, including when no row matches.
        if (cursor != null) cursor.close();
        return bubble;
    }

    /**
     * Builds one contact per row of type 3 or 4 and closes the cursor. It returns null, not an
     * empty list, when the cursor has no rows.
     */
    private static List<CrossAppContact> readBubbles(Cursor cursor) {
        List<CrossAppContact> list = null;
        if (cursor != null && cursor.moveToFirst()) {
            list = new ArrayList<>();
            int idxId = cursor.getColumnIndex("bubble_id");
            int idxName = cursor.getColumnIndex("bubble_name");
            int idxPhoto = cursor.getColumnIndex("bubble_photo");
            int idxStatus = cursor.getColumnIndex("bubble_status");
            int idxType = cursor.getColumnIndex("bubble_type");
            int idxPackage = cursor.getColumnIndex("app_package");

            do {
                // A row that throws while being read is skipped, and the loop moves on to the next
                // row.
                try {
                    // An unknown stored type maps to NOT_SET and falls to the default case, so
                    // that row is dropped.
                    BubbleType type = BubbleType.fromValue(cursor.getInt(idxType));
                    String packageName = cursor.getString(idxPackage);
                    CrossAppContact bubble = new NotificationParserFactory(packageName).create();
                    switch (type) {
                        case CROSS_APP_GROUP: {
                            bubble.setId(cursor.getString(idxId));
                            bubble.setGroupName(cursor.getString(idxName));
                            bubble.setPhoto(cursor.getString(idxPhoto));
                            bubble.setStatus(BubbleStatus.fromValue(cursor.getInt(idxStatus)));
                            list.add(bubble);
                            break;
                        }

                        case CROSS_APP_USER: {
                            bubble.setId(cursor.getString(idxId));
                            bubble.setSenderName(cursor.getString(idxName));
                            bubble.setPhoto(cursor.getString(idxPhoto));
                            bubble.setStatus(BubbleStatus.fromValue(cursor.getInt(idxStatus)));
                            list.add(bubble);
                            break;
                        }

                        default:
                            break;
                    }
                } catch (Exception e) {
                    // ignore malformed row
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return list;
    }

    /**
     * Copies every readable bubbles_line row into bubbles through insertOrUpdate and leaves
     * bubbles_line unchanged. Rows arrive highest _id first, so when two line rows share an id and
     * package, the lower _id is written last and its non-empty fields win.
     */
    public static void migrateLineBubbles(SQLiteDatabase db) {
        List<CrossAppContact> list = getLineBubbles(db);
        if (list != null && !list.isEmpty()) {
            for (CrossAppContact bubble : list) {
                insertOrUpdate(db, bubble);
            }
        }
    }

    /**
     * Mirrors readBubbles over bubbles_line, except that the id comes from bubble_line_id instead
     * of bubble_id. It returns null when the table has no rows.
     */
    private static List<CrossAppContact> getLineBubbles(SQLiteDatabase db) {
        List<CrossAppContact> list = null;
        Cursor cursor = db.query(TABLE_BUBBLES_LINE, BubbleColumns.lineColumns, null, null, null, null, "_id DESC");
        if (cursor != null && cursor.moveToFirst()) {
            list = new ArrayList<>();
            int idxId = cursor.getColumnIndex("bubble_line_id");
            int idxName = cursor.getColumnIndex("bubble_name");
            int idxPhoto = cursor.getColumnIndex("bubble_photo");
            int idxStatus = cursor.getColumnIndex("bubble_status");
            int idxType = cursor.getColumnIndex("bubble_type");
            int idxPackage = cursor.getColumnIndex("app_package");

            do {
                try {
                    BubbleType type = BubbleType.fromValue(cursor.getInt(idxType));
                    String packageName = cursor.getString(idxPackage);
                    CrossAppContact bubble = new NotificationParserFactory(packageName).create();
                    switch (type) {
                        case CROSS_APP_GROUP: {
                            bubble.setId(cursor.getString(idxId));
                            bubble.setGroupName(cursor.getString(idxName));
                            bubble.setPhoto(cursor.getString(idxPhoto));
                            bubble.setStatus(BubbleStatus.fromValue(cursor.getInt(idxStatus)));
                            list.add(bubble);
                            break;
                        }

                        case CROSS_APP_USER: {
                            bubble.setId(cursor.getString(idxId));
                            bubble.setSenderName(cursor.getString(idxName));
                            bubble.setPhoto(cursor.getString(idxPhoto));
                            bubble.setStatus(BubbleStatus.fromValue(cursor.getInt(idxStatus)));
                            list.add(bubble);
                            break;
                        }

                        default:
                            break;
                    }
                } catch (Exception e) {
                    // ignore malformed row
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return list;
    }
}
