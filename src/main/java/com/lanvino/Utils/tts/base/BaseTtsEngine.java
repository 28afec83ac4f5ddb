/*
 * Declares the abstract contract for a speech engine: setup through initEngine, which the
 * constructor calls before any subclass field initializers run, plus speak, stop, voice and mute
 * operations and a getter for the language stored in app preferences.
 */
package com.lanvino.Utils.tts.base;

import android.content.Context;

import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.Utils.speech.model.Language;
import com.lanvino.Utils.speech.model.RecognitionRequest;

public abstract class BaseTtsEngine {
    protected BaseTtsEngine(Context context) {
        initEngine(context);
    }

    public abstract void speak(RecognitionRequest text);

    public abstract void stop();

    public abstract void isSpeaking();

    protected abstract void initEngine(Context context);

    public abstract String resolveVoice(String voice);

    public abstract void setMuted(boolean isMute);

    protected Language getController() {
        return AppPreferences.getInstance().getMscLanguage();
    }
}
