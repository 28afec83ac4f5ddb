/*
 * Wraps the room endpoints of the REST API: each public method builds a URL from
 * ApiConfig.baseUrl() and the token in UserProfileStore, sends one request through the shared
 * HttpClient, and answers asynchronously through a OneTalkServer.ReplyCallback. Each reply carries
 * that operation's fixed code (501 to 505) plus either a result or one of the strings err_timeout,
 * err_failed or err_api_invalid. updateRoom and removeRoomMember also change the local
 * DatabaseHelper store, but only inside the success handler, so local state is left alone when the
 * server rejects the request. A null callback simply drops the reply.
 */
package com.lanvino.api;

import android.os.Bundle;
import android.text.TextUtils;

import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.file.FileUtils;
import com.lanvino.Utils.http.HttpClient;
import com.lanvino.Utils.http.HttpRequestTask;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.database.DatabaseHelper.ResultCallback;
import com.lanvino.model.GroupRoom;

import java.util.List;

public class RoomApi {

    // --- createRoom ---

    private static String roomsUrl() {
        // The token is read on every call, so a token saved between two requests is used by the
        // next URL built.
        return ApiConfig.baseUrl() + "/room?token=" + UserProfileStore.getToken();
    }

    /**
     * The POST body is the Gson form of a GroupRoom built from the name, photo and member IDs.
     */
    private static String toCreateRoomJson(String roomName, String photo, List<String> members) {
        GroupRoom room = GroupRoom.create(roomName, photo, members);
        return GsonHelper.toJson(room);
    }

    /**
     * Creates a room on the server and replies with 501 and either the new room ID or an error
     * string.
     */
    public static void createRoom(String roomName, String photo, List<String> members, OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().post(roomsUrl(), toCreateRoomJson(roomName, photo, members), new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                String json = result.getString("http_result");
                GroupRoom room = GsonHelper.fromJson(json, GroupRoom.class);
                if (callback != null) {
                    // A body that does not parse to a GroupRoom is reported as err_failed, the
                    // same string a failed request gives, so callers handle a single failure
                    // value.
                    callback.onResult(501, room != null ? room.getRoomId() : "err_failed");
                }
            }

            @Override
            public void onError(String code) {
                // err_failed_bad_request is folded into err_failed; any code not listed reaches no
                // case, and then the callback is not called at all.
                switch (code) {
                    case "err_timeout":
                        if (callback != null) callback.onResult(501, "err_timeout");
                        break;
                    case "err_failed":
                    case "err_failed_bad_request":
                        if (callback != null) callback.onResult(501, "err_failed");
                        break;
                    case "err_api_invalid":
                        if (callback != null) callback.onResult(501, "err_api_invalid");
                        break;
                }
            }
        });
    }

    // --- updateRoom ---

    private static String roomUrl(String roomID) {
        return ApiConfig.baseUrl() + "/room/" + roomID + "?token=" + UserProfileStore.getToken();
    }

    private static String toUpdateRoomJson(String roomName, String photo) {
        // Only name and photo go into the PATCH body; the member list is not sent.
        GroupRoom room = GroupRoom.create(roomName, photo);
        return GsonHelper.toJson(room);
    }

    public static void updateRoom(String roomID, String roomName, String photo, final ResultCallback resultCallback, OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().patch(roomUrl(roomID), toUpdateRoomJson(roomName, photo), new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                // The local copy is changed only after the server accepts the change; if the room
                // is not stored locally nothing is written, yet the callback still gets 502 with
                // the room ID.
                GroupRoom room = DatabaseHelper.getInstance().getRoom(roomID);
                if (room != null) {
                    // Empty or null arguments leave the stored field as it was, so passing only a
                    // photo keeps the current name.
                    if (!TextUtils.isEmpty(roomName)) room.setName(roomName);
                    if (!TextUtils.isEmpty(photo)) room.setPhoto(photo);
                    // The edited room is written with the caller's resultCallback, which hears the
                    // outcome of the local write separately from callback.
                    DatabaseHelper.getInstance().addRoom(room, resultCallback);
                }
                if (callback != null) {
                    callback.onResult(502, roomID);
                }
            }

            @Override
            public void onError(String code) {
                switch (code) {
                    case "err_timeout":
                        if (callback != null) callback.onResult(502, "err_timeout");
                        break;
                    case "err_failed":
                    case "err_failed_bad_request":
                        if (callback != null) callback.onResult(502, "err_failed");
                        break;
                    case "err_api_invalid":
                        if (callback != null) callback.onResult(502, "err_api_invalid");
                        break;
                }
            }
        });
    }

    // --- getRoom ---

    private static String roomUrlFor(String roomID) {
        return ApiConfig.baseUrl() + "/room/" + roomID + "?token=" + UserProfileStore.getToken();
    }

    /**
     * Fetches one room and replies with 503 and the parsed GroupRoom, which is null when the body
     * does not parse.
     */
    public static void getRoom(String roomID, OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().get(roomUrlFor(roomID), false, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                String json = result.getString("http_result");
                GroupRoom room = GsonHelper.fromJson(json, GroupRoom.class);
                if (callback != null) {
                    callback.onResult(503, room);
                }
            }

            @Override
            public void onError(String code) {
                // Only err_api_invalid is reported; timeouts and failed requests end here without
                // any reply, so a caller waiting for 503 hears nothing in those cases.
                switch (code) {
                    case "err_api_invalid":
                        if (callback != null) callback.onResult(503, "err_api_invalid");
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

    // --- addRoomMembers ---

    private static String roomMembersUrl(String roomID) {
        return ApiConfig.baseUrl() + "/roommember/" + roomID + "?token=" + UserProfileStore.getToken();
    }

    private static String toMembersJson(List<String> members) {
        // The PUT body is a GroupRoom that carries only the member list.
        GroupRoom room = GroupRoom.create(members);
        return GsonHelper.toJson(room);
    }

    public static void addRoomMembers(String roomID, List<String> members, OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().put(roomMembersUrl(roomID), toMembersJson(members), new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                if (callback != null) {
                    // Success replies with 504 and the room ID; this method does not change the
                    // local member table.
                    callback.onResult(504, roomID);
                }
            }

            @Override
            public void onError(String code) {
                switch (code) {
                    case "err_timeout":
                        if (callback != null) callback.onResult(504, "err_timeout");
                        break;
                    case "err_failed":
                    case "err_failed_bad_request":
                        if (callback != null) callback.onResult(504, "err_failed");
                        break;
                    case "err_api_invalid":
                        if (callback != null) callback.onResult(504, "err_api_invalid");
                        break;
                }
            }
        });
    }

    // --- removeRoomMember ---

    private static String roomMemberUrl(String userID) {
        return ApiConfig.baseUrl() + "/roommember/" + userID + "?token=" + UserProfileStore.getToken();
    }

    public static void removeRoomMember(String roomID, final ResultCallback resultCallback, OneTalkServer.ReplyCallback callback) {
        // The request path is /roommember/ followed by roomID, the same prefix addRoomMembers
        // uses.
        HttpClient.getInstance().delete(roomMemberUrl(roomID), new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                // Once the server confirms, the local traces of the room are cleared in order: the
                // room row, the member status set to 0, the room's messages, its member rows and
                // its file subdirectory; 505 is sent only after all these calls have been made.
                DatabaseHelper.getInstance().deleteRoom(roomID, resultCallback);
                DatabaseHelper.getInstance().setRoomMemberStatus(roomID, 0);
                // Casting null to ResultCallback makes the call pick the deleteMessageByUuid
                // overload that takes a ResultCallback.
                DatabaseHelper.getInstance().deleteMessageByUuid(roomID, (ResultCallback) null);
                DatabaseHelper.getInstance().deleteRoomMembers(roomID);
                FileUtils.clearSubDirectory(roomID);
                if (callback != null) {
                    callback.onResult(505, roomID);
                }
            }

            @Override
            public void onError(String code) {
                switch (code) {
                    case "err_timeout":
                        if (callback != null) callback.onResult(505, "err_timeout");
                        break;
                    case "err_failed":
                    case "err_failed_bad_request":
                        if (callback != null) callback.onResult(505, "err_failed");
                        break;
                    case "err_api_invalid":
                        if (callback != null) callback.onResult(505, "err_api_invalid");
                        break;
                }
            }
        });
    }
}
