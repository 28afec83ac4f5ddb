/*
 * Holds one text-to-speech request: the text, a language string and the VoiceStateListener for
 * ready, end and error. It has no setters and, because its constructor is package-private, outside
 * code creates it through VoiceRequestBuilder.
 */
package com.lanvino.Utils.speech.model;

import com.lanvino.Utils.speech.callbacks.VoiceStateListener;

public class VoiceRequest {

    private String text;
    private String language;
    private VoiceStateListener callback;

    VoiceRequest(String text, String language, VoiceStateListener callback) {
        this.text = text;
        this.language = language;
        this.callback = callback;
    }

    public String getText() {
        return text;
    }

    public String getLanguage() {
        return language;
    }

    public VoiceStateListener getCallback() {
        return callback;
    }
}
