/*
 * Sends the signed-in user's account to the server, reads it back and deletes it, each with one
 * HTTP call to the token-bearing /account URL. Each public method hands an anonymous HttpCallback
 * to the shared HttpClient and turns the outcome into a ReplyCallback call with a fixed reply
 * code: 601 for update, 602 for fetch and 603 for delete. A null ReplyCallback is allowed, and the
 * request still runs. On error, only err_api_invalid is passed on; the other three listed error
 * strings, and any string the switch does not list, end without a reply.
 */
package com.lanvino.api;

import android.os.Bundle;

import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.http.HttpClient;
import com.lanvino.Utils.http.HttpRequestTask;
import com.lanvino.model.AccountInfo;

public class AccountRequests {
    /**
     * The token query parameter takes the value of UserProfileStore.getToken(). All three
     * account calls build this same URL and differ only in HTTP method.
     */
    private static String accountUrl() { return ApiConfig.baseUrl() + "/account?token=" + UserProfileStore.getToken(); }
    /**
     * Wraps the user id in an AccountInfo and serializes it with Gson; the result is the POST body
     * of updateAccount.
     */
    private static String toAccountJson(String userId) { return GsonHelper.toJson(AccountInfo.create(userId)); }

    /**
     * The user id is written to UserProfileStore only in onResult, so a failed POST leaves the
     * stored account as it was.
     */
    public static void updateAccount(String userId, OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().post(accountUrl(), toAccountJson(userId), new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                UserProfileStore.setAccount(userId);
                if (callback != null) {
                    // The payload is null on success, and the response Bundle is not read.
                    callback.onResult(601, null);
                }
            }

            @Override
            public void onError(String error) {
                // A caller waiting on code 601 gets a reply only for err_api_invalid, with that
                // string as the payload.
                switch (error) {
                    case "err_failed":
                        break;
                    case "err_timeout":
                        break;
                    case "err_failed_bad_request":
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(601, "err_api_invalid");
                        }
                        break;
                }
            }
        });
    }

    private static String fetchAccountUrl() { return ApiConfig.baseUrl() + "/account?token=" + UserProfileStore.getToken(); }

    public static void fetchAccount(OneTalkServer.ReplyCallback callback) {
        // The false argument goes to HttpClient.get unchanged, as in every GET in this package.
        HttpClient.getInstance().get(fetchAccountUrl(), false, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                if (callback != null) {
                    // Reply 602 carries no data; the fetched account is neither parsed nor stored
                    // here.
                    callback.onResult(602, null);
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
                            callback.onResult(602, "err_api_invalid");
                        }
                        break;
                }
            }
        });
    }

    private static String accountRemoveUrl() { return ApiConfig.baseUrl() + "/account?token=" + UserProfileStore.getToken(); }

    public static void deleteAccount(OneTalkServer.ReplyCallback callback) {
        // DELETE has no body, so the account is identified only by the token in the URL.
        HttpClient.getInstance().delete(accountRemoveUrl(), new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                if (callback != null) {
                    callback.onResult(603, null);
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
                            callback.onResult(603, "err_api_invalid");
                        }
                        break;
                }
            }
        });
    }
}
