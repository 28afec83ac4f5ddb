/*
 * Replies that the command is not supported yet and finishes at once; response bundles are
 * ignored.
 */
package com.lanvino.Controllers.Services.RemoteRequest.command;

import android.os.Bundle;

import com.lanvino.R;

class UnsupportedCommand extends RemoteCommand {
    @Override
    public void execute() {
        reply(getContext().getString(R.string.remoteDj_response_notSupportYet));
        finish();
    }

    @Override
    public void handleResponse(Bundle bundle) { }
}
