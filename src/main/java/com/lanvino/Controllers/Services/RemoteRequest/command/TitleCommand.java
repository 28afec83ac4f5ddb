/*
 * Answers a title request. execute only checks that the player is showing, and handleResponse
 * replies with the "request_title" value, or with the not-playing error when that value is null or
 * empty.
 */
package com.lanvino.Controllers.Services.RemoteRequest.command;

import android.os.Bundle;
import android.text.TextUtils;

import com.lanvino.R;

import java.util.Locale;

class TitleCommand extends RemoteCommand {
    @Override
    public synchronized void execute() {
        failIfNotPlaying();
    }

    @Override
    public synchronized void handleResponse(Bundle bundle) {
        // Bundles without the key are ignored and leave the command running.
        if (bundle.containsKey("request_title")) {
            String song = bundle.getString("request_title");
            String result;
            if(!TextUtils.isEmpty(song)){
                result = String.format(Locale.getDefault(), getContext().getString(R.string.remoteDj_response_askName), song);
            }else{
                result = getContext().getString(R.string.remoteDj_response_error_notPlaying);
            }

            reply(result);
            finish();
        }
    }
}
