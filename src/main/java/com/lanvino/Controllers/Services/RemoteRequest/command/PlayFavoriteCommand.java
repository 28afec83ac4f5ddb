/*
 * Starts the floating player on every item of the default favorite video list. The list is loaded
 * from the database, or created and saved empty when missing; an empty list gets a no-songs reply
 * instead. The reply and finish happen inside a background task, so execute returns before the
 * command is finished.
 */
package com.lanvino.Controllers.Services.RemoteRequest.command;

import android.os.Bundle;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.R;
import com.lanvino.Utils.BackgroundExecutor2;
import com.lanvino.Utils.Youtube.YouTubeHelper;
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.Playlist;

import java.util.ArrayList;

class PlayFavoriteCommand extends RemoteCommand {
    @Override
    public synchronized void execute() {
        try {
            // Database access and the player start run on BackgroundExecutor2, not on the thread
            // that called execute.
            BackgroundExecutor2.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    Playlist playlist = DatabaseHelper.getInstance().getFavoriteList("default_video_list");
                    if (playlist == null) {
                        playlist = new Playlist();
                        playlist.setListId("default_video_list");
                        playlist.setType(Playlist.PlaylistType.TYPE_VIDEO);

                        DatabaseHelper.getInstance().saveFavoriteList(playlist);
                    }

                    // A list created just above is empty, so that case always takes the no-songs
                    // branch.
                    if (!playlist.isEmpty()) {
                        ArrayList<YouTubeVideo> playlistItem = new ArrayList<>();
                        YouTubeVideo video;
                        for (int i = 0; i < playlist.getItems().size(); i++) {
                            // Each item is cast to YouTubeVideo; the list is stored with
                            // TYPE_VIDEO.
                            video = (YouTubeVideo) playlist.getItem(i);
                            playlistItem.add(video);
                        }
                        // The videos are copied into a new ArrayList in list order and started
                        // with the remote DJ video type and the option set to true.
                        FloatingPlayer.startPlayerWithOptions(OneTalkApplication.getInstance(),
                                YouTubeHelper.VideoType.TYPE_REMOTE_DJ, playlistItem, true);
                        reply(PlayFavoriteCommand.this.getContext().getString(R.string.remoteDj_response_fav));
                        PlayFavoriteCommand.this.finish();
                    } else {
                        PlayFavoriteCommand.this.reply(PlayFavoriteCommand.this.getContext().getString(R.string.remoteDj_response_fav_noSong));
                        PlayFavoriteCommand.this.finish();
                    }
                }
            });
        } catch (Exception ignore) {
        }
    }

    @Override
    public synchronized void handleResponse(Bundle bundle) {
    }
}
