/*
 * Stand-in for Bing Speech's microphone client
 * (com.microsoft.cognitiveservices.speechrecognition.MicrophoneRecognitionClient). The Bing Speech
 * service has been retired, so a recognition hears through Android's SpeechRecognizer in the
 * client's language and reports to the app's ISpeechRecognitionServerEvents as Bing does: the mic
 * turning on and off, partial text, the final phrases (none when nothing was heard) and errors.
 */
package com.microsoft.cognitiveservices.speechrecognition;

import android.app.ActivityThread;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

public class MicrophoneRecognitionClient {
    private final String language;
    private final ISpeechRecognitionServerEvents events;
    private SpeechRecognizer recognizer;

    MicrophoneRecognitionClient(String language, ISpeechRecognitionServerEvents events) {
        this.language = language;
        this.events = events;
    }

    /**
     * Starts Android's recognizer; the events come on the main thread.
     */
    public void startMicAndRecognition() {
        recognizer = SpeechRecognizer.createSpeechRecognizer(ActivityThread.currentApplication());
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle bundle) {
                events.onAudioEvent(true);
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] bytes) {
            }

            @Override
            public void onEndOfSpeech() {
                events.onAudioEvent(false);
            }

            /**
             * Nothing heard is a final response without phrases, as Bing reports it.
             */
            @Override
            public void onError(int error) {
                MicrophoneRecognitionClient.this.finalize();
                if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                    events.onFinalResponseReceived(new RecognitionResult());
                } else {
                    events.onError(error, "Speech recognition failed (error " + error + ")");
                }
            }

            @Override
            public void onResults(Bundle results) {
                MicrophoneRecognitionClient.this.finalize();
                RecognitionResult result = new RecognitionResult();
                ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                result.Results = new RecognizedPhrase[texts == null ? 0 : texts.size()];
                for (int i = 0; i < result.Results.length; i++) {
                    result.Results[i] = new RecognizedPhrase();
                    result.Results[i].DisplayText = texts.get(i);
                }
                events.onFinalResponseReceived(result);
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                ArrayList<String> texts = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (texts != null && !texts.isEmpty()) {
                    events.onPartialResponseReceived(texts.get(0));
                }
            }

            @Override
            public void onEvent(int eventType, Bundle bundle) {
            }
        });
        recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true));
    }

    /**
     * Turns the mic off; the final response still comes.
     */
    public void endMicAndRecognition() {
        if (recognizer != null) {
            recognizer.stopListening();
        }
    }

    /**
     * Releases Android's recognizer, if a recognition holds one.
     */
    @Override
    public void finalize() {
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
    }
}
