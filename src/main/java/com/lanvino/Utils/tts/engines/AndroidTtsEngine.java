/*
 * Speaks request text through the platform TextToSpeech engine, which is created only when the
 * Google TTS package is installed and enabled. Construction triggers initEngine, and its
 * asynchronous onInit either applies the default locale or discards the engine. Each request stops
 * current speech, rebinds the one shared utterance listener, pauses the floating player and mutes
 * music. It then speaks through the Bundle or the HashMap API, as a feature flag chooses, and stop
 * undoes the pause and mute.
 */
package com.lanvino.Utils.tts.engines;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.Utils.AudioMuteManager;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.speech.listener.TtsUtteranceListener;
import com.lanvino.Utils.speech.engines.tts.base.SpeechEngine;
import com.lanvino.Utils.speech.model.VoiceRequest;

import java.util.HashMap;
import java.util.Locale;

public class AndroidTtsEngine extends SpeechEngine implements TextToSpeech.OnInitListener {

    /**
     * Static, so all instances share one engine; a new construction shuts down the previous one,
     * and a failed init leaves it null so that requests end in onError.
     */
    private static TextToSpeech tts;
    /**
     * One listener serves all requests and is rebound to each request in setListener.
     */
    private static TtsUtteranceListener utteranceListener = new TtsUtteranceListener();

    public AndroidTtsEngine(Context context) {
        super(context);
    }

    @Override
    public void onInit(int status) {
        switch (status) {
            case TextToSpeech.SUCCESS:
                setLocale(Locale.getDefault());
                break;
            default:
                tts = null;
                break;
        }
    }

    @Override
    protected void initEngine(Context context) {
        // Without the enabled Google package, the engine field is left as it was.
        if (isGoogleTtsInstalled(context)) {
            if (tts != null)
                tts.shutdown();
            tts = new TextToSpeech(context, this);
        }
    }

    private boolean isGoogleTtsInstalled(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo("com.google.android.tts", 0);
            return (appInfo != null && appInfo.enabled);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @param locale the locale to speak in
     * @return false if the language is not supported or its data is missing
     */
    private boolean setLocale(Locale locale) {
        boolean isAvailable;

        // Only the unsupported and missing-data results count as failure; any other result is
        // treated as usable.
        switch (tts.setLanguage(locale)) {
            case TextToSpeech.LANG_NOT_SUPPORTED:
            case TextToSpeech.LANG_MISSING_DATA:
                isAvailable = false;
                break;
            default:
                isAvailable = true;
                break;
        }

        return isAvailable;
    }

    @Override
    public void setListener(final VoiceRequest request) {

        String voice = request.getText();
        // The request's language value serves as the utterance id, with a fixed fallback when it
        // is null or empty.
        String utteranceId = request.getLanguage();
        utteranceId = TextUtils.isEmpty(utteranceId) ? "temp_utterance_id" : utteranceId;

        // Bound before the null check so that even the no-engine error reaches this request's
        // listener.
        utteranceListener.setListenerFrom(request);
        if (tts == null) {
            utteranceListener.onError(utteranceId);
            return;
        }

        stop();// stop any possible existing voice

        // Must follow stop, which clears the progress listener when it stops speech.
        tts.setOnUtteranceProgressListener(utteranceListener);

        FloatingPlayer.pausePlayer();
        AudioMuteManager.getInstance().muteMusicOnVibrate();

        if (!setLocale(Locale.getDefault())) {
            utteranceListener.onError(utteranceId);
        } else {
            try {
                // Any exception from either speak path is reported as an error for this utterance.
                if (FeatureFlags.isBundleSpeakEnabled()) {
                    speakWithBundle(voice, utteranceId);
                } else {
                    speakLegacy(voice, utteranceId);
                }
            } catch (Exception e) {
                utteranceListener.onError(utteranceId);
            }
        }
    }

    private void speakLegacy(String voice, String utteranceId) {
        HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioMuteManager.getInstance().getRingStreamType()));
        // QUEUE_FLUSH drops whatever is queued, so only the newest text plays.
        tts.speak(voice, TextToSpeech.QUEUE_FLUSH, params);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void speakWithBundle(String voice, String utteranceId) {
        Bundle bundle = new Bundle();
        bundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioMuteManager.getInstance().getRingStreamType());
        tts.speak(voice, TextToSpeech.QUEUE_FLUSH, bundle, utteranceId);
    }

    @Override
    public void stop() {
        // Pause and mute are undone only when speech was in progress; calling this while idle does
        // nothing.
        if (tts != null && isSpeaking()) {
            tts.stop();
            tts.setOnUtteranceProgressListener(null);
            FloatingPlayer.resumePlayer();
            AudioMuteManager.getInstance().restoreMusic();
        }
    }

    @Override
    public boolean isSpeaking() {
        return tts != null && tts.isSpeaking();
    }
}
