/*
 * Raises the music stream by two volume steps, capped at the stream maximum and showing the system
 * volume UI, when the player is showing. The reply and finish are in a finally block, so they
 * follow even if the volume calls throw.
 */
package com.lanvino.Controllers.Services.RemoteRequest.command;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.R;

class VolumeUpCommand extends RemoteCommand {
    @Override
    public synchronized void execute() {
        if (!failIfNotPlaying()) {
            try {
                Context context = OneTalkApplication.getInstance();
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // With a maximum of 15, for example, 14 becomes 15 instead of 16, 13 becomes 15,
                // and 10 becomes 12.
                int newVolume = currentVolume + 2 < maxVolume ? currentVolume + 2 : maxVolume;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_SHOW_UI);
            } catch (Exception ignore) {
            } finally {
                reply(getContext().getString(R.string.remoteDj_response_vUp));
                finish();
            }
        }
    }

    @Override
    public synchronized void handleResponse(Bundle bundle) { }
}
