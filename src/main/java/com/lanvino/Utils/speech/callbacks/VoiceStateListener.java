/*
 * Three callbacks that a VoiceRequest carries: ready, end and error.
 */
package com.lanvino.Utils.speech.callbacks;

public interface VoiceStateListener {

    void onReady();

    void onEnd();

    void onError();
}
