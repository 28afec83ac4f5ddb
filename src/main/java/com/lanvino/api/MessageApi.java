/*
 * Sends a room's message requests to the server through the shared HttpClient and turns each reply
 * into a call on an OneTalkServer.ReplyCallback. Each method that sends a request builds its URL
 * with a private helper from ApiConfig.baseUrl(), a path and the token from UserProfileStore; for
 * writes, it also builds a JSON body with GsonHelper. Replies arrive later through an anonymous
 * HttpCallback, so callers get results only through the callback. Each method with a callback uses
 * one fixed first argument for both success and failure. The post and update paths also write the
 * parsed reply through DatabaseHelper, or set the local message's flag to 0 on any error.
 */
package com.lanvino.api;

import android.os.Bundle;
import android.text.TextUtils;

import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.RoomUtils;
import com.lanvino.Utils.StringUtils;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.http.HttpClient;
import com.lanvino.Utils.http.HttpRequestTask;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.Message2;
import com.lanvino.core.model.message.MessageText;

public class MessageApi {

    /**
     * Builds base + "/msg/" + roomId + "?", then the optional pairs, and ends with the token. Each
     * optional pair carries its own trailing "&", so the token can be appended last with no
     * separator check. For roomId "r1", fromMsg "10" and an empty toMsg, the result is base +
     * "/msg/r1?from_msg=10&token=" + token. Values are appended as given, with no URL encoding.
     */
    private static String buildMessageQueryUrl(String roomId, String fromMsg, String toMsg) {
        StringBuilder request = new StringBuilder();
        request.append(ApiConfig.baseUrl());
        request.append("/msg/").append(roomId);
        request.append("?");
        // TextUtils.isEmpty is true for both null and "", so either one leaves the parameter out
        // entirely.
        request.append(TextUtils.isEmpty(fromMsg) ? "" : "from_msg=" + fromMsg + "&");
        request.append(TextUtils.isEmpty(toMsg) ? "" : "to_msg=" + toMsg + "&");
        request.append("token=").append(UserProfileStore.getToken());
        return request.toString();
    }

    /**
     * Requests the messages of a room between two message markers; either marker may be empty to
     * leave that side open. Success and failure share 401 as the first argument, so a caller must
     * tell them apart by the type of the second argument: a Message2 array or an error String.
     */
    public static void fetchMessageRange(String roomId, String fromMsg, String toMsg, final OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().get(buildMessageQueryUrl(roomId, fromMsg, toMsg), false, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle res) {
                String resultJson = res.getString("http_result");
                // The body is parsed as a whole Message2 array, and whatever GsonHelper returns,
                // including null, is passed on unchanged.
                Message2[] m_array = GsonHelper.fromJson(resultJson, Message2[].class);
                // Success is reported as 401 with the parsed messages.
                if (callback != null) {
                    callback.onResult(401, m_array);
                }
            }

            @Override
            public void onError(String result) {
                // Unknown strings end here, so a caller waiting on this callback never hears of them.
                switch (result) {
                    // Only three error strings are passed on. err_failed_bad_request is folded
                    // into err_failed, so callers of this method never receive it.
                    case "err_timeout":
                        if (callback != null) {
                            callback.onResult(401, "err_timeout");
                        }
                        break;
                    case "err_failed_bad_request":
                    case "err_failed":
                        if (callback != null) {
                            callback.onResult(401, "err_failed");
                        }
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(401, "err_api_invalid");
                            break;
                        }
                        break;
                }
            }
        });
    }

    /**
     * Same shape as the range URL but under "/latest", with limit as the only optional pair. For
     * roomId "r1" and limit "20" it gives base + "/msg/r1/latest?limit=20&token=" + token; an
     * empty limit gives base + "/msg/r1/latest?token=" + token.
     */
    private static String buildLatestUrl(String roomId, String limit) {
        StringBuilder request = new StringBuilder();
        request.append(ApiConfig.baseUrl());
        request.append("/msg/").append(roomId);
        request.append("/latest");
        request.append("?");
        request.append(TextUtils.isEmpty(limit) ? "" : "limit=" + limit + "&");
        request.append("token=").append(UserProfileStore.getToken());
        return request.toString();
    }

    /**
     * Fetches a room's most recent messages, optionally capped by limit. Unlike the range fetch,
     * timeouts and plain failures are dropped in onError, so for those cases the caller receives
     * no reply at all.
     */
    public static void fetchLatestMessages(String roomId, String limit, final OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().get(buildLatestUrl(roomId, limit), false, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle res) {
                String resultJson = res.getString("http_result");
                Message2[] m_array = GsonHelper.fromJson(resultJson, Message2[].class);
                // Success is reported as 402 with the parsed messages.
                if (callback != null) {
                    callback.onResult(402, m_array);
                }
            }

            @Override
            public void onError(String result) {
                // Only err_api_invalid reaches the callback.
                switch (result) {
                    case "err_timeout":
                        break;
                    case "err_failed_bad_request":
                    case "err_failed":
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(402, "err_api_invalid");
                            break;
                        }
                        break;
                }
            }
        });
    }

    /**
     * Adds "/sync" after the room path, plus an optional last_sync pair. With roomId "r1" and
     * lastSync "1234" it yields base + "/msg/r1/sync?last_sync=1234&token=" + token.
     */
    private static String buildSyncUrl(String roomId, String lastSync) {
        StringBuilder request = new StringBuilder();
        request.append(ApiConfig.baseUrl());
        request.append("/msg/").append(roomId);
        request.append("/sync");
        request.append("?");
        request.append(TextUtils.isEmpty(lastSync) ? "" : "last_sync=" + lastSync + "&");
        request.append("token=").append(UserProfileStore.getToken());
        return request.toString();
    }

    /**
     * Asks the server to sync a room from the given point. The response body is never read:
     * success is signalled only as 403 with a null payload. As with the latest fetch, only
     * err_api_invalid is passed on when the request fails.
     */
    public static void syncMessages(String roomId, String lastSync, final OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().get(buildSyncUrl(roomId, lastSync), false, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle res) {
                if (callback != null) {
                    callback.onResult(403, null);
                }
            }

            @Override
            public void onError(String result) {
                switch (result) {
                    case "err_timeout":
                        break;
                    case "err_failed_bad_request":
                    case "err_failed":
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(403, "err_api_invalid");
                            break;
                        }
                        break;
                }
            }
        });
    }

    /**
     * URL for posting into a room, with the token as the only query parameter; for example, base +
     * "/msg/r1?token=" + token.
     */
    private static String buildMessageUrl(String roomId) {
        StringBuilder request = new StringBuilder();
        request.append(ApiConfig.baseUrl());
        request.append("/msg/").append(roomId);
        request.append("?token=" + UserProfileStore.getToken());
        return request.toString();
    }

    /**
     * Serialises into the JSON request body a new message made by Message2.newTextMessage from the
     * uuid, both texts, the sender and the language pair.
     */
    private static String buildMessageBody(String uuid, String sourceText, String translatedText, String userId, String langPair) {
        Message2 m = Message2.newTextMessage(uuid, sourceText, translatedText, userId, langPair);
        return GsonHelper.toJson(m);
    }

    /**
     * Sends a text message to a room with connect and read timeouts chosen by the caller. On
     * success, the server's reply is stored through DatabaseHelper with dbCB, and the callback
     * gets 404 with the reply's uuid. On failure, the local message keyed by the uuid passed in
     * gets flag 0, and the callback gets 404 with an error string.
     */
    public static void postMessage(final String roomId, final String uuid, String sourceText, String translatedText, String userId, String langPair, int connectTimeout, int readTimeout, final OneTalkServer.ReplyCallback replyCB, final DatabaseHelper.ResultCallback dbCB) {
        HttpClient.getInstance().post(buildMessageUrl(roomId), buildMessageBody(uuid, sourceText, translatedText, userId, langPair), connectTimeout, readTimeout, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle res) {
                String resultJson = res.getString("http_result");
                Message2 reply = GsonHelper.fromJson(resultJson, Message2.class);
                if (reply != null) {
                    // Before storing, the reply's room id is replaced by the display name from
                    // RoomUtils, and both offsets are set to 1. The row written by addMessage
                    // therefore carries these values rather than the ones the server sent.
                    reply.setRoomId(RoomUtils.getRoomDisplayName(roomId));
                    reply.setEndOffset(1);
                    reply.setStartOffset(1);
                    DatabaseHelper.getInstance().addMessage(reply, dbCB);
                }
                if (replyCB != null) {
                    // Runs whether or not the body parsed. A null reply skips the database write,
                    // and the callback then gets 404 with null instead of a uuid.
                    replyCB.onResult(404, reply != null ? reply.getUuid() : null);
                }
            }

            @Override
            public void onError(String result) {
                int level = 0;
                // The flag is set before the error string is classified, so every failure marks
                // the message, including strings no case below knows and failures for which
                // replyCB is never called.
                DatabaseHelper.getInstance().setMessageFlag(uuid, 0, dbCB);
                // The first switch maps the error string to a level, and the second maps the level
                // back to one of three strings. An unknown string gets level -1, which the second
                // switch has no case for, so replyCB is not called. err_failed_bad_request and
                // err_failed both end as err_failed.
                switch (result) {
                    case "err_timeout":
                        level = 0;
                        break;
                    case "err_failed_bad_request":
                        level = 1;
                        break;
                    case "err_failed":
                        level = 2;
                        break;
                    case "err_api_invalid":
                        level = 3;
                        break;
                    default:
                        level = -1;
                        break;
                }
                switch (level) {
                    case 0:
                        if (replyCB != null) {
                            replyCB.onResult(404, "err_timeout");
                            break;
                        }
                        break;
                    case 1:
                    case 2:
                        if (replyCB != null) {
                            replyCB.onResult(404, "err_failed");
                            break;
                        }
                        break;
                    case 3:
                        if (replyCB != null) {
                            replyCB.onResult(404, "err_api_invalid");
                            break;
                        }
                        break;
                }
            }
        });
    }

    /**
     * Builds base + "/msg/" + id + "?token=" + token. updateMessage passes its roomId here, so the
     * path segment is the room id.
     */
    private static String buildMessageTokenUrl(String msgId) {
        StringBuilder request = new StringBuilder();
        request.append(ApiConfig.baseUrl());
        request.append("/msg/").append(msgId);
        request.append("?token=" + UserProfileStore.getToken());
        return request.toString();
    }

    /**
     * The body comes from Message2.newEmotionMessage with msgId parsed as an int. Integer.parseInt
     * throws NumberFormatException for a null or non-numeric id. This runs while updateMessage
     * builds its arguments, so the exception reaches that method's caller and no request is sent.
     */
    private static String buildMessageBodyFromId(String msgId, String userId, String langPair) {
        Message2 m = Message2.newEmotionMessage(Integer.parseInt(msgId), userId, langPair);
        return GsonHelper.toJson(m);
    }

    /**
     * Passes -1 for both the connect and read timeouts to updateMessage, and every other argument
     * through unchanged.
     */
    public static void postMessageWithDefaults(final String roomId, String msgId, final String uuid, String userId, String langPair, final OneTalkServer.ReplyCallback replyCB, final DatabaseHelper.ResultCallback dbCB) {
        updateMessage(roomId, msgId, uuid, userId, langPair, -1, -1, replyCB, dbCB);
    }

    /**
     * Sends a PUT with the message built from msgId. On a parsed reply it stores the result; on
     * error it flags the local message keyed by uuid with 0. Success reports 405 with null whether
     * or not the reply parsed, so none of the reply's contents reach replyCB.
     */
    public static void updateMessage(final String roomId, String msgId, final String uuid, String userId, String langPair, int connectTimeout, int readTimeout, final OneTalkServer.ReplyCallback replyCB, final DatabaseHelper.ResultCallback dbCB) {
        HttpClient.getInstance().put(buildMessageTokenUrl(roomId), buildMessageBodyFromId(msgId, userId, langPair), connectTimeout, readTimeout, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle res) {
                String resultJson = res.getString("http_result");
                Message2 reply = GsonHelper.fromJson(resultJson, Message2.class);
                if (reply != null) {
                    reply.setRoomId(RoomUtils.getRoomDisplayName(roomId));
                    // Only the end offset is set here, unlike in postMessage, so the start offset
                    // keeps whatever value the parsed reply held.
                    reply.setEndOffset(1);
                    DatabaseHelper.getInstance().addMessage(reply, dbCB);
                }
                if (replyCB != null) {
                    replyCB.onResult(405, null);
                }
            }

            @Override
            public void onError(String result) {
                int level = 0;
                DatabaseHelper.getInstance().setMessageFlag(uuid, 0, dbCB);
                // Same two-step mapping as in postMessage. Unknown strings become level -1 and
                // reach no callback, although the flag above has already been set for them.
                switch (result) {
                    case "err_timeout":
                        level = 0;
                        break;
                    case "err_failed_bad_request":
                        level = 1;
                        break;
                    case "err_failed":
                        level = 2;
                        break;
                    case "err_api_invalid":
                        level = 3;
                        break;
                    default:
                        level = -1;
                        break;
                }
                switch (level) {
                    case 0:
                        if (replyCB != null) {
                            replyCB.onResult(405, "err_timeout");
                        }
                        break;
                    case 1:
                    case 2:
                        if (replyCB != null) {
                            replyCB.onResult(405, "err_failed");
                        }
                        break;
                    case 3:
                        if (replyCB != null) {
                            replyCB.onResult(405, "err_api_invalid");
                            break;
                        }
                        break;
                }
            }
        });
    }

    /**
     * This endpoint is not room-scoped: the URL is base + "/ext_message_log?token=" + token, and
     * the room id travels in the body instead.
     */
    private static String buildExtMessageLogUrl() {
        StringBuilder request = new StringBuilder();
        request.append(ApiConfig.baseUrl());
        request.append("/ext_message_log");
        request.append("?token=" + UserProfileStore.getToken());
        return request.toString();
    }

    /**
     * Packs the room id, source text, edited text and user id into a MessageText and serialises
     * it. editedText arrives as null when the edit matched the source.
     */
    private static String buildExtMessageLogBody(String roomId, String sourceText, String editedText, String userId) {
        MessageText logEntry = new MessageText();
        logEntry.setRoomId(roomId);
        logEntry.setOriginalText(sourceText);
        logEntry.setModifiedText(editedText);
        logEntry.setUserId(userId);
        return GsonHelper.toJson(logEntry);
    }

    /**
     * Reports a user's edit of a message text to the log endpoint. There is no callback, and
     * neither success nor any error string is passed on. Nothing is sent when the room id or the
     * source text is null or empty.
     */
    public static void reportExtMessageLog(String roomId, String sourceText, String editedText, String userId) {
        if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(sourceText)) {
            return;
        }
        // an edit identical to the source is not reported
        String editedForReport = StringUtils.equalsIgnoreEmpty(sourceText, editedText) ? null : editedText;
        HttpClient.getInstance().post(buildExtMessageLogUrl(), buildExtMessageLogBody(roomId, sourceText, editedForReport, userId), new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle res) {
                String resultJson = res.getString("http_result");
            }

            @Override
            public void onError(String result) {
                switch (result) {
                    case "err_timeout":
                        break;
                    case "err_failed_bad_request":
                    case "err_failed":
                        break;
                    case "err_api_invalid":
                        break;
                }
            }
        });
    }
}
