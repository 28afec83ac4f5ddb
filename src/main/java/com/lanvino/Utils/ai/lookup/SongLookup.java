/*
 * Sends a free-text song request to the default Dialogflow service and hands the extracted song
 * and artist parameters to a ResultCallback. A null result means the request failed, while a map,
 * possibly empty, means it succeeded.
 */
package com.lanvino.Utils.ai.lookup;

import ai.api.model.AIError;
import ai.api.model.AIResponse;

import com.lanvino.Utils.RemoteConfigSync;
import com.lanvino.Utils.ai.AiConfigs;
import com.lanvino.Utils.ai.DialogflowClient;

import java.util.Map;

public class SongLookup extends SongLookupBase {

    private String cleanedQuery;

    public void search(String query, final ResultCallback callback) {
        // cleanedQuery keeps the DJ-filtered text for getCleanedQuery, but the unfiltered query is
        // what goes to Dialogflow.
        cleanedQuery = RemoteConfigSync.filterDjText(query);
        DialogflowClient.getInstance().queryDefault(query, new DialogflowClient.AiCallback() {
            @Override
            public void onResult(AIResponse response) {
                final Map<String, Object> results = AiConfigs.extractParameters(response);
                if (callback != null) {
                    callback.onResult(results);
                }
            }

            @Override
            public void onError(AIError error) {
                if (callback != null) {
                    callback.onResult(null);
                }
            }
        });
    }

    public String getCleanedQuery() {
        return cleanedQuery;
    }
}
