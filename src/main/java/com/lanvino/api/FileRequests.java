/*
 * Resolves a file id to a URL by fetching /file/<id> and reading the url field of the parsed
 * LinkInfo. Success and error both reply under code 1001, with either the URL or an error string
 * in the same payload slot.
 */
package com.lanvino.api;

import android.os.Bundle;

import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.http.HttpClient;
import com.lanvino.Utils.http.HttpRequestTask;
import com.lanvino.model.LinkInfo;

public class FileRequests {

    private static String fileUrl(String fileId) { return ApiConfig.baseUrl() + "/file/" + fileId + "?token=" + UserProfileStore.getToken(); }

    public static void fetchFile(String fileId, OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().get(fileUrl(fileId), false, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                // A body that Gson cannot turn into a LinkInfo gives null here.
                LinkInfo linkInfo = GsonHelper.fromJson(result.getString("http_result"), LinkInfo.class);
                if (callback != null) {
                    // A caller has to tell a URL apart from err_failed, err_timeout and
                    // err_api_invalid, because all of them arrive with code 1001; a body that does
                    // not parse is reported as err_failed.
                    callback.onResult(1001, linkInfo != null ? linkInfo.getUrl() : "err_failed");
                }
            }

            @Override
            public void onError(String error) {
                switch (error) {
                    case "err_timeout":
                        if (callback != null) {
                            callback.onResult(1001, "err_timeout");
                        }
                        break;
                    // A bad request is reported as err_failed.
                    case "err_failed_bad_request":
                    case "err_failed":
                        if (callback != null) {
                            callback.onResult(1001, "err_failed");
                        }
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(1001, "err_api_invalid");
                        }
                        break;
                }
            }
        });
    }
}
