/*
 * Stand-in for iFlytek MSC's recognizer (com.iflytek.cloud.SpeechRecognizer): hears through
 * Android's SpeechRecognizer instead of iFlytek's cloud, in the language and accent the app sets,
 * and reports to the app's RecognizerListener as MSC does: the text as MSC's JSON result, the
 * volume on MSC's 0..30 scale, errors under MSC's codes. Where the app sets asr_audio_path, the
 * session is recorded from the microphone (AudioRecord, 16-bit mono at sample_rate) into that WAV
 * file. The other parameters tune the cloud engine and have no counterpart.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SpeechRecognizer {
    /**
     * How often the recording is read, in ms.
     */
    private static final int READ_PERIOD = 100;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<>();
    private final Context context;
    private android.speech.SpeechRecognizer recognizer;
    private AudioRecord record;
    private ByteArrayOutputStream audio;
    private byte[] buffer;

    private SpeechRecognizer(Context context) {
        this.context = context;
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        return new SpeechRecognizer(context.getApplicationContext());
    }

    /**
     * "params" set to null clears the others.
     */
    public void setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            params.clear();
        } else {
            params.put(key, value);
        }
    }

    /**
     * Starts Android's recognizer in the language set (MSC's "en_us" is en-US; the Cantonese accent
     * zh-HK), and the recording where a WAV path is set. The listener hears on the main thread.
     */
    public void startListening(final RecognizerListener listener) {
        String[] language = params.get("language").split("_");
        Locale locale = "cantonese".equals(params.get("accent")) ? new Locale("zh", "HK") : new Locale(language[0], language[1]);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale.toLanguageTag());
        recognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle bundle) {
                listener.onBeginOfSpeech();
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
                listener.onVolumeChanged(Math.min(30, Math.max(0, Math.round(rmsdB * 3))), new byte[0]);
            }

            @Override
            public void onBufferReceived(byte[] bytes) {
            }

            @Override
            public void onEndOfSpeech() {
                stopRecording();
                listener.onEndOfSpeech();
            }

            @Override
            public void onError(int error) {
                end();
                listener.onError(speechError(error));
            }

            /**
             * MSC's results are pieces that add up to the text, where Android's partial text is a
             * guess it may still change: the whole text is the one last piece.
             */
            @Override
            public void onResults(Bundle results) {
                end();
                ArrayList<String> texts = results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
                String text = texts == null || texts.isEmpty() ? "" : texts.get(0);
                listener.onResult(new RecognizerResult("{\"ws\":[{\"cw\":[{\"w\":" + JSONObject.quote(text) + "}]}]}"), true);
            }

            @Override
            public void onPartialResults(Bundle bundle) {
            }

            @Override
            public void onEvent(int eventType, Bundle bundle) {
            }
        });
        recognizer.startListening(intent);
        if (params.get("asr_audio_path") != null) {
            startRecording();
        }
    }

    /**
     * Ends the recording; the text heard so far still comes.
     */
    public void stopListening() {
        if (recognizer != null) {
            stopRecording();
            recognizer.stopListening();
        }
    }

    /**
     * True from startListening until the session's result or error.
     */
    public boolean isListening() {
        return recognizer != null;
    }

    private void end() {
        stopRecording();
        recognizer.destroy();
        recognizer = null;
    }

    /**
     * Android's errors under the MSC codes the app tells apart: nothing heard (10118), network
     * timeout (20002), recording failed (20006), network (20001); others keep Android's code.
     */
    private static SpeechError speechError(int error) {
        switch (error) {
            case android.speech.SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
            case android.speech.SpeechRecognizer.ERROR_NO_MATCH:
                return new SpeechError(10118, "No speech was heard");
            case android.speech.SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return new SpeechError(20002, "Network timed out");
            case android.speech.SpeechRecognizer.ERROR_AUDIO:
            case android.speech.SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return new SpeechError(20006, "Recording failed");
            case android.speech.SpeechRecognizer.ERROR_NETWORK:
            case android.speech.SpeechRecognizer.ERROR_SERVER:
                return new SpeechError(SpeechError.ERROR_NETWORK, "Network connection failed");
            default:
                return new SpeechError(error, "Android's speech recognizer failed");
        }
    }

    /**
     * Reads the microphone every READ_PERIOD ms, as much as it holds, up to twice the period.
     */
    private void startRecording() {
        int rate = Integer.parseInt(params.get("sample_rate"));
        buffer = new byte[rate * 2 * READ_PERIOD * 2 / 1000];
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(rate * 2, AudioRecord.getMinBufferSize(rate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
        audio = new ByteArrayOutputStream();
        record.startRecording();
        mainHandler.postDelayed(reader, READ_PERIOD);
    }

    private final Runnable reader = new Runnable() {
        @Override
        public void run() {
            int read = record.read(buffer, 0, buffer.length, AudioRecord.READ_NON_BLOCKING);
            if (read > 0) {
                audio.write(buffer, 0, read);
            }
            mainHandler.postDelayed(this, READ_PERIOD);
        }
    };

    /**
     * Writes what was recorded to the WAV path: the 44-byte header, then the samples.
     */
    private void stopRecording() {
        if (record == null) {
            return;
        }
        mainHandler.removeCallbacks(reader);
        int rate = record.getSampleRate();
        record.stop();
        record.release();
        record = null;
        byte[] pcm = audio.toByteArray();
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
        try (FileOutputStream out = new FileOutputStream(params.get("asr_audio_path"))) {
            out.write(header.array());
            out.write(pcm);
        } catch (IOException e) {
            Log.w("SpeechRecognizer", "Can't write the recording", e);
        }
    }
}
