/*
 * Wraps the shared-link endpoints for creating, fetching and deleting a link, each sending one
 * HttpClient request and replying through a OneTalkServer.ReplyCallback with code 701, 702 or 703.
 * Create and delete put the user token in the query string, while fetch addresses the link by its
 * ID alone. A failed fetch also removes a stored promo code and the local user row with that ID.
 */
package com.lanvino.api;

import android.os.Bundle;
import android.text.TextUtils;

import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.SettingsUtils;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.http.HttpClient;
import com.lanvino.Utils.http.HttpRequestTask;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.UserProfile;

public class SharedLinkApi {

    // --- createSharedLink ---

    private static String sharedLinksUrl() {
        return ApiConfig.baseUrl() + "/shared_link?token=" + UserProfileStore.getToken();
    }

    private static String toCreateLinkJson(String nickname, String photo, String extra) {
        // The request body is a UserProfile built from nickname, photo and extra, serialized with
        // Gson.
        UserProfile profile = UserProfile.create(nickname, photo, extra);
        return GsonHelper.toJson(profile);
    }

    public static void createSharedLink(String nickname, String photo, String extra, OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().post(sharedLinksUrl(), toCreateLinkJson(nickname, photo, extra), new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                String json = result.getString("http_result");
                UserProfile profile = GsonHelper.fromJson(json, UserProfile.class);
                // If the body does not parse, err_failed is sent.
                if (profile != null) {
                    String linkUrl = profile.getUrl();
                    // Only the text after the last '=' of the returned URL is handed back: a URL
                    // ending in "k=v1=v2" yields "v2"; with no '=' lastIndexOf gives -1, the start
                    // becomes 0 and the whole URL is kept.
                    linkUrl = linkUrl.substring(linkUrl.lastIndexOf("=") + 1, linkUrl.length());
                    if (callback != null) {
                        callback.onResult(701, linkUrl);
                    }
                } else if (callback != null) {
                    callback.onResult(701, "err_failed");
                }
            }

            @Override
            public void onError(String code) {
                switch (code) {
                    case "err_timeout":
                        if (callback != null) callback.onResult(701, "err_timeout");
                        break;
                    case "err_failed":
                    case "err_failed_bad_request":
                        if (callback != null) callback.onResult(701, "err_failed");
                        break;
                    case "err_api_invalid":
                        if (callback != null) callback.onResult(701, "err_api_invalid");
                        break;
                }
            }
        });
    }

    // --- getSharedLink ---

    private static String sharedLinkUrl(String linkID) {
        // No token is added: the link ID appears both in the path and as the link_id query value.
        return ApiConfig.baseUrl() + "/shared_link/" + linkID + "?link_id=" + linkID;
    }

    public static void getSharedLink(final String linkID, OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().get(sharedLinkUrl(linkID), false, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                String json = result.getString("http_result");
                UserProfile profile = GsonHelper.fromJson(json, UserProfile.class);
                if (profile != null) {
                    // The extra field of the fetched profile is overwritten with the requested
                    // link ID, so the 702 reply tells which link it belongs to; a null profile is
                    // passed on as null.
                    profile.setExtra(linkID);
                }
                if (callback != null) {
                    callback.onResult(702, profile);
                }
            }

            @Override
            public void onError(String code) {
                // This cleanup runs for every error, including codes that reach no case below: a
                // non-empty promo code causes the user with that ID to be deleted locally and the
                // stored code to be cleared before the error is reported.
                String promoCode = SettingsUtils.getPromoCode();
                if (!TextUtils.isEmpty(promoCode)) {
                    DatabaseHelper.getInstance().deleteUser(promoCode);
                    SettingsUtils.setCode(null);
                }
                switch (code) {
                    case "err_timeout":
                        if (callback != null) callback.onResult(702, "err_timeout");
                        break;
                    case "err_failed":
                    case "err_failed_bad_request":
                        if (callback != null) callback.onResult(702, "err_failed");
                        break;
                    case "err_api_invalid":
                        if (callback != null) callback.onResult(702, "err_api_invalid");
                        break;
                }
            }
        });
    }

    // --- deleteSharedLink ---

    private static String sharedLinkUrlFor(String linkID) {
        return ApiConfig.baseUrl() + "/shared_link/" + linkID + "?token=" + UserProfileStore.getToken();
    }

    public static void deleteSharedLink(String linkID, OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().delete(sharedLinkUrlFor(linkID), new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                if (callback != null) {
                    // Success carries null as its value, so a 703 reply means success when the
                    // value is null and failure when it is an error string.
                    callback.onResult(703, null);
                }
            }

            @Override
            public void onError(String code) {
                // Only err_api_invalid produces a reply; timeouts and failed requests are dropped
                // without one.
                switch (code) {
                    case "err_api_invalid":
                        if (callback != null) callback.onResult(703, "err_api_invalid");
                        break;
                    case "err_timeout":
                    case "err_failed":
                    case "err_failed_bad_request":
                        // silent
                        break;
                }
            }
        });
    }
}
