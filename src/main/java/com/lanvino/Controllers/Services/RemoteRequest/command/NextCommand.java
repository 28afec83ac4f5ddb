/*
 * Skips to the next track when the player is showing. It replies with the new song only when a
 * response bundle has both "request_song" and "next"; a bundle missing either key is ignored and
 * the command stays unfinished.
 */
package com.lanvino.Controllers.Services.RemoteRequest.command;

import android.os.Bundle;

import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.R;

class NextCommand extends RemoteCommand {
    @Override
    public synchronized void execute() {
        if (!failIfNotPlaying()) { FloatingPlayer.skipToNext(); }
    }

    @Override
    public synchronized void handleResponse(Bundle bundle) {
        if (bundle.containsKey("request_song") && bundle.containsKey("next")) {
            String song = bundle.getString("request_song");
            reply(String.format(getContext().getString(R.string.remoteDj_response_next), song));
            finish();
        }
    }
}
