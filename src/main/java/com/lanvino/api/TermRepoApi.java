/*
 * Fetches term repository data and the user's customised sentences from the server and hands the
 * parsed results to an OneTalkServer.ReplyCallback. Each public method builds its URL with a
 * private helper from ApiConfig.baseUrl(), a path under "/get_term_repo/" or "/sweetsentence" and
 * the token from UserProfileStore, then makes one HttpClient call. The term repo fetches wrap the
 * raw body with wrapTermReposJson before GsonHelper parses it, while the sentence fetch parses the
 * body as is. The save, update and delete methods rewrite the locally stored sentence list through
 * RemoteConfigSync only inside onResult, so the local copy changes only after the server accepts
 * the request.
 */
package com.lanvino.api;

import android.os.Bundle;
import android.text.TextUtils;

import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.RemoteConfigSync;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.http.HttpClient;
import com.lanvino.Utils.http.HttpRequestTask;
import com.lanvino.core.model.term.ExcludingTermPicker;
import com.lanvino.core.model.term.SentenceList;
import com.lanvino.core.model.term.TermCommandList;
import com.lanvino.core.model.term.TermFilter;
import com.lanvino.core.model.term.TermNameList;
import com.lanvino.core.model.term.TermPicker;
import com.lanvino.core.model.term.TermRepository;
import com.lanvino.core.model.term.TermSentence;

public class TermRepoApi {

    /**
     * Joins base, "/get_term_repo/intro/", the name and the token; name "basic" gives base +
     * "/get_term_repo/intro/basic?token=" + token. The name is inserted as given, with no
     * encoding.
     */
    private static String buildIntroUrl(String name) {
        return ApiConfig.baseUrl() + "/get_term_repo/intro/" + name + "?token=" + UserProfileStore.getToken();
    }

    /**
     * Fetches the intro repository for a name and parses it as an ExcludingTermPicker. On success
     * and on the known errors, the callback gets 1101 with either the parsed object or one of the
     * strings err_failed, err_timeout or err_api_invalid.
     */
    public static void fetchTermIntro(String name, final OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().get(buildIntroUrl(name), false, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle res) {
                String resultJson = res.getString("http_result");
                ExcludingTermPicker term = null;
                // A null or empty body skips parsing, which leaves term null so it is reported as
                // err_failed below. If GsonHelper returns null for the wrapped body, the same
                // err_failed path is taken.
                if (!TextUtils.isEmpty(resultJson)) {
                    String wrapped = TermRepoApi.wrapTermReposJson(resultJson);
                    term = GsonHelper.fromJson(wrapped, ExcludingTermPicker.class);
                }
                if (callback != null) {
                    // The callback gets either the parsed object or the string err_failed in its
                    // place. Success and parse failure thus share the code 1101 and differ only in
                    // the payload's type.
                    Object obj = term;
                    if (term == null) {
                        obj = "err_failed";
                    }
                    callback.onResult(1101, obj);
                }
            }

            @Override
            public void onError(String result) {
                // err_failed_bad_request and err_failed are both reported as err_failed. A string
                // that matches no case reaches no callback.
                switch (result) {
                    case "err_timeout":
                        if (callback != null) {
                            callback.onResult(1101, "err_timeout");
                            break;
                        }
                        break;
                    case "err_failed_bad_request":
                    case "err_failed":
                        if (callback != null) {
                            callback.onResult(1101, "err_failed");
                            break;
                        }
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(1101, "err_api_invalid");
                            break;
                        }
                        break;
                }
            }
        });
    }

    /**
     * Same layout as the intro URL with the love path; name "basic" gives base +
     * "/get_term_repo/love/basic?token=" + token.
     */
    private static String buildLoveUrl(String name) {
        return ApiConfig.baseUrl() + "/get_term_repo/love/" + name + "?token=" + UserProfileStore.getToken();
    }

    /**
     * Fetches the love repository for a name as a TermRepository under 1102. An empty or unparsed
     * body becomes err_failed, and known transport errors map to the same three strings as in the
     * intro fetch.
     */
    public static void fetchTermLove(String name, final OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().get(buildLoveUrl(name), false, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle res) {
                String resultJson = res.getString("http_result");
                TermRepository term = null;
                if (!TextUtils.isEmpty(resultJson)) {
                    String wrapped = TermRepoApi.wrapTermReposJson(resultJson);
                    term = GsonHelper.fromJson(wrapped, TermRepository.class);
                }
                if (callback != null) {
                    Object obj = term;
                    if (term == null) {
                        obj = "err_failed";
                    }
                    callback.onResult(1102, obj);
                }
            }

            @Override
            public void onError(String result) {
                // Each known error reaches the callback once, with 1102; an unknown string falls
                // through every case without a call.
                switch (result) {
                    case "err_timeout":
                        if (callback != null) {
                            callback.onResult(1102, "err_timeout");
                            break;
                        }
                        break;
                    case "err_failed_bad_request":
                    case "err_failed":
                        if (callback != null) {
                            callback.onResult(1102, "err_failed");
                            break;
                        }
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(1102, "err_api_invalid");
                            break;
                        }
                        break;
                }
            }
        });
    }

    /**
     * Uses the dj_recommend path segment; name "basic" gives base +
     * "/get_term_repo/dj_recommend/basic?token=" + token.
     */
    private static String buildDjRecommendUrl(String name) {
        return ApiConfig.baseUrl() + "/get_term_repo/dj_recommend/" + name + "?token=" + UserProfileStore.getToken();
    }

    /**
     * Fetches the dj_recommend repository for a name and parses the wrapped body as a TermPicker.
     * It reports 1103 with the object, or err_failed when the body is empty or parsing yields
     * null.
     */
    public static void fetchDjRecommend(String name, final OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().get(buildDjRecommendUrl(name), false, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle res) {
                String resultJson = res.getString("http_result");
                TermPicker picker = null;
                if (!TextUtils.isEmpty(resultJson)) {
                    String wrapped = TermRepoApi.wrapTermReposJson(resultJson);
                    picker = GsonHelper.fromJson(wrapped, TermPicker.class);
                }
                if (callback != null) {
                    Object obj = picker;
                    if (picker == null) {
                        obj = "err_failed";
                    }
                    callback.onResult(1103, obj);
                }
            }

            @Override
            public void onError(String result) {
                switch (result) {
                    case "err_timeout":
                        if (callback != null) {
                            callback.onResult(1103, "err_timeout");
                            break;
                        }
                        break;
                    case "err_failed_bad_request":
                    case "err_failed":
                        if (callback != null) {
                            callback.onResult(1103, "err_failed");
                            break;
                        }
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(1103, "err_api_invalid");
                            break;
                        }
                        break;
                }
            }
        });
    }

    /**
     * Uses the youtube_lyrics_filter path segment; name "basic" gives base +
     * "/get_term_repo/youtube_lyrics_filter/basic?token=" + token.
     */
    private static String buildLyricsFilterUrl(String name) {
        return ApiConfig.baseUrl() + "/get_term_repo/youtube_lyrics_filter/" + name + "?token=" + UserProfileStore.getToken();
    }

    /**
     * Fetches the youtube_lyrics_filter repository as a TermNameList and reports it under 1108. An
     * empty or unparsed body becomes err_failed, as in the other fetches.
     */
    public static void fetchLyricsFilter(String name, final OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().get(buildLyricsFilterUrl(name), false, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle res) {
                String resultJson = res.getString("http_result");
                TermNameList lyricsList = null;
                if (!TextUtils.isEmpty(resultJson)) {
                    String wrapped = TermRepoApi.wrapTermReposJson(resultJson);
                    lyricsList = GsonHelper.fromJson(wrapped, TermNameList.class);
                }
                if (callback != null) {
                    Object obj = lyricsList;
                    if (lyricsList == null) {
                        obj = "err_failed";
                    }
                    callback.onResult(1108, obj);
                }
            }

            @Override
            public void onError(String result) {
                // Unlike most fetches here, the raw error string is passed straight through. The
                // callback is called for every error, including err_failed_bad_request and any
                // string no other method here recognises.
                if (callback != null) {
                    callback.onResult(1108, result);
                }
            }
        });
    }

    /**
     * Uses the dj_filter path segment; name "basic" gives base +
     * "/get_term_repo/dj_filter/basic?token=" + token.
     */
    private static String buildDjFilterUrl(String name) {
        return ApiConfig.baseUrl() + "/get_term_repo/dj_filter/" + name + "?token=" + UserProfileStore.getToken();
    }

    /**
     * Fetches the dj_filter repository as a TermFilter under 1110. Like the lyrics filter fetch,
     * it forwards every error string unchanged instead of mapping it.
     */
    public static void fetchDjFilter(String name, final OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().get(buildDjFilterUrl(name), false, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle res) {
                String resultJson = res.getString("http_result");
                TermFilter filter = null;
                if (!TextUtils.isEmpty(resultJson)) {
                    String wrapped = TermRepoApi.wrapTermReposJson(resultJson);
                    filter = GsonHelper.fromJson(wrapped, TermFilter.class);
                }
                if (callback != null) {
                    Object obj = filter;
                    if (filter == null) {
                        obj = "err_failed";
                    }
                    callback.onResult(1110, obj);
                }
            }

            @Override
            public void onError(String result) {
                if (callback != null) {
                    callback.onResult(1110, result);
                }
            }
        });
    }

    /**
     * Uses the dj_remote_command path segment; name "basic" gives base +
     * "/get_term_repo/dj_remote_command/basic?token=" + token.
     */
    private static String buildDjRemoteCommandUrl(String name) {
        return ApiConfig.baseUrl() + "/get_term_repo/dj_remote_command/" + name + "?token=" + UserProfileStore.getToken();
    }

    /**
     * Fetches the dj_remote_command repository as a TermCommandList under 1109. The codes are
     * fixed per method and do not follow the order of the methods here (1108, 1110, 1109), so
     * callers must match on the exact number.
     */
    public static void fetchDjRemoteCommand(String name, final OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().get(buildDjRemoteCommandUrl(name), false, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle res) {
                String resultJson = res.getString("http_result");
                TermCommandList commandList = null;
                if (!TextUtils.isEmpty(resultJson)) {
                    String wrapped = TermRepoApi.wrapTermReposJson(resultJson);
                    commandList = GsonHelper.fromJson(wrapped, TermCommandList.class);
                }
                if (callback != null) {
                    Object obj = commandList;
                    if (commandList == null) {
                        obj = "err_failed";
                    }
                    callback.onResult(1109, obj);
                }
            }

            @Override
            public void onError(String result) {
                // Same error mapping as the intro fetch, only with 1109 as the first argument.
                switch (result) {
                    case "err_timeout":
                        if (callback != null) {
                            callback.onResult(1109, "err_timeout");
                            break;
                        }
                        break;
                    case "err_failed_bad_request":
                    case "err_failed":
                        if (callback != null) {
                            callback.onResult(1109, "err_failed");
                            break;
                        }
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(1109, "err_api_invalid");
                            break;
                        }
                        break;
                }
            }
        });
    }

    /**
     * Has no name segment: the URL is base + "/sweetsentence?token=" + token, the same string the
     * save helper builds, used here for a GET.
     */
    private static String buildSweetSentenceUrl() {
        return ApiConfig.baseUrl() + "/sweetsentence?token=" + UserProfileStore.getToken();
    }

    /**
     * Fetches the sentence list and reports 1104 with it, or with err_failed when the body is
     * empty or parsing yields null.
     */
    public static void fetchSweetSentence(final OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().get(buildSweetSentenceUrl(), false, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle res) {
                String resultJson = res.getString("http_result");
                SentenceList list = null;
                if (!TextUtils.isEmpty(resultJson)) {
                    // The body is parsed directly as a SentenceList, with no wrapTermReposJson
                    // step, unlike the term repo fetches.
                    list = GsonHelper.fromJson(resultJson, SentenceList.class);
                }
                if (callback != null) {
                    Object obj = list;
                    if (list == null) {
                        obj = "err_failed";
                    }
                    callback.onResult(1104, obj);
                }
            }

            @Override
            public void onError(String result) {
                switch (result) {
                    case "err_timeout":
                        if (callback != null) {
                            callback.onResult(1104, "err_timeout");
                            break;
                        }
                        break;
                    case "err_failed_bad_request":
                    case "err_failed":
                        if (callback != null) {
                            callback.onResult(1104, "err_failed");
                            break;
                        }
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(1104, "err_api_invalid");
                            break;
                        }
                        break;
                }
            }
        });
    }

    /**
     * Returns the same string as buildSweetSentenceUrl; only the HTTP method, POST here and GET in
     * the fetch, tells saving apart from fetching.
     */
    private static String buildSweetSentenceSaveUrl() {
        return ApiConfig.baseUrl() + "/sweetsentence?token=" + UserProfileStore.getToken();
    }

    /**
     * Posts a new sentence as JSON. When the reply parses, the server's TermSentence is appended
     * to the list loaded from RemoteConfigSync, and the list is saved back, so the local list
     * grows only after the server answers with a parseable object.
     */
    public static void saveSweetSentence(final TermSentence sentence, final OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().post(buildSweetSentenceSaveUrl(), GsonHelper.toJson(sentence), new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle res) {
                String resultJson = res.getString("http_result");
                TermSentence saved = GsonHelper.fromJson(resultJson, TermSentence.class);
                if (saved != null) {
                    // The caller's sentence text replaces the text in the reply, while the reply's
                    // other fields are kept as the server returned them.
                    saved.setSentence(sentence.getSentence());
                    SentenceList list = RemoteConfigSync.loadLoveCustomized();
                    // The whole customised list is loaded, changed in memory and written back, so
                    // each save stores a complete new copy of the list.
                    list.addSentence(saved);
                    RemoteConfigSync.saveLoveCustomized(list);
                }
                // The callback gets 1105 with null when stored locally, or "err_failed" when the
                // reply did not parse.
                if (callback != null) {
                    callback.onResult(1105, saved == null ? "err_failed" : null);
                }
            }

            @Override
            public void onError(String result) {
                switch (result) {
                    case "err_timeout":
                        if (callback != null) {
                            callback.onResult(1105, "err_timeout");
                            break;
                        }
                        break;
                    case "err_failed_bad_request":
                    case "err_failed":
                        if (callback != null) {
                            callback.onResult(1105, "err_failed");
                            break;
                        }
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(1105, "err_api_invalid");
                            break;
                        }
                        break;
                }
            }
        });
    }

    /**
     * Item URL; id "abc" gives base + "/sweetsentence/abc?token=" + token.
     */
    private static String buildSweetSentenceItemUrl(String id) {
        return ApiConfig.baseUrl() + "/sweetsentence/" + id + "?token=" + UserProfileStore.getToken();
    }

    /**
     * Sends a PATCH with the whole sentence as JSON to the item URL for sentence.getUuid(). A null
     * sentence throws NullPointerException at getUuid, before any request is made. The response
     * body is not parsed, and any success reports 1106 with null.
     */
    public static void updateSweetSentence(final TermSentence sentence, final OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().patch(buildSweetSentenceItemUrl(sentence.getUuid()), GsonHelper.toJson(sentence), new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle res) {
                String resultJson = res.getString("http_result");
                SentenceList list = RemoteConfigSync.loadLoveCustomized();
                // The local list is updated with the sentence exactly as the caller sent it, not
                // with anything returned by the server.
                list.updateSentence(sentence);
                RemoteConfigSync.saveLoveCustomized(list);
                if (callback != null) {
                    callback.onResult(1106, null);
                }
            }

            @Override
            public void onError(String result) {
                // On failure the local list is left untouched, and only the mapped error string
                // reaches the callback.
                switch (result) {
                    case "err_timeout":
                        if (callback != null) {
                            callback.onResult(1106, "err_timeout");
                            break;
                        }
                        break;
                    case "err_failed_bad_request":
                    case "err_failed":
                        if (callback != null) {
                            callback.onResult(1106, "err_failed");
                            break;
                        }
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(1106, "err_api_invalid");
                            break;
                        }
                        break;
                }
            }
        });
    }

    /**
     * Returns the same string as buildSweetSentenceItemUrl, here used for a DELETE.
     */
    private static String buildSweetSentenceDeleteUrl(String id) {
        return ApiConfig.baseUrl() + "/sweetsentence/" + id + "?token=" + UserProfileStore.getToken();
    }

    /**
     * Deletes the sentence with the given id on the server, then removes the same id from the
     * local list and reports 1107 with null. If the request fails, the local list stays as it was
     * and the mapped error is reported under 1107.
     */
    public static void deleteSweetSentence(final String id, final OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().delete(buildSweetSentenceDeleteUrl(id), new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle res) {
                String resultJson = res.getString("http_result");
                SentenceList list = RemoteConfigSync.loadLoveCustomized();
                // Removal is keyed by the same id that was placed in the URL, so the server and
                // local deletions target one sentence.
                list.removeSentence(id);
                RemoteConfigSync.saveLoveCustomized(list);
                if (callback != null) {
                    callback.onResult(1107, null);
                }
            }

            @Override
            public void onError(String result) {
                switch (result) {
                    case "err_timeout":
                        if (callback != null) {
                            callback.onResult(1107, "err_timeout");
                            break;
                        }
                        break;
                    case "err_failed_bad_request":
                    case "err_failed":
                        if (callback != null) {
                            callback.onResult(1107, "err_failed");
                            break;
                        }
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(1107, "err_api_invalid");
                            break;
                        }
                        break;
                }
            }
        });
    }

    // wraps the bare term repo payload in an object with a "term_repos" field
    private static String wrapTermReposJson(String term_repos) {
        // Built by string concatenation with the payload inserted unchanged: a body "[1,2]"
        // becomes "{term_repos: [1,2]}". The key is written without quotes.
        return "{term_repos: " + term_repos + "}";
    }
}
