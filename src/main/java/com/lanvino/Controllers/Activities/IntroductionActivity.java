/*
 * Shows the introduction screen, which has a start button that continues to sign-in once
 * permissions allow and an inline player for an intro clip. The first play resolves a stream URL
 * with `YouTubeExtractor` and caches it in a static field, so later plays in the same process skip
 * extraction. The activity listens to the `FensterVideoView` for completion, errors, seeks and
 * timed text. Those callbacks drive a caption `TextView` fed from a caption file extracted from
 * assets. A `FloatingPlayerController`, with most of its buttons hidden, toggles on container taps
 * and can close the clip or open the redirect screen.
 */
package com.lanvino.Controllers.Activities;

import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YtFile;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.Controllers.Activities.Dialog.RedirectToYoutubeActivity;
import com.lanvino.Controllers.Activities.base.BaseActivity;
import com.lanvino.R;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.IntentHelper;
import com.lanvino.Utils.PermissionHelper;
import com.lanvino.Utils.PermissionUtils;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.Youtube.YouTubeHelper;
import com.lanvino.Utils.file.FileUtils;
import com.lanvino.Views.FloatingPlayerController;
import com.lanvino.Views.YoutubePlayerView.FensterVideoView;
import com.lanvino.Views.gesture.TouchGestureListener;

public class IntroductionActivity extends BaseActivity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnTimedTextListener
{
    private FensterVideoView videoView;
    private TextView captionView;
    private View startButton;
    private View playVideoButton;
    private View playerContainer;
    private FloatingPlayerController playerController;
    /**
     * Static, so the resolved URL outlives this activity instance. An empty value makes the next
     * play run extraction.
     */
    private static String cachedVideoId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_introduction);
        super.onCreate(savedInstanceState);
        //request missing sub permissions
        if (PermissionUtils.isOverlayPermitted() &&
                !PermissionUtils.hasAllPermissions(this, PermissionUtils.AppPermission.GET_ACCOUNTS, PermissionUtils.AppPermission.RECORD_AUDIO,
                        PermissionUtils.AppPermission.READ_EXTERNAL_STORAGE, PermissionUtils.AppPermission.WRITE_EXTERNAL_STORAGE))
        {
            // Requested only when overlay permission is already granted and at least one of the
            // four listed permissions is missing.
            PermissionUtils.requestMissingPermissions(this, PermissionUtils.AppPermission.GET_ACCOUNTS, PermissionUtils.AppPermission.RECORD_AUDIO,
                    PermissionUtils.AppPermission.READ_EXTERNAL_STORAGE, PermissionUtils.AppPermission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    protected Messenger createReplyMessenger()
    {
        // This screen handles no service replies, so no messenger is created.
        return null;
    }

    @Override
    protected String createClientId()
    {
        return "IntroductionActivity";
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void initViews()
    {
        startButton = findView(R.id.activity_introduction_btn_start);
        playerContainer = findView(R.id.youtube_player_view);
        playVideoButton = findView(R.id.activity_introduction_btn_play_video);
        videoView = (FensterVideoView) findView(R.id.player_texture); captionView = (TextView) findView(R.id.player_caption);
        playerController = (FloatingPlayerController) findView(R.id.player_controller);
        attachPlayerListeners();
        setupVideoLayout();
        hideControllerButtons();
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportTracker.getInstance().sendEvent(AnalyticsEvents.EventCategory.NEW_REGISTER, AnalyticsEvents.EventAction.NEW_REGISTER_START, AnalyticsEvents.EventResult.DONE);
                // Navigation happens only when `requestPermissionsOrNavigate` returns true.
                // Otherwise the tap ends after the analytics event.
                if (PermissionHelper.requestPermissionsOrNavigate(IntroductionActivity.this, true))
                {
                    navigateTo(SignInUpActivity.class, true);
                }
            }
        });
        // Taps on the container show or hide the controller.
        playerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerController.isShowing())
                {
                    playerController.hide();
                }
                else
                {
                    playerController.showBriefly();
                }
            }
        });
        // Touches on the video surface go through the gesture listener below, which forwards
        // screen coordinates to the controller.
        videoView.setOnTouchListener(gestureListener);
        playVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportTracker.getInstance().sendEvent(AnalyticsEvents.EventCategory.NEW_REGISTER, AnalyticsEvents.EventAction.NEW_REGISTER_PLAY_INTRO_VIDEO, AnalyticsEvents.EventResult.DONE);
                // The container is shown before the URL is known, so during extraction the player
                // area is visible but empty.
                playerContainer.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(cachedVideoId))
                {
                    fetchVideoId();
                }
                else
                {
                    startPlayback(true);
                }
            }
        });
    }

    private void attachPlayerListeners()
    {
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnTimeTextListener(this);
        videoView.setOnSeekCompleteListener(this);
        playerController.setControllerListener(controllerListener);
        // The controller and the video view are wired both ways: the controller drives the player,
        // and the player reports its play state back to the controller.
        playerController.setMediaPlayer(videoView);
        videoView.setMediaController(playerController);
        videoView.setOnPlayStateListener(playerController);
    }

    private void setupVideoLayout()
    {
        int width = FeatureFlags.getScreenWidth(this);
        ViewGroup.LayoutParams layoutParams = playerContainer.getLayoutParams();
        // The height is 0.564 of the screen width. For a screen 1080 pixels wide that gives
        // 609.12, which the cast truncates to 609.
        layoutParams.height = (int) (width * 0.564);
        playerContainer.setLayoutParams(layoutParams);
        playerContainer.requestLayout();
        //reinit video view
        try
        {
            // Passing an empty source resets the video view, and any exception it throws is
            // ignored.
            videoView.setVideo("");
        }
        catch (Exception ignored){}
    }

    private void hideControllerButtons()
    {
        playerController.setBtnPrevNextVisibility(View.GONE);
        playerController.setBtnRepeatVisibility(View.GONE);
        playerController.setBtnFavoriteVisibility(View.GONE);
        playerController.setBtnShareVisibility(View.GONE);
        playerController.setBtnShareIconNewVisibility(View.GONE);
        playerController.setBtnScaleDownVisibility(View.GONE);
        playerController.setBtnScaleUpVisibility(View.GONE);
    }

    private void fetchVideoId()
    {
        // The extractor runs as an `AsyncTask`, and `SERIAL_EXECUTOR` makes repeated taps queue
        // one after another instead of running concurrently.
        new YouTubeExtractor(this) {
            @Override
            protected void onExtractionComplete(SparseArray<YtFile> metaSparseArray, VideoMeta meta) {
                // A null result ends the flow without feedback, leaving the container visible with
                // nothing playing.
                if (metaSparseArray != null)
                {
                    // take the first available entry in the preferred order
                    for (int tag : YouTubeHelper.KEY_ORDER)
                    {
                        // `YouTubeHelper.KEY_ORDER` sets the preference: the first tag with a
                        // non-null URL wins and later tags are skipped. If no tag has one,
                        // `cachedVideoId` stays empty and `startPlayback` does nothing.
                        if (metaSparseArray.get(tag) != null)
                        {
                            String videoId = metaSparseArray.get(tag).getUrl();
                            if (videoId != null)
                            {
                                cachedVideoId = videoId;
                                break;
                            }
                        }
                    }
                    //play
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Playback is posted with `runOnUiThread` because it touches views.
                            startPlayback(true);
                        }
                    });
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, "CoSjIopig3g");
    }
    
    /**
     * Does nothing without a cached id; any exception is logged and the player is hidden.
     */
    private void startPlayback(boolean loadCaption)
    {
        if (!TextUtils.isEmpty(cachedVideoId))
        {
            try
            {
                captionView.setVisibility(View.GONE);
                // Captions come from an asset file extracted to storage. The error retry passes
                // false to skip this step.
                String captionPath = loadCaption ? FileUtils.extractAsset(this, getString(R.string.introduction_video_caption_file)) : null;
                // The cached URL is the source, and the caption path is null when captions are
                // off.
                videoView.setVideo(cachedVideoId, captionPath);
                videoView.start();
            }
            catch (Exception ex)
            {
                // On failure the whole player is hidden, so the screen is not left with an empty
                // frame.
                Log.e("IntroductionActivity", "Failed to start intro video", ex);
                playerContainer.setVisibility(View.GONE);
            }
        }
    }

    //MediaPlayer Listener
    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        //reset caption
        captionView.setVisibility(View.GONE);
    }

    @Override
    public void onTimedText(MediaPlayer mp, TimedText text)
    {
        // A null `TimedText` or blank text hides the caption, so a gap between cues clears the
        // last line shown.
        String t = text != null ? text.getText() : null;
        if (!TextUtils.isEmpty(t)) {
            captionView.setText(t.trim());
            if (captionView.getVisibility() == View.GONE) {
                captionView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            captionView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // After a reset, the next play goes through `startPlayback`, which sets the source again.
        videoView.reset();
        playerContainer.setVisibility(View.GONE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Only a server-died error triggers a retry, and the retry drops captions. Returning true
        // marks the error as handled, so `MediaPlayer` does not also call `onCompletion`.
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            // retry without captions
            startPlayback(false);
        }
        captionView.setVisibility(View.GONE);
        return true;
    }

    //PlayerController listener
    private FloatingPlayerController.ControllerListener controllerListener = new FloatingPlayerController.ControllerListener()
    {
        @Override
        public void onPrevious() {

        }

        @Override
        public void onNext() {

        }

        @Override
        public void onScaleUp() {

        }

        @Override
        public void onScaleDown() {

        }

        @Override
        public void onClose() {
            // Closing stops playback the same way completion does.
            videoView.reset();
            playerContainer.setVisibility(View.GONE);
        }

        @Override
        public void onRepeatChanged(boolean repeatSongEnable) {

        }

        @Override
        public void onShare()
        {

        }

        @Override
        public void onFavorite()
        {

        }

        @Override
        public void onYoutube()
        {
            // Any exception from building or starting the intent is swallowed, so on failure the
            // button does nothing.
            try
            {
                Intent intent = new Intent(IntroductionActivity.this, RedirectToYoutubeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The redirect screen receives the same fixed string that `fetchVideoId` passes to
                // the extractor.
                intent.putExtra("youtube_videos_id", "CoSjIopig3g");
                IntentHelper.startIntentSafely(intent);
            }
            catch (Exception ex){}
        }

        @Override
        public void onExpand() {

        }

        @Override
        public void onDismiss() {

        }
    };

    /**
     * Wraps touches on the video view. Only the click callback does anything; the others are
     * empty.
     */
    private TouchGestureListener gestureListener = new TouchGestureListener(100, new TouchGestureListener.TouchGestureCallback() {
        @Override
        public void onDown(View v, MotionEvent event) {

        }

        @Override
        public void onLongPress(View v, MotionEvent event) {

        }

        @Override
        public void onClick(View v, MotionEvent event) {
            if (playerController != null) {
                // Raw coordinates are screen-based, so the tap does not depend on where the
                // touched view sits.
                playerController.onTouchAt(event.getRawX(), event.getRawY());
            }
        }

        @Override
        public void onCancel(View v, MotionEvent event) {

        }

        @Override
        public void onRelease(View v, MotionEvent event, long clickDuration) {

        }

        @Override
        public void onMove(View v, MotionEvent event, long clickDuration) {

        }
    });
}
