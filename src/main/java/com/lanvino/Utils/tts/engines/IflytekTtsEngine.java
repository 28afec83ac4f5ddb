/*
 * Speaks request text through the iFlytek cloud synthesizer, which is configured once at
 * construction with fixed speed, volume and pitch. Each request stops current speech and picks a
 * voice name from the request's language value and text. It then applies the ring stream type,
 * pauses the floating player, mutes music and starts speaking with a shared listener; stop undoes
 * the pause and mute.
 */
package com.lanvino.Utils.tts.engines;

import android.content.Context;

import com.iflytek.cloud.SpeechSynthesizer;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.Utils.AudioMuteManager;
import com.lanvino.Utils.speech.listener.IflytekSynthesizerListener;
import com.lanvino.Utils.speech.engines.tts.base.SpeechEngine;
import com.lanvino.Utils.speech.model.VoiceName;
import com.lanvino.Utils.speech.model.VoiceRequest;

public class IflytekTtsEngine extends SpeechEngine {

    /**
     * Static fields shared by all instances; each construction replaces the synthesizer.
     */
    private static IflytekSynthesizerListener listener = new IflytekSynthesizerListener();
    private static SpeechSynthesizer synthesizer;

    public IflytekTtsEngine(Context context) {
        super(context);
    }

    @Override
    protected void initEngine(Context context) {

        synthesizer = SpeechSynthesizer.createSynthesizer(context, null);

        // 设置合成参数
        synthesizer.setParameter("params", null);

        // 设置使用云端引擎
        synthesizer.setParameter("engine_type", "cloud");

        // 设置语速，范围0~100
        synthesizer.setParameter("speed", "50");

        // 设置音量，范围0~100
        synthesizer.setParameter("volume", "50");

        // 设置语调，范围0~100
        synthesizer.setParameter("pitch", "50");
    }

    @Override
    public void setListener(final VoiceRequest vc) {
        String voice = vc.getText();
        // Not used as an id here: it is passed with the text to VoiceName.select to choose the
        // voice.
        String utteranceId = vc.getLanguage();

        //Stop the current voice
        stop();

        listener.applySettings(vc);

        //Set the voice name
        setVoice(utteranceId, voice);
        setStreamType();

        FloatingPlayer.pausePlayer();
        AudioMuteManager.getInstance().muteMusicOnVibrate();

        //Start speaking
        try {
            synthesizer.startSpeaking(voice, listener);
        } catch (Exception e) {
            // A failed start is reported to the listener as completion with no error object.
            listener.onCompleted(null);
        }

    }

    private void setVoice(String utteranceId, String voice) {
        VoiceName name = VoiceName.select(utteranceId, voice);
        synthesizer.setParameter("voice_name", name.getVoiceId());
    }

    private void setStreamType() {
        synthesizer.setParameter("stream_type",
                String.valueOf(AudioMuteManager.getInstance().getRingStreamType()));
    }

    @Override
    public void stop() {
        if (isSpeaking()) {
            synthesizer.stopSpeaking();
            FloatingPlayer.resumePlayer();
            AudioMuteManager.getInstance().restoreMusic();
        }
    }

    @Override
    public boolean isSpeaking() {
        // Any exception from the synthesizer, including a null synthesizer, yields false.
        boolean speaking = false;
        try {
            speaking = synthesizer.isSpeaking();
        } catch (Exception e) {
        }
        return speaking;
    }

}
