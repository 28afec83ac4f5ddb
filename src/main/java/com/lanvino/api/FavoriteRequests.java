/*
 * Syncs the user's favorites with the server under /fav/<platform>: it fetches a whole category
 * into a local playlist and adds, updates or deletes single entries. fetchFavorites is the only
 * call that touches local storage; it builds a Playlist named after the category, fills it from
 * the parsed body and saves it through DatabaseHelper. The other three calls only forward
 * caller-built JSON or ids and reply with their own code: 902 for update, 903 for delete and 904
 * for add, while fetch uses 901. Every error string the switches list is reported back to the
 * caller.
 */
package com.lanvino.api;

import android.os.Bundle;

import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.Utils.http.HttpClient;
import com.lanvino.Utils.http.HttpRequestTask;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.Playlist;
import com.lanvino.model.PlaylistItem2;

import java.util.ArrayList;
import java.util.List;

public class FavoriteRequests {

    private class VideoResponse {
        /**
         * The Gson target for the favorites body; the video list sits under the data key.
         */
        private class VideoListBody {
            @Expose
            @SerializedName("data")
            private List<YouTubeVideo> videos;

            List<YouTubeVideo> getVideos() {
                // Lists.reverse returns a reversed view, not a copy, so a server list [A, B, C]
                // comes back as [C, B, A]; a missing data key gives null.
                return videos != null ? Lists.reverse(videos) : null;
            }
        }
    }

    /**
     * The platform segment doubles as the playlist id in fetchFavorites; favoritesUrl below builds
     * the same string for addFavorite.
     */
    private static String categoryFavoritesUrl(String platform) { return ApiConfig.baseUrl() + "/fav/" + platform + "?token=" + UserProfileStore.getToken(); }

    public static void fetchFavorites(String category, OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().get(categoryFavoritesUrl(category), false, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {

                List<PlaylistItem2> playlistItems = new ArrayList<>();
                Playlist favoritePlaylist = new Playlist();
                // The category string becomes the list id, so each category maps to one favorites
                // list.
                favoritePlaylist.setListId(category);

                // Only default_video_list fills items; for any other category, setType is not
                // called and a playlist with no items is saved.
                switch (category) {
                    case "default_video_list":
                        favoritePlaylist.setType(Playlist.PlaylistType.TYPE_VIDEO);
                        // The body is parsed only inside this case, so other categories never read
                        // it.
                        VideoResponse.VideoListBody response = GsonHelper.fromJson(result.getString("http_result"), VideoResponse.VideoListBody.class);
                        // getVideos is called twice and builds a fresh reversed view each time;
                        // both views have the same order.
                        if (response != null && response.getVideos() != null) {
                            playlistItems.addAll(response.getVideos());
                        }
                        break;
                }

                DatabaseHelper.getInstance().saveFavoriteList(favoritePlaylist);

                // Items arrive reversed, so for a server list [A, B, C], prependItem is called
                // with C, then B, then A.
                for (PlaylistItem2 favoriteItem : playlistItems) {
                    favoritePlaylist.prependItem(favoriteItem);
                }

                if (callback != null) {
                    // A null response or a missing data key still gives 901 with a null payload,
                    // just with no items added.
                    callback.onResult(901, null);
                }
            }

            @Override
            public void onError(String error) {
                switch (error) {
                    case "err_timeout":
                        if (callback != null) {
                            callback.onResult(901, "err_timeout");
                        }
                        break;
                    case "err_failed":
                        if (callback != null) {
                            callback.onResult(901, "err_failed");
                        }
                        break;
                    case "err_failed_bad_request":
                        if (callback != null) {
                            // Unlike the update, delete and add calls, fetch passes
                            // err_failed_bad_request through unchanged.
                            callback.onResult(901, "err_failed_bad_request");
                        }
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(901, "err_api_invalid");
                        }
                        break;
                }
            }
        });
    }

    /**
     * favId addresses a single entry; favoriteItemDeleteUrl builds the same path for
     * deleteFavorite.
     */
    private static String favoriteItemUrl(String platform, String favId) { return ApiConfig.baseUrl() + "/fav/" + platform + "/" + favId + "?token=" + UserProfileStore.getToken(); }

    /**
     * json goes to HttpClient.post exactly as given, and nothing here checks it.
     */
    public static void updateFavorite(String platform, String favId, String json, OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().post(favoriteItemUrl(platform, favId), json, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                if (callback != null) {
                    // The reply body is not read, and the local favorites list is not changed by
                    // this call.
                    callback.onResult(902, null);
                }
            }

            @Override
            public void onError(String error) {
                // For updates, err_failed_bad_request is reported as err_failed, as for delete
                // and add.
                switch (error) {
                    case "err_timeout":
                        if (callback != null) {
                            callback.onResult(902, "err_timeout");
                        }
                        break;
                    case "err_failed":
                        if (callback != null) {
                            callback.onResult(902, "err_failed");
                        }
                        break;
                    case "err_failed_bad_request":
                        if (callback != null) {
                            callback.onResult(902, "err_failed");
                        }
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(902, "err_api_invalid");
                        }
                        break;
                }
            }
        });
    }

    private static String favoriteItemDeleteUrl(String platform, String favId) { return ApiConfig.baseUrl() + "/fav/" + platform + "/" + favId + "?token=" + UserProfileStore.getToken(); }

    public static void deleteFavorite(String platform, String favId, OneTalkServer.ReplyCallback callback) {
        // DELETE carries no body; the entry is chosen by platform and favId in the path.
        HttpClient.getInstance().delete(favoriteItemDeleteUrl(platform, favId), new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                if (callback != null) {
                    // Local favorites are not touched here.
                    callback.onResult(903, null);
                }
            }

            @Override
            public void onError(String error) {
                switch (error) {
                    case "err_timeout":
                        if (callback != null) {
                            callback.onResult(903, "err_timeout");
                        }
                        break;
                    case "err_failed_bad_request":
                    case "err_failed":
                        if (callback != null) {
                            callback.onResult(903, "err_failed");
                        }
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(903, "err_api_invalid");
                        }
                        break;
                }
            }
        });
    }

    private static String favoritesUrl(String platform) { return ApiConfig.baseUrl() + "/fav/" + platform + "?token=" + UserProfileStore.getToken(); }

    public static void addFavorite(String platform, String json, OneTalkServer.ReplyCallback callback) {
        // Posts to the category URL rather than to an item URL, and the new entry's id is not read
        // from the reply.
        HttpClient.getInstance().post(favoritesUrl(platform), json, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                if (callback != null) {
                    // The payload is null, so the caller gets no identifier for the new entry.
                    callback.onResult(904, null);
                }
            }

            @Override
            public void onError(String error) {
                switch (error) {
                    case "err_timeout":
                        if (callback != null) {
                            callback.onResult(904, "err_timeout");
                        }
                        break;
                    case "err_failed_bad_request":
                    case "err_failed":
                        if (callback != null) {
                            callback.onResult(904, "err_failed");
                        }
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(904, "err_api_invalid");
                        }
                        break;
                }
            }
        });
    }
}
