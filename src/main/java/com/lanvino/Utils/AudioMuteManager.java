/*
 * Temporarily silences device audio streams and later puts them back as they were. A mute call
 * first records whether each of six stream types was already muted, then mutes every stream (ring)
 * or only music. The matching restore call unmutes only the streams that were not muted before.
 * The static ringMuted and musicMuted flags are shared state: either one blocks both mute calls
 * until its restore path clears it, so ring and music muting never overlap.
 */
package com.lanvino.Utils;

import android.content.Context;
import android.media.AudioManager;

import com.lanvino.Controllers.Application.OneTalkApplication;

import java.lang.reflect.Method;

public class AudioMuteManager {

    /**
     * Created on the first getInstance call, whose constructor also fills the shared audioManager
     * that every other method uses.
     */
    private static AudioMuteManager instance = null;
    private static AudioManager audioManager = null;

    /**
     * True from a ring mute until the delayed unmute finishes; musicMuted is true from a music
     * mute until restoreMusic.
     */
    private static boolean ringMuted = false;
    private static boolean musicMuted = false;

    /**
     * The six stream types that are saved, muted and unmuted. wasMuted holds the state captured by
     * the last saveStreamMuteStates call, and because enum constants are single objects, both mute
     * paths share this snapshot.
     */
    private enum AudioStream {
        STREAM_MUSIC(AudioManager.STREAM_MUSIC),
        STREAM_ALARM(AudioManager.STREAM_ALARM),
        STREAM_SYSTEM(AudioManager.STREAM_SYSTEM),
        STREAM_NOTIFICATION(AudioManager.STREAM_NOTIFICATION),
        STREAM_RING(AudioManager.STREAM_RING),
        STREAM_DTMF(AudioManager.STREAM_DTMF);

        private boolean wasMuted = false;
        private int streamType;

        AudioStream(int streamType) {
            this.streamType = streamType;
        }

        public void setWasMuted(boolean wasMuted) {
            this.wasMuted = wasMuted;
        }

        public boolean getWasMuted() {
            return wasMuted;
        }

        public int getStreamType() {
            return streamType;
        }
    }

    private interface MuteCallback {
        void onRestored();
    }

    public static synchronized AudioMuteManager getInstance() {
        if (instance == null) {
            instance = new AudioMuteManager();
        }
        return instance;
    }

    private AudioMuteManager() {
        audioManager = (AudioManager) OneTalkApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * With a wired headset plugged in, sound goes through the music stream; otherwise the ring
     * stream is used. getMusicStreamType below makes the same choice.
     */
    public int getRingStreamType() {
        return isWiredHeadsetOn() ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_RING;
    }

    public int getMusicStreamType() {
        return isWiredHeadsetOn() ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_RING;
    }

    /**
     * Does nothing while a headset is in or while either mute is active. Only the normal ringer
     * mode mutes; silent and vibrate leave the flag false. The snapshot is taken before muting so
     * that restore can skip streams the user had muted.
     */
    public synchronized void muteRingOnVibrate() {
        if (isWiredHeadsetOn() || ringMuted || musicMuted) {
            return;
        }
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                ringMuted = false;
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                ringMuted = false;
                break;

            case AudioManager.RINGER_MODE_NORMAL:
                ringMuted = true;
                saveStreamMuteStates();
                muteAllStreams();
                break;
        }
    }

    /**
     * The flag stays true until the background task has unmuted the streams, so mute calls made
     * during that one-second wait are ignored.
     */
    public synchronized void restoreRingAfterDelay() {
        if (ringMuted) {
            scheduleUnmute(new MuteCallback() {
                @Override
                public void onRestored() {
                    ringMuted = false;
                }
            });
        }
    }

    /**
     * Same guards and ringer-mode rule as muteRingOnVibrate, but after all six states are saved,
     * only the music stream is muted.
     */
    public synchronized void muteMusicOnVibrate() {
        if (isWiredHeadsetOn() || musicMuted || ringMuted) {
            return;
        }
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                musicMuted = false;
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                musicMuted = false;
                break;

            case AudioManager.RINGER_MODE_NORMAL:
                musicMuted = true;
                saveStreamMuteStates();
                muteStream(AudioStream.STREAM_MUSIC);
                break;
        }
    }

    public synchronized void restoreMusic() {
        if (musicMuted) {
            unmuteStream(AudioStream.STREAM_MUSIC);
            musicMuted = false;
        }
    }

    /**
     * Example: if the alarm stream was already muted, its wasMuted becomes true, so muteStream and
     * unmuteStream both skip it and it stays muted after restore.
     */
    private void saveStreamMuteStates() {
        for (AudioStream stream : AudioStream.values()) {
            stream.setWasMuted(isStreamMuted(stream));
        }
    }

    private boolean isStreamMuted(AudioStream stream) {
        return FeatureFlags.isMarshmallowOrAbove() ? isStreamMutedCompat(stream)
                : isStreamMutedReflective(stream);
    }

    private boolean isStreamMutedCompat(AudioStream stream) {
        try {
            return audioManager.isStreamMute(stream.getStreamType());
        } catch (Exception ex) {
            return isStreamMutedReflective(stream);
        }
    }

    // Older platforms hide isStreamMute, so it is looked up by reflection.
    private boolean isStreamMutedReflective(AudioStream stream) {
        try {
            Method isStreamMute = AudioManager.class.getMethod("isStreamMute", int.class);
            boolean muted = (Boolean) isStreamMute.invoke(audioManager, stream.getStreamType());
            return muted;
        } catch (Exception e) {
            // Any lookup or call failure counts as not muted, so such a stream is muted and later
            // unmuted like the others.
            return false;
        }
    }

    private boolean isWiredHeadsetOn() {
        return audioManager.isWiredHeadsetOn();
    }

    /**
     * From Marshmallow on, the volume-adjust call mutes with flags 0, so no volume UI is shown;
     * older platforms use setStreamMute.
     */
    private void muteStream(AudioStream s) {
        if (!s.getWasMuted()) {
            if (FeatureFlags.isMarshmallowOrAbove()) {
                audioManager.adjustStreamVolume(s.getStreamType(), AudioManager.ADJUST_MUTE, 0);
            } else {
                audioManager.setStreamMute(s.getStreamType(), true);
            }
        }
    }

    private void unmuteStream(AudioStream stream) {
        if (!stream.getWasMuted()) {
            if (FeatureFlags.isMarshmallowOrAbove()) {
                audioManager.adjustStreamVolume(stream.getStreamType(), AudioManager.ADJUST_UNMUTE, 0);
            } else {
                audioManager.setStreamMute(stream.getStreamType(), false);
            }
        }
    }

    private void muteAllStreams() {
        for (AudioStream s : AudioStream.values()) {
            muteStream(s);
        }
    }

    // Unmutes all streams one second later on the background thread, then runs the callback.
    private void scheduleUnmute(final MuteCallback callback) {
        // The runnable calls unmuteStream without taking this object's lock, and the callback runs
        // on the background thread after all six streams are handled.
        BackgroundHandlerThread.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (AudioStream s : AudioStream.values()) {
                    unmuteStream(s);
                }
                if (callback != null) {
                    callback.onRestored();
                }
            }
        }, 1000);
    }
}
