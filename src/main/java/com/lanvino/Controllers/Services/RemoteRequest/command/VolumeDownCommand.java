/*
 * Lowers the music stream by two volume steps, showing the system volume UI, when the player is
 * showing. The reply and finish sit in a finally block, so they follow even if reading or setting
 * the volume throws.
 */
package com.lanvino.Controllers.Services.RemoteRequest.command;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.R;

class VolumeDownCommand extends RemoteCommand {
    @Override
    public synchronized void execute() {
        if (!failIfNotPlaying()) {
            try {
                Context context = OneTalkApplication.getInstance();
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Clamps at 0: for example 1 becomes 0 instead of -1, 2 becomes 0, and 5 becomes
                // 3.
                int newVolume = currentVolume - 2 > 0 ? currentVolume - 2 : 0;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_SHOW_UI);
            } catch (Exception ignore) {
            } finally {
                reply(getContext().getString(R.string.remoteDj_response_vDown));
                finish();
            }
        }
    }

    @Override
    public synchronized void handleResponse(Bundle bundle) {
    }
}
