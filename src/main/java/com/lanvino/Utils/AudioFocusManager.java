/*
 * Shares one audio focus request among registered callbacks and fans focus changes out to them.
 * Registering requests focus on the music stream through the single focusListener field, and
 * removing a callback abandons that focus. A focus gain notifies every callback at once, while a
 * transient loss hands its callbacks to a delayed background check. Other focus changes are
 * ignored.
 */
package com.lanvino.Utils;

import android.content.Context;
import android.media.AudioManager;

import com.lanvino.Controllers.Application.OneTalkApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AudioFocusManager {

    /**
     * Static, but assigned in the private constructor, so it is set only once getInstance has run.
     */
    private static AudioManager audioManager;
    private List<AudioFocusCallback> listeners;

    // static instance pattern
    private static AudioFocusManager instance;

    public static synchronized AudioFocusManager getInstance() {
        if (instance == null) instance = new AudioFocusManager();

        return instance;
    }

    private AudioFocusManager() {
        audioManager = (AudioManager) OneTalkApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        listeners = new CopyOnWriteArrayList<>();
    }

    public void registerListener(AudioFocusCallback callback) {
        // Duplicates are skipped, but focus is requested again on every call, even for a callback
        // that is already present.
        if (!listeners.contains(callback)) listeners.add(callback);

        requestFocus();
    }

    public void removeListener(AudioFocusCallback callback) {
        // Focus is abandoned on each removal, however many other callbacks are still registered.
        audioManager.abandonAudioFocus(focusListener);
        listeners.remove(callback);
    }

    private void requestFocus() {
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(final int focusChange) {

            // on a transient loss, check the current audio mode after a short delay
            // in a background thread: normal, ringtone, in-call, in-communication

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:

                    // The list is iterated over a snapshot, so a callback may register or remove a
                    // listener here.
                    for (AudioFocusCallback callback : listeners) {
                        callback.onFocusGained();
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // A new single-thread scheduler is made for each transient loss, so
                    // onFocusLost runs on that worker thread and not on the thread that received
                    // the focus change.
                    ScheduledExecutorService schedulerLost = Executors.newScheduledThreadPool(1);
                    schedulerLost.schedule(new Runnable() {
                        @Override
                        public void run() {
                            switch (audioManager.getMode()) {
                                case AudioManager.MODE_NORMAL:
                                // MODE_NORMAL is 0, so XOR with it leaves the other constant
                                // unchanged: these two cases match MODE_RINGTONE and MODE_IN_CALL.
                                // Any mode not listed sends no notification.
                                case AudioManager.MODE_NORMAL ^ AudioManager.MODE_RINGTONE:
                                case AudioManager.MODE_NORMAL ^ AudioManager.MODE_IN_CALL:
                                case AudioManager.MODE_IN_COMMUNICATION:

                                    for (AudioFocusCallback callback : listeners) {
                                        callback.onFocusLost();
                                    }

                                    break;
                            }
                        }
                    }, 100, TimeUnit.MILLISECONDS);
                    // shutdown does not cancel the delayed task already queued, so the task still
                    // runs after 100 ms and the thread then ends.
                    schedulerLost.shutdown();

                    break;
            }
        }
    };

    public interface AudioFocusCallback {
        void onFocusGained();
        void onFocusLost();
    }
}
