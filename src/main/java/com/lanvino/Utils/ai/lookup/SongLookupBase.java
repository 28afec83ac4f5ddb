/*
 * Base for the lookups; its constructor creates the Dialogflow client singleton, which builds both
 * services up front.
 */
package com.lanvino.Utils.ai.lookup;

import com.lanvino.Utils.ai.DialogflowClient;

import java.util.Map;

public abstract class SongLookupBase {
    SongLookupBase() {
        DialogflowClient.getInstance();
    }

    public interface ResultCallback {
        void onResult(Map<String, Object> results);
    }
}
