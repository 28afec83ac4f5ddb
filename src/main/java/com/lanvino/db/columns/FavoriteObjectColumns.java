/*
 * Projection of the favorite_objects table, used by FavoriteDao.getObjects.
 */
package com.lanvino.db.columns;

public interface FavoriteObjectColumns {
    String[] columns = {
            "_id",
            "list_id",
            "obj_id",
            "data"
    };
}
