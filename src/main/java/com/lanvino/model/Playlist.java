/*
 * Holds an ordered list of favorite items together with "order", the list of their ids that Gson
 * stores as JSON. Items and order are kept in step: refreshOrder rebuilds order from items and
 * schedules a database update with the JSON, while rebuildItemsFromOrder rearranges items to
 * follow a loaded order. Favoriting and unfavoriting run on BackgroundExecutor2 and call
 * FavoriteRequests; on an empty error code they change items, show a toast and write through
 * DatabaseHelper. TYPE_VIDEO is the only type, so items are cast to YouTubeVideo throughout.
 */
package com.lanvino.model;

import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.R;
import com.lanvino.Utils.BackgroundExecutor2;
import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.Utils.debug.Logger;
import com.lanvino.api.FavoriteRequests;
import com.lanvino.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Playlist {

    /**
     * getJson writes this list and loadOrder reads it back.
     */
    @SerializedName("order")
    @Expose
    private List<String> order = new ArrayList<>();

    private String listId;
    private PlaylistType type;
    /**
     * Remains the same list object for the instance's lifetime; setItems, copyFrom and
     * rebuildItemsFromOrder clear and refill it, so a list obtained from getItems reflects later
     * changes.
     */
    private List<PlaylistItem2> items = new ArrayList<>();

    public Playlist() {
    }


    public void setListId(String listId) {
        this.listId = listId;
    }

    /**
     * Order is a list of ids. Use it to sort a list of objects before you add
     * those objects to the playlist.
     */
    public void loadOrder(String json) {
        try {
            // Only the parsed order is kept; a JSON without "order" yields the empty list from the
            // field initializer, and a parse failure leaves the current order untouched.
            Playlist p = GsonHelper.fromJson(json, Playlist.class);
            order = p.getOrder();
        } catch (Exception e) {
            // exception parsing
        }
    }

    public void setType(PlaylistType type) {
        this.type = type;
    }

    public void setTypeByName(String name) {
        // Null or unknown names become TYPE_VIDEO through fromName.
        this.type = PlaylistType.fromName(name);
    }

    /**
     * Set the items to the list.
     */
    public void setItems(List<PlaylistItem2> items, boolean refresh) {
        // A null list empties the playlist. With refresh true, order is rebuilt from the new items
        // and saved; with false, items are rearranged to the stored order.
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        if (refresh) {
            refreshOrder();
        } else {
            rebuildItemsFromOrder();
        }
    }

    public String getListId() {
        return listId;
    }

    /**
     * Get the order, a list of item ids.
     */
    public List<String> getOrder() {
        return order;
    }

    /** Get a json for storing in the database. */
    public String getJson() {
        return GsonHelper.toJson(this);
    }

    public PlaylistType getType() {
        return type;
    }

    public String getLabel() {
        return type.name();
    }

    public List<PlaylistItem2> getItems() { return items; }

    public PlaylistItem2 getItem(int position) {
        PlaylistItem2 item = null;
        // An out-of-range position gives null instead of throwing.
        try {
            item = items.get(position);
        } catch (Exception e) {
            // will come to null
        }
        return item;
    }

    public void copyFrom(Playlist playlist) {
        // Order and items are copied into this playlist's own lists.
        order = new ArrayList<>(playlist.getOrder());
        // listId and type are taken as they are, while items receives the other playlist's
        // elements rather than its list.
        listId = playlist.getListId();
        type = playlist.getType();
        items.clear();
        // No refreshOrder follows, so nothing is saved here.
        items.addAll(playlist.getItems());
    }

    public void prependItem(final PlaylistItem2 item) {
        // On the executor it inserts at the front, rebuilds and saves order, then stores the item
        // in the database with no callback; unlike favoriteItem, no server request is made.
        BackgroundExecutor2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                items.add(0, item);
                refreshOrder();
                DatabaseHelper.getInstance().addFavoriteObject(listId, item, null);
            }
        });
    }

    /** Add a new video and sync to the backend. */
    public void favoriteItem(final PlaylistItem2 item,
            final DatabaseHelper.ResultCallback callback, final OnFinished onFinished) {
        // The server request is also sent from the executor, and items change only after the reply
        // reports success.
        BackgroundExecutor2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                YouTubeVideo v;
                // The default case falls into TYPE_VIDEO, so the item must be a YouTubeVideo or
                // the cast throws ClassCastException.
                switch (type) {
                default:
                case TYPE_VIDEO:
                    v = (YouTubeVideo) item;
                    break;
                }
                // The video's data JSON is sent with listId and the item's id.
                String dataJson = v.getDataJson();
                FavoriteRequests.updateFavorite(listId, item.getId(), dataJson,
                    new OneTalkServer.ReplyCallback() {
                        @Override
                        public void onResult(int responseCode, Object response) {
                            String errorCode = (String) response;
                            // An empty or null error code means success: the item goes to the
                            // front, order is rebuilt and saved, and the database write reports to
                            // callback.
                            if (TextUtils.isEmpty(errorCode)) {
                                showToast(OneTalkApplication.getInstance()
                                                            .getString(R.string.favorite_toast_on));
                                items.add(0, item);
                                refreshOrder();
                                // persist in db
                                DatabaseHelper.getInstance().addFavoriteObject(listId, item, callback);
                            } else {
                                // Timeout and failure codes notify onFinished; "err_api_invalid"
                                // and any unlisted code do nothing, and success never calls
                                // onFinished.
                                switch (errorCode) {
                                case "err_timeout":
                                case "err_failed_bad_request":
                                case "err_failed":
                                    if (onFinished != null) {
                                        onFinished.onDone();
                                    }
                                    break;
                                case "err_api_invalid":
                                    break;
                                }
                            }
                        }
                });
            } // run
        });
    }

    public void unfavoriteItem(final int index,
            final DatabaseHelper.ResultCallback callback, final OnFinished onFinished) {
        // index refers to items as they are when this task runs on the executor, not when
        // unfavoriteItem was called.
        BackgroundExecutor2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The item and its id are read before the request, and that item is removed
                    // when the reply arrives. An exception from a stale index is swallowed.
                    final PlaylistItem2 item = items.get(index);
                    final String objId = item.getId();
                    FavoriteRequests.deleteFavorite(listId, objId,
                            new OneTalkServer.ReplyCallback() {
                        @Override
                        public void onResult(int responseCode, Object response) {
                            try {
                                String errorCode = (String) response;
                                if (TextUtils.isEmpty(errorCode)) {
                                    showToast(
                                    OneTalkApplication.getInstance().getString(R.string.favorite_toast_off));
                                    // Removes the captured object rather than the index, so
                                    // entries shifting while the request was out do not remove the
                                    // wrong item.
                                    items.remove(item);
                                    DatabaseHelper.getInstance().deleteFavoriteObject(listId, objId, callback);
                                    refreshOrder();
                                } else {
                                    switch (errorCode) {
                                    case "err_timeout":
                                    case "err_failed_bad_request":
                                    case "err_failed":
                                        if (onFinished != null) {
                                            onFinished.onDone();
                                        }
                                        break;
                                    case "err_api_invalid":
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                // the index may no longer be valid
                            }
                        }
                    });
                } catch (Exception e) {
                    // the index may no longer be valid
                }
            }
        });
    }

    public void removeItem(final PlaylistItem2 item,
            final DatabaseHelper.ResultCallback callback, final OnFinished onFinished) {
        // This try covers only handing the task to the executor; exceptions inside run or the
        // reply are not caught here.
        try {
            BackgroundExecutor2.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    FavoriteRequests.deleteFavorite(listId, item.getId(),
                                                    new OneTalkServer.ReplyCallback() {
                        @Override
                        public void onResult(int responseCode, Object response) {
                            String errorCode = (String) response;
                            if (TextUtils.isEmpty(errorCode)) {
                                // On success it acts only while an item with that id is still
                                // present, so a second successful reply for the same item changes
                                // nothing.
                                if (containsId(item.getId())) {
                                    showToast(OneTalkApplication.getInstance().getString(R.string.favorite_toast_off));
                                    items.remove(item);
                                    DatabaseHelper.getInstance().deleteFavoriteObject(listId, item.getId(), callback);
                                    refreshOrder();
                                }
                            } else {
                                switch (errorCode) {
                                case "err_timeout":
                                case "err_failed_bad_request":
                                case "err_failed":
                                    if (onFinished != null) {
                                        onFinished.onDone();
                                    }
                                    break;
                                case "err_api_invalid":
                                    break;
                                }
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            // ignored
        }
    }

    public void swapItems(int from, int to) {
        // An index outside items makes Collections.swap throw IndexOutOfBoundsException before
        // anything is saved.
        Collections.swap(items, from, to);
        refreshOrder();
    }

    public boolean containsId(String videoId) {
        // Matches by exact id through findItemById, so items with empty ids never match.
        return findItemById(videoId) != null;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Rebuilds order from the current items. It then passes getJson() to updateFavoriteList on
     * the background executor.
     */
    private void refreshOrder() {
        // order is cleared and refilled in place with each item's video id in item order; the
        // database update runs later on the executor and serializes the playlist as it is at that
        // moment.
        order.clear();
        switch (type) {
        default:
        case TYPE_VIDEO:
            for (PlaylistItem2 o : items) {
                YouTubeVideo video = (YouTubeVideo) o;
                order.add(video.getVideoId());
            }
            break;
        }
        BackgroundExecutor2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper.getInstance().updateFavoriteList(listId, getJson());
            }
        });
    }

    private void rebuildItemsFromOrder() {
        // Items follow order's sequence; ids without an item are skipped and items not named in
        // order are dropped, so order [b, a, x] with items [a, b, c] gives [b, a].
        List<PlaylistItem2> newItems = new ArrayList<>();
        switch (type) {
        default:
        case TYPE_VIDEO:
            for (String id : order) {
                PlaylistItem2 item = findItemById(id);
                if (item != null) {
                    newItems.add(item);
                }
            }
            break;
        }
        items.clear(); // to apply the change in order, not replace it.
        items.addAll(newItems);
    }

    private PlaylistItem2 findItemById(String id) {
        // Linear scan returning the first item whose non-empty id equals id, or null; a null id
        // never matches because equals(null) is false.
        for (PlaylistItem2 o : items) {
            if (!TextUtils.isEmpty(o.getId()) && o.getId().equals(id)) {
                return o;
            }
        }
        return null;
    }

    public void writeDebugLog(String logDirectory) {
        // Writes listId, the order JSON and each item's title as warning entries to logDirectory.
        Logger.logWarning(logDirectory, Logger.formatMessage("list_id", listId));
        Logger.logWarning(logDirectory, Logger.formatMessage("order", GsonHelper.toJson(order)));
        switch (type) {
        default:
        case TYPE_VIDEO:
            for (PlaylistItem2 item : items) {
                Logger.logWarning(logDirectory, "object: " + ((YouTubeVideo) item).getTitle());
            }
            break;
        }
    }

    public void showToast(String message) {
        // Uses the application context; any exception from makeText or show, such as one from a
        // thread without a Looper, is printed and swallowed.
        try {
            Toast toast = Toast.makeText(OneTalkApplication.getInstance(), message,
                                            Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e) {
            // exception on toast
            e.printStackTrace();
        }
    }

    public enum PlaylistType {
        TYPE_VIDEO;

        public static PlaylistType fromName(String name) {
            try {
                // valueOf throws for null as well as for unknown names, and both cases are caught.
                return PlaylistType.valueOf(name);
            } catch (Exception e) {
                // unknown names fall back to the default type
            }
            return PlaylistType.TYPE_VIDEO;
        }
    }

    /**
     * Called only on a timeout or failure reply to a favorite request, never on success.
     */
    public interface OnFinished {
        void onDone();
    }
}
