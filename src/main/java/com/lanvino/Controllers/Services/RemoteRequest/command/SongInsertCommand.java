/*
 * A song request that always starts playback. playSongs passes true as the final option, where
 * SongRequestCommand passes the player's not-playing state. The bot log title switches to the
 * insert wording while the player is playing.
 */
package com.lanvino.Controllers.Services.RemoteRequest.command;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.R;
import com.lanvino.Utils.Youtube.YouTubeHelper;
import com.lanvino.Utils.Youtube.YouTubeVideo;

import java.util.ArrayList;

class SongInsertCommand extends SongRequestCommand {
    @Override
    protected int getTitleResId() {
        // Not playing gives the plain request title, the same one the parent uses.
        boolean notPlaying = !FloatingPlayer.isPlaying();
        return notPlaying ? R.string.remoteDj_logMsg_onDjPage : R.string.remoteDj_logMsgInsert_onDjPage;
    }

    @Override
    public void playSongs(ArrayList<YouTubeVideo> videos) {
        FloatingPlayer.startPlayerWithOptions(OneTalkApplication.getInstance(), YouTubeHelper.VideoType.TYPE_REMOTE_DJ, videos, true);
    }
}
