/*
 * Reads the server-side block list and blocks or unblocks one user, copying each successful change
 * into the local DatabaseHelper store. Every call builds its URL from ApiConfig.baseUrl() and the
 * stored token, runs through the shared HttpClient and reports back through an optional
 * ReplyCallback: 301 for the list, 302 for block and 303 for unblock. Block and unblock also take
 * a DatabaseHelper.ResultCallback, which is passed on to setBlockFlag, so a caller may hear from
 * both the database and the reply. Errors other than err_api_invalid produce no reply.
 */
package com.lanvino.api;

import android.os.Bundle;

import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.http.HttpClient;
import com.lanvino.Utils.http.HttpRequestTask;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.UserInfo;

public class BlockRequests {

    /**
     * One URL covers the whole list; the per-user calls below add the user id as a path segment.
     */
    private static String blockListUrl() { return ApiConfig.baseUrl() + "/block?token=" + UserProfileStore.getToken(); }

    public static void fetchBlockList(OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().get(blockListUrl(), false, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                UserInfo[] usersList = GsonHelper.fromJson(result.getString("http_result"), UserInfo[].class);
                if (callback != null) {
                    // The reply carries no payload, so callers learn only that the request
                    // succeeded.
                    callback.onResult(301, null);
                }
            }

            @Override
            public void onError(String error) {
                switch (error) {
                    case "err_failed":
                        break;
                    case "err_timeout":
                        break;
                    case "err_failed_bad_request":
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(301, "err_api_invalid");
                        }
                        break;
                }
            }
        });
    }

    /**
     * unblockUserUrl builds exactly the same string; the HTTP verb, PUT or DELETE, decides whether
     * the user is blocked or unblocked.
     */
    private static String blockUserUrl(String userId) { return ApiConfig.baseUrl() + "/block/" + userId + "?token=" + UserProfileStore.getToken(); }

    public static void blockUser(String userId, DatabaseHelper.ResultCallback resultCallback, OneTalkServer.ReplyCallback callback) {
        // PUT with a null body; the target user is named only in the path.
        HttpClient.getInstance().put(blockUserUrl(userId), null, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                if (callback != null) {
                    callback.onResult(202, userId);
                }

                // The local record is looked up by userId but flagged by its room id; if no local
                // record exists, the server change is still reported with 302.
                UserInfo user = DatabaseHelper.getInstance().getUser(userId);
                if (user != null) {
                    DatabaseHelper.getInstance().setBlockFlag(user.getRoomId(), 1, resultCallback);
                }

                if (callback != null) {
                    // Sent after setBlockFlag has been called, with the blocked user id as the
                    // payload.
                    callback.onResult(302, userId);
                }
            }

            @Override
            public void onError(String error) {
                switch (error) {
                    case "err_failed":
                        break;
                    case "err_timeout":
                        break;
                    case "err_failed_bad_request":
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(302, "err_api_invalid");
                        }
                        break;
                }
            }
        });
    }

    private static String unblockUserUrl(String userId) { return ApiConfig.baseUrl() + "/block/" + userId + "?token=" + UserProfileStore.getToken(); }

    public static void unblockUser(String userId, DatabaseHelper.ResultCallback resultCallback, OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().delete(unblockUserUrl(userId), new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                // Clears the block flag and then removes the local user record by room id;
                // removeUser gets no callback, so only resultCallback reports on the flag change.
                UserInfo user = DatabaseHelper.getInstance().getUser(userId);
                if (user != null) {
                    DatabaseHelper.getInstance().setBlockFlag(user.getRoomId(), 0, resultCallback);
                    DatabaseHelper.getInstance().removeUser(user.getRoomId());
                }

                if (callback != null) {
                    // The payload is the user id, which lets the caller match the reply to its
                    // request.
                    callback.onResult(303, userId);
                }
            }

            @Override
            public void onError(String error) {
                switch (error) {
                    case "err_failed":
                        break;
                    case "err_timeout":
                        break;
                    case "err_failed_bad_request":
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(303, "err_api_invalid");
                        }
                        break;
                }
            }
        });
    }
}
