/*
 * Overlay of playback controls for the floating player, showing one of three button layouts per
 * PlayerMode plus a seek bar and time labels. Taps reach onTouchAt from the VideoTouchRoot and are
 * matched against the visible buttons in screen coordinates. A match either toggles the
 * PlayerControl or goes to the ControllerListener after a shared press animation. A Handler runs
 * two messages: SHOW_PROGRESS refreshes progress about once per second while playing, and FADE_OUT
 * hides the overlay but waits while playback is paused. Child views exist only after
 * onFinishInflate, and playback actions need setMediaPlayer first.
 */
package com.lanvino.Views;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.R;
import com.lanvino.Utils.AnimationHelper;
import com.lanvino.Utils.Youtube.YouTubeHelper;
import com.lanvino.Views.YoutubePlayerView.VideoTouchRoot;
import com.lanvino.Views.YoutubePlayerView.interfaces.PlayerControl;
import com.lanvino.Views.YoutubePlayerView.interfaces.PlayerStateListener;
import com.lanvino.Views.YoutubePlayerView.interfaces.VisibilityListener;

import java.util.Formatter;
import java.util.Locale;

public class FloatingPlayerController extends FrameLayout implements VideoTouchRoot.TouchReceiver, PlayerStateListener {

    /**
     * Null until setMediaPlayer. togglePlayback, updatePlayIcon, updateProgress and the pause
     * button return early or skip while it is null.
     */
    private PlayerControl mediaPlayer;
    private VisibilityListener visibilityListener;
    /**
     * Current player mode. It chooses which center area is shown, which buttons onTouchAt
     * hit-tests and which pause button gets focus.
     */
    private FloatingPlayer.PlayerMode scaleType;

    /**
     * visible mirrors whether the overlay is shown, so repeated show or hide calls do not redo
     * focus and progress setup. seeking is true while the user drags the seek bar and makes
     * updateProgress skip.
     */
    private boolean visible;
    private boolean seeking;
    private boolean loading;
    private boolean autoHideEnabled = true;

    private int lastSecond = -1;
    /**
     * timeBuilder is the buffer that formatter appends into. formatTime empties it before each
     * use, so the two form one reusable pair created in setupInitialState.
     */
    private StringBuilder timeBuilder;
    private Formatter formatter;

    private VideoTouchRoot touchRoot;

    // Top area - Iconfont
    private View topArea;
    private FontIcon repeatBtn;
    private FontIcon shareBtn;
    private View shareIconNewView;
    private FontIcon favoriteBtn;
    private FontIcon scaleDownBtn;
    private FontIcon scaleUpBtn;
    private FontIcon closeBtn;

    // Center area 1 - Iconfont
    private View centerArea1;
    private FontIcon previousBtn;
    private FontIcon pauseBtn;
    private FontIcon nextBtn;
    private View youtubeIconView;

    // Center area 2 - Iconfont
    private View centerArea2;
    private FontIcon centerScaleUpBtn;
    private FontIcon centerPauseBtn;
    private FontIcon centerCloseBtn;

    // Center area 3 - Iconfont
    private View centerArea3;
    private FontIcon center3PreviousBtn;
    private FontIcon center3PauseBtn;
    private FontIcon center3NextBtn;

    private View loadingView;

    // Bottom area
    private View bottomArea;
    private TextView currentTimeText;
    private android.widget.SeekBar seekBar;
    private TextView totalTimeText;
    /**
     * Optional. Each call through it is null-checked, so a missing listener just drops those
     * notifications.
     */
    private ControllerListener controllerListener;
    /**
     * Static, so every controller instance shares one 100 ms press animation that shrinks to 80%
     * around the view's center. The first constructor call outside edit mode creates it.
     */
    private static ScaleAnimation scaleAnimation;

    /**
     * While the user drags, progress ticks stop and auto-hide is pushed far out. Releasing the
     * thumb restores both.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // A one-hour timeout keeps the overlay up during the drag. show removes the pending
            // FADE_OUT this replaces.
            show(3600000);
            seeking = true;
            handler.removeMessages(SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Only user drags should seek. The programmatic setProgress in updateProgress also
            // fires this callback and must not seek back.
            if (!fromuser) return;

            // Progress is per-mille of the duration, since the max is 1000. Multiplying as long
            // avoids int overflow: a 3,600,000 ms video at progress 1000 gives 3.6e9 before the
            // division. Example: duration 200,000 ms at progress 250 gives 50,000 ms, shown as
            // 00:50.
            long newPosition = (long) mediaPlayer.getDuration() * progress / 1000L;
            mediaPlayer.seekTo((int) newPosition);
            if (currentTimeText != null) {
                currentTimeText.setText(formatTime((int) newPosition));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            seeking = false;
            // seeking is cleared first, because updateProgress returns without refreshing while it
            // is true.
            updateProgress();
            updatePlayIcon();
            show(5000);
            // Restarts the once-per-second ticks that were removed when the drag began.
            handler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };

    public FloatingPlayerController(Context context) {
        this(context, null);
    }

    public FloatingPlayerController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Edit mode skips the FloatingPlayer and animation setup, so layout previews do not touch
     * player state.
     */
    public FloatingPlayerController(Context context, AttributeSet attrs,int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if(!isInEditMode()){
            // The mode is read once here. Later changes arrive through setScaleType.
            scaleType = FloatingPlayer.getCurrentPlayerMode();

            if(scaleAnimation == null) {
                scaleAnimation = new ScaleAnimation(1f, 0.8f, 1f, 0.8f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(100);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            // Order matters, because listeners and initial state use the views that inflateViews
            // looks up.
            inflateViews();
            bindListeners();
            setupInitialState();
        }
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Trackball motion only reveals the overlay for 5 seconds and is never consumed.
        show(5000);
        return false;
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(FloatingPlayerController.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(FloatingPlayerController.class.getName());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // True only for the first ACTION_DOWN of a press, so held keys and key-up events do not
        // repeat actions. The media, back and menu branches still return true for those events,
        // which consumes them.
        final boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;

        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE) {

            if (uniqueDown && mediaPlayer != null) {
                togglePlayback();
                show(5000);
            }
            return true;
        }

        // Unlike the toggle branch, MEDIA_PLAY and MEDIA_PAUSE/STOP act only when the state would
        // change. Pressing play while already playing is consumed but does nothing, not even
        // showing the overlay.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (uniqueDown && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                updatePlayIcon();
                show(5000);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (uniqueDown && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                updatePlayIcon();
                show(5000);
            }
            return true;
        }

        // Volume and camera keys pass through without revealing the overlay.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
                || keyCode == KeyEvent.KEYCODE_CAMERA) {
            return super.dispatchKeyEvent(event);
        }
        // Back and menu hide the overlay on the first down and are consumed, so they never reach
        // normal dispatch.
        if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_MENU) {
            if (uniqueDown) {
                hide();
            }
            return true;
        }

        // Any other key reveals the overlay for 5 seconds and continues normal dispatch.
        show(5000);
        return super.dispatchKeyEvent(event);
    }

    public void setControllerListener(ControllerListener listener) {
        this.controllerListener = listener;
    }

    private void inflateViews() {
        // Inflates into this FrameLayout itself, and each field below is looked up from that
        // layout. The casts require the layout to declare FontIcon, TextView and SeekBar views at
        // those ids.
        LayoutInflater.from(getContext()).inflate(R.layout.floating_player_controller, this);

        topArea = findViewById(R.id.controller_top_area);
        repeatBtn = (FontIcon) findViewById(R.id.controller_top_btn_repeat);
        shareBtn = (FontIcon) findViewById(R.id.controller_top_btn_share);
        shareIconNewView = findViewById(R.id.controller_top_btn_share_icon_new);
        favoriteBtn = (FontIcon) findViewById(R.id.controller_top_btn_favorite);
        scaleDownBtn = (FontIcon) findViewById(R.id.controller_top_btn_scale_down);
        scaleUpBtn = (FontIcon) findViewById(R.id.controller_top_btn_scale_up);
        closeBtn = (FontIcon) findViewById(R.id.controller_top_btn_close);

        centerArea1 = findViewById(R.id.controller_center_area_1);
        previousBtn = (FontIcon) findViewById(R.id.controller_center_1_btn_previous);
        pauseBtn = (FontIcon) findViewById(R.id.controller_center_1_btn_pause);
        nextBtn = (FontIcon) findViewById(R.id.controller_center_1_btn_next);
        youtubeIconView = findViewById(R.id.controller_center_btn_youtube_icon);

        centerArea3 = findViewById(R.id.controller_center_area_3);
        center3PreviousBtn = (FontIcon) findViewById(R.id.controller_center_3_btn_previous);
        center3PauseBtn = (FontIcon) findViewById(R.id.controller_center_3_btn_pause);
        center3NextBtn = (FontIcon) findViewById(R.id.controller_center_3_btn_next);

        centerArea2 = findViewById(R.id.controller_center_area_2);
        centerScaleUpBtn = (FontIcon) findViewById(R.id.controller_center_2_btn_scale_up);
        centerPauseBtn = (FontIcon) findViewById(R.id.controller_center_2_btn_pause);
        centerCloseBtn = (FontIcon) findViewById(R.id.controller_center_2_btn_close);

        loadingView = findViewById(R.id.controller_center_progress_loading);

        bottomArea = findViewById(R.id.controller_bottom_area);
        currentTimeText = (TextView) findViewById(R.id.controller_bottom_tv_time_current);
        seekBar = (android.widget.SeekBar) findViewById(R.id.controller_bottom_seek_bar);
        totalTimeText = (TextView) findViewById(R.id.controller_bottom_tv_time_total);
    }

    private void bindListeners() {
        seekBar.setOnSeekBarChangeListener(seekListener);

        // The touch root comes from the inflated layout. This controller registers as its
        // TouchReceiver, and onTouchAt handles the taps.
        touchRoot = (VideoTouchRoot) findViewById(R.id.controller_touch_root);
        touchRoot.setOnTouchReceiver(this);
    }

    private void setupInitialState() {
        // Restore repeat state
        boolean isRepeat = YouTubeHelper.getVideoRepository().equals(YouTubeHelper.RepeatMode.Single);
        repeatBtn.setTextColor(getResources().getColor(isRepeat ? R.color.gela_green_highlight : android.R.color.white));

        // All center areas and the bottom area start hidden. applyScaleLayout later picks which
        // become visible for the current mode.
        centerArea1.setVisibility(INVISIBLE);
        centerArea2.setVisibility(INVISIBLE);
        centerArea3.setVisibility(INVISIBLE);

        timeBuilder = new StringBuilder();
        formatter = new Formatter(timeBuilder, Locale.getDefault());
        // A max of 1000 makes progress per-mille of the duration, which gives finer steps than a
        // percentage.
        seekBar.setMax(1000);

        bottomArea.setVisibility(GONE);
    }

    /**
     * touchX and touchY are compared with getLocationOnScreen bounds, so they must be screen
     * coordinates. A tap while hidden only reveals the overlay. A tap while shown that misses
     * every visible button of the current mode hides it.
     */
    public void onTouchAt(float touchX, float touchY) {
        if(!visible) {
            showBriefly();
            return;
        }

        // Each mode hit-tests only the buttons of its own area. FULLSCREEN, MEDIUM and any other
        // mode fall to default, which tests the top area and center area 1.
        switch (scaleType){
            case MINIMUM:
                View minButton = findTouchedView(new View[]{
                        centerScaleUpBtn, centerPauseBtn, centerCloseBtn
                }, touchX, touchY);
                if(minButton != null) {
                    if (minButton == centerScaleUpBtn) {
                        onScaleUpClick(minButton);
                    } else if (minButton == centerPauseBtn) {
                        onPauseClick(minButton);
                    } else if (minButton == centerCloseBtn) {
                        onCloseClick(minButton);
                    }
                } else {
                    hide();
                }
                break;
            case DJ_LOCK:
                View djLockbutton = findTouchedView(new View[]{
                        center3PreviousBtn, center3PauseBtn, center3NextBtn
                }, touchX, touchY);
                if(djLockbutton != null) {
                    if (djLockbutton == center3PreviousBtn) {
                        onPreviousClick(djLockbutton);
                    } else if (djLockbutton == center3PauseBtn) {
                        onPauseClick(djLockbutton);
                    } else if (djLockbutton == center3NextBtn) {
                        onNextClick(djLockbutton);
                    }
                } else {
                    hide();
                }
                break;
            default:
                View button = findTouchedView(new View[]{
                        repeatBtn, shareBtn, favoriteBtn, scaleDownBtn, scaleUpBtn,
                        closeBtn, previousBtn, pauseBtn, nextBtn, youtubeIconView
                }, touchX, touchY);
                if(button != null) {
                    if (button == repeatBtn) toggleRepeat(button);
                    else if (button == shareBtn) onShareClick(button);
                    else if (button == favoriteBtn) onFavoriteClick(button);
                    else if (button == scaleDownBtn) onScaleDownClick(button);
                    else if (button == scaleUpBtn) onScaleUpClick(button);
                    else if (button == closeBtn) onCloseClick(button);
                    else if (button == previousBtn) onPreviousClick(button);
                    else if (button == pauseBtn) onPauseClick(button);
                    else if (button == nextBtn) onNextClick(button);
                    else if (button == youtubeIconView) onYoutubeClick();
                } else {
                    hide();
                }
                break;
        }
    }

    /**
     * Returns the first VISIBLE view, in array order, whose on-screen rectangle contains the
     * point, or null. Hidden views are skipped even when their bounds match. Example: a 40x40 view
     * at screen (100, 200) contains (120, 230) but not (141, 230). Any exception during the scan
     * also yields null, which callers treat as a miss and hide.
     */
    private View findTouchedView(View[] viewArray, float touchX, float touchY) {
        try {
            for (View targetView : viewArray) {
                if (targetView.getVisibility() == VISIBLE) {
                    int[] location = new int[2];
                    targetView.getLocationOnScreen(location);
                    RectF rect = new RectF(location[0], location[1], location[0] + targetView.getWidth(), location[1] + targetView.getHeight());
                    if (rect.contains(touchX, touchY)) return targetView;
                }
            }
        } catch (Exception e){
        }
        return null;
    }

    private void toggleRepeat(final View view) {
        // The state change runs in the callback handed to AnimationHelper together with the shared
        // press animation. Every animated button handler below follows this pattern.
        AnimationHelper.getInstance().animateWithCallback(view, scaleAnimation, new AnimationHelper.ViewCallback() {
            @Override
            public void accept(View value) {
                // repeatOn is the new state: any mode other than Single switches to Single, and
                // Single switches to List. The toggle therefore only moves between these two
                // modes.
                boolean repeatOn = !YouTubeHelper.getVideoRepository().equals(YouTubeHelper.RepeatMode.Single);
                ((FontIcon) value).setTextColor(getResources().getColor(repeatOn ? R.color.gela_green_highlight : android.R.color.white));
                YouTubeHelper.setVideoRepository(repeatOn ? YouTubeHelper.RepeatMode.Single : YouTubeHelper.RepeatMode.List);
                if (controllerListener != null) {
                    controllerListener.onRepeatChanged(repeatOn);
                }
            }
        });
    }

    private void onShareClick(View v) {
        AnimationHelper.getInstance().animateWithCallback(v, scaleAnimation, new AnimationHelper.ViewCallback() {
            @Override
            public void accept(View view) {
                // The first share tap sets the player-enabled flag and hides the new-badge view.
                // The listener is notified on every tap.
                if (!YouTubeHelper.isPlayerEnabled()) {
                    YouTubeHelper.setPlayerEnabled(true);
                    shareIconNewView.setVisibility(GONE);
                }
                if (controllerListener != null) {
                    controllerListener.onShare();
                }
            }
        });
    }

    private void onFavoriteClick(View view) {
        AnimationHelper.getInstance().animateWithCallback(view, scaleAnimation, new AnimationHelper.ViewCallback() {
            @Override
            public void accept(View view) {
                if (controllerListener != null) {
                    controllerListener.onFavorite();
                }
            }
        });
    }

    private void onPreviousClick(View view) {
        AnimationHelper.getInstance().animateWithCallback(view, scaleAnimation, new AnimationHelper.ViewCallback() {
            @Override
            public void accept(View view) {
                if (controllerListener != null) controllerListener.onPrevious();
            }
        });
    }

    /**
     * Toggles playback directly on the PlayerControl rather than through the listener, then
     * restarts the 5-second auto-hide.
     */
    private void onPauseClick(View view) {
        AnimationHelper.getInstance().animateWithCallback(view, scaleAnimation, new AnimationHelper.ViewCallback() {
            @Override
            public void accept(View view) {
                if (mediaPlayer != null) {
                    togglePlayback();
                    show(5000);
                }
            }
        });
    }

    private void onNextClick(View view) {
        AnimationHelper.getInstance().animateWithCallback(view, scaleAnimation, new AnimationHelper.ViewCallback() {
            @Override
            public void accept(View view) {
                if (controllerListener != null) controllerListener.onNext();
            }
        });
    }

    private void onScaleUpClick(View view) {
        AnimationHelper.getInstance().animateWithCallback(view, scaleAnimation, new AnimationHelper.ViewCallback() {
            @Override
            public void accept(View view) {
                if (controllerListener != null) controllerListener.onScaleUp();
            }
        });
    }

    private void onScaleDownClick(View view) {
        AnimationHelper.getInstance().animateWithCallback(view, scaleAnimation, new AnimationHelper.ViewCallback() {
            @Override
            public void accept(View view) {
                if (controllerListener != null) controllerListener.onScaleDown();
            }
        });
    }

    private void onCloseClick(View view) {
        AnimationHelper.getInstance().animateWithCallback(view, scaleAnimation, new AnimationHelper.ViewCallback() {
            @Override
            public void accept(View view) {
                if (controllerListener != null) controllerListener.onClose();
            }
        });
    }

    /**
     * Unlike the other buttons, this one plays no press animation and notifies the listener at
     * once.
     */
    private void onYoutubeClick() {
        if (controllerListener != null) controllerListener.onYoutube();
    }

    /**
     * Does nothing without a player. Otherwise it flips between pause and start and refreshes the
     * icons.
     */
    private void togglePlayback() {
        if (mediaPlayer == null) return;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            mediaPlayer.start();
        }
        updatePlayIcon();
    }

    /**
     * All three pause buttons get the same icon, so whichever center area is shown stays in step
     * with the player.
     */
    public void updatePlayIcon() {
        if (mediaPlayer == null) return;
        boolean isPlaying = mediaPlayer.isPlaying();
        int iconStringVal = isPlaying ? R.string.ic_pause_circle_outline_black : R.string.ic_play_circle_outline_black;
        pauseBtn.setIcon(iconStringVal);
        centerPauseBtn.setIcon(iconStringVal);
        center3PauseBtn.setIcon(iconStringVal);
    }

    /**
     * Splits milliseconds into h:mm:ss when the time reaches an hour, and into mm:ss otherwise.
     * Example: 3,725,000 ms is 3725 s, giving 1:02:05, while 65,000 ms gives 01:05. setLength(0)
     * clears the shared buffer first, because formatter appends to timeBuilder.
     */
    private String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        timeBuilder.setLength(0);
        return hours > 0 ?
                formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Returns the position in ms, or 0 when there is no player or the user is dragging. Example:
     * position 30,000 of 120,000 ms sets progress 250, and a 40% buffer sets secondary progress
     * 400 on the same 0-1000 scale. Progress is left unchanged when the duration is not positive,
     * which avoids dividing by zero.
     */
    private int updateProgress() {
        if (mediaPlayer == null || seeking) return 0;

        int position = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();

        if (seekBar != null) {
            if (duration > 0) {
                long pos = 1000L * position / duration;
                seekBar.setProgress((int) pos);
            }
            int percent = mediaPlayer.getBufferPercentage();
            seekBar.setSecondaryProgress(percent * 10);
        }

        if (totalTimeText != null) totalTimeText.setText(formatTime(duration));
        if (currentTimeText != null) currentTimeText.setText(formatTime(position));

        int currentSecond = position / 1000;
        if (lastSecond != currentSecond) {
            lastSecond = currentSecond;
        }
        return position;
    }

    public void setMediaPlayer(PlayerControl player) {
        mediaPlayer = player;
        // Refreshes the icons at once so they match the new player's state.
        updatePlayIcon();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    public void showBriefly() {
        show(5000);
    }

    /**
     * timeout is in ms, and 0 shows the overlay without scheduling or cancelling any fade-out.
     * Focus and progress setup run only on the hidden-to-shown transition. The icon refresh, a
     * progress tick and the listener call happen on every call.
     */
    public void show(final int timeout) {
        if(!visible) {
            updateProgress();
            switch (scaleType){
                case MINIMUM:
                    centerPauseBtn.requestFocus();
                    break;
                case DJ_LOCK:
                    center3PauseBtn.requestFocus();
                    break;
                case FULLSCREEN:
                case MEDIUM:
                    pauseBtn.requestFocus();
                    break;
            }
            visible = true;
            setVisibility(VISIBLE);
        }

        updatePlayIcon();
        handler.sendEmptyMessage(SHOW_PROGRESS);

        Message msg = handler.obtainMessage(FADE_OUT);
        // Earlier FADE_OUT messages are removed first, so the latest call's timeout wins and each
        // show extends the time on screen.
        if (timeout != 0) {
            handler.removeMessages(FADE_OUT);
            handler.sendMessageDelayed(msg, timeout);
        }
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(true);
        }
    }

    /**
     * Stops progress ticks but leaves any pending FADE_OUT queued. The listener is told false even
     * when the overlay was already hidden.
     */
    public void hide() {
        if(visible) {
            try {
                handler.removeMessages(SHOW_PROGRESS);
                setVisibility(INVISIBLE);
            } catch (IllegalArgumentException ex) {
            }
            visible = false;
        }
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(false);
        }
    }

    /**
     * Message codes for handler: FADE_OUT hides the overlay, and SHOW_PROGRESS refreshes the seek
     * bar and time labels.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    /**
     * The no-argument Handler constructor binds it to the looper of the thread that builds the
     * view.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int pos;
            switch (msg.what) {
                case FADE_OUT: {
                    // While a player exists and is paused, fade-out is postponed in 5-second
                    // steps, which keeps the controls up. It hides when playback is running or
                    // when no player is set.
                    if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                        Message retryMsg = obtainMessage(FADE_OUT);
                        removeMessages(FADE_OUT);
                        sendMessageDelayed(retryMsg, 5000L);
                    } else {
                        hide();
                    }
                    break;
                }
                case SHOW_PROGRESS: {
                    pos = updateProgress();
                    if (!seeking && visible && mediaPlayer != null && mediaPlayer.isPlaying()) {
                        Message nextMsg = obtainMessage(SHOW_PROGRESS);
                        // Schedules the next tick at the next whole second of playback. Example:
                        // at 12,345 ms the delay is 1000 - 345 = 655 ms, so the tick lands near
                        // 13,000 ms. Ticks stop once playback is paused or the overlay is hidden
                        // or seeking. show or onStopTrackingTouch restarts them.
                        sendMessageDelayed(nextMsg, 1000 - (pos % 1000));
                    }
                    break;
                }
            }
        }
    };

    public void setVisibilityListener(VisibilityListener listener){
        visibilityListener = listener;
    }

    /**
     * Once the player is prepared, the area layout for the current mode is applied.
     */
    @Override
    public void onPrepared() {
        applyScaleLayout();
        autoHideEnabled = false;
    }

    @Override
    public void onBufferEnd() {
        hideLoading();
    }

    @Override
    public void onBufferStart() {
        showLoading();
    }

    @Override
    public boolean shouldIntercept(int action) {
        return false;
    }

    public void hideLoading() {
        // The end of buffering hides the whole controller overlay, not just the spinner.
        hide();

        loadingView.setVisibility(GONE);
        loading = false;
    }

    public void showLoading() {
        loading = true;
        loadingView.setVisibility(VISIBLE);
    }

    /**
     * MINIMUM shows only center area 2, DJ_LOCK only center area 3, and FULLSCREEN and MEDIUM the
     * top area, center area 1 and the bottom bar. Any other mode leaves visibility as it was.
     * Focus goes to the pause button of the area now shown.
     */
    public void applyScaleLayout() {
        switch (scaleType) {
            case MINIMUM:
                topArea.setVisibility(GONE);
                centerArea1.setVisibility(GONE);
                centerArea2.setVisibility(VISIBLE);
                centerArea3.setVisibility(GONE);
                bottomArea.setVisibility(GONE);
                centerPauseBtn.requestFocus();
                break;
            case DJ_LOCK:
                topArea.setVisibility(GONE);
                centerArea1.setVisibility(GONE);
                centerArea2.setVisibility(GONE);
                centerArea3.setVisibility(VISIBLE);
                bottomArea.setVisibility(GONE);
                center3PauseBtn.requestFocus();
                break;
            case FULLSCREEN:
            case MEDIUM:
                topArea.setVisibility(VISIBLE);
                centerArea1.setVisibility(VISIBLE);
                centerArea2.setVisibility(GONE);
                centerArea3.setVisibility(GONE);
                bottomArea.setVisibility(VISIBLE);
                pauseBtn.requestFocus();
                break;
        }
    }

    @Override
    public void onShown() {
        showBriefly();
    }

    /**
     * The layout changes at once. onTouchAt and show use the new mode from their next call.
     */
    public void setScaleType(FloatingPlayer.PlayerMode type) {
        scaleType = type;
        applyScaleLayout();
    }

    public boolean isShowing(){
        return visible;
    }

    public interface ControllerListener {
        void onPrevious();
        void onRepeatChanged(boolean on);
        void onNext();
        void onScaleUp();
        void onScaleDown();
        void onClose();
        void onShare();
        void onFavorite();
        void onYoutube();
        void onExpand();
        void onDismiss();
    }

    /**
     * Only the previous and next buttons of center area 1 are changed, so MINIMUM and DJ_LOCK
     * ignore the call.
     */
    public void setBtnPrevNextVisibility(int visibility){
        switch (scaleType) {
            case MINIMUM:
                break;
            case DJ_LOCK:
                break;
            case FULLSCREEN:
            case MEDIUM:
                nextBtn.setVisibility(visibility);
                previousBtn.setVisibility(visibility);
                break;
        }
    }

    public void setBtnRepeatVisibility(int visibility){
        repeatBtn.setVisibility(visibility);
    }

    public void setBtnShareVisibility(int visibility){
        shareBtn.setVisibility(visibility);
    }

    public void setBtnShareIconNewVisibility(int visibility){
        shareIconNewView.setVisibility(visibility);
    }

    public void setBtnFavoriteVisibility(int visibility){
        favoriteBtn.setVisibility(visibility);
    }

    public void setBtnFavorite(boolean checkFavorite){
        // Red marks a favorite, and white means it is not one.
        favoriteBtn.setTextColor(getResources().getColor(checkFavorite ? R.color.favorite_red : android.R.color.white));
    }

    public void setBtnScaleUpVisibility(int visibility){
        scaleUpBtn.setVisibility(visibility);
    }

    public void setBtnScaleDownVisibility(int visibility){
        scaleDownBtn.setVisibility(visibility);
    }

    /**
     * Sizes the loading spinner for each mode, and for FULLSCREEN and MEDIUM also the pause button
     * margins and the icon text sizes. The casts require the spinner's parent to be a
     * RelativeLayout and the pause button's parent to be a LinearLayout.
     */
    public void setBtnIconSize(FloatingPlayer.PlayerMode type){
        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)loadingView.getLayoutParams();
        switch (type) {
            case MINIMUM:
            case DJ_LOCK:
                rp.width = rp.height = OneTalkApplication.dpToPx(28);
                loadingView.setLayoutParams(rp);
                break;
            case FULLSCREEN:
                // FULLSCREEN uses 38 for icons, 34 for share and 52 dp side margins around pause.
                // MEDIUM below uses 32, 28 and 30 dp.
                rp.width = rp.height = OneTalkApplication.dpToPx(38);
                loadingView.setLayoutParams(rp);

                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)pauseBtn.getLayoutParams();
                int dpToPx = OneTalkApplication.dpToPx(52);
                lp.setMargins(dpToPx, lp.topMargin, dpToPx, lp.bottomMargin);
                pauseBtn.setLayoutParams(lp);

                pauseBtn.setTextSize(38);
                nextBtn.setTextSize(38);
                previousBtn.setTextSize(38);

                repeatBtn.setTextSize(38);

                shareBtn.setTextSize(34);

                scaleDownBtn.setTextSize(38);
                scaleUpBtn.setTextSize(38);
                closeBtn.setTextSize(38);
                break;
            case MEDIUM:
                rp.width = rp.height = OneTalkApplication.dpToPx(32);
                loadingView.setLayoutParams(rp);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)pauseBtn.getLayoutParams();
                dpToPx = OneTalkApplication.dpToPx(30);
                layoutParams.setMargins(dpToPx, layoutParams.topMargin, dpToPx, layoutParams.bottomMargin);
                pauseBtn.setLayoutParams(layoutParams);

                pauseBtn.setTextSize(32);
                nextBtn.setTextSize(32);
                previousBtn.setTextSize(32);

                repeatBtn.setTextSize(32);

                shareBtn.setTextSize(28);

                scaleDownBtn.setTextSize(32);
                scaleUpBtn.setTextSize(32);
                closeBtn.setTextSize(32);
                break;
        }
    }

}
