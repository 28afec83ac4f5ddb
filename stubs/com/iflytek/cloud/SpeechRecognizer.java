/*
 * Stand-in for iFlytek MSC's recognizer (com.iflytek.cloud.SpeechRecognizer), a cloud engine:
 * it can't be reached here, so listening ends at once with the network error MSC reports when
 * offline.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechRecognizer {

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        return new SpeechRecognizer();
    }

    /**
     * The parameters tune the cloud engine, which is not reached.
     */
    public void setParameter(String key, String value) {
    }

    /**
     * Reports the network error to the listener on the main thread.
     */
    public void startListening(final RecognizerListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new SpeechError(SpeechError.ERROR_NETWORK, "Network connection failed"));
            }
        });
    }

    public void stopListening() {
    }

    public boolean isListening() {
        return false;
    }
}
