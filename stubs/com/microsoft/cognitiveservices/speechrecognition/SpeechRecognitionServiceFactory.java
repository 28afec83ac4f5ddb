/*
 * Stand-in for Bing Speech's client factory
 * (com.microsoft.cognitiveservices.speechrecognition.SpeechRecognitionServiceFactory).
 */
package com.microsoft.cognitiveservices.speechrecognition;

public class SpeechRecognitionServiceFactory {
    /**
     * Ignores mode and key; Bing Speech uses both.
     */
    public static MicrophoneRecognitionClient createMicrophoneClient(SpeechRecognitionMode mode, String language,
                                                                     ISpeechRecognitionServerEvents events, String subscriptionKey) {
        return new MicrophoneRecognitionClient(language, events);
    }
}
