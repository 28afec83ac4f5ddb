/*
 * Drives the iFlytek cloud recognizer. initEngine() creates the SDK utility and one static
 * recognizer with fixed dictation parameters. Each speak() then sets language, accent, silence
 * limits and an audio save path before starting with a shared listener. stop() and isSpeaking()
 * act only while the recognizer itself reports listening, and then resume the floating player and
 * schedule the ring restore. initEngine() must run before any other method, since all of them use
 * the recognizer it creates.
 */
package com.lanvino.Utils.speech.engine;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.Utils.AudioMuteManager;
import com.lanvino.Utils.speech.config.MscConfig;
import com.lanvino.Utils.speech.model.Language;
import com.lanvino.Utils.speech.model.RecognitionRequest;
import com.lanvino.Utils.tts.base.BaseTtsEngine;
import com.lanvino.Utils.speech.listener.IflytekRecognizerListener;
import com.lanvino.Utils.guard.Triggers.Trigger;
import com.zqc.opencc.android.lib.ChineseConverter;

public class IflytekSpeechEngine extends BaseTtsEngine {
    private static IflytekRecognizerListener listener = new IflytekRecognizerListener();
    private static SpeechRecognizer recognizer;

    public IflytekSpeechEngine(Context context) {
        super(context);
    }

    @Override
    protected void initEngine(Context context) {
        // Engine parameters come from MscConfig; the recognizer below is created after this with a
        // null init listener.
        SpeechUtility.createUtility(context, MscConfig.engineParams);
        recognizer = SpeechRecognizer.createRecognizer(context, null);
        recognizer.setParameter("params", null);
        // Applied once for all sessions: cloud dictation with JSON results, asr_ptt on, and 8000
        // Hz audio in wav format.
        recognizer.setParameter("domain", "iat");
        recognizer.setParameter("engine_type", "cloud");
        recognizer.setParameter("result_type", "json");
        recognizer.setParameter("timeout", "10000");
        recognizer.setParameter("asr_ptt", "1");
        recognizer.setParameter("sample_rate", "8000");
        recognizer.setParameter("audio_format", "wav");
    }

    @Override
    public void speak(RecognitionRequest request) {
        Trigger trigger = request.getSession();
        String tempFile = request.getText();

        FloatingPlayer.pausePlayer();
        listener.enable();
        AudioMuteManager.getInstance().muteRingOnVibrate();

        listener.applyRequest(request);
        //set language to recognizer
        String[] params = getLanguageParams();
        // getLanguageParams() returns a pair: index 0 is the language and index 1 is the accent.
        recognizer.setParameter("language", params[0]);
        recognizer.setParameter("accent", params[1]);

        applyTriggerParams(trigger);

        recognizer.setParameter("asr_audio_path", tempFile);
        recognizer.startListening(listener);
    }

    // Silence timeouts and dynamic correction depend on how recognition was triggered
    private void applyTriggerParams(Trigger trigger) {
        // vad_bos and vad_eos are silence limits in ms before and after speech, and asr_dwa turns
        // dynamic correction on or off. A long press waits 10 s either way, a tap ends after 1.6 s
        // of trailing silence and a bubble press after 2.2 s. Any other trigger changes none of
        // these parameters, and a null trigger throws.
        switch (trigger) {
            case LONG_PRESS:
                recognizer.setParameter("vad_bos", "10000");
                recognizer.setParameter("vad_eos", "10000");
                recognizer.setParameter("asr_dwa", "0");
                break;
            case BUBBLE_LONG_PRESS:
            case BUBBLE_CLICK:
                recognizer.setParameter("vad_bos", "3000");
                recognizer.setParameter("vad_eos", "2200");
                recognizer.setParameter("asr_dwa", "1");
                break;
            case CLICK:
                recognizer.setParameter("vad_bos", "3000");
                recognizer.setParameter("vad_eos", "1600");
                recognizer.setParameter("asr_dwa", "0");
                break;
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
            // Same as stop() except that the listener is marked suppressed first; speak() here
            // does not clear the flag, but setMuted(false) does.
            listener.setSuppressed(true);
            recognizer.stopListening();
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
        // Asks the SDK recognizer directly, whereas the other engines ask their listener.
        return recognizer.isListening();
    }

    /**
     * Only the three Chinese variants get their own MscConfig pair; every other language, Japanese
     * and Korean included, gets the English pair.
     */
    public String[] getLanguageParams() {
        String[] params;

        switch (getController()) {
            case TRADITIONAL_CHINESE:
                params = MscConfig.mandarinLanguage;
                break;
            case SIMPLIFIED_CHINESE:
                params = MscConfig.mandarinLanguageAlt;
                break;
            case CANTONESE:
                params = MscConfig.cantoneseLanguage;
                break;
            default:
                params = MscConfig.englishLanguage;
        }

        return params;
    }

    @Override
    public String resolveVoice(String content) {
        Language controller = getController();
        if (!TextUtils.isEmpty(content) && controller != null) {
            switch (controller) {
                case TRADITIONAL_CHINESE:
                case CANTONESE:
                    // Converts Simplified to Traditional with OpenCC before the punctuation
                    // clean-up, so Traditional and Cantonese output ends up in Traditional
                    // characters.
                    content = ChineseConverter.convert(content, com.zqc.opencc.android.lib.ConversionType.S2T, OneTalkApplication.getInstance());
                    // A full-width comma becomes a space, and full-width question marks,
                    // exclamation marks and full stops are dropped, e.g. '你好，世界。' becomes '你好 世界'.
                    content = content.replace("，", " ").replace("？", "").replace("！", "").replace("。", "");
                    break;
                case SIMPLIFIED_CHINESE:
                    content = content.replace("，", " ").replace("？", "").replace("！", "").replace("。", "");
                    break;
                case ENGLISH:
                    // Drops one trailing period only: 'Hello.' becomes 'Hello' and 'Hi..' becomes
                    // 'Hi.'. With no period, lastIndexOf gives -1, which never equals length-1 for
                    // non-empty text; other languages pass through unchanged.
                    if (content.lastIndexOf(".") == (content.length() - 1)) {
                        content = content.substring(0, content.length() - 1);
                    }
                    break;
            }
        }

        return content;
    }
}
