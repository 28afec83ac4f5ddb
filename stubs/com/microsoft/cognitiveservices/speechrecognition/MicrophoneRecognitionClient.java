/*
 * Stand-in for Bing Speech's microphone client
 * (com.microsoft.cognitiveservices.speechrecognition.MicrophoneRecognitionClient). The Bing Speech
 * service has been retired and can't be reached, so a recognition ends at once with a connection
 * error.
 */
package com.microsoft.cognitiveservices.speechrecognition;

import android.os.Handler;
import android.os.Looper;

public class MicrophoneRecognitionClient {
    /**
     * The stand-in's code for "the service can't be reached".
     */
    private static final int CONNECTION_FAILED = -1;

    private final ISpeechRecognitionServerEvents events;

    MicrophoneRecognitionClient(ISpeechRecognitionServerEvents events) {
        this.events = events;
    }

    /**
     * Reports the connection error to the listener, off the caller's stack.
     */
    public void startMicAndRecognition() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                events.onError(CONNECTION_FAILED, "Connection to the speech service failed");
            }
        });
    }

    public void endMicAndRecognition() {
    }

    /**
     * Releases the client; it holds nothing to release.
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }
}
