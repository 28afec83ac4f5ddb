/*
 * Picks the Dialogflow client key for the current speech language and flattens a Dialogflow
 * response's song and artist parameters into a plain map. Two tables hold one config per language.
 * One has "zh-CN" as its Chinese entry and serves general queries; the other has "zh-TW" and
 * serves title analysis. Both getters read the language from SpeechManager at call time, so a
 * language change takes effect on the next call.
 */
package com.lanvino.Utils.ai;

import ai.api.model.AIResponse;

import com.google.gson.JsonElement;
import com.lanvino.Utils.guard.SpeechManager;

import java.util.HashMap;
import java.util.Map;

public class AiConfigs {
    /**
     * Index 0 is the fallback when no entry's language code matches.
     */
    private static final AiClientConfig[] simplifiedConfigs = new AiClientConfig[]{
            new AiClientConfig("zh-CN", "YOUR_DIALOGFLOW_TOKEN_ZH_CN"),
            new AiClientConfig("en", "YOUR_DIALOGFLOW_TOKEN_EN"),
            new AiClientConfig("ja", "YOUR_DIALOGFLOW_TOKEN_JA"),
            new AiClientConfig("ko", "YOUR_DIALOGFLOW_TOKEN_KO"),
    };

    private static final AiClientConfig[] traditionalConfigs = new AiClientConfig[]{
            new AiClientConfig("zh-TW", "YOUR_DIALOGFLOW_TITLE_TOKEN_ZH_TW"),
            new AiClientConfig("en", "YOUR_DIALOGFLOW_TITLE_TOKEN_EN"),
            new AiClientConfig("ja", "YOUR_DIALOGFLOW_TITLE_TOKEN_JA"),
            new AiClientConfig("ko", "YOUR_DIALOGFLOW_TITLE_TOKEN_KO"),
    };

    static AiClientConfig getSimplifiedConfig() {
        String languageCode;
        switch (SpeechManager.getInstance().getLanguage()) {
            case ENGLISH:
                languageCode = "en";
                break;
            case JAPANESE:
                languageCode = "ja";
                break;
            case KOREAN:
                languageCode = "ko";
                break;
            default:
                languageCode = "zh-CN";
                break;
        }
        // Starts from entry 0 and keeps the last entry whose code matches. For KOREAN the code is
        // "ko", so the fourth entry is returned. Any language outside the three listed cases maps
        // to "zh-CN".
        AiClientConfig clientConfig = simplifiedConfigs[0];
        for (AiClientConfig potentialConfig : simplifiedConfigs) {
            if (languageCode.equals(potentialConfig.getLanguageCode())) {
                clientConfig = potentialConfig;
            }
        }
        return clientConfig;
    }

    public static AiClientConfig getTraditionalConfig() {
        String languageCode;
        switch (SpeechManager.getInstance().getLanguage()) {
            case ENGLISH:
                languageCode = "en";
                break;
            case JAPANESE:
                languageCode = "ja";
                break;
            case KOREAN:
                languageCode = "ko";
                break;
            default:
                languageCode = "zh-TW";
                break;
        }
        // Same lookup as getSimplifiedConfig, but over the other table, with "zh-TW" used for any
        // language other than English, Japanese or Korean.
        AiClientConfig clientConfig = traditionalConfigs[0];
        for (AiClientConfig potentialConfig : traditionalConfigs) {
            if (languageCode.equals(potentialConfig.getLanguageCode())) {
                clientConfig = potentialConfig;
            }
        }
        return clientConfig;
    }

    /**
     * Only keys present in the response are added, each value trimmed. A missing parameter leaves
     * its key absent rather than mapping it to null.
     */
    public static Map<String, Object> extractParameters(AIResponse response) {
        Map<String, Object> results = new HashMap<>();
        // Get parameters
        HashMap<String, JsonElement> parameters = response.getResult().getParameters();
        if (parameters.containsKey("song")) {
            results.put("song", parameters.get("song").getAsString().trim());
        }
        if (parameters.containsKey("artist")) {
            JsonElement artistElement = parameters.get("artist");
            // The artist parameter may arrive as an object, in which case its "music-artist" field
            // is used; otherwise the element is read as a string. For example, {"music-artist":" X
            // "} and " X " both give "X".
            if (artistElement.isJsonObject()) {
                results.put("artist", artistElement.getAsJsonObject().get("music-artist").getAsString().trim());
            } else {
                results.put("artist", artistElement.getAsString().trim());
            }
        }
        // artistFt follows the same object-or-string rule as artist.
        if (parameters.containsKey("artistFt")) {
            JsonElement artistElement = parameters.get("artistFt");
            if (artistElement.isJsonObject()) {
                results.put("artistFt", artistElement.getAsJsonObject().get("music-artist").getAsString().trim());
            } else {
                results.put("artistFt", artistElement.getAsString().trim());
            }
        }
        return results;
    }
}
