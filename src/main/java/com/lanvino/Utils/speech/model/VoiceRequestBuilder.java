/*
 * Builds a VoiceRequest. The text is fixed by the constructor, while language and callback are
 * optional chained setters that stay null when unset. Each build copies the current three values
 * into a new request.
 */
package com.lanvino.Utils.speech.model;

import com.lanvino.Utils.speech.callbacks.VoiceStateListener;

public class VoiceRequestBuilder {

    private String text;
    private String language;
    private VoiceStateListener callback;

    public VoiceRequestBuilder(String text) {
        this.text = text;
    }

    public VoiceRequestBuilder setLanguage(String language) {
        this.language = language;
        return this;
    }

    public VoiceRequestBuilder setCallback(VoiceStateListener callback) {
        this.callback = callback;
        return this;
    }

    public VoiceRequest build() {
        return new VoiceRequest(text, language, callback);
    }
}
