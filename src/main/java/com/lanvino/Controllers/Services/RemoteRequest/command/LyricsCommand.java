/*
 * Answers a lyrics request in two steps: execute only checks the cross-app lyrics setting and that
 * the player is showing. The reply is built later in handleResponse from the "request_lyrics"
 * bundle value.
 */
package com.lanvino.Controllers.Services.RemoteRequest.command;

import android.os.Bundle;
import android.text.TextUtils;

import com.lanvino.R;
import com.lanvino.Utils.ClientInfoUtils;
import com.lanvino.Utils.preferences.AppPreferences;

import java.util.Locale;

class LyricsCommand extends RemoteCommand {
    @Override
    public synchronized void execute() {
        // The disabled-lyrics reply applies only to cross-app chats, where chat is set; any other
        // request just goes through the player check and then waits for a response.
        if (!isRemoteLyricsEnabled() && chat != null) {
            reply(ClientInfoUtils.getLyricsNotActivatedMessage(getContext()));
            finish();
        } else {
            failIfNotPlaying();
        }
    }

    private boolean isRemoteLyricsEnabled() {
        return AppPreferences.getInstance().isRemoteLyricsForCrossApp();
    }

    @Override
    public synchronized void handleResponse(Bundle bundle) {
        // Overwrites any supplied lyrics with the disabled marker, so the branch below replies
        // with the not-activated message.
        if (!isRemoteLyricsEnabled() && chat != null) { bundle.putString("request_lyrics", "lyrics_not_enabled"); }
        if (bundle.containsKey("request_lyrics")) {
            String lyrics = bundle.getString("request_lyrics");

            String s;
            // Three outcomes: the disabled marker, non-empty lyrics formatted into the reply, or
            // the no-lyrics-found message for null or empty text.
            if ("lyrics_not_enabled".equals(lyrics)) {
                s = ClientInfoUtils.getLyricsNotActivatedMessage(getContext());
            }else if(!TextUtils.isEmpty(lyrics)){
                s = String.format(Locale.getDefault(), getContext().getString(R.string.remoteDj_response_askLyrics), lyrics);
            }else{
                s =getContext().getString(R.string.remoteDj_response_error_noLyricsFound);
            }

            reply(s);
            finish();
        }
    }
}
