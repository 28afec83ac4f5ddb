/*
 * Adds the video the floating player currently holds to the favorite list with id
 * "default_video_list", creating and saving that list first when the database has none. execute
 * checks that the player is showing and has a current video, then hands the video to the playlist
 * with a result callback. On result code 102 the callback broadcasts the list id and video and
 * updates the player's state for that video id. The confirmation reply and finish sit in the
 * finally block, so every path through execute ends the command and handleResponse has nothing to
 * do.
 */
package com.lanvino.Controllers.Services.RemoteRequest.command;

import android.content.Context;
import android.os.Bundle;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.R;
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.Utils.broadcast.BroadcastSender;
import com.lanvino.Utils.broadcast.IntentBuilder;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.Playlist;

import java.util.Locale;

class AddToFavoriteCommand extends RemoteCommand {
    @Override
    public synchronized void execute() {
        // When failIfNotPlaying returns true it has already replied and finished, so nothing else
        // runs.
        if (!failIfNotPlaying()) {
            final YouTubeVideo video = FloatingPlayer.getCurrentVideo();
            if (video == null) {
                reply(getContext().getString(R.string.remoteDj_response_error_notPlaying));
                finish();
            } else {
                try {
                    final Context context = OneTalkApplication.getInstance();
                    // This completion listener does nothing; the visible effects of a successful
                    // add come from the result callback below.
                    Playlist.OnFinished onFinished = new Playlist.OnFinished() { @Override public void onDone() { } };
                    DatabaseHelper.ResultCallback callback = new DatabaseHelper.ResultCallback() {
                        @Override
                        public void onResult(int resultCode, Object data) {
                            switch (resultCode) {
                                // Code 102 carries an Object array with the list id at index 0 and
                                // the stored video at index 1; every other code is ignored.
                                case 102:
                                    Object[] array = (Object[]) data;
                                    String listId = (String) array[0];
                                    YouTubeVideo video = (YouTubeVideo) array[1];
                                    IntentBuilder intentBuilder = new IntentBuilder("action_notify_add_object_to_favorite_list")
                                            .putString("favorite_list_id", listId)
                                            .putParcelable("favorite_object", video);
                                    BroadcastSender.sendIntent(context, intentBuilder);
                                    FloatingPlayer.updateCurrentVideoState(true, video.getId());
                                    break;
                                default:
                                    break;
                            }
                        }
                    };

                    Playlist playlist = DatabaseHelper.getInstance().getFavoriteList("default_video_list");
                    if (playlist != null) {
                        // A video whose id is already in the list is not added again, but the
                        // finally block still sends the added confirmation.
                        if (!playlist.containsId(video.getId())) { playlist.favoriteItem(video, callback, onFinished); }
                    } else {
                        playlist = new Playlist();
                        playlist.setListId("default_video_list");
                        playlist.setType(Playlist.PlaylistType.TYPE_VIDEO);

                        // The new list is saved before the video is added to it.
                        DatabaseHelper.getInstance().saveFavoriteList(playlist);

                        playlist.favoriteItem(video, callback, onFinished);
                    }
                } catch (Exception ignore) {
                } finally {
                    // Runs after any exception from the database work as well, so the user gets
                    // the same confirmation whether or not the add succeeded.
                    reply(String.format(Locale.getDefault(), getContext().getString(R.string.remoteDj_response_addFav), video.getTitle()));
                    finish();
                }
            }
        }
    }

    @Override
    public synchronized void handleResponse(Bundle bundle) {
    }
}
