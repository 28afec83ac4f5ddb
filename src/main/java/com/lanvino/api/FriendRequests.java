/*
 * Syncs the friend list and adds or removes single friends on the server, then updates the local
 * store to match. fetchFriends can ask for changes since a last sync time. The three add variants
 * all go through addFriendRequest, which sets the local friend flag and may drop the local user
 * record. removeFriend clears the flag and deletes that conversation's messages and files. Replies
 * use 201 for fetch, 202 for add and 203 for remove.
 */
package com.lanvino.api;

import android.os.Bundle;
import android.text.TextUtils;

import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Utils.RoomUtils;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.file.FileUtils;
import com.lanvino.Utils.http.HttpClient;
import com.lanvino.Utils.http.HttpRequestTask;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.UserInfo;

public class FriendRequests {

    /**
     * last_sync is added only when it is non-empty: "123" gives /friend?last_sync=123&token=...,
     * while null or "" gives /friend?token=....
     */
    private static String friendsUrl(String lastSync) { return ApiConfig.baseUrl() + "/friend" + "?" +
            (TextUtils.isEmpty(lastSync) ? "" : "last_sync=" + lastSync + "&") +
            "token=" + UserProfileStore.getToken(); }

    public static void fetchFriends(String lastSync, OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().get(friendsUrl(lastSync), false, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                // The friend list in the body is not read here, and reply 201 carries no data.
                if (callback != null) {
                    callback.onResult(201, null);
                }
            }

            @Override
            public void onError(String error) {
                // Only err_api_invalid reaches the caller; timeouts and the other listed failures
                // end without a reply.
                switch (error) {
                    case "err_failed":
                        break;
                    case "err_timeout":
                        break;
                    case "err_failed_bad_request":
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(201, "err_api_invalid");
                        }
                        break;
                }
            }
        });
    }

    private static String friendUrl(String userId) { return ApiConfig.baseUrl() + "/friend/" + userId + "?token=" + UserProfileStore.getToken(); }

    public static void addFriend(String userId, DatabaseHelper.ResultCallback resultCallback, OneTalkServer.ReplyCallback callback) {
        // The default add removes the local record after flagging it and sends -1 as both page
        // values.
        addFriendRequest(userId, true, -1, -1, resultCallback, callback);
    }

    /**
     * findNew is passed as the removeLocal argument of addFriendRequest.
     */
    public static void addFriendWithFlag(String userId, boolean findNew, DatabaseHelper.ResultCallback resultCallback, OneTalkServer.ReplyCallback callback) {
        addFriendRequest(userId, findNew, -1, -1, resultCallback, callback);
    }

    /**
     * Works like addFriend, but forwards the page number and page size.
     */
    public static void addFriendPaged(String userId, int pageNumber, int pageSize, DatabaseHelper.ResultCallback resultCallback, OneTalkServer.ReplyCallback callback) {
        addFriendRequest(userId, true, pageNumber, pageSize, resultCallback, callback);
    }

    public static void addFriendRequest(String userId, boolean removeLocal, int pageNumber, int pageSize, DatabaseHelper.ResultCallback resultCallback, OneTalkServer.ReplyCallback callback) {
        // PUT with a null body; pageNumber and pageSize go to HttpClient.put as given.
        HttpClient.getInstance().put(friendUrl(userId), null, pageNumber, pageSize, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                UserInfo user = DatabaseHelper.getInstance().getUser(userId);
                if (user != null) {
                    // The flag is set by room id before the optional removal, so the same record
                    // is flagged first and then removed.
                    DatabaseHelper.getInstance().setFriendFlag(user.getRoomId(), 1, resultCallback);
                    if (removeLocal) {
                        DatabaseHelper.getInstance().removeUser(user.getRoomId());
                    }
                }

                if (callback != null) {
                    // Sent whether or not a local record existed, with the user id as the payload.
                    callback.onResult(202, userId);
                }
            }

            @Override
            public void onError(String error) {
                switch (error) {
                    case "err_timeout":
                        if (callback != null) {
                            callback.onResult(202, "err_timeout");
                        }
                        break;
                    case "err_failed_bad_request":
                    case "err_failed":
                        if (callback != null) {
                            callback.onResult(202, "err_failed");
                        }
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(202, "err_api_invalid");
                        }
                        break;
                }
            }
        });
    }

    private static String friendItemUrl(String userId) { return ApiConfig.baseUrl() + "/friend/" + userId + "?token=" + UserProfileStore.getToken(); }

    public static void removeFriend(String userId, DatabaseHelper.ResultCallback resultCallback, OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().delete(friendItemUrl(userId), new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                // The display name built from the user id names both the message set to delete and
                // the file subdirectory to clear.
                String roomName = RoomUtils.getRoomDisplayName(userId);
                // Unlike addFriendRequest, this clears the flag by userId directly, with no local
                // lookup.
                DatabaseHelper.getInstance().setFriendFlag(userId, 0, resultCallback);
                // The cast picks the ResultCallback overload for the null argument, so nothing
                // reports on the deletion.
                DatabaseHelper.getInstance().deleteMessageByUuid(roomName, (DatabaseHelper.ResultCallback) null);
                FileUtils.clearSubDirectory(roomName);

                if (callback != null) {
                    // The payload is null here, not the user id as in the add call.
                    callback.onResult(203, null);
                }
            }

            @Override
            public void onError(String error) {
                switch (error) {
                    case "err_timeout":
                        if (callback != null) {
                            callback.onResult(203, "err_timeout");
                        }
                        break;
                    case "err_failed_bad_request":
                    case "err_failed":
                        if (callback != null) {
                            callback.onResult(203, "err_failed");
                        }
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(203, "err_api_invalid");
                        }
                        break;
                }
            }
        });
    }
}
