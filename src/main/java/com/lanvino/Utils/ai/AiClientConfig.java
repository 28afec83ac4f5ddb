package com.lanvino.Utils.ai;

/**
 * One Dialogflow client configuration: the agent's language and its access token.
 */
public class AiClientConfig {

    private final String languageCode;
    private final String apiKey;

    public AiClientConfig(String languageCode, String apiKey) {
        this.languageCode = languageCode;
        this.apiKey = apiKey;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getApiKey() {
        return apiKey;
    }

    /** The token names the agent, so it also identifies this config. */
    public String getId() {
        return apiKey;
    }
}
