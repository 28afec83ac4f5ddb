/*
 * Handles free-text song requests. execute posts a DJ bot tip naming the requester on a background
 * executor, and separately searches videos for the filtered request text. The full result list
 * goes to the DJ bot playlist and the first hit to playSongs; a null or empty result calls
 * handleResponse directly with a null song. handleResponse turns the "request_song" value, tagged
 * with a status marker, into the reply. For queued songs it schedules, with a delay value of 2000,
 * a play hint sent once per chat, and finishes after the hint.
 */
package com.lanvino.Controllers.Services.RemoteRequest.command;

import android.os.Bundle;
import android.text.TextUtils;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.R;
import com.lanvino.Utils.BackgroundExecutor;
import com.lanvino.Utils.BackgroundExecutor2;
import com.lanvino.Utils.Bots.BotManager;
import com.lanvino.Utils.Bots.BotType;
import com.lanvino.Utils.Bots.prompts.dj.DjTip;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.RemoteConfigSync;
import com.lanvino.Utils.Youtube.YouTubeHelper;
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.Utils.Youtube.YouTubeVideoRepository;
import com.lanvino.Utils.broadcast.BroadcastSender;
import com.lanvino.Utils.broadcast.IntentBuilder;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.Message2;
import com.lanvino.model.UserInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class SongRequestCommand extends RemoteCommand {

    // Chats that already got the "play now" hint.
    protected static Set<String> announcedSongs = new HashSet<>();

    @Override
    public synchronized void execute() {
        // The bot tip runs on its own executor, with no ordering against the search below.
        BackgroundExecutor2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The requester name stays empty when the sender has no stored user or neither
                // reply target is set.
                String requestUser = "";
                if (message != null) {
                    UserInfo user = DatabaseHelper.getInstance().getUser(message.getSender());
                    requestUser = user != null ? user.getName() : "";
                } else if (chat != null && FeatureFlags.isCrossAppEnabled()) {
                    requestUser = chat.getSenderName();
                }

                int titleResId = getTitleResId();

                // This local message shadows the field inside the runnable; the format takes the
                // requester first, then the search text.
                String message = String.format(Locale.getDefault(),
                        getContext().getString(titleResId),
                        requestUser,
                        getSearchQuery());

                BotManager.dispatchBotWithText(DjTip.REMOTE_ON_DEMAND.getTip(), message);
            }
        });

        // Searches with the same filtered query that the bot tip shows.
        YouTubeVideoRepository.getInstance().searchVideos(getSearchQuery(), "10",
                new YouTubeVideoRepository.VideoListCallback() {
                    @Override
                    public void onVideosLoaded(ArrayList<YouTubeVideo> results) {
                        if (results != null && !results.isEmpty()) {
                            // Result code 1 carries the new Message2, which is broadcast as a
                            // new-message notification; other codes are ignored.
                            BotType.BOT_DJ.sendPlaylistNow(null, results, new DatabaseHelper.ResultCallback() {
                                @Override
                                public void onResult(int resultCode, Object data) {
                                    switch (resultCode) {
                                        case 1:
                                            Message2 message = (Message2) data;
                                            BroadcastSender.sendIntent(new IntentBuilder("action_notify_new_message")
                                                    .putParcelable("talk_message", message));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                            // Only the top result is played; the whole list went to the bot
                            // playlist above.
                            YouTubeVideo video = results.get(0);
                            ArrayList<YouTubeVideo> videos = new ArrayList<>();
                            videos.add(video);
                            playSongs(videos);
                        } else {
                            // A key with a null value makes handleResponse send the no-result
                            // reply and finish.
                            Bundle bundle = new Bundle();
                            bundle.putString("request_song", null);
                            handleResponse(bundle);
                        }
                    }
                });

    }

    /**
     * SongInsertCommand overrides this; the string is formatted with the requester name and the
     * search text.
     */
    protected int getTitleResId() {
        return R.string.remoteDj_logMsg_onDjPage;
    }

    /**
     * Re-filters the stripped text on every call; nothing is cached.
     */
    private String getSearchQuery() {
        String song = getSong();
        song = RemoteConfigSync.filterDjText(song);
        return song;
    }


    public void playSongs(ArrayList<YouTubeVideo> videos) {
        // The last option is true only when the player is idle, so a playing player gets the
        // videos with that option false.
        boolean notPlaying = !FloatingPlayer.isPlaying();
        FloatingPlayer.startPlayerWithOptions(OneTalkApplication.getInstance(),
                YouTubeHelper.VideoType.TYPE_REMOTE_DJ, videos, notPlaying);
    }

    @Override
    public synchronized void handleResponse(Bundle response) {
        if (response.containsKey("request_song")) {
            String song = response.getString("request_song");
            String result;
            boolean inQueue = false;

            if (!TextUtils.isEmpty(song)) {
                // A marker in the song string picks the reply: first launch, queued (with
                // "request_song_count", which reads as 0 when absent), or playing. Playing is the
                // default when no marker matches, and only the matched marker is removed.
                if (song.contains("[SONG_FIRST_LAUNCH]")) {
                    song = song.replace("[SONG_FIRST_LAUNCH]", "");
                    result = String.format(Locale.getDefault(), getContext().getString(R.string.remoteDj_response_launchFirstSong), song);
                } else if (song.contains("[SONG_IN_QUEUE]")) {
                    song = song.replace("[SONG_IN_QUEUE]", "");
                    int songCount = response.getInt("request_song_count");
                    result = String.format(Locale.getDefault(), getContext().getString(R.string.remoteDj_response_addToQueue), song, songCount);
                    inQueue = true;
                } else {
                    song = song.replace("[SONG_PLAYING]", "");
                    result = String.format(Locale.getDefault(), getContext().getString(R.string.remoteDj_response_request), song);
                }
            } else {
                result = getContext().getString(R.string.remoteDj_response_request_noResult);
            }

            reply(result);
            // announcePlayHint must run before finish, because finish nulls message and chat and
            // the hint would then find no key. The command therefore stays unfinished for the
            // scheduled delay.
            if (inQueue) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        announcePlayHint();
                        finish();
                    }
                };
                BackgroundExecutor.getInstance().schedule(runnable, 2000);
            } else {
                finish();
            }
        }
    }

    /**
     * Sends the hint at most once per room or chat key; with no key, nothing is sent.
     */
    private void announcePlayHint() {

        String key = null;
        if (message != null) {
            key = message.getRoomId();
        } else if (chat != null && FeatureFlags.isCrossAppEnabled()) {
            key = chat.getId();
        }

        if (key == null || announcedSongs.contains(key)) { return; }
        announcedSongs.add(key);

        reply(OneTalkApplication.getInstance().getString(R.string.remoteDj_response_hint_playNow));
    }

    public static void clearAnnounced() { announcedSongs.clear(); }
}
