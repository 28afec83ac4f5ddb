/*
 * Downloads the bot list, stores each bot as a local user and records which list version was
 * saved. fetchBotList parses the body into a BotList, keeps each bot's stored notify level, writes
 * the bot with addUser and then saves currentVersion in AppPreferences; after that the caller gets
 * reply 1201. Errors are reported under 1201 as well, with err_failed_bad_request folded into
 * err_failed.
 */
package com.lanvino.api;

import android.os.Bundle;

import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.http.HttpClient;
import com.lanvino.Utils.http.HttpRequestTask;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.BotList;
import com.lanvino.model.UserInfo;

import java.util.List;

public class BotRequests {

    private static String botListUrl() { return ApiConfig.baseUrl() + "/list_bots?token=" + UserProfileStore.getToken(); }

    public static void fetchBotList(String currentVersion, OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().get(botListUrl(), false, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                BotList botList = GsonHelper.fromJson(result.getString("http_result"), BotList.class);
                if (botList != null) {
                    List<UserInfo> bots = botList.getBots();
                    if (bots != null) {
                        for (UserInfo botItem : bots) {
                            UserInfo botInfo = DatabaseHelper.getInstance().getUser(botItem.getRoomId());
                            // Keeps the notify setting across refreshes: a bot that is already
                            // stored keeps its level, and a new one starts at 0, replacing
                            // whatever level the server sent.
                            botItem.setNotifyLevel(botInfo != null ? botInfo.getNotifyLevel().intValue() : 0);
                            DatabaseHelper.getInstance().addUser(botItem, null);
                        }
                    }

                    // Runs whenever the body parses, even when getBots() returns null; if parsing
                    // gives null, the saved version is left unchanged.
                    AppPreferences.getInstance().setBotListVersionSaved(currentVersion);
                }

                if (callback != null) {
                    // Sent even when the body did not parse, so 1201 with a null payload does not
                    // prove that any bots were stored.
                    callback.onResult(1201, null);
                }
            }

            @Override
            public void onError(String error) {
                switch (error) {
                    case "err_timeout":
                        if (callback != null) {
                            callback.onResult(1201, "err_timeout");
                        }
                        break;
                    case "err_failed_bad_request":
                    case "err_failed":
                        if (callback != null) {
                            callback.onResult(1201, "err_failed");
                        }
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(1201, "err_api_invalid");
                        }
                        break;
                }
            }
        });
    }
}
