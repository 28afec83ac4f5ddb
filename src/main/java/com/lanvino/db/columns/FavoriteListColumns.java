/*
 * Projection of the favorite_list table, used by FavoriteDao.getList.
 */
package com.lanvino.db.columns;

public interface FavoriteListColumns {
    String[] columns = {
            "_id",
            "list_id",
            "type",
            "_order"
    };
}
