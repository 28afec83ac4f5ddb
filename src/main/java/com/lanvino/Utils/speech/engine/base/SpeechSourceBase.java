/*
 * Keeps the VoiceStateListener taken from a VoiceRequest; applySettings() copies it in, and
 * subclasses read the protected field.
 */
package com.lanvino.Utils.speech.engine.base;

import com.lanvino.Utils.speech.callbacks.VoiceStateListener;
import com.lanvino.Utils.speech.model.VoiceRequest;

public abstract class SpeechSourceBase {
    protected VoiceStateListener callback;

    public void applySettings(VoiceRequest request) {
        setCallback(request.getCallback());
    }

    protected void setCallback(VoiceStateListener callback) {
        this.callback = callback;
    }
}
