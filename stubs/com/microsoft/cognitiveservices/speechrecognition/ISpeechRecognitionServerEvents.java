/*
 * Stand-in for Bing Speech's event listener
 * (com.microsoft.cognitiveservices.speechrecognition.ISpeechRecognitionServerEvents).
 */
package com.microsoft.cognitiveservices.speechrecognition;

public interface ISpeechRecognitionServerEvents {
    void onPartialResponseReceived(String phrase);

    void onFinalResponseReceived(RecognitionResult result);

    void onIntentReceived(String payload);

    void onError(int code, String text);

    void onAudioEvent(boolean recording);
}
