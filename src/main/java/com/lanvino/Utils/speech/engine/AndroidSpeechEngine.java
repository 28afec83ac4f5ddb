/*
 * Runs one Android platform SpeechRecognizer session per request. speak() pauses the floating
 * player and mutes the ring, then replaces any earlier recognizer with a new one bound to a shared
 * listener. It starts listening with the tag from getLanguageTag(). stop(), isSpeaking() and
 * cancel() act only while the listener reports listening, and each of them resumes the player and
 * schedules the ring restore that undoes speak(). The recognizer and listener are static, so every
 * instance shares one session, and a second speak() destroys the recognizer of the first.
 */
package com.lanvino.Utils.speech.engine;

import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.Utils.AudioMuteManager;
import com.lanvino.Utils.speech.config.LocaleCodes;
import com.lanvino.Utils.speech.model.RecognitionRequest;
import com.lanvino.Utils.tts.base.BaseTtsEngine;
import com.lanvino.Utils.speech.listener.AndroidRecognitionListener;

public class AndroidSpeechEngine extends BaseTtsEngine {
    /**
     * Static and never reassigned, so the enabled and suppressed flags set on it carry over from
     * one speak() to the next.
     */
    private static AndroidRecognitionListener listener = new AndroidRecognitionListener();
    private static SpeechRecognizer recognizer;

    public AndroidSpeechEngine(Context context) {
        super(context);
    }

    /**
     * Nothing is prepared up front; speak() builds a recognizer each time it is called.
     */
    @Override
    protected void initEngine(Context context) {

    }

    @Override
    public void speak(RecognitionRequest request) {
        FloatingPlayer.pausePlayer();
        listener.enable();
        AudioMuteManager.getInstance().muteRingOnVibrate();

        try {
            // On the first call the recognizer is still null, and the exception that causes is
            // swallowed here, the same as a failure to destroy an old recognizer.
            recognizer.destroy();
        } catch (Exception ignored) {
        }

        // Built from the application instance rather than from the context passed to the
        // constructor.
        recognizer = SpeechRecognizer.createSpeechRecognizer(OneTalkApplication.getInstance());
        listener.applyRequest(request);
        // Cleared on every start because isSpeaking() and setMuted(true) leave it set.
        listener.setSuppressed(false);
        recognizer.setRecognitionListener(listener);
        final Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getLanguageTag());
        speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, OneTalkApplication.getInstance().getPackageName());
        speechIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, request.isMale());
        speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        try {
            recognizer.startListening(speechIntent);
        } catch (Exception e) {
            // A failure to start is fed to the listener as ERROR_CLIENT instead of being thrown to
            // the caller.
            listener.onError(SpeechRecognizer.ERROR_CLIENT);
        }
    }

    @Override
    public void stop() {
        if (isListening()) {
            listener.enable();
            recognizer.stopListening();
            FloatingPlayer.resumePlayer();
            AudioMuteManager.getInstance().restoreRingAfterDelay();
        }
    }

    @Override
    public void isSpeaking() {
        if (isListening()) {
            listener.enable();
            // Same as stop() except that the listener is marked suppressed first; the next speak()
            // clears the flag again.
            listener.setSuppressed(true);
            recognizer.stopListening();
            FloatingPlayer.resumePlayer();
            AudioMuteManager.getInstance().restoreRingAfterDelay();
        }
    }

    public void cancel() {
        if (isListening()) {
            // Cancels and then destroys instead of stopping, and skips listener.enable(); the next
            // speak() builds a new recognizer.
            recognizer.cancel();
            recognizer.destroy();
            FloatingPlayer.resumePlayer();
            AudioMuteManager.getInstance().restoreRingAfterDelay();
        }
    }

    @Override
    public void setMuted(boolean muted) {
        listener.setSuppressed(muted);
    }

    public boolean isEnabled() {
        return listener.isEnabled();
    }

    public boolean isListening() {
        return listener.isListening();
    }

    /**
     * Maps the current language to a locale tag; any language not listed, plain English included,
     * falls back to LocaleCodes.englishCode. getController() must be non-null, because a switch on
     * a null enum throws NullPointerException.
     */
    public String getLanguageTag() {
        String code;

        switch (getController()) {
            case TRADITIONAL_CHINESE:
                code = LocaleCodes.traditionalChineseCode;
                break;
            case SIMPLIFIED_CHINESE:
                code = LocaleCodes.simplifiedChineseCode;
                break;
            case CANTONESE:
                code = LocaleCodes.hongKongCode;
                break;
            case JAPANESE:
                code = LocaleCodes.japaneseCode;
                break;
            case KOREAN:
                code = LocaleCodes.koreanCode;
                break;
            case ENGLISH_AUSTRALIA:
                code = "en-AU";
                break;
            case ENGLISH_BRITISH:
                code = "en-GB";
                break;
            case SPANISH_LATIN_AMERICA:
                code = "es-US";
                break;
            case SPANISH_MEXICO:
                code = "es-MX";
                break;
            case SPANISH:
                code = "es-ES";
                break;
            case FRENCH:
                code = "fr-FR";
                break;
            case FRENCH_CANADA:
                code = "fr-CA";
                break;
            case GERMAN:
                code = "de-DE";
                break;
            case PORTUGUESE:
                code = "pt-PT";
                break;
            case PORTUGUESE_BRAZIL:
                code = "pt-BR";
                break;
            case ITALIAN:
                code = "it-IT";
                break;
            case RUSSIAN:
                code = "ru-RU";
                break;
            case ARABIC:
                code = "ar-AE";
                break;
            case VIETNAMESE:
                code = "vi-VN";
                break;
            default:
                code = LocaleCodes.englishCode;
                break;
        }

        // Turns any underscore form from LocaleCodes into hyphens, so a value like zh_TW would go
        // out as zh-TW; the literal tags above already use hyphens.
        return code.replace('_', '-');
    }

    @Override
    public String resolveVoice(String content) {
        return content;
    }
}
