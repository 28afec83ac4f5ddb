/*
 * Column names of a purchase record: sku, order, timestamps and API status.
 */
package com.lanvino.db.columns;

public interface PurchaseColumns {
    String[] columns = {
            "sku",
            "order_id",
            "ctime",
            "utime",
            "api_status"
    };
}
