/*
 * Runs a floating YouTube player as an Android service. It shows a system overlay window, driven
 * through a FloatingPlayerPresenter, that plays a shared playlist of videos, and it resolves each
 * video's stream URL with YouTubeExtractor before handing the video to the presenter. Other code
 * starts and steers it through the static start, pause, resume, skip and close helpers; these
 * become intents handled by onStartCommand, while controller, completion, error and drag callbacks
 * move currentIndex through the playlist. Almost all state is static (window manager, handler,
 * presenter, playlist, index, counters), so the static helpers that use the handler or presenter
 * depend on onCreate having run. A remote-DJ mode queues requested videos, prefetches related
 * videos as a pending tail, and reports each action back through a CommandListener.
 */
package com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer;

import at.huber.youtubeExtractor.YouTubeExtractor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanvino.Controllers.Activities.PermissionOverlayActivity;
import com.lanvino.Controllers.Activities.Dialog.RedirectToYoutubeActivity;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.Items.FloatingPlayerPresenter;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.Items.FloatingPlayerWindow;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.builder.PlayerBuilder;
import com.lanvino.Controllers.Services.RemoteRequest.RemoteDJService;
import com.lanvino.Controllers.Services.RemoteRequest.command.CommandListener;
import com.lanvino.Controllers.Services.RemoteRequest.command.RemoteRequestBundles;
import com.lanvino.Controllers.adapters.YouTubeResultAdapter;
import com.lanvino.R;
import com.lanvino.Utils.AudioFocusManager;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.IntentHelper;
import com.lanvino.Utils.KeyguardUtils;
import com.lanvino.Utils.NotificationHelper;
import com.lanvino.Utils.PermissionHelper;
import com.lanvino.Utils.Report.AnalyticsEvents.EventAction;
import com.lanvino.Utils.Report.AnalyticsEvents.EventCategory;
import com.lanvino.Utils.Report.AnalyticsEvents.EventLabel;
import com.lanvino.Utils.Report.AnalyticsEvents.EventResult;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.Youtube.YouTubeHelper;
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.Utils.Youtube.YouTubeVideoRepository;
import com.lanvino.Utils.broadcast.BroadcastSender;
import com.lanvino.Utils.broadcast.IntentBuilder;
import com.lanvino.Utils.guard.SpeechManager;
import com.lanvino.Views.FloatingPlayerController;
import com.lanvino.Views.gesture.TouchGestureListener;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.Playlist;

import java.util.ArrayList;
import java.util.HashMap;

public class FloatingPlayer extends Service {

    /**
     * Bubble sizes in pixels, converted from 65dp and 125dp; getDefaultPlayerSize picks the larger
     * one while RemoteDJService is running and 0 while the presenter is locked.
     */
    public static final int defaultPlayerSize = OneTalkApplication.dpToPx(65);
    public static final int remoteDjPlayerSize = OneTalkApplication.dpToPx(125);
    /**
     * Static so the static API and the drag listener can reach the window without an instance;
     * both are assigned in onCreate and stay null until then.
     */
    private static WindowManager windowManager;
    private static LayoutInflater inflater;

    private static Handler handler;
    /**
     * Position of the song being played in playlist. The next/previous/completion paths and the
     * stream-extraction callbacks read it to decide whether a finished extraction should start
     * playback.
     */
    private static int currentIndex = 0;
    /**
     * Count of song switches and completions since the last start. onPlaybackCompleted uses zero
     * to mean the first pass of an on-demand or launched-from-YouTube song, which pauses instead
     * of advancing.
     */
    private static int playCounter = 0;
    /**
     * One shared params object for the overlay: wrap-content size, a system-level window type, and
     * FLAG_NOT_FOCUSABLE, so key input keeps going to whatever is underneath. updateWindowFlags
     * later replaces the flags on a copy when the player is locked or its more view is open.
     */
    private static WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT);
    /**
     * Every extraction task started by playSongAtIndex or resolveStreamUrl is added here so
     * cancelAsyncTasks can stop them all when the playlist changes or the player shuts down.
     */
    private static ArrayList<YouTubeExtractor> asyncTasks = new ArrayList<>();
    private static FloatingPlayerPresenter playerView;
    private static Configuration currentConfiguration;
    private static CommandListener remoteCallback;
    /**
     * Set by pausePlayback to whether the video was playing at the moment of the pause.
     * resumePlayback resumes only when this is true, so a pause on an already paused player does
     * not lead to an unwanted resume.
     */
    private static boolean playingBeforePause = true;
    /**
     * The caller's original list for the normal, on-demand and launched-from-YouTube types; it is
     * shown as the result list while playlist is replaced by related videos.
     */
    private static ArrayList<YouTubeVideo> initialPlaylist = new ArrayList<>();
    /**
     * Related-video lists keyed by the title of the video they were fetched for.
     * playFromSearchResults reuses a cached list instead of fetching again; two videos with the
     * same title share one entry. Cleared on each regular start.
     */
    private static HashMap<String, ArrayList<YouTubeVideo>> playlistCache = new HashMap<>();
    /**
     * The list being played. It may be replaced by a cached or fetched list, or cleared and
     * refilled in place in remote-DJ mode, so code that keeps a reference should expect either.
     */
    private static ArrayList<YouTubeVideo> playlist = new ArrayList<>();
    /**
     * Related videos fetched after a remote-DJ request, waiting to be appended one at a time by
     * playNextSong when the queue runs out. Their stream URLs are resolved ahead of time.
     */
    private static ArrayList<YouTubeVideo> pendingRemoteVideos = new ArrayList<>();
    /**
     * Shared drag handler. The presenter being dragged comes from the touched view's tag in
     * onDown, so onMove depends on onDown having run first for the same gesture.
     */
    private static final TouchGestureListener dragTouchController = new TouchGestureListener(100L, new TouchGestureListener.TouchGestureCallback() {

        private int[] startPosition = new int[2];
        private float[] touchDown = new float[2];
        private int[] offset = new int[2];
        private FloatingPlayerPresenter presenter;

        @Override
        public void onCancel(View view, MotionEvent event) {
        }

        @Override
        public void onRelease(View view, MotionEvent event, long duration) {
        }

        @Override
        public void onMove(View view, MotionEvent event, long duration) {
            // Dragging is ignored while the more view is open or the player is locked, so those
            // states keep the window where it is.
            if (!presenter.isMoreViewShown() && !presenter.isLocked()) {
                // Offsets come from raw screen coordinates, not view-relative ones, because the
                // view itself moves during the drag and view-relative values would shift under the
                // finger.
                offset[0] = (int) (event.getRawX() - touchDown[0]);
                offset[1] = (int) (event.getRawY() - touchDown[1]);
                presenter.setPosition(clampX(presenter, startPosition[0], offset[0]), clampY(presenter, startPosition[1], offset[1]));
                // Position changes only reach the screen once the window manager gets the updated
                // layout params.
                FloatingPlayer.updatePlayerLayout(presenter);
            }
        }

        /**
         * @param presenter Presenter whose width limits the dragging
         * @param startX    x position when the drag started
         * @param offsetX   Distance to be moved
         * @return Allowed x that won't exceed horizontal limit.
         */
        private int clampX(FloatingPlayerPresenter presenter, int startX, int offsetX) {
            // Example: screen width 1080 and presenter width 300 give maxPutX 780. Start 700 with
            // offset +200 would be 900, so 780 is returned and the right edge stays on screen.
            final int maxPutX = getCurrentScreenWidth() - presenter.getWidth();
            if (offsetX > 0) {//right
                if (startX + offsetX < maxPutX) {
                    return startX + offsetX;
                }
                return maxPutX;
            }
            // Leftward or zero offset: start 100 with offset −250 gives −150, which is below 0, so
            // the window stops at the left edge.
            if (startX + offsetX >= 0) {
                return startX + offsetX;
            }
            return 0;
        }

        /**
         * @param presenter Presenter whose height limits the dragging
         * @param startY    y position when the drag started
         * @param offsetY   Distance to be moved
         * @return Allowed y that won't exceed vertical limit.
         */
        private int clampY(FloatingPlayerPresenter presenter, int startY, int offsetY) {
            // The status bar height is also subtracted because y is measured below it. Example:
            // height 1920, presenter 300, status bar 72 give maxPutY 1548; start 1400 with offset
            // +300 returns 1548.
            final int maxPutY = getCurrentScreenHeight() - presenter.getHeight() - getStatusBarHeight();
            if (offsetY > 0) {//down
                if (startY + offsetY < maxPutY) {
                    return startY + offsetY;
                }
                return maxPutY;
            }
            if (startY + offsetY >= 0) {
                return startY + offsetY;
            }
            return 0;
        }

        @Override
        public void onClick(View view, MotionEvent event) {
            // A tap passes its raw screen point to the presenter as the controller offset; a tap
            // does not move the window.
            presenter.setControllerOffset(event.getRawX(), event.getRawY());
        }

        @Override
        public void onDown(View view, MotionEvent event) {

            // The presenter is carried as the view's tag, so one listener can serve any player
            // view built with it. A view without that tag fails the cast here.
            presenter = (FloatingPlayerPresenter) view.getTag();
            // Position and touch point are captured once per gesture. onMove measures all
            // offsets from these.
            startPosition = presenter.getPosition();
            touchDown = new float[]{event.getRawX(), event.getRawY()};

        }

        @Override
        public void onLongPress(View view, MotionEvent event) {

        }
    });
    /**
     * Source type of the current session. It decides how the playlist is built, which controls
     * show, and what happens when a song completes.
     */
    private YouTubeHelper.VideoType playType;
    /**
     * Loaded from YouTubeHelper at each start and changed by the repeat button;
     * onPlaybackCompleted uses it to stop, advance or replay.
     */
    private YouTubeHelper.RepeatMode repeatMode;
    /**
     * Turns database results into broadcasts so other screens can update their favorite lists. The
     * cached ids and video only carry values from the call being handled into the intent.
     */
    private final DatabaseHelper.ResultCallback favoriteListener = new DatabaseHelper.ResultCallback() {
        private String favoriteListId;
        private String favoriteObjectId;
        private YouTubeVideo favoriteVideo;
        IntentBuilder intentBuilder;

        @Override
        public void onResult(int requestCode, Object result) {
            switch (requestCode) {
                // Request 102: the result is an Object array of list id then video, broadcast as
                // an addition to that favorite list.
                case 102:
                    favoriteListId = (String) ((Object[]) result)[0];
                    favoriteVideo = (YouTubeVideo) ((Object[]) result)[1];
                    intentBuilder = new IntentBuilder("action_notify_add_object_to_favorite_list")
                            .putString("favorite_list_id", favoriteListId)
                            .putParcelable("favorite_object", favoriteVideo);
                    BroadcastSender.sendIntent(FloatingPlayer.this, intentBuilder);
                    break;
                // Request 103: the result is a String array of list id then object id, broadcast
                // as a removal. Other request codes are ignored.
                case 103:
                    favoriteListId = ((String[]) result)[0];
                    favoriteObjectId = ((String[]) result)[1];
                    intentBuilder = new IntentBuilder("action_notify_remove_object_from_favorite_list")
                            .putString("favorite_list_id", favoriteListId)
                            .putString("favorite_object", favoriteObjectId);
                    BroadcastSender.sendIntent(FloatingPlayer.this, intentBuilder);
                    break;
            }
        }
    };
    /**
     * Completion, error, seek and timed-text events from the presenter's MediaPlayer are routed to
     * the service methods below, so playback logic stays here and not in the view.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            onPlaybackCompleted();
        }
    };
    /**
     * Returning true marks the error as handled, so MediaPlayer does not also fire its completion
     * callback; the player skips to the next song instead.
     */
    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return onPlaybackError();
        }
    };
    private final MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // Any caption shown before the seek belongs to the old position, so it is cleared
            // until the next timed-text event arrives.
            playerView.showCaption(null);
        }
    };
    private final MediaPlayer.OnTimedTextListener timedTextListener = new MediaPlayer.OnTimedTextListener() {
        @Override
        public void onTimedText(MediaPlayer mp, TimedText text) {
            displaySubtitle(text);
        }
    };
    private final FloatingPlayerController.ControllerListener controllerListener = new FloatingPlayerController.ControllerListener() {

        @Override
        public void onExpand() {
            // The mode is applied before the size, and updateWindowFlags is posted afterwards, so
            // the flags it picks are based on the presenter's state after the change.
            ReportTracker.getInstance().sendEvent(EventCategory.YOUTUBE_PLAYER_OPERATING, EventAction.YOUTUBE_PLAYER_OPERATION_LOCK_MODE, EventResult.OPEN);
            applyPlayerMode(PlayerMode.DJ_LOCK);
            playerView.applyPlayerSize(PlayerMode.DJ_LOCK, currentConfiguration);
            // The locked state needs different window flags (focusable, immersive), so the window
            // is updated after each lock or unlock.
            updateWindowFlags();
        }

        @Override
        public void onDismiss() {
            ReportTracker.getInstance().sendEvent(EventCategory.YOUTUBE_PLAYER_OPERATING, EventAction.YOUTUBE_PLAYER_OPERATION_LOCK_MODE, EventResult.UNLOCK);
            applyPlayerMode(PlayerMode.MINIMUM);
            playerView.applyPlayerSize(PlayerMode.MINIMUM, currentConfiguration);
            updateWindowFlags();
        }

        @Override
        public void onPrevious() {
            ReportTracker.getInstance().sendEventWithLabel(EventCategory.YOUTUBE_PLAYER_OPERATING, EventAction.YOUTUBE_PLAYER_OPERATING_SWITCH_SONG, EventLabel.SWITCH_PREV, EventResult.DONE);
            // The current stream is reset before moving, so the old video does not keep playing
            // while the next stream URL is still being extracted.
            stopPlayback();
            playPreviousSong();
        }

        @Override
        public void onNext() {
            ReportTracker.getInstance().sendEventWithLabel(EventCategory.YOUTUBE_PLAYER_OPERATING, EventAction.YOUTUBE_PLAYER_OPERATING_SWITCH_SONG, EventLabel.SWITCH_NEXT, EventResult.DONE);
            stopPlayback();
            playNextSong();
        }

        @Override
        public void onRepeatChanged(boolean repeatOne) {
            // Repeat-one maps to RepeatMode.Single and turning it off maps to List; None is never
            // set from this button, only loaded from YouTubeHelper at start.
            if (repeatOne) {
                ReportTracker.getInstance().sendEventWithLabel(EventCategory.YOUTUBE_PLAYER_OPERATING, EventAction.YOUTUBE_PLAYER_OPERATING_REPEAT, EventLabel.REPEAT_ONE, EventResult.DONE);
                repeatMode = YouTubeHelper.RepeatMode.Single;
                showToast(getString(R.string.DJ_repeat_toast));
            } else {
                ReportTracker.getInstance().sendEventWithLabel(EventCategory.YOUTUBE_PLAYER_OPERATING, EventAction.YOUTUBE_PLAYER_OPERATING_REPEAT, EventLabel.REPEAT_OFF, EventResult.DONE);
                repeatMode = YouTubeHelper.RepeatMode.List;
                showToast(getString(R.string.DJ_TurnOffRepeat_toast));
            }
        }

        @Override
        public void onShare() {
            // The bounds check keeps the action from running on an empty or shorter playlist, for
            // example right after a clear in remote-DJ mode.
            if (playlist != null && currentIndex < playlist.size()) {
                ReportTracker.getInstance().sendEvent(EventCategory.YOUTUBE_PLAYER_OPERATING, EventAction.YOUTUBE_PLAYER_OPERATING_ON_DEMAND, EventResult.SHOW);
                // The player is shrunk to a top-left bubble before the activity opens, so it does
                // not cover the screen being launched.
                collapseToMinimum();
                ArrayList<YouTubeVideo> list = new ArrayList<>();
                list.add(playlist.get(currentIndex));
                Intent shareIntent = new Intent("action_launch_chat_page_share_song");
                shareIntent.setClass(OneTalkApplication.getInstance(), MainActivity.class);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The share page receives a one-element list holding just the current video,
                // encoded by YouTubeHelper.
                shareIntent.putExtra("youtube_videos_list", YouTubeHelper.encodeVideoList(list));
                IntentHelper.startIntentSafely(shareIntent);
            }
        }

        // Mode, size, position and window layout are changed together; skipping updatePlayerLayout
        // would leave the window at its old size and place.
        private void collapseToMinimum() {
            applyPlayerMode(PlayerMode.MINIMUM);
            playerView.applyPlayerSize(PlayerMode.MINIMUM, currentConfiguration);
            playerView.setPosition(0, 0);
            updatePlayerLayout(playerView);
        }

        @Override
        public void onFavorite() {
            // Toggles the current video in the "default_video_list" favorite list, creating and
            // saving that list first if the database has none.
            if (playlist != null && currentIndex < playlist.size()) {
                YouTubeVideo currentSong = playlist.get(currentIndex);
                Playlist favorite = DatabaseHelper.getInstance().getFavoriteList("default_video_list");
                if (favorite != null) {
                    if (favorite.containsId(currentSong.getId())) {
                        ReportTracker.getInstance().sendEvent(EventCategory.YOUTUBE_PLAYER_OPERATING, EventAction.YOUTUBE_PLAYER_OPERATING_REMOVE_FAVORITE, EventResult.DONE);
                        // The icon changes right after the call below runs; the onDone callback
                        // sets it back to the favorite state and shows a toast.
                        favorite.removeItem(currentSong, favoriteListener, new Playlist.OnFinished() {
                            @Override
                            public void onDone() {
                                playerView.setFavorite(true);
                                showToast(getString(R.string.main_playVoice_failToast));
                            }
                        });
                        // Runs right after removeItem is called, so the icon shows "not favorite"
                        // at once; onDone may set it back later.
                        playerView.setFavorite(false);
                    } else {
                        ReportTracker.getInstance().sendEvent(EventCategory.YOUTUBE_PLAYER_OPERATING, EventAction.YOUTUBE_PLAYER_OPERATING_ADD_FAVORITE, EventResult.DONE);
                        favorite.favoriteItem(currentSong, favoriteListener, new Playlist.OnFinished() {
                            @Override
                            public void onDone() {
                                playerView.setFavorite(false);
                                showToast(getString(R.string.main_playVoice_failToast));
                            }
                        });
                        playerView.setFavorite(true);
                    }
                } else {
                    ReportTracker.getInstance().sendEvent(EventCategory.YOUTUBE_PLAYER_OPERATING, EventAction.YOUTUBE_PLAYER_OPERATING_ADD_FAVORITE, EventResult.DONE);
                    // With no list stored yet, a new video-type playlist with the default id is
                    // saved before the first item is added to it.
                    favorite = new Playlist();
                    favorite.setListId("default_video_list");
                    favorite.setType(Playlist.PlaylistType.TYPE_VIDEO);
                    DatabaseHelper.getInstance().saveFavoriteList(favorite);
                    favorite.favoriteItem(currentSong, favoriteListener, new Playlist.OnFinished() {
                        @Override
                        public void onDone() {
                            playerView.setFavorite(false);
                            showToast(getString(R.string.main_playVoice_failToast));
                        }
                    });
                    playerView.setFavorite(true);
                }
            }
        }

        @Override
        public void onYoutube() {
            // Opens the current video through RedirectToYoutubeActivity after shrinking to the
            // bubble. Any exception from building or starting the intent is swallowed so the
            // player stays up.
            if (playlist != null && currentIndex < playlist.size()) {
                collapseToMinimum();
                try {
                    Intent intent = new Intent(OneTalkApplication.getInstance(), RedirectToYoutubeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("youtube_videos_id", playlist.get(currentIndex).getId());
                    IntentHelper.startIntentSafely(intent);
                } catch (Exception e) {

                }
            }
        }

        @Override
        public void onClose() {
            // Closing removes the window and stops the service, unlike the shutdownPlayer(false)
            // used when a new session restarts the player.
            shutdownPlayer(true);
        }

        @Override
        public void onScaleUp() {
            // Steps MINIMUM to MEDIUM to FULLSCREEN. FULLSCREEN and DJ_LOCK have no case, so
            // scale-up does nothing in those sizes.
            switch (playerView.getPlayerSize()) {
                case MINIMUM:
                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.YOUTUBE_PLAYER_OPERATING, EventAction.YOUTUBE_PLAYER_OPERATING_SCALE, EventLabel.SIZE_MIDDLE, EventResult.DONE);
                    applyPlayerMode(PlayerMode.MEDIUM);
                    playerView.applyPlayerSize(PlayerMode.MEDIUM, currentConfiguration);
                    break;
                case MEDIUM:
                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.YOUTUBE_PLAYER_OPERATING, EventAction.YOUTUBE_PLAYER_OPERATING_SCALE, EventLabel.SIZE_LARGE, EventResult.DONE);
                    applyPlayerMode(PlayerMode.FULLSCREEN);
                    playerView.applyPlayerSize(PlayerMode.FULLSCREEN, currentConfiguration);
                    break;
            }
        }

        @Override
        public void onScaleDown() {
            // Steps FULLSCREEN to MEDIUM to MINIMUM; MINIMUM stays as it is and DJ_LOCK has no
            // case.
            switch (playerView.getPlayerSize()) {
                case MINIMUM:
                    break;
                case MEDIUM:
                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.YOUTUBE_PLAYER_OPERATING, EventAction.YOUTUBE_PLAYER_OPERATING_SCALE, EventLabel.SIZE_SMALL, EventResult.DONE);
                    applyPlayerMode(PlayerMode.MINIMUM);
                    playerView.applyPlayerSize(PlayerMode.MINIMUM, currentConfiguration);
                    break;
                case FULLSCREEN:
                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.YOUTUBE_PLAYER_OPERATING, EventAction.YOUTUBE_PLAYER_OPERATING_SCALE, EventLabel.SIZE_MIDDLE, EventResult.DONE);
                    applyPlayerMode(PlayerMode.MEDIUM);
                    playerView.applyPlayerSize(PlayerMode.MEDIUM, currentConfiguration);
                    break;
            }
        }

    };
    /**
     * The presenter gets two selection listeners: picks from the search result list start a
     * related-video session, and picks from the play list jump within the current playlist.
     */
    private final YouTubeResultAdapter.VideoSelectListener resultListClickListener = new YouTubeResultAdapter.VideoSelectListener() {

        @Override
        public void onVideoSelected(YouTubeVideo video) {
            playFromSearchResults(video);
        }
    };
    private final YouTubeResultAdapter.VideoSelectListener playListClickListener = new YouTubeResultAdapter.VideoSelectListener() {

        @Override
        public void onVideoSelected(YouTubeVideo video) {
            playFromPlaylist(video);
        }
    };
    /**
     * Reacts to audio focus loss by shrinking the player to a bubble and pausing it. The check is
     * delayed and skipped while speech recognition or text-to-speech is active.
     */
    private final AudioFocusManager.AudioFocusCallback screenOffListener = new AudioFocusManager.AudioFocusCallback() {

        @Override
        public void onFocusLost() {
            try {
                // The 500 ms delay lets SpeechManager report a speech session that caused the
                // focus loss, so the player is not paused for the app's own speech.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (playerView.isShowing()) {
                            if (!SpeechManager.getInstance().isRecognizerBusy() && !SpeechManager.getInstance().isSpeaking()) {
                                minimizeToBubble();
                                playerView.pausePlayback();
                            }
                        }
                    }
                }, 500L);
            } catch (Exception e) {
            }
        }

        @Override
        public void onFocusGained() {
        }
    };
    /**
     * Window sizes the presenter knows. DJ_LOCK is the locked layout entered from onExpand;
     * getCurrentPlayerMode picks between it and MEDIUM when a session starts.
     */
    public enum PlayerMode {
        FULLSCREEN,
        MEDIUM,
        MINIMUM,
        DJ_LOCK
    }
    /**
     * Screen sides in pixels, measured once in onCreate. Width and height are derived from them
     * and the current orientation, so rotation does not require measuring again.
     */
    private static int screenShortSide;
    private static int screenLongSide;


    @Override
    public void onCreate() {

        // Builds the window and presenter once per service instance; onStartCommand then reuses
        // the same presenter for each session.
        super.onCreate();

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        handler = new Handler(getMainLooper());
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        Configuration config = getResources().getConfiguration();
        // In landscape the metrics width is the long side; any other orientation, including
        // undefined, treats width as the short side.
        switch (config.orientation) {
            default:
                screenShortSide = metrics.widthPixels;
                screenLongSide = metrics.heightPixels;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                screenLongSide = metrics.widthPixels;
                screenShortSide = metrics.heightPixels;
                break;
        }

        // The shared params get top-left gravity and origin (0,0) before the builder receives
        // them, so positions from setPosition are measured from the top-left corner.
        resetWindowLayoutParams();
        FloatingPlayer.currentConfiguration = config;

        final FloatingPlayerWindow window = new PlayerBuilder()
                .setHandler(handler)
                .setWindowManager(windowManager)
                .setLayoutInflater(inflater)
                .setLayoutParams(layoutParams)
                .setTouchListener(dragTouchController)
                .setPlayerListener(controllerListener)
                .setCompletionListener(completionListener)
                .setErrorListener(errorListener)
                .setSeekCompleteListener(seekCompleteListener)
                .setTimedTextListener(timedTextListener)
                .build();
        // The presenter is stored statically so the static API and the drag listener can reach it.
        FloatingPlayer.playerView = new FloatingPlayerPresenter(window);
        // A callback set through setRemoteCallback before the service existed is attached here.
        playerView.setRemoteListener(remoteCallback);

        // Starts as a foreground service with an empty title; playLoadedSong later posts the
        // song's title through the same helper.
        startForegroundNotification("");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {

            // Switching on a null intent or null action throws; the catch below then closes the
            // player and stops the service.
            switch (intent.getAction()) {
                case "action_floating_player_start":

                    // The previous session's window and extraction tasks are torn down first, but
                    // the service keeps running for the new session.
                    shutdownPlayer(false);
                    ArrayList<YouTubeVideo> videos = intent.getParcelableArrayListExtra("list");
                    playType = (YouTubeHelper.VideoType) intent.getSerializableExtra("video_play_type");
                    repeatMode = YouTubeHelper.getVideoRepository();

                    // With no videos the old window stays removed and nothing new is shown.
                    if (videos == null || videos.isEmpty()) {
                        break;
                    }

                    if (playType == YouTubeHelper.VideoType.TYPE_LAUNCH_FROM_YOUTUBE) {
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.YOUTUBE_PLAYER_OPERATING, EventAction.YOUTUBE_PLAYER_OPERATING_TURN_ON_PLAYER, EventLabel.PLAYER_FROM_YOUTUBE, EventResult.DONE);
                    } else {
                        ReportTracker.getInstance().sendEvent(EventCategory.YOUTUBE_PLAYER_OPERATING, EventAction.YOUTUBE_PLAYER_OPERATING_TURN_ON_PLAYER, EventResult.DONE);
                    }

                    // Counters are reset so completion logic treats the first video as a first
                    // pass.
                    currentIndex = 0;
                    playCounter = 0;
                    playerView.applySourceType(playType);
                    // The window is added before the playlist is known; for related-video types
                    // the video list arrives later through a callback.
                    addPlayerView(playerView);

                    if (remoteCallback != null) {
                        remoteCallback.execute();
                    }

                    if (PermissionHelper.isBubbleOnLockScreen()) {
                        BroadcastSender.sendAction(FloatingPlayer.this, "action_notify_bubble_on_lock_screen_changed");
                    }

                    YouTubeVideo initialVideo = videos.get(0);
                    playerView.setTitle(initialVideo.getTitle());
                    playerView.updateFavorite(initialVideo);
                    attachPlaylistListeners();
                    configureControlsVisibilityForType();
                    // Starts in DJ_LOCK if the presenter is locked and in MEDIUM otherwise.
                    applyPlayerMode(getCurrentPlayerMode());

                    // Cached related lists belong to the previous session, so they are dropped
                    // before this one adds its own entry.
                    playlistCache.clear();
                    ArrayList<YouTubeVideo> playList;

                    // Get Playlist
                    switch (playType) {
                        // These types play the caller's list in its given order, starting at index
                        // 0, with the list cached under the first video's title.
                        case TYPE_DJ_RECOMMEND:
                        case TYPE_FAVORITE_LIST:
                            playList = new ArrayList<>();
                            playList.add(initialVideo);
                            for (int i = 1; i < videos.size(); i++) {
                                playList.add(videos.get(i));
                            }
                            playlistCache.put(initialVideo.getTitle(), playList);
                            playlist = playList;
                            playerView.addResults(playlist);
                            playSongAtIndex(0);
                            break;

                        // Demo and auto-play play just the first video; the rest of the caller's
                        // list is ignored.
                        case TYPE_DEMO:
                        case TYPE_ON_DEMAND_AUTO_PLAY:
                            playList = new ArrayList<>();
                            playList.add(initialVideo);
                            playlistCache.put(initialVideo.getTitle(), playList);
                            playlist = playList;
                            playerView.addResults(playlist);
                            playSongAtIndex(0);
                            break;

                        // These types show the caller's list as results and play the related
                        // videos of the first one once they are fetched.
                        case TYPE_LAUNCH_FROM_YOUTUBE:
                        case TYPE_NORMAL:
                        case TYPE_ON_DEMAND:
                            initialPlaylist = videos;
                            playerView.setResults(initialPlaylist);
                            YouTubeVideoRepository.getInstance().fetchRelatedVideos(initialVideo, new YouTubeVideoRepository.VideoListCallback() {
                                @Override
                                public void onVideosLoaded(ArrayList<YouTubeVideo> videos) {
                                    // With no related results, the playlist falls back to a
                                    // one-element list holding the initial video, so playback
                                    // still starts.
                                    if (videos == null || videos.isEmpty()) {//fallback in case there's a problem with the query
                                        videos = new ArrayList<YouTubeVideo>();
                                        videos.add(initialVideo);
                                    }
                                    playlistCache.put(initialVideo.getTitle(), videos);
                                    playlist = videos;
                                    // Playback must be done in main thread
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            playerView.addResults(playlist);
                                            // Calls playSongAtIndex for each index: it starts URL
                                            // extraction for every video without a stream URL, but
                                            // only the one at currentIndex is played when its URL
                                            // arrives.
                                            for (int i = 0; i < playlist.size(); i++) {
                                                playSongAtIndex(i);
                                            }
                                        }
                                    });
                                }
                            });
                            break;
                    }

                    break;

                // Remote-DJ requests either start a fresh DJ session or add to the running one,
                // and each request sends one response through the remote callback.
                case "action_floating_player_start_type_remote_dj":
                    ArrayList<YouTubeVideo> videoList = intent.getParcelableArrayListExtra("list");

                    if (videoList == null || videoList.isEmpty()) {
                        break;
                    }

                    YouTubeHelper.VideoType lastState = playType;
                    playType = YouTubeHelper.VideoType.TYPE_REMOTE_DJ;
                    repeatMode = YouTubeHelper.getVideoRepository();
                    Bundle responseData = null;

                    ReportTracker.getInstance().sendEvent(
                            EventCategory.YOUTUBE_PLAYER_OPERATING,
                            EventAction.YOUTUBE_PLAYER_OPERATING_TURN_ON_PLAYER,
                            EventResult.DONE);

                    // Start over unless the player is already showing in remote DJ mode
                    if ((playerView.getView().getWindowToken() == null)
                            || (lastState != YouTubeHelper.VideoType.TYPE_REMOTE_DJ)) {
                        // A null window token means the view is not attached to a window. In that
                        // case, or when the last session was not remote DJ, a new session is
                        // started from index 0.
                        shutdownPlayer(false);
                        currentIndex = 0;
                        playCounter = 0;
                        playerView.applySourceType(playType);
                        addPlayerView(playerView);

                        if (PermissionHelper.isBubbleOnLockScreen()) {
                            BroadcastSender.sendAction(FloatingPlayer.this, "action_notify_bubble_on_lock_screen_changed");
                        }

                        YouTubeVideo firstVideo = videoList.get(0);
                        if (remoteCallback != null) {
                            remoteCallback.execute();
                        }

                        // The response for a fresh session tags the first video's title as a first
                        // launch.
                        responseData = RemoteRequestBundles.create(
                                "request_song",
                                "[SONG_FIRST_LAUNCH]" + videoList.get(0).getTitle()
                        );
                        playerView.setTitle(firstVideo.getTitle());
                        playerView.updateFavorite(firstVideo);
                        attachPlaylistListeners();
                        configureControlsVisibilityForType();
                        applyPlayerMode(getCurrentPlayerMode());
                        // Filled in place instead of replaced, so the list object stays the same
                        // one other code already refers to.
                        playlist.clear();
                        playlist.addAll(videoList);
                        playSongAtIndex(0);
                    } else {

                        // must be in play mode already
                        boolean playNow = intent.getBooleanExtra(
                                "play_immediately",
                                false
                        );
                        if (playNow) {

                            // Example: current index 2 inserts the new videos at 3; playNextSong
                            // then advances to 3, the first requested video.
                            int insertIndex = currentIndex + 1;
                            playlist.addAll(insertIndex, videoList);
                            stopPlayback();
                            playNextSong();

                            // respond as playing
                            responseData = RemoteRequestBundles.create(
                                    "request_song",
                                    "[SONG_PLAYING]" + videoList.get(0).getTitle());

                        } else { // adding to queue

                            // Counts the songs left, including the current one, before the new
                            // videos are added. Example: size 5 and current index 2 give 3.
                            int numberToPlay = playlist.size() - currentIndex;
                            responseData = new Bundle();
                            responseData.putString("request_song",
                                    "[SONG_IN_QUEUE]" + videoList.get(0).getTitle()
                            );
                            responseData.putInt("request_song_count", numberToPlay);

                            playlist.addAll(videoList);
                        }

                    }

                    // The response is sent after the playlist change, and it is null if none of
                    // the branches above set it.
                    if (remoteCallback != null) {
                        remoteCallback.handleResponse(responseData);
                    }

                    // update UI
                    playerView.addResults(playlist);
                    // After a queue change the result list is redrawn and the highlight is put
                    // back on the current song.
                    playerView.setResultListIndex(currentIndex);

                    // Get related videos of the last queued video
                    YouTubeVideo lastVideo = playlist.get(playlist.size() - 1);
                    // Related videos are fetched for the last video in the queue, so the pending
                    // tail continues from the newest request.
                    YouTubeVideoRepository.getInstance().fetchRelatedVideos(lastVideo, new YouTubeVideoRepository.VideoListCallback() {
                        @Override
                        public void onVideosLoaded(ArrayList<YouTubeVideo> videos) {
                            if (videos == null || videos.isEmpty()) {//fallback in case there's a problem with the query
                                videos = new ArrayList<YouTubeVideo>();
                                videos.add(lastVideo);
                            }
                            // The first entry is dropped before the rest become pending. In the
                            // fallback case that entry is lastVideo itself, which leaves the
                            // pending list empty.
                            videos.remove(0);
                            pendingRemoteVideos.clear();
                            pendingRemoteVideos.addAll(videos);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Load stream URLs of the videos waiting to be added to the playlist
                                    for (int i = 0; i < pendingRemoteVideos.size(); i++) {
                                        // Only stream URLs are resolved here; the videos join the
                                        // playlist later, one at a time, in playNextSong.
                                        resolveStreamUrl(pendingRemoteVideos.get(i));
                                    }
                                }
                            });
                        }
                    });
                    break;

                case "action_floating_player_pause":
                    pausePlayback();
                    break;
                case "action_floating_player_resume":
                    resumePlayback();
                    break;
                case "action_floating_player_next":
                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.YOUTUBE_PLAYER_OPERATING, EventAction.YOUTUBE_PLAYER_OPERATING_SWITCH_SONG, EventLabel.SWITCH_NEXT, EventResult.DONE);
                    playNextSong();
                    break;
                case "action_floating_player_previous":
                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.YOUTUBE_PLAYER_OPERATING, EventAction.YOUTUBE_PLAYER_OPERATING_SWITCH_SONG, EventLabel.SWITCH_PREV, EventResult.DONE);
                    playPreviousSong();
                    break;
                case "action_floating_player_minimize":
                    minimizeToBubble();
                    break;
                // Posts the foreground notification again with the presenter's title;
                // revokeNotification sends this action.
                case "action_floating_player_revoke_notification":
                    startForegroundNotification(playerView.getTitle());
                    break;
                case "action_floating_player_close":
                    shutdownPlayer(true);
                    break;
            }

        } catch (Exception e) {
            // Any failure while handling a command closes the player and stops the service instead
            // of leaving a half-built window.
            shutdownPlayer(true);
            return START_STICKY;
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Stored first, because getCurrentScreenWidth and getCurrentScreenHeight below read it to
        // compute bounds for the new orientation.
        FloatingPlayer.currentConfiguration = newConfig;
        // Fullscreen keeps its position; only smaller windows are moved to match the rotated
        // screen.
        if (playerView.getPlayerSize() != PlayerMode.FULLSCREEN) {
            int[] oldLocation;
            int[] newLocation = new int[2];
            int maxX = getCurrentScreenWidth() - playerView.getWidth();
            int maxY = getCurrentScreenHeight() - playerView.getHeight() - getStatusBarHeight();

            // Scale the old position to the rotated screen and keep it inside the bounds
            switch (newConfig.orientation) {

                case Configuration.ORIENTATION_PORTRAIT:
                    oldLocation = playerView.getPosition();
                    // Landscape to portrait with sides 1080 and 1920: x 1600 becomes
                    // 1080*1600/1920 = 900, and y 400 becomes 400*1920/1080 = 711 after integer
                    // division. Both are then clamped to the new bounds.
                    newLocation[0] = screenShortSide * oldLocation[0] / screenLongSide;
                    newLocation[1] = oldLocation[1] * screenLongSide / screenShortSide;
                    if (newLocation[0] < 0) {
                        newLocation[0] = 0;
                    } else if (newLocation[0] > maxX) {
                        newLocation[0] = maxX;
                    }
                    if (newLocation[1] < 0) {
                        newLocation[1] = 0;
                    } else if (newLocation[1] > maxY) {
                        newLocation[1] = maxY;
                    }
                    playerView.setPosition(newLocation[0], newLocation[1]);
                    updatePlayerLayout(playerView);
                    break;

                case Configuration.ORIENTATION_LANDSCAPE:
                    oldLocation = playerView.getPosition();
                    // Portrait to landscape with the same sides: x 900 becomes 1920*900/1080 =
                    // 1600 and y 711 becomes 711*1080/1920 = 399. Multiplying before dividing
                    // keeps the integer result close.
                    newLocation[0] = screenLongSide * oldLocation[0] / screenShortSide;
                    newLocation[1] = oldLocation[1] * screenShortSide / screenLongSide;
                    if (newLocation[0] < 0) {
                        newLocation[0] = 0;
                    } else if (newLocation[0] > maxX) {
                        newLocation[0] = maxX;
                    }
                    if (newLocation[1] < 0) {
                        newLocation[1] = 0;
                    } else if (newLocation[1] > maxY) {
                        newLocation[1] = maxY;
                    }
                    playerView.setPosition(newLocation[0], newLocation[1]);
                    updatePlayerLayout(playerView);
                    break;
            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding is not supported, so clients control it through intents.
        return null;
    }

    private void onPlaybackCompleted() {

        // Decides what follows a finished song according to playType, then counts the completion.
        switch (playType) {
            case TYPE_ON_DEMAND:
            case TYPE_LAUNCH_FROM_YOUTUBE:
                // On the first completion of an on-demand or launched-from-YouTube session the
                // player pauses; once playCounter is above zero the case falls through to the
                // repeat handling below.
                if (playCounter == 0) {
                    pausePlayback();//pause's first pass on demand
                    break;
                }
                // later passes continue like a list
            case TYPE_NORMAL:
            case TYPE_FAVORITE_LIST:
            case TYPE_DJ_RECOMMEND:
            case TYPE_REMOTE_DJ:
                // None closes the player, List advances with wrap-around, and Single replays the
                // current song from its known stream URL.
                switch (repeatMode) {
                    case None:
                        shutdownPlayer(true);
                        break;
                    case List:
                        playNextSong();
                        break;
                    case Single:
                        playLoadedSong(currentIndex);
                        break;
                }
                break;

            case TYPE_DEMO:
            case TYPE_ON_DEMAND_AUTO_PLAY:
                shutdownPlayer(true);
                break;
        }
        // Incremented after every completion, so the first-pass pause happens at most once per
        // session.
        playCounter++;
    }

    private boolean onPlaybackError() {
        // A failed song is skipped to the next one, including in repeat-one mode.
        playNextSong();
        return true;
    }

    private void displaySubtitle(TimedText text) {
        playerView.showCaption(text);
    }

    /**
     * Play the song clicked in the result list and load its related videos.
     *
     * @param videoClicked video user has clicked.
     */
    private void playFromSearchResults(YouTubeVideo videoClicked) {
        // Search-result picks only start a new playlist for TYPE_NORMAL sessions; other types
        // ignore them.
        if (playType != YouTubeHelper.VideoType.TYPE_NORMAL) {
            return;
        }
        ReportTracker.getInstance().sendEvent(EventCategory.YOUTUBE_PLAYER_OPERATING, EventAction.YOUTUBE_PLAYER_OPERATING_OPEN_CLICK_SONG_IN_RESULT_LIST, EventResult.DONE);
        playerView.resetPlayback();
        // Extraction tasks for the old playlist are cancelled so a late result cannot start an old
        // song.
        cancelAsyncTasks();
        currentIndex = 0;
        // Incremented so later completions do not count as the first on-demand pass.
        playCounter++;
        // A cached list is reused instantly. Otherwise the related videos are fetched and cached;
        // an empty or null result leaves the current playlist unchanged.
        if (playlistCache.containsKey(videoClicked.getTitle())) {
            playlist = playlistCache.get(videoClicked.getTitle());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playerView.addResults(playlist);
                    // Load playlist based on current selected item
                    for (int i = 0; i < playlist.size(); i++) {
                        playSongAtIndex(i);
                    }
                }
            });
        } else {
            YouTubeVideoRepository.getInstance().fetchRelatedVideos(videoClicked, new YouTubeVideoRepository.VideoListCallback() {
                @Override
                public void onVideosLoaded(ArrayList<YouTubeVideo> videos) {
                    if (videos == null || videos.isEmpty()) {
                        return;
                    }
                    playlistCache.put(videoClicked.getTitle(), videos);
                    playlist = videos;
                    // Playback should be done in main thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            playerView.addResults(playlist);
                            // Load Video URLs
                            for (int i = 0; i < playlist.size(); i++) {
                                playSongAtIndex(i);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Play song from play list after it's been clicked.
     *
     * @param videoClicked song user has clicked.
     */
    private void playFromPlaylist(YouTubeVideo videoClicked) {

        ReportTracker.getInstance().sendEvent(EventCategory.YOUTUBE_PLAYER_OPERATING, EventAction.YOUTUBE_PLAYER_OPERATING_OPEN_CLICK_SONG_IN_PLAY_LIST, EventResult.DONE);
        playerView.resetPlayback();
        cancelAsyncTasks();
        // indexOf uses YouTubeVideo.equals; if the clicked video is not in playlist the index
        // becomes −1.
        currentIndex = playlist.indexOf(videoClicked);
        playCounter++;
        playSongAtIndex(currentIndex);
    }

    private void resetWindowLayoutParams() {
        // Sets the shared params to the top-left origin with no window animation; onCreate calls
        // it before the params reach the builder.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.windowAnimations = 0;
    }

    private void attachPlaylistListeners() {
        // List-based types get both selection listeners and visible controls; demo and auto-play
        // hide the controls.
        switch (playType) {
            case TYPE_NORMAL:
            case TYPE_DJ_RECOMMEND:
            case TYPE_REMOTE_DJ:
            case TYPE_FAVORITE_LIST:
            case TYPE_ON_DEMAND:
            case TYPE_LAUNCH_FROM_YOUTUBE:
                playerView.setResultSort(resultListClickListener, playListClickListener);
                playerView.showControls();
                break;

            case TYPE_DEMO:
                // Demo falls through, so it hides the title and then the controls; auto-play only
                // hides the controls.
                playerView.setTitleVisibility(View.GONE);
            case TYPE_ON_DEMAND_AUTO_PLAY:
                playerView.hideControls();
                break;
        }
    }

    private void configureControlsVisibilityForType() {
        // The first two button flags are off for auto-play and demo and on for all list-based
        // types; the last two are on in both groups.
        switch (playType) {
            case TYPE_NORMAL:
            case TYPE_DJ_RECOMMEND:
            case TYPE_REMOTE_DJ:
            case TYPE_FAVORITE_LIST:
            case TYPE_ON_DEMAND:
            case TYPE_LAUNCH_FROM_YOUTUBE:
                playerView.setControlButtons(
                        true,
                        true,
                        true,
                        true
                );
                break;

            case TYPE_ON_DEMAND_AUTO_PLAY:
            case TYPE_DEMO:
                playerView.setControlButtons(
                        false,
                        false,
                        true,
                        true
                );
                break;
        }
    }

    private void applyPlayerMode(PlayerMode playerMode) {

        // Icon size and scale type follow the mode first; then each mode sets which buttons and
        // labels are visible.
        playerView.setControllerIconSize(playerMode);
        playerView.setScaleType(playerMode);

        switch (playerMode) {
            case MINIMUM:
                playerView.hideControls();
                playerView.setTitleVisibility(View.GONE);

                playerView.setRepeatVisibility(View.GONE);
                playerView.setShareVisibility(View.GONE);
                playerView.setShareNewIconVisibility(View.GONE);
                playerView.setFavoriteVisibility(View.GONE);

                playerView.setScaleDownVisibility(View.GONE);
                playerView.setScaleUpVisibility(View.VISIBLE);
                playerView.setLockModeVisibility(View.GONE);
                playerView.setFunctionTipVisibility(View.GONE);
                break;

            case DJ_LOCK:
                playerView.hideControls();
                playerView.setTitleVisibility(View.GONE);

                playerView.setRepeatVisibility(View.GONE);
                playerView.setShareVisibility(View.GONE);
                playerView.setShareNewIconVisibility(View.GONE);
                playerView.setFavoriteVisibility(View.GONE);

                playerView.setScaleDownVisibility(View.GONE);
                playerView.setScaleUpVisibility(View.GONE);
                playerView.setLockModeVisibility(View.VISIBLE);
                playerView.setFunctionTipVisibility(View.GONE);
                break;

            case MEDIUM:
                // Fall-through: list-based types show the controls and then the title, auto-play
                // shows only the title, and demo changes neither.
                switch (playType) {
                    case TYPE_NORMAL:
                    case TYPE_DJ_RECOMMEND:
                    case TYPE_REMOTE_DJ:
                    case TYPE_FAVORITE_LIST:
                    case TYPE_ON_DEMAND:
                    case TYPE_LAUNCH_FROM_YOUTUBE:
                        playerView.showControls();
                    case TYPE_ON_DEMAND_AUTO_PLAY:
                        playerView.setTitleVisibility(View.VISIBLE);
                        break;
                }
                // Button flags are applied again after the mode changes, because MINIMUM and
                // DJ_LOCK hide controls that MEDIUM and FULLSCREEN need back.
                configureControlsVisibilityForType();
                playerView.setScaleDownVisibility(View.VISIBLE);
                playerView.setScaleUpVisibility(View.VISIBLE);
                playerView.setLockModeVisibility(View.GONE);
                break;

            case FULLSCREEN:
                playerView.hideControls();
                playerView.setTitleVisibility(View.GONE);
                configureControlsVisibilityForType();
                playerView.setScaleDownVisibility(View.VISIBLE);
                playerView.setScaleUpVisibility(View.GONE);
                playerView.setLockModeVisibility(View.GONE);
                playerView.setFunctionTipVisibility(View.GONE);
                break;
        }
    }

    // Gets stream for playing
    private void playSongAtIndex(final int index) {
        // Needs index within the playlist; otherwise get throws and the caller's catch closes the
        // player. Entries with no video id are skipped by moving to the next song.
        if (playlist == null || playlist.get(index) == null || TextUtils.isEmpty(playlist.get(index).getVideoId())) {
            //fallback to next song
            playNextSong();
            return;
        }

        // Title and favorite are updated only for the current song, since this method is also
        // called for background URL prefetching.
        if (index == currentIndex) {
            playerView.updateFavorite(playlist.get(index));
            playerView.setTitle(playlist.get(index).getTitle());
        }

        // Begin async process to load URL
        if (playlist.get(index).getStreamUrl() == null) {
            // The extraction callback stores the chosen URL on the video even if the user has
            // moved on, so a later visit to this index plays at once.
            YouTubeExtractor asyncTask = new YouTubeExtractor(OneTalkApplication.getInstance()) {
                @Override
                protected void onExtractionComplete(SparseArray<at.huber.youtubeExtractor.YtFile> urls, at.huber.youtubeExtractor.VideoMeta videoMeta) {
                    if (urls != null) {
                        String videoSource;
                        checkUrl:
                        for (int key : YouTubeHelper.KEY_ORDER) {
                            if (urls.get(key) != null) {
                                videoSource = urls.get(key).getUrl();
                                if (videoSource != null) {
                                    playlist.get(index).setStreamUrl(videoSource);
                                    break checkUrl;
                                }
                            }
                        }
                    }
                    // If this is still current song, play it, otherwise process next song
                    if (currentIndex == index) {
                        // Only plays if currentIndex still equals index once extraction finishes;
                        // otherwise the result just waits in the video for later.
                        if (playlist == null || playlist.get(index) == null || TextUtils.isEmpty(playlist.get(index).getStreamUrl())) {
                            playNextSong();
                        } else {
                            playLoadedSong(index);
                        }
                    }
                }
            };
            // The serial executor runs extractions one after another in submission order, so the
            // first index queued finishes first.
            asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, playlist.get(index).getVideoId());
            // Registered so cancelAsyncTasks can stop it.
            asyncTasks.add(asyncTask);
        } else if (currentIndex == index) {
            // Stream URL is already known, so play it now
            if (playlist == null || playlist.get(index) == null || TextUtils.isEmpty(playlist.get(index).getStreamUrl())) {
                playNextSong();
            } else {
                playLoadedSong(index);
            }
        }
    }

    private void resolveStreamUrl(final YouTubeVideo video) {
        // Resolves and stores a stream URL without playing it. Videos with an empty id or an
        // existing URL are left untouched.
        if (TextUtils.isEmpty(video.getId())) {
            return;
        }

        if (video.getStreamUrl() == null) {
            YouTubeExtractor asyncTask = new YouTubeExtractor(OneTalkApplication.getInstance()) {
                @Override
                protected void onExtractionComplete(SparseArray<at.huber.youtubeExtractor.YtFile> urls, at.huber.youtubeExtractor.VideoMeta videoMeta) {
                    if (urls != null) {
                        String videoSource;
                        checkUrl:
                        for (int key : YouTubeHelper.KEY_ORDER) {
                            if (urls.get(key) != null) {
                                videoSource = urls.get(key).getUrl();
                                if (videoSource != null) {
                                    video.setStreamUrl(videoSource);
                                    break checkUrl;
                                }
                            }
                        }
                    }
                }
            };
            // The extraction uses getVideoId while the guard above checks getId.
            asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, video.getVideoId());
            asyncTasks.add(asyncTask);
        }
    }

    private void playLoadedSong(int index) {
        ReportTracker.getInstance().sendEvent(EventCategory.YOUTUBE_PLAYER_OPERATING, EventAction.YOUTUBE_PLAYER_OPERATING_PLAY_SONG_COUNTER, EventResult.DONE);
        // Needs a stream URL already on the video; callers check this or rely on a URL set
        // earlier.
        YouTubeVideo song = playlist.get(index);
        playerView.playVideo(song);
        // Only these types move the result list highlight; on-demand and demo sessions leave it
        // alone.
        switch (playType) {
            case TYPE_NORMAL:
            case TYPE_DJ_RECOMMEND:
            case TYPE_REMOTE_DJ:
            case TYPE_FAVORITE_LIST:
                playerView.setResultListIndex(index);
                break;
        }
        // Update notification for current song
        startForegroundNotification(song.getTitle());
    }

    private void stopPlayback() {
        // Resets the presenter's playback; the next/previous buttons call it before switching
        // songs.
        playerView.resetPlayback();
    }

    private void playPreviousSong() {
        try {
            switch (playType) {
                case TYPE_REMOTE_DJ:
                    // Remote DJ stops at the first song instead of wrapping.
                    currentIndex = currentIndex != 0 ? currentIndex - 1 : 0;
                    break;
                default:
                    // Other types wrap around: index 0 in a 5-song list goes to 4, and an empty
                    // list gives 0, where playSongAtIndex then throws and the catch closes the
                    // player.
                    currentIndex = currentIndex != 0 ? currentIndex - 1 : playlist.size() - 1 >= 0 ? playlist.size() - 1 : 0;
                    break;
            }
            playSongAtIndex(currentIndex);
            playCounter++;

            // The remote client is told about each previous action, even if the index did not
            // change.
            if (remoteCallback != null) {
                Bundle responseData = RemoteRequestBundles.create("previous", true);
                remoteCallback.handleResponse(responseData);
            }

        } catch (Exception e) {
            shutdownPlayer(true);
        }
    }

    private void playNextSong() {
        try {
            switch (playType) {
                case TYPE_REMOTE_DJ:
                    // At the end of the queue, take the next pending related video
                    if (currentIndex == playlist.size() - 1) {
                        // At the last song in remote-DJ mode one pending related video is appended
                        // first, so the wrap-around below moves to it instead of index 0.
                        if (pendingRemoteVideos.size() > 0) {
                            playlist.add(pendingRemoteVideos.get(0));
                            pendingRemoteVideos.remove(0);
                        }
                    }
                    break;
            }
            // Example: size 5 and index 4 wrap to 0; after a remote-DJ append the size is 6, so
            // index 4 moves to 5.
            currentIndex = currentIndex < playlist.size() - 1 ? currentIndex + 1 : 0;
            playSongAtIndex(currentIndex);
            playCounter++;
            // The result list redraw is posted to the handler's main looper, since this method
            // also runs from extraction and media callbacks.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playerView.addResults(playlist);
                    playerView.setResultListIndex(currentIndex);
                }
            });

            if (remoteCallback != null) {
                Bundle responseData = RemoteRequestBundles.create("next", true);
                remoteCallback.handleResponse(responseData);
            }

        } catch (Exception e) {
            shutdownPlayer(true);
        }
    }

    private void pausePlayback() {
        // Pause happens only when the window is showing; the remote client learns whether a pause
        // actually took place.
        Boolean isPause = false;
        try {
            if (playerView.isShowing()) {
                // Recorded before pausing so resumePlayback knows whether playback was running.
                playingBeforePause = playerView.isPlaying();
                playerView.pausePlayback();
                isPause = true;
            }
        } catch (Exception e) {
        }
        if (remoteCallback != null) {
            Bundle responseData = RemoteRequestBundles.create(
                    "pause",
                    isPause
            );
            remoteCallback.handleResponse(responseData);
        }
    }

    private void resumePlayback() {
        Boolean isResume = false;
        try {
            // Resumes only if playback was running at the last pause, the window is showing, and
            // it is not playing now; the result goes to the remote client.
            if (playingBeforePause && playerView.isShowing() && !playerView.isPlaying()) {
                playerView.resumePlayback();
                isResume = true;
            }
        } catch (Exception e) {
        }
        if (remoteCallback != null) {
            Bundle responseData = RemoteRequestBundles.create(
                    "resume",
                    isResume
            );
            remoteCallback.handleResponse(responseData);
        }
    }

    private void shutdownPlayer(boolean stopPlayService) {
        // Tasks are cancelled before the view is removed so no extraction finishes into a detached
        // player; the service stops only when asked to.
        cancelAsyncTasks();
        removePlayerView(playerView);
        if (stopPlayService) {
            stopPlayerService();
        }
    }

    private void minimizeToBubble() {
        // Shrinks to the MINIMUM bubble at the top-left corner, like the share and YouTube
        // actions, but only when a playlist exists.
        if (playlist != null) {
            applyPlayerMode(PlayerMode.MINIMUM);
            playerView.applyPlayerSize(PlayerMode.MINIMUM, currentConfiguration);
            playerView.setPosition(0, 0);
            updatePlayerLayout(playerView);
        }
    }

    /**
     * Service API
     */

    public static boolean isPlaying() {
        try {
            // False when no presenter exists or the presenter call throws.
            return playerView != null && playerView.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isShowing() {
        try {
            return playerView != null && playerView.isShowing();
        } catch (Exception e) {
            return false;
        }
    }

    public static String getCurrentVideoId() {
        try {
            if (playerView != null) {
                // Returns the presenter's title string, or an empty string when there is no
                // presenter or the call throws.
                return playerView.getTitle();
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    public static YouTubeVideo getCurrentVideo() {

        YouTubeVideo videoInfo = null;

        // Returns null when the playlist is empty or currentIndex is past its end.
        if (playlist != null && currentIndex < playlist.size()) {
            videoInfo = playlist.get(currentIndex);
        }

        return videoInfo;
    }

    public static boolean revokeNotification() {
        try {
            // Sends the revoke action only while the window is showing; the return value reports
            // whether it was sent.
            if (isShowing()) {
                Context context = OneTalkApplication.getInstance();
                Intent intent = new Intent(context, FloatingPlayer.class);
                intent.setAction("action_floating_player_revoke_notification");
                context.startService(intent);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static void setRemoteCallback(CommandListener remoteCallback) {
        // Kept statically so onCreate can attach it to a presenter created later; an existing
        // presenter gets it right away.
        FloatingPlayer.remoteCallback = remoteCallback;

        if (playerView != null) {
            playerView.setRemoteListener(remoteCallback);
        }
    }

    /**
     * Methods
     */

    private static void cancelAsyncTasks() {
        // cancel(true) also interrupts a running task. The list is cleared so finished or
        // cancelled tasks are not kept.
        for (YouTubeExtractor task : asyncTasks) {
            if (!task.isCancelled()) {
                task.cancel(true);
            }
        }
        asyncTasks.clear();
    }


    private void addPlayerView(FloatingPlayerPresenter playerView) {
        try {
            // The audio-focus listener is registered only when the window is actually added; a
            // failed add skips it, since the exception is swallowed.
            windowManager.addView(playerView.getView(), playerView.getLayoutParams());
            AudioFocusManager.getInstance().registerListener(screenOffListener);
        } catch (Exception e) {
        }
    }

    private void removePlayerView(FloatingPlayerPresenter playerView) {
        try {
            // The listener is removed first so a focus loss during teardown does not post work for
            // a detached view.
            AudioFocusManager.getInstance().removeListener(screenOffListener);
            windowManager.removeView(playerView.getView());
        } catch (Exception e) {
        }
    }

    private static void updatePlayerLayout(FloatingPlayerPresenter playerView) {
        try {
            // Failures such as updating a view that is not attached are swallowed so drags and
            // size changes cannot crash the service.
            windowManager.updateViewLayout(playerView.getView(), playerView.getLayoutParams());
        } catch (Exception e) {
        }
    }

    public static void updateWindowFlags() {
        try {
            // Posted to the main looper so any thread can call it; the presenter state is read
            // when the runnable runs, not at the call.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    int systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                    final boolean lock = playerView.isLocked();
                    final boolean keyguard = KeyguardUtils.isDeviceLocked();
                    int windowFlags;

                    // With the more view open or the player locked, FLAG_NOT_FOCUSABLE is dropped
                    // so the window can take input, and FLAG_NOT_TOUCH_MODAL lets touches outside
                    // it reach windows below.
                    if (playerView.isMoreViewShown() || lock) {
                        windowFlags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                    } else {
                        windowFlags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    }

                    // While the device is locked, the window is shown over the keyguard, asks to
                    // dismiss it, and goes fullscreen.
                    if (keyguard) {
                        windowFlags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    }

                    // Lock mode hides the status and navigation bars in sticky immersive mode,
                    // with translucent bars and a fullscreen layout.
                    if (lock) {
                        windowFlags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        systemUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    }

                    // The flags are written to a copy of the presenter's params, which is then set
                    // back on the presenter, so the shared params object from onCreate is not
                    // changed in place.
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    layoutParams.copyFrom(playerView.getLayoutParams());
                    layoutParams.flags = windowFlags;

                    if (playerView.getView().getWindowToken() != null) {//the view may have been removed, so check its window token is alive
                        playerView.setLayoutParams(layoutParams);
                        playerView.getView().setSystemUiVisibility(systemUiFlags);
                        playerView.getView().requestLayout();
                        windowManager.updateViewLayout(playerView.getView(), playerView.getLayoutParams());
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    public static void startPlayer(Context context, ArrayList<YouTubeVideo> videoList) {
        // Plain starts use TYPE_NORMAL and play immediately.
        startPlayerWithType(context, YouTubeHelper.VideoType.TYPE_NORMAL, videoList);
    }

    public static void startPlayerWithType(Context context, YouTubeHelper.VideoType type, ArrayList<YouTubeVideo> videoList) {
        startPlayerWithOptions(context, type, videoList, true);
    }

    public static void startPlayerWithOptions(Context context, YouTubeHelper.VideoType type, ArrayList<YouTubeVideo> videoList, boolean playImmediately) {

        // When the overlay permission is needed and missing, the permission screen opens instead,
        // and the videos are not kept for later.
        if (FeatureFlags.isOverlayPermissionRequired() && !PermissionHelper.canDrawOverlay()) {
            Intent newIntent = new Intent(OneTalkApplication.getInstance(), PermissionOverlayActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            OneTalkApplication.getInstance().startActivity(newIntent);
        } else {
            BroadcastSender.sendAction(context, "action_floating_player_opened");
            Intent intent = new Intent(context, FloatingPlayer.class);

            // Explicit remote-DJ starts pass playImmediately on. Other types are redirected into
            // the DJ queue while RemoteDJService is running, and those always play immediately.
            if (YouTubeHelper.VideoType.TYPE_REMOTE_DJ == type) {
                intent.setAction("action_floating_player_start_type_remote_dj");
                intent.putExtra("play_immediately", playImmediately);
                intent.putExtra("video_play_type", YouTubeHelper.VideoType.TYPE_REMOTE_DJ);
            } else if (RemoteDJService.isRunning()) {

                intent.setAction("action_floating_player_start_type_remote_dj");
                intent.putExtra("play_immediately", true);
                intent.putExtra("video_play_type", YouTubeHelper.VideoType.TYPE_REMOTE_DJ);

                // Only the first video is handed over to the remote DJ queue
                switch (type) {
                    case TYPE_ON_DEMAND:
                    case TYPE_ON_DEMAND_AUTO_PLAY:
                    case TYPE_LAUNCH_FROM_YOUTUBE:
                    case TYPE_NORMAL:
                        ArrayList<YouTubeVideo> firstVideoOnly = new ArrayList<>();
                        // Fall-through into the break: these types hand only the first video to
                        // the DJ queue, while list types keep the whole list. An empty list throws
                        // here.
                        firstVideoOnly.add(videoList.get(0));
                        videoList = firstVideoOnly;
                    case TYPE_DJ_RECOMMEND:
                    case TYPE_DEMO:
                    case TYPE_FAVORITE_LIST:
                    case TYPE_REMOTE_DJ:
                    default:
                        break;
                }

            } else {
                intent.setAction("action_floating_player_start");
                intent.putExtra("video_play_type", type);
            }
            // The list goes into the intent for both actions; onStartCommand reads it from the
            // "list" extra.
            intent.putParcelableArrayListExtra("list", videoList);
            context.startService(intent);
        }
    }

    public static void pausePlayer() {
        // Control helpers send an intent only while the window is showing, so calls made with no
        // visible player do nothing.
        if (playerView != null && playerView.isShowing()) {
            Context context = OneTalkApplication.getInstance();
            Intent intent = new Intent(context, FloatingPlayer.class);
            intent.setAction("action_floating_player_pause");
            context.startService(intent);
        }
    }

    public static void resumePlayer() {
        if (playerView != null && playerView.isShowing()) {
            Context context = OneTalkApplication.getInstance();
            Intent intent = new Intent(context, FloatingPlayer.class);
            intent.setAction("action_floating_player_resume");
            context.startService(intent);
        }
    }

    public static void minimizePlayer() {
        if (playerView != null && playerView.isShowing()) {
            Context context = OneTalkApplication.getInstance();
            Intent intent = new Intent(context, FloatingPlayer.class);
            intent.setAction("action_floating_player_minimize");
            context.startService(intent);
        }
    }

    public static void skipToNext() {
        if (playerView != null && playerView.isShowing()) {
            Context context = OneTalkApplication.getInstance();
            Intent intent = new Intent(context, FloatingPlayer.class);
            intent.setAction("action_floating_player_next");
            context.startService(intent);
        }
    }

    /**
     * Closes the window and stops the service, as the player's close button does.
     */
    public static void close() {
        if (playerView != null && playerView.isShowing()) {
            Context context = OneTalkApplication.getInstance();
            Intent intent = new Intent(context, FloatingPlayer.class);
            intent.setAction("action_floating_player_close");
            context.startService(intent);
        }
    }

    public static void skipToPrevious() {
        if (playerView != null && playerView.isShowing()) {
            Context context = OneTalkApplication.getInstance();
            Intent intent = new Intent(context, FloatingPlayer.class);
            intent.setAction("action_floating_player_previous");
            context.startService(intent);
        }
    }

    private void startForegroundNotification(String message) {
        // The foreground notification is posted only when RemoteDJService.startIfRunning returns
        // false.
        if (!RemoteDJService.startIfRunning()) {
            startForeground(100, NotificationHelper.buildFloatingPlayerNotification(message));
        }
    }

    private void stopPlayerService() {
        // The closed broadcast goes out first; then the notification is removed with the
        // foreground state, the service stops, and RemoteDJService.startIfRunning is called.
        BroadcastSender.sendAction(getApplicationContext(), "action_floating_player_closed");
        stopForeground(true);
        stopSelf();
        RemoteDJService.startIfRunning();
    }

    /**
     * Utils
     */

    public static void updateCurrentVideoState(boolean isFavoriteNow, String objectId) {
        try {
            // Refreshes the favorite icon only when objectId matches the current video's id. A
            // null presenter or an index outside the playlist throws, and the exception is
            // swallowed.
            if (playerView.isShowing() && playlist.get(currentIndex).getId().equals(objectId)) {
                playerView.setFavorite(isFavoriteNow);
            }
        } catch (Exception ignored) {
        }
    }

    private void showToast(String message) {
        // The toast is posted to the main looper, since callers include database callbacks.
        postToMainThread(new Runnable() {

            @Override
            public void run() {
                try {
                    Toast.makeText(OneTalkApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) {
                }
            }
        });
    }

    private void postToMainThread(Runnable task) {
        try {
            handler.post(task);
        } catch (Exception ignored) {
        }
    }

    public static int getStatusBarHeight() {
        int result = 0;
        // Looks up the framework's status_bar_height dimension; if it is not found, 0 is returned
        // and the drag limits use the full height.
        int resourceId = OneTalkApplication.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = OneTalkApplication.getInstance().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int getCurrentScreenWidth() {
        // Falls back to the short side when the orientation is neither portrait nor landscape, or
        // when currentConfiguration is still null and the switch throws.
        int width = screenShortSide;
        try {
            switch (currentConfiguration.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    width = screenShortSide;
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    width = screenLongSide;
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return width;
    }

    public static int getCurrentScreenHeight() {
        // Mirror of getCurrentScreenWidth: the long side unless the configuration says landscape.
        int height = screenLongSide;
        try {
            switch (currentConfiguration.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    height = screenLongSide;
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    height = screenShortSide;
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return height;
    }

    public static int getScreenShortSide() {
        return screenShortSide;
    }

    public static int getDefaultPlayerSize() {
        // Locked gives 0; otherwise 125dp while RemoteDJService runs and 65dp if not. This reads
        // playerView without a null check, so it requires onCreate to have run.
        return playerView.isLocked() ? 0 : RemoteDJService.isRunning() ? remoteDjPlayerSize : defaultPlayerSize;
    }

    public static PlayerMode getCurrentPlayerMode() {
        // A null presenter counts as unlocked and yields MEDIUM.
        return playerView != null && playerView.isLocked() ? PlayerMode.DJ_LOCK : PlayerMode.MEDIUM;
    }

    public static int getPlayerSideMargin() {
        int result;
        // 40dp in landscape and 92dp in any other orientation; currentConfiguration must already
        // be set by onCreate.
        switch (currentConfiguration.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                result = OneTalkApplication.dpToPx(40);
                break;

            case Configuration.ORIENTATION_PORTRAIT:
            case Configuration.ORIENTATION_UNDEFINED:
            default:
                result = OneTalkApplication.dpToPx(92);
                break;
        }
        return result;
    }
}
