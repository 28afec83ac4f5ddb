/*
 * Stand-in for iFlytek MSC's synthesizer (com.iflytek.cloud.SpeechSynthesizer): speaks through
 * Android's TextToSpeech instead of iFlytek's cloud voices. Speed, pitch, volume and stream type
 * carry over; the voice and engine settings have no TextToSpeech counterpart.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

/**
 * Only onSpeakBegin and onCompleted ever reach the listener here; onBufferProgress and
 * onSpeakProgress are never called, unlike MSC, which reports buffering and playback progress
 * through them while it speaks.
 */
public class SpeechSynthesizer {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Bundle params = new Bundle();
    private final TextToSpeech tts;
    private SynthesizerListener listener;

    private SpeechSynthesizer(Context context) {
        tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                final SynthesizerListener current = listener;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        current.onSpeakBegin();
                    }
                });
            }

            @Override
            public void onDone(String utteranceId) {
                complete(listener, null);
            }

            @Override
            public void onError(String utteranceId) {
                complete(listener, new SpeechError(TextToSpeech.ERROR, "Text to speech failed"));
            }
        });
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        return new SpeechSynthesizer(context);
    }

    /**
     * MSC's 0..100 scales, 50 being normal, map onto TextToSpeech's; "params" set to null goes
     * back to the defaults.
     */
    public void setParameter(String key, String value) {
        switch (key) {
            case "params":
                if (value == null) {
                    params.clear();
                    tts.setSpeechRate(1f);
                    tts.setPitch(1f);
                }
                break;
            case "speed":
                tts.setSpeechRate(Integer.parseInt(value) / 50f);
                break;
            case "pitch":
                tts.setPitch(Integer.parseInt(value) / 50f);
                break;
            case "volume":
                params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, Integer.parseInt(value) / 100f);
                break;
            case "stream_type":
                params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, Integer.parseInt(value));
                break;
        }
    }

    /**
     * Speaks the text; the listener hears onSpeakBegin and onCompleted on the main thread.
     */
    public void startSpeaking(String text, SynthesizerListener listener) {
        this.listener = listener;
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, "iflytek") != TextToSpeech.SUCCESS) {
            complete(listener, new SpeechError(TextToSpeech.ERROR, "Text to speech is not ready"));
        }
    }

    public void stopSpeaking() {
        tts.stop();
    }

    public boolean isSpeaking() {
        return tts.isSpeaking();
    }

    private void complete(final SynthesizerListener listener, final SpeechError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(error);
            }
        });
    }
}
