/*
 * Base class for speech output engines. The constructor calls initEngine with the given context,
 * so it runs before a subclass's field initializers and constructor body have set that subclass's
 * own fields.
 */
package com.lanvino.Utils.speech.engines.tts.base;

import android.content.Context;

import com.lanvino.Utils.speech.model.VoiceRequest;

public abstract class SpeechEngine {

    public SpeechEngine(Context context) {
        initEngine(context);
    }

    public abstract void stop();

    protected abstract void initEngine(Context context);

    public abstract void setListener(VoiceRequest voiceListener);

    public abstract boolean isSpeaking();
}
