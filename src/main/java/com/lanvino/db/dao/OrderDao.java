package com.lanvino.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvino.core.model.order.OrderItem;
import com.lanvino.db.columns.PurchaseColumns;

/**
 * Static helpers over the "orders" table: one in-app purchase order per sku. api_status holds the
 * item's status (0 until the server has the order).
 */
public class OrderDao {

    /** Stores the order; an order with the same sku is replaced. */
    public static void saveOrder(SQLiteDatabase db, OrderItem item) {
        ContentValues cv = new ContentValues();
        cv.put("sku", item.getSku());
        cv.put("order_id", item.getOrderId());
        cv.put("ctime", item.getCtime());
        cv.put("utime", item.getUtime());
        cv.put("api_status", item.getStatus());
        db.insertWithOnConflict("orders", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The order of the sku, or null. */
    public static OrderItem getOrder(SQLiteDatabase db, String sku) {
        OrderItem item = null;
        Cursor rs = db.query("orders", PurchaseColumns.columns, "sku=?", new String[]{sku},
                null, null, null, "1");
        if (rs != null) {
            if (rs.moveToFirst()) {
                item = new OrderItem();
                item.setSku(rs.getString(rs.getColumnIndex("sku")));
                item.setOrderId(rs.getString(rs.getColumnIndex("order_id")));
                item.setCtime(rs.getLong(rs.getColumnIndex("ctime")));
                item.setUtime(rs.getLong(rs.getColumnIndex("utime")));
                item.setStatus(rs.getInt(rs.getColumnIndex("api_status")));
            }
            rs.close();
        }
        return item;
    }

    public static void deleteOrder(SQLiteDatabase db, String sku) {
        db.delete("orders", "sku=?", new String[]{sku});
    }
}
