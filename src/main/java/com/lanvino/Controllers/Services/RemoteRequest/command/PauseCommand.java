/*
 * Pauses the floating player when it is showing, and replies and finishes once a response bundle
 * carries "pause".
 */
package com.lanvino.Controllers.Services.RemoteRequest.command;

import android.os.Bundle;

import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.R;

class PauseCommand extends RemoteCommand {
    @Override
    public synchronized void execute() {
        if (!failIfNotPlaying()) { FloatingPlayer.pausePlayer(); }
    }

    @Override
    public synchronized void handleResponse(Bundle bundle) {
        if (bundle.containsKey("pause")) {
            reply(getContext().getString(R.string.remoteDj_response_pause));
            // The key is removed from the caller's bundle after replying.
            bundle.remove("pause");
            finish();
        }
    }
}
