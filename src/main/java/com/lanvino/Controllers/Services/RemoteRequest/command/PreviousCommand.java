/*
 * Skips to the previous track when the player is showing. It replies with the song only when a
 * response bundle has both "request_song" and "previous"; other bundles are ignored and leave the
 * command unfinished.
 */
package com.lanvino.Controllers.Services.RemoteRequest.command;

import android.os.Bundle;

import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.R;

class PreviousCommand extends RemoteCommand {
    @Override
    public synchronized void execute() {
        if (!failIfNotPlaying()) { FloatingPlayer.skipToPrevious(); }
    }

    @Override
    public synchronized void handleResponse(Bundle response) {
        if (response.containsKey("request_song") && response.containsKey("previous")) {
            String song = response.getString("request_song");
            reply(String.format(getContext().getString(R.string.remoteDj_response_previous), song));
            finish();
        }
    }
}
