/*
 * Wraps the user endpoints for account creation, fetch, profile update and token refresh, each one
 * HttpClient request whose outcome goes to a OneTalkServer.ReplyCallback with a code from 101 to
 * 104. Request bodies are Gson-serialized UserInfo objects passed through UserInfo.normalizeKeys,
 * and parsed replies from create, update and refresh are written back with
 * UserProfileStore.saveProfile. createUser and refreshToken post to URLs without a token, while
 * getUser and updateUser append the stored token.
 */
package com.lanvino.api;

import android.os.Bundle;

import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.Report.UsageReporter;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.http.HttpClient;
import com.lanvino.Utils.http.HttpRequestTask;
import com.lanvino.model.UserInfo;

import java.util.List;

public class UserApi {

    // --- createUser ---

    private static String usersUrl() {
        // Unlike the fetch and update URLs, this one carries no token.
        return ApiConfig.baseUrl() + "/user";
    }

    private static String toCreateUserJson(String userId, String nickname, String photo,
                                            String photoSmall, String platform, String uuid,
                                            List<String> ignore, String regionODY) {
        // The profile is saved locally while the body is being built, that is before the request
        // is sent, so the store holds the new user's data even if the POST fails.
        UserInfo user = UserInfo.createDeviceUser(userId, nickname, photo, photoSmall, platform, uuid, ignore, regionODY);
        UserProfileStore.saveProfile(user);
        String json = GsonHelper.toJson(user);
        // normalizeKeys is applied to the Gson output before sending, as for every body in this
        // class.
        return UserInfo.normalizeKeys(json);
    }

    public static void createUser(String userId, String nickname, String photo,
                                   String photoSmall, String platform, String uuid,
                                   List<String> ignore, String regionODY, OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().post(usersUrl(),
                toCreateUserJson(userId, nickname, photo, photoSmall, platform, uuid, ignore, regionODY),
                new HttpRequestTask.HttpCallback() {
                    @Override
                    public void onResult(Bundle result) {
                        String json = result.getString("http_result");
                        UserInfo user = GsonHelper.fromJson(json, UserInfo.class);
                        // A reply that parses replaces the profile saved when the body was built;
                        // a reply that does not parse leaves that earlier copy in place.
                        if (user != null) {
                            UserProfileStore.saveProfile(user);
                        }
                        if (callback != null) {
                            // Usage is reported only when a callback was given, and before 101 is
                            // sent; success carries null as its value.
                            UsageReporter.getInstance().reportUsage(false);
                            callback.onResult(101, null);
                        }
                    }

                    @Override
                    public void onError(String code) {
                        // err_failed_bad_request is reported as err_failed, and codes not listed
                        // send no reply.
                        switch (code) {
                            case "err_timeout":
                                if (callback != null) callback.onResult(101, "err_timeout");
                                break;
                            case "err_failed":
                            case "err_failed_bad_request":
                                if (callback != null) callback.onResult(101, "err_failed");
                                break;
                            case "err_api_invalid":
                                if (callback != null) callback.onResult(101, "err_api_invalid");
                                break;
                        }
                    }
                });
    }

    // --- getUser ---

    private static String userUrl(String userId) {
        return ApiConfig.baseUrl() + "/user/" + userId + "?token=" + UserProfileStore.getToken();
    }

    public static void getUser(String userId, OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().get(userUrl(userId), false, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                String json = result.getString("http_result");
                // The parsed user is passed on as it is, null when the body does not parse; unlike
                // createUser and updateUser, nothing is saved locally.
                UserInfo user = GsonHelper.fromJson(json, UserInfo.class);
                if (callback != null) {
                    callback.onResult(102, user);
                }
            }

            @Override
            public void onError(String code) {
                switch (code) {
                    case "err_timeout":
                        if (callback != null) callback.onResult(102, "err_timeout");
                        break;
                    case "err_failed":
                    case "err_failed_bad_request":
                        if (callback != null) callback.onResult(102, "err_failed");
                        break;
                    case "err_api_invalid":
                        if (callback != null) callback.onResult(102, "err_api_invalid");
                        break;
                }
            }
        });
    }

    // --- updateUser ---

    private static String userUpdateUrl() {
        return ApiConfig.baseUrl() + "/user?token=" + UserProfileStore.getToken();
    }

    private static String toUpdateUserJson(String mail, String nickName, String photo) {
        // Only mail, nickname and photo go into the PATCH body; the URL names no user, only the
        // token.
        UserInfo user = UserInfo.createAccountUser(mail, nickName, photo);
        String json = GsonHelper.toJson(user);
        return UserInfo.normalizeKeys(json);
    }

    public static void updateUser(String email, String nickName, String photo, OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().patch(userUpdateUrl(), toUpdateUserJson(email, nickName, photo),
                new HttpRequestTask.HttpCallback() {
                    @Override
                    public void onResult(Bundle result) {
                        String json = result.getString("http_result");
                        UserInfo user = GsonHelper.fromJson(json, UserInfo.class);
                        if (user != null) {
                            // The saved profile is replaced only when the reply parses, and 103
                            // with null is sent either way.
                            UserProfileStore.saveProfile(user);
                        }
                        if (callback != null) {
                            callback.onResult(103, null);
                        }
                    }

                    @Override
                    public void onError(String code) {
                        switch (code) {
                            case "err_timeout":
                                if (callback != null) callback.onResult(103, "err_timeout");
                                break;
                            case "err_failed":
                            case "err_failed_bad_request":
                                if (callback != null) callback.onResult(103, "err_failed");
                                break;
                            case "err_api_invalid":
                                if (callback != null) callback.onResult(103, "err_api_invalid");
                                break;
                        }
                    }
                });
    }

    // --- refreshToken ---

    private static String tokenUrl() {
        // Like usersUrl, the token URL carries no token query.
        return ApiConfig.baseUrl() + "/user/token";
    }

    private static String tokenRequestBody() {
        // The body is built from the stored device ID and user ID, not from any
        // parameter.
        UserInfo user = UserInfo.createLinkedUser(UserProfileStore.getDeviceId(), UserProfileStore.getUserId());
        String json = GsonHelper.toJson(user);
        return UserInfo.normalizeKeys(json);
    }

    /**
     * Posts the stored device and user IDs, saves the returned user and replies with 104 and null
     * on success.
     */
    public static void refreshToken(OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().post(tokenUrl(), tokenRequestBody(), new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                String json = result.getString("http_result");
                UserInfo user = GsonHelper.fromJson(json, UserInfo.class);
                // The object returned by fromJson goes straight to saveProfile before 104 with
                // null is sent.
                UserProfileStore.saveProfile(user);
                if (callback != null) {
                    callback.onResult(104, null);
                }
            }

            @Override
            public void onError(String code) {
                switch (code) {
                    // Only err_api_invalid is reported; timeouts and failed requests leave the
                    // caller without any reply.
                    case "err_api_invalid":
                        if (callback != null) callback.onResult(104, "err_api_invalid");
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
