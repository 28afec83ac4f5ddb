/*
 * Wraps a Microsoft Cognitive Services microphone client in ShortPhrase mode. createClient()
 * builds it for the current locale with a subscription key picked per user, and speak() rebuilds
 * it first whenever it is missing or the locale has changed. Client, key, locale and listener are
 * static, so all instances share one client. stop() and isSpeaking() end the microphone session
 * only while the listener reports listening and a client exists; release() ends it without that
 * check and disables the listener.
 */
package com.lanvino.Utils.speech.engine;

import android.content.Context;
import android.text.TextUtils;

import com.microsoft.cognitiveservices.speechrecognition.MicrophoneRecognitionClient;
import com.microsoft.cognitiveservices.speechrecognition.SpeechRecognitionMode;
import com.microsoft.cognitiveservices.speechrecognition.SpeechRecognitionServiceFactory;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.Utils.AudioMuteManager;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.debug.Logger;
import com.lanvino.Utils.speech.config.ApiKeyPicker;
import com.lanvino.Utils.speech.model.Language;
import com.lanvino.Utils.speech.model.RecognitionRequest;
import com.lanvino.Utils.tts.base.BaseTtsEngine;
import com.lanvino.Utils.speech.listener.CognitiveServiceListener;

public class MicrosoftSpeechEngine extends BaseTtsEngine {
    /**
     * The locale the current client was built with; ensureClient() compares it with
     * getLocaleCode() to decide whether to rebuild.
     */
    private static String currentLanguage;
    private static MicrophoneRecognitionClient micClient = null;
    private static CognitiveServiceListener listener = new CognitiveServiceListener();
    private static String subscriptionKey;

    public MicrosoftSpeechEngine(Context context) {
        super(context);
    }

    /**
     * Always releases the old client first, so when no key is found or the native library is
     * missing, micClient stays null instead of keeping a client for the wrong language.
     */
    public void createClient() {
        releaseClient();

        currentLanguage = getLocaleCode();
        String userId = UserProfileStore.getUserId();
        // The key is chosen per user id, so a user id change takes effect only on the next
        // createClient().
        subscriptionKey = ApiKeyPicker.pickApiKey(userId);

        // With an empty key no client is built, and the next speak() then reports an error through
        // the listener.
        if (!TextUtils.isEmpty(subscriptionKey)) {
            try {
                micClient = SpeechRecognitionServiceFactory.createMicrophoneClient(
                        recognitionMode(), currentLanguage, listener, subscriptionKey);
            } catch (UnsatisfiedLinkError ex) {
                Logger.logError("MicrosoftRecognizer", "Cannot found Microsoft recognition library", ex);
            }
        }
    }

    private void releaseClient() {
        if (micClient != null) {
            try {
                // finalize() is called directly, and anything it throws is ignored so the
                // reference below is still cleared.
                micClient.finalize();
            } catch (Throwable ignored) {
            }
            micClient = null;
        }
    }

    private SpeechRecognitionMode recognitionMode() {
        // Fixed to ShortPhrase; changing it changes every client that createClient() builds.
        return SpeechRecognitionMode.ShortPhrase;
    }

    @Override
    protected void initEngine(Context context) {
        createClient();
    }

    @Override
    public void speak(RecognitionRequest request) {
        FloatingPlayer.pausePlayer();
        listener.enable();
        AudioMuteManager.getInstance().muteRingOnVibrate();

        // Runs before the listener is set up and the mic starts, so a language switch since the
        // last call gets a client for the new locale.
        ensureClient();
        listener.applyRequest(request);
        listener.setSuppressed(false);
        try {
            micClient.startMicAndRecognition();
        } catch (Exception e) {
            // Also reached when micClient is still null after ensureClient(), for example with no
            // key: the NullPointerException is caught and reported with code 0.
            listener.onError(0, "Trigger Failed");
        }
    }

    // Recreates the client when missing or when the selected language changed
    private void ensureClient() {
        // Example: a client built for ja-JP, the user switches to Korean, getLocaleCode() now
        // returns ko-KR, and the client is rebuilt.
        if (micClient == null || (!TextUtils.isEmpty(currentLanguage) && !currentLanguage.equals(getLocaleCode()))) {
            createClient();
        }
    }

    @Override
    public void stop() {
        if (isListening() && micClient != null) {
            listener.enable();
            micClient.endMicAndRecognition();
            FloatingPlayer.resumePlayer();
            AudioMuteManager.getInstance().restoreRingAfterDelay();
        }
    }

    @Override
    public void isSpeaking() {
        if (isListening() && micClient != null) {
            listener.enable();
            // Same as stop() except that the listener is marked suppressed first; speak() clears
            // the flag again.
            listener.setSuppressed(true);
            micClient.endMicAndRecognition();
            FloatingPlayer.resumePlayer();
            AudioMuteManager.getInstance().restoreRingAfterDelay();
        }
    }

    /**
     * Ends any session without checking isListening() and disables the listener; the client is
     * kept, so a later speak() in the same locale reuses it.
     */
    public void release() {
        if (micClient != null) {
            micClient.endMicAndRecognition();
        }
        listener.disable();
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
     * Compared with the Android engine's tags, Latin American Spanish maps to es-ES and Arabic to
     * ar-EG here; any unlisted language, plain English included, gets en-US. getController() must
     * be non-null.
     */
    public String getLocaleCode() {
        String code;
        switch (getController()) {
            case TRADITIONAL_CHINESE:
                code = "zh-TW";
                break;
            case SIMPLIFIED_CHINESE:
                code = "zh-CN";
                break;
            case CANTONESE:
                code = "zh-HK";
                break;
            case JAPANESE:
                code = "ja-JP";
                break;
            case KOREAN:
                code = "ko-KR";
                break;
            case ENGLISH_AUSTRALIA:
                code = "en-AU";
                break;
            case ENGLISH_BRITISH:
                code = "en-GB";
                break;
            case SPANISH_LATIN_AMERICA:
            case SPANISH:
                code = "es-ES";
                break;
            case SPANISH_MEXICO:
                code = "es-MX";
                break;
            case PORTUGUESE:
                code = "pt-PT";
                break;
            case PORTUGUESE_BRAZIL:
                code = "pt-BR";
                break;
            case GERMAN:
                code = "de-DE";
                break;
            case FRENCH:
                code = "fr-FR";
                break;
            case FRENCH_CANADA:
                code = "fr-CA";
                break;
            case ITALIAN:
                code = "it-IT";
                break;
            case RUSSIAN:
                code = "ru-RU";
                break;
            case ARABIC:
                code = "ar-EG";
                break;
            default:
                code = "en-US";
                break;
        }

        return code;
    }

    @Override
    public String resolveVoice(String content) {
        Language controller = getController();
        if (!TextUtils.isEmpty(content) && controller != null) {
            switch (controller) {
                case TRADITIONAL_CHINESE:
                case SIMPLIFIED_CHINESE:
                case CANTONESE:
                    content = content.replace("，", " ").replace("？", "").replace("！", "").replace("。", "");
                    break;
                default:
                    // Every non-Chinese language loses one trailing period, e.g. 'Bonjour.'
                    // becomes 'Bonjour'; the Chinese variants get only the punctuation clean-up,
                    // with no Traditional conversion.
                    if (content.lastIndexOf(".") == (content.length() - 1)) {
                        content = content.substring(0, content.length() - 1);
                    }
                    break;
            }
        }
        return content;
    }
}
