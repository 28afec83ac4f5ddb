/*
 * Projection that CannedMsgDao uses when reading the canned_msg table.
 */
package com.lanvino.db.columns;

public interface CannedMsgColumns {
    String[] columns = {
            "_id",
            "msg_id",
            "text",
            "_order"
    };
}
