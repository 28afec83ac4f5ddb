/*
 * Resumes the floating player when it is showing, and replies and finishes once a response bundle
 * carries "resume".
 */
package com.lanvino.Controllers.Services.RemoteRequest.command;

import android.os.Bundle;

import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.R;

class ResumeCommand extends RemoteCommand {
    @Override
    public synchronized void execute() {
        if (!failIfNotPlaying()) { FloatingPlayer.resumePlayer(); }
    }

    @Override
    public synchronized void handleResponse(Bundle bundle) {
        if (bundle.containsKey("resume")) {
            reply(getContext().getString(R.string.remoteDj_response_resume));
            // The key is removed from the caller's bundle after replying.
            bundle.remove("resume");
            finish();
        }
    }
}
