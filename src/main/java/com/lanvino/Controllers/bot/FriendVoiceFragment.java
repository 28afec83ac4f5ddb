/*
 * Shows a chat partner's avatar and turns a touch on it, a volume-down key press or a wave gesture
 * into a voice-recognition session whose result is handed to the host through VoiceCallback. Each
 * input path first checks the network and the subscription state, then feeds touch events (real or
 * synthesised) to the shared EmotionsView, which reports presses, releases and drags back through
 * touchCallback. From there handlePress picks a recognition engine, starts SpeechManager with a
 * SpeechCallback that drives the status circle, duration and status texts, and records analytics
 * events. The page, friend, emotions view and listener must be set through newInstance before the
 * view is created, and nothing reacts to touch until setVoiceEnabled(true) is called.
 */
package com.lanvino.Controllers.bot;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lanvino.Controllers.Activities.MainActivity.Page;
import com.lanvino.Controllers.Activities.base.BaseActivity;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Controllers.fragments.base.BaseFragment;
import com.lanvino.R;
import com.lanvino.Utils.CommonDialogs;
import com.lanvino.Utils.RoomUtils;
import com.lanvino.Utils.Bots.BotManager;
import com.lanvino.Utils.Bots.BotType;
import com.lanvino.Utils.Report.AnalyticsEvents.EventAction;
import com.lanvino.Utils.Report.AnalyticsEvents.EventCategory;
import com.lanvino.Utils.Report.AnalyticsEvents.EventLabel;
import com.lanvino.Utils.Report.AnalyticsEvents.EventResult;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.billing.SubscriptionStore;
import com.lanvino.Utils.file.FileUtils;
import com.lanvino.Utils.guard.RecognitionEngine;
import com.lanvino.Utils.guard.SpeechManager;
import com.lanvino.Utils.guard.Triggers.Trigger;
import com.lanvino.Utils.speech.callbacks.SpeechCallback;
import com.lanvino.Utils.speech.model.RecognitionRequestBuilder;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.Views.CircleView.CircleView;
import com.lanvino.Views.EmotionsView.EmotionsView;
import com.lanvino.Views.EmotionsView.EmotionsView.Emotion;
import com.lanvino.model.ChatRoom;
import com.lanvino.model.GroupRoom;

/**
 * 聊天页面
 */
public class FriendVoiceFragment extends BaseFragment {
    /**
     * The room voice goes to; its room id is read again when each result arrives, so a result is
     * delivered to whatever room is set at that moment.
     */
    private ChatRoom friend;
    private CircleView statusCircle;
    /**
     * Host callback; every notification is skipped when it is null, including the cancel toast in
     * cancelFor.
     */
    private VoiceCallback listener;
    /**
     * Shared gesture view supplied by the host; the touch listener, key handler and startTrigger
     * check it for null before each use.
     */
    private EmotionsView emotionsView;
    private ImageView avatar;
    private LinearLayout statusArea;
    private TextView durationText, statusText, warnText;
    /**
     * Selects the recognition engine and the analytics labels; when null, handlePress does nothing
     * and loadAvatar loads no image.
     */
    private Page page;
    /**
     * Starts false, so the avatar swallows touches and touchCallback ignores releases and drags
     * until the host enables voice.
     */
    private boolean voiceEnabled = false;

    /**
     * onVoiceStart fires once per accepted press, before recognition starts; onVoiceEnd fires on
     * each way a session or refused attempt ends; onVoiceResult receives the room id, the
     * recognised text or its URL, the audio path and the emotion, in that order.
     */
    public interface VoiceCallback {
        void onVoiceStart();

        void onVoiceResult(String targetId, String text, String imagePath, Emotion e);

        void onVoiceEnd();
    }

    /**
     * State is passed through setters, not the arguments Bundle, which stays empty;
     * setRetainInstance in onCreate keeps this same object, and with it these fields, across
     * configuration changes.
     */
    public static FriendVoiceFragment newInstance(Page page, ChatRoom friend,
                                                  EmotionsView emotionsView, VoiceCallback listener) {
        FriendVoiceFragment fragment = new FriendVoiceFragment();
        fragment.setPage(page);
        fragment.setFriend(friend);
        fragment.setEmotionsView(emotionsView);
        fragment.setListener(listener);
        fragment.setArguments(new Bundle());
        return fragment;
    }

    protected void setListener(VoiceCallback listener) {
        this.listener = listener;
    }

    public void setVoiceEnabled(boolean enabled) {
        voiceEnabled = enabled;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public void setFriend(ChatRoom friend) {
        this.friend = friend;
    }

    public ChatRoom getFriend() {
        return friend;
    }

    public void setEmotionsView(EmotionsView emotionsView) {
        this.emotionsView = emotionsView;
    }

    /**
     * 以挥手手势触发语音发送
     */
    public void startWaveGesture() {
        startTrigger(Trigger.WAVE_GESTURE);
    }

    /**
     * Order matters: with no network only the red failure flash is shown; when needsServerCheck is
     * false the reach-limits dialog replaces voice; only then is the emotions view shown for the
     * given trigger, anchored on the avatar.
     */
    private void startTrigger(Trigger trigger) {
        if (!OneTalkServer.isNetworkAvailable()) {
            showVoiceFailure();
            return;
        }
        if (!SubscriptionStore.needsServerCheck()) {
            requestLogin();
        } else if (emotionsView != null) {
            emotionsView.show(trigger, avatar, touchCallback);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retains the fragment object so the non-Bundle fields set in newInstance are not lost
        // when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public void setUp() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is the base-class field that findView searches, so it must be assigned before
        // bindViews runs.
        rootView = inflater.inflate(R.layout.fragment_friend, container, false);
        bindViews();
        return rootView;
    }

    private void bindViews() {
        avatar = (ImageView) findView(R.id.friend_avatar);
        statusCircle = (CircleView) findView(R.id.friend_avatar_status);
        statusArea = (LinearLayout) findView(R.id.friend_avatar_status_area);
        durationText = (TextView) findView(R.id.friend_avatar_duration);
        statusText = (TextView) findView(R.id.friend_avatar_status_text);
        warnText = (TextView) findView(R.id.friend_avatar_status_warn);

        // Runs after the views are bound because it loads into avatar.
        loadAvatar();

        // Always returns true, so the avatar consumes every event even while voice is disabled. A
        // down with network prepares the emotions view with a null trigger (turned into LONG_PRESS
        // or CLICK later by touchCallback) and then forwards it; later moves and ups are forwarded
        // as they come so the view can track the gesture.
        avatar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (voiceEnabled) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (!OneTalkServer.isNetworkAvailable()) {
                                showVoiceFailure();
                                break;
                            } else if (emotionsView != null) {
                                emotionsView.prepare(null, v, touchCallback);
                                emotionsView.dispatchTouchEvent(event);
                            }
                            break;
                        default:
                            if (emotionsView != null) {
                                emotionsView.dispatchTouchEvent(event);
                            }
                            break;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Set once a long-press down has started a recording, so the matching key up ends that
     * recording instead of acting as a short tap; cleared on every key up.
     */
    boolean volumeKeyHeld = false;

    @Override
    public boolean handleKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (AppPreferences.getInstance().isVolumeKey()) {
                    switch (action) {
                        case KeyEvent.ACTION_DOWN:
                            // Plain downs of a press are ignored; only the down Android flags as a
                            // long press starts a hold recording, tagged VOLUME_KEY, with a
                            // synthetic touch at (0,0).
                            if (event.isLongPress()) {
                                if (!OneTalkServer.isNetworkAvailable()) {
                                    showVoiceFailure();
                                } else if (!SubscriptionStore.needsServerCheck()) {
                                    requestLogin();
                                } else if (emotionsView != null) {
                                    emotionsView.prepare(Trigger.VOLUME_KEY, avatar, touchCallback);
                                    final MotionEvent touchEvent = MotionEvent.obtain(
                                            event.getDownTime(),
                                            event.getEventTime(),
                                            MotionEvent.ACTION_DOWN, 0f, 0f, 0);
                                    emotionsView.dispatchTouchEvent(touchEvent);
                                    emotionsView.dispatchTouchEvent(touchEvent);
                                    emotionsView.dispatchTouchEvent(touchEvent);
                                    emotionsView.dispatchTouchEvent(touchEvent);
                                    emotionsView.dispatchTouchEvent(touchEvent);
                                }
                                volumeKeyHeld = true;
                            }
                            break;
                        case KeyEvent.ACTION_UP:
                            // After a hold, a non-cancelled release sends a synthetic up so the
                            // emotions view ends the press; a cancelled release sends nothing.
                            if (volumeKeyHeld) {
                                if (!event.isCanceled()) {
                                    MotionEvent touchEvent = MotionEvent.obtain(
                                            event.getDownTime(),
                                            event.getEventTime(),
                                            MotionEvent.ACTION_UP, 0f, 0f, 0);
                                    if (emotionsView != null) {
                                        emotionsView.dispatchTouchEvent(touchEvent);
                                    }
                                }
                            } else {
                                // A short press: the same network and subscription checks as the
                                // other paths, then a synthetic tap on the avatar.
                                if (!OneTalkServer.isNetworkAvailable()) {
                                    showVoiceFailure();
                                } else if (!SubscriptionStore.needsServerCheck()) {
                                    requestLogin();
                                } else if (emotionsView != null) {
                                    if (page != null) {
                                        // On the bot page the view is prepared only when the
                                        // recogniser is idle; on the chat page only when it is
                                        // busy. Without a prepare, the tap below still reaches the
                                        // emotions view with whatever it was last prepared with.
                                        switch (page) {
                                            case PAGE_BOT:
                                                if (!SpeechManager.getInstance().isRecognizerBusy()) {
                                                    emotionsView.prepare(Trigger.VOLUME_KEY, avatar, touchCallback);
                                                }
                                                break;
                                            case PAGE_CHAT:
                                                if (SpeechManager.getInstance().isRecognizerBusy()) {
                                                    emotionsView.prepare(Trigger.VOLUME_KEY, avatar, touchCallback);
                                                }
                                                break;
                                        }
                                    }

                                    int x = 0;
                                    int y = 0;
                                    // Aims the tap at the avatar's centre in screen coordinates,
                                    // e.g. an avatar at (100,400) of size 200x200 gives (200,500);
                                    // on any exception the tap falls back to (0,0).
                                    try {
                                        int[] loc = new int[2];
                                        avatar.getLocationOnScreen(loc);
                                        Rect rect = new Rect(loc[0], loc[1], loc[0] + avatar.getWidth(), loc[1] + avatar.getHeight());
                                        x = rect.centerX();
                                        y = rect.centerY();
                                    } catch (Exception ignore) {
                                    }

                                    // Down and up share the key's times, so the emotions view sees
                                    // an instant tap at the avatar centre, which touchCallback
                                    // handles as a release.
                                    MotionEvent touchEvent = MotionEvent.obtain(event.getDownTime(),     // Down and Up Time will be same.
                                            event.getEventTime(), MotionEvent.ACTION_DOWN, x, y, 0);
                                    emotionsView.dispatchTouchEvent(touchEvent);

                                    touchEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                                            MotionEvent.ACTION_UP, x, y, 0);
                                    emotionsView.dispatchTouchEvent(touchEvent);
                                }
                            }
                            volumeKeyHeld = false;
                            break;
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    private void showVoiceFailure() {
        // Posted to the UI thread so it can be called from key and touch handlers alike; the
        // circle flashes red for 200 and only when that animation ends is the idle animation
        // restarted and the failure toast shown.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                statusCircle.animateDefaultColor(CircleView.redColor, 200, new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                statusCircle.restartAnimation();
                                showToast(getString(R.string.main_playVoice_failToast));
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        }
                );
            }
        });
    }

    /**
     * 改变状态信息的显示
     * <p/>
     * 正常情况显示状态信息，当手指滑出时，则显示警告信息
     * @param isWarning 是否显示警告信息
     */
    private void updateStatusVisibility(boolean isWarning) {
        // INVISIBLE rather than GONE keeps both texts' space in the layout, so swapping between
        // status and warning does not shift other views.
        if (isWarning) {
            statusText.setVisibility(View.INVISIBLE);
            warnText.setVisibility(View.VISIBLE);
        } else {
            statusText.setVisibility(View.VISIBLE);
            warnText.setVisibility(View.INVISIBLE);
        }
    }

    // 手指状态监听
    private EmotionsView.SelectionListener touchCallback = new EmotionsView.SelectionListener() {

        @Override
        public void onItemPressed(final Trigger trigger) {
            // A press with no trigger came from a touch prepared with null, so it counts as a long
            // press; it vibrates for 100 ms and checks engine support, so engines that cannot
            // record on a long press are refused.
            final Trigger successTrigger = trigger == null ? Trigger.LONG_PRESS : trigger;
            ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
            handlePress(successTrigger, true);
        }

        @Override
        public void onReleased() {
            // If the finger lifts while the recogniser is busy, the UI switches to progress mode
            // via resetVoiceUi.
            if (voiceEnabled && SpeechManager.getInstance().isRecognizerBusy()) {
                resetVoiceUi();
            }
        }

        @Override
        public void onItemReleased(Trigger trigger) {
            // A release is ignored while recognition is running. With a null trigger, as from an
            // avatar tap, it counts as CLICK; with a busy recogniser only the UI is reset,
            // otherwise handlePress runs without the engine support check.
            if (voiceEnabled && !SpeechManager.getInstance().isRecognizing()) {
                if (trigger == null) {
                    trigger = Trigger.CLICK;
                }
                if (SpeechManager.getInstance().isRecognizerBusy()) {
                    resetVoiceUi();
                } else {
                    if (page != null) {
                        handlePress(trigger, false);
                    }
                }
            }
        }

        @Override
        public void onDragOutside(boolean needShow) {
            if (voiceEnabled) {
                // Dragging outside pauses speech capture and, when the view asks, shows the
                // warning text instead of the status; onDragInside below resumes and reverts both.
                SpeechManager.getInstance().setPaused(true);
                if (needShow) {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            updateStatusVisibility(true);
                        }
                    });
                }
            }
        }

        @Override
        public void onDragInside(boolean needShow) {
            if (voiceEnabled) {
                SpeechManager.getInstance().setPaused(false);
                if (needShow) {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            updateStatusVisibility(false);
                        }
                    });
                }
            }
        }

        // Runs one voice attempt for the current friend. It returns early when there is no room
        // id, and does nothing unless voice is enabled, the page is set and no recognition is
        // running.
        private void handlePress(Trigger trigger, boolean checkSupport) {
            final String friendText = getFriendText();
            if (TextUtils.isEmpty(friendText)) {
                return;
            }
            // A group room keeps its raw id; other rooms use their display name. The value is used
            // only to name the WAV file for the MSC engine.
            final String targetId = (friend instanceof GroupRoom) ? friendText : RoomUtils.getRoomDisplayName(friendText);
            if (voiceEnabled && !TextUtils.isEmpty(friendText) && page != null && !SpeechManager.getInstance().isRecognizing()) {
                // When needsServerCheck is false the attempt is refused: the gesture view is
                // dismissed, the host gets onVoiceEnd to balance its state, and the reach-limits
                // dialog is shown.
                if (!SubscriptionStore.needsServerCheck()) {
                    emotionsView.dismiss();
                    if (listener != null) {
                        listener.onVoiceEnd();
                    }
                    requestLogin();
                } else {
                    if (listener != null) {
                        // onVoiceStart and the trigger analytics event come before the engine is
                        // chosen, so a refused engine below still has been counted as a send
                        // attempt.
                        listener.onVoiceStart();
                    }
                    reportSend(trigger, friendText);

                    // Created per attempt; every UI change inside is posted to the UI thread
                    // because SpeechManager may call it from other threads.
                    SpeechCallback recognizedCallback = new SpeechCallback() {
                        private String tag = "RecognizedCallback";

                        @Override
                        public void stop() {
                            runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    // Resets the timer text to 00:00 and shows the status area,
                                    // duration and status text.
                                    durationText.setText("00:00");
                                    statusArea.setVisibility(View.VISIBLE);
                                    durationText.setVisibility(View.VISIBLE);
                                    statusText.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        @Override
                        public void setTimeout(final long timeMillis) {
                            if (voiceEnabled) {
                                runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Formats elapsed time: 75000 ms gives time 75, second 15,
                                        // minute 1, shown as 1:15; 5000 ms gives 00:05. Minutes
                                        // are not zero-padded once above zero.
                                        int time = (int) (timeMillis / 1000);
                                        int second = time % 60;
                                        int minute = time / 60;
                                        durationText.setText((minute > 0 ? minute : "00") + ":" + (second > 9 ? second : "0" + second));
                                    }
                                });
                            }
                        }

                        @Override
                        public void start(final Trigger trigger) {
                            runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    statusCircle.fadeToColor(CircleView.greenColor);
                                }
                            });
                        }

                        @Override
                        public void startRecognition(Trigger trigger, String textUrl,
                                                     String audioPath, Emotion emotion) {
                            // Both result paths converge in handleResult; the gender variant
                            // forwards only when isMale is true.
                            handleResult(trigger, textUrl, audioPath, emotion);
                        }

                        @Override
                        public void startRecognitionWithGender(boolean isMale, Trigger trigger,
                                                               String textUrl, String audioPath, Emotion emotion) {
                            if (isMale) {
                                handleResult(trigger, textUrl, audioPath, emotion);
                            }
                        }

                        private void handleResult(final Trigger trigger, final String textUrl,
                                                  final String audioPath, final Emotion emotion) {
                            runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    // Whatever the outcome, the circle returns to its idle
                                    // animation and the host gets onVoiceEnd first. The room id is
                                    // read again here; the result is sent, and counted by
                                    // reportSendResult, only when that id is non-empty and
                                    // SpeechManager.canSend accepts the text, audio and emotion,
                                    // otherwise the recognition-failed toast is shown.
                                    statusCircle.restartAnimation();
                                    if (listener != null) {
                                        listener.onVoiceEnd();
                                        if (page != null) {
                                            String currentText = getFriendText();
                                            if (!TextUtils.isEmpty(currentText)
                                                    && SpeechManager.getInstance().canSend(textUrl, audioPath, emotion)) {
                                                reportSendResult(trigger, emotion, currentText);
                                                listener.onVoiceResult(currentText, textUrl, audioPath, emotion);
                                            } else {
                                                showToast(getString(R.string.message_voice_reconition_failed_toast));
                                            }
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void pause() {
                            SpeechManager.getInstance().startRecording();
                            runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    // Hides the status area, timer and both texts and shows the
                                    // circle's progress; setDelay and resetVoiceUi make the same
                                    // change.
                                    statusArea.setVisibility(View.GONE);
                                    durationText.setVisibility(View.GONE);
                                    statusText.setVisibility(View.INVISIBLE);
                                    warnText.setVisibility(View.INVISIBLE);
                                    statusCircle.startProgress();
                                }
                            });
                        }

                        @Override
                        public void cancelFor(Trigger trigger) {
                            runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    // A cancelled session restores the idle animation and tells
                                    // the host; the cancel toast appears only when a listener is
                                    // set.
                                    statusCircle.restartAnimation();
                                    if (listener != null) {
                                        listener.onVoiceEnd();
                                        showToast(getString(R.string.toast_cancelSpeech));
                                    }
                                }
                            });
                        }

                        @Override
                        public void onSessionEnded(Trigger trigger) {
                            // A session that ends without a result cancels Google recognition
                            // before restoring the UI, and always shows the recognition-failed
                            // toast.
                            SpeechManager.getInstance().cancelGoogle();
                            runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    statusCircle.restartAnimation();
                                    if (listener != null) {
                                        listener.onVoiceEnd();
                                    }
                                    showToast(getString(R.string.message_voice_reconition_failed_toast));
                                }
                            });
                        }

                        @Override
                        public void setDelay(long led_sleep_time) {
                            runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    statusArea.setVisibility(View.GONE);
                                    durationText.setVisibility(View.GONE);
                                    statusText.setVisibility(View.INVISIBLE);
                                    warnText.setVisibility(View.INVISIBLE);
                                    statusCircle.startProgress();
                                }
                            });
                        }

                        @Override
                        public void setMode(int mode) {
                            // The glow level from mode is drawn only while recognition is not
                            // running.
                            if (!SpeechManager.getInstance().isRecognizing()) {
                                final int l = mode;
                                runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        statusCircle.animateGlow(l, CircleView.greenColor);
                                    }
                                });
                            }
                        }

                        @Override
                        public void startWithText(Trigger trigger, String text) {
                            runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    // A text-only start just returns the circle to idle and ends
                                    // the host's voice state; the text is not forwarded.
                                    statusCircle.restartAnimation();
                                    if (listener != null) {
                                        listener.onVoiceEnd();
                                    }
                                }
                            });
                        }
                    };
                    boolean roomSupported = true;
                    // The bot page and the chat page may map to different engines, chosen by
                    // SpeechManager.
                    RecognitionEngine engine = SpeechManager.getInstance().getRecognitionEngine(page.equals(Page.PAGE_BOT));
                    // Only presses (checkSupport true) are checked; releases always proceed
                    // whatever the engine.
                    if (checkSupport && !supportsLongPress(engine)) {
                        roomSupported = false;
                    }
                    if (roomSupported) {
                        RecognitionRequestBuilder builder = new RecognitionRequestBuilder()
                                .setSession(trigger)
                                .setView(emotionsView)
                                .setMale(false)
                                .setCallback(recognizedCallback);
                        // Only the MSC engine is given a WAV path built from targetId.
                        if (engine.equals(RecognitionEngine.TYPE_MSC)) {
                            builder.setText(FileUtils.createWavPath(targetId));
                        }
                        SpeechManager.getInstance().startRecognition(engine, builder.build());
                    } else {
                        // A refused engine dismisses the gesture view, ends the host's voice
                        // state, logs a NOT_SUPPORT event and shows the unsupported long-press
                        // toast.
                        emotionsView.dismiss();
                        if (listener != null) {
                            listener.onVoiceEnd();
                        }
                        reportNotSupported(trigger, friendText);
                        showToast(getString(R.string.error_notSupportLongPress_toast));
                    }
                }
            }
        }

        // Google and Microsoft engines return false; any other engine value returns true.
        private boolean supportsLongPress(RecognitionEngine engine) {
            boolean isSupported = true;
            switch (engine) {
                case TYPE_GOOGLE:
                case TYPE_MICROSOFT:
                    isSupported = false;
                    break;
            }
            return isSupported;
        }

        // Calls view methods directly, so it must run on the UI thread; its callers are gesture
        // callbacks from the emotions view.
        private void resetVoiceUi() {
            SpeechManager.getInstance().startRecording();
            statusArea.setVisibility(View.GONE);
            durationText.setVisibility(View.GONE);
            statusText.setVisibility(View.INVISIBLE);
            warnText.setVisibility(View.INVISIBLE);
            statusCircle.startProgress();
        }
    };

    private void loadAvatar() {
        // Needs an attached fragment, a friend and a page; otherwise the avatar keeps its layout
        // image. Load errors are swallowed, and Glide caches the transformed result on disk.
        if (isActive() && friend != null && page != null) {
            try {
                String url = friend.getPhoto();
                Glide.with(OneTalkApplication.getInstance()).load(url).diskCacheStrategy(DiskCacheStrategy.RESULT).into(avatar);
            } catch (Exception e) {
            }
        }
    }

    private void requestLogin() {
        // Casts the host activity to BaseActivity, so this fragment must be hosted by one.
        CommonDialogs.showReachLimitsDialog((BaseActivity) activity, null);
    }

    private String getFriendText() {
        // The room id is the text used both as the room key and as the bot code in the analytics
        // methods.
        return friend != null ? friend.getRoomId() : null;
    }

    // 统计发送消息事件（触发时）
    private void reportSend(Trigger trigger, String friendText) {
        // The action comes from the trigger and the label from the page; the event is sent only
        // when both are found, so a null trigger, null page, or a bot that is disabled or not DJ
        // or WOMBAT logs nothing.
        EventLabel eLabel = null;
        EventAction eAction = null;
        if (trigger != null) {
            switch (trigger) {
                case LONG_PRESS: {
                    eAction = EventAction.MSG_SEND_LONG_PRESS;
                    break;
                }
                case CLICK: {
                    eAction = EventAction.MSG_SEND_CLICK;
                    break;
                }
                case WAVE_GESTURE: {
                    eAction = EventAction.MSG_SEND_WAVE_GESTURE;
                    break;
                }
                case VOLUME_KEY: {
                    eAction = EventAction.MSG_SEND_VOLUME_KEY;
                    break;
                }
            }
        }
        if (page != null) {
            switch (page) {
                case PAGE_CHAT: {
                    eLabel = EventLabel.PAGE_CHAT;
                    break;
                }
                case PAGE_BOT: {
                    // Bot rooms are identified by converting the room id to a BotType; only DJ and
                    // WOMBAT have labels.
                    BotType botType = BotType.fromCode(friendText);
                    if (BotManager.isBotEnabled(botType)) {
                        switch (botType) {
                            case BOT_DJ:
                                eLabel = EventLabel.PAGE_DJ;
                                break;
                            case BOT_WOMBAT:
                                eLabel = EventLabel.PAGE_WOMBAT;
                                break;
                        }
                    }
                    break;
                }
            }
        }
        if (eAction != null && eLabel != null) {
            ReportTracker.getInstance().sendEventWithLabel(EventCategory.MSG_SEND, eAction, eLabel, EventResult.TRIGGER);
        }
    }

    // 统计发送结果事件
    private void reportSendResult(Trigger trigger, Emotion emotion, String friendText) {
        // Same action and label mapping as reportSend, plus a result: long press and click record
        // whether an emotion came with the message, wave gesture and volume key record plain SENT.
        EventLabel eLabel = null;
        EventAction eAction = null;
        EventResult rLabel = null;
        if (trigger != null) {
            switch (trigger) {
                case LONG_PRESS: {
                    eAction = EventAction.MSG_SEND_LONG_PRESS;
                    rLabel = emotion != null ? EventResult.SENT_WITH_EMOTION : EventResult.SENT_WITHOUT_EMOTION;
                    break;
                }
                case CLICK: {
                    eAction = EventAction.MSG_SEND_CLICK;
                    rLabel = emotion != null ? EventResult.SENT_WITH_EMOTION : EventResult.SENT_WITHOUT_EMOTION;
                    break;
                }
                case WAVE_GESTURE: {
                    eAction = EventAction.MSG_SEND_WAVE_GESTURE;
                    rLabel = EventResult.SENT;
                    break;
                }
                case VOLUME_KEY: {
                    eAction = EventAction.MSG_SEND_VOLUME_KEY;
                    rLabel = EventResult.SENT;
                    break;
                }
            }
        }
        // Marks the chat page, whose events are sent with a value of 1; bot pages send without a
        // value. Example: a click on the chat page with an emotion logs MSG_SEND_CLICK, PAGE_CHAT,
        // SENT_WITH_EMOTION, value 1.
        boolean custom = false;
        if (page != null) {
            switch (page) {
                case PAGE_CHAT: {
                    eLabel = EventLabel.PAGE_CHAT;
                    custom = true;
                    break;
                }
                case PAGE_BOT: {
                    BotType botType = BotType.fromCode(friendText);
                    if (BotManager.isBotEnabled(botType)) {
                        switch (botType) {
                            case BOT_DJ:
                                eLabel = EventLabel.PAGE_DJ;
                                break;
                            case BOT_WOMBAT:
                                eLabel = EventLabel.PAGE_WOMBAT;
                                break;
                        }
                    }
                    break;
                }
            }
        }
        if (eAction != null && eLabel != null) {
            if (custom) {
                ReportTracker.getInstance().sendEventWithLabelAndValue(EventCategory.MSG_SEND, eAction, eLabel, rLabel, 1);
            } else {
                ReportTracker.getInstance().sendEventWithLabel(EventCategory.MSG_SEND, eAction, eLabel, rLabel);
            }
        }
    }

    // 统计识别引擎不支持长按时的发送事件
    private void reportNotSupported(Trigger trigger, String friendText) {
        // Uses the same trigger-to-action and page-to-label mapping as reportSend, but logs the
        // NOT_SUPPORT result for attempts refused by the engine check.
        EventLabel eLabel = null;
        EventAction eAction = null;
        if (trigger != null) {
            switch (trigger) {
                case LONG_PRESS: {
                    eAction = EventAction.MSG_SEND_LONG_PRESS;
                    break;
                }
                case CLICK: {
                    eAction = EventAction.MSG_SEND_CLICK;
                    break;
                }
                case WAVE_GESTURE: {
                    eAction = EventAction.MSG_SEND_WAVE_GESTURE;
                    break;
                }
                case VOLUME_KEY: {
                    eAction = EventAction.MSG_SEND_VOLUME_KEY;
                    break;
                }
            }
        }
        if (page != null) {
            switch (page) {
                case PAGE_CHAT: {
                    eLabel = EventLabel.PAGE_CHAT;
                    break;
                }
                case PAGE_BOT: {
                    BotType botType = BotType.fromCode(friendText);
                    if (BotManager.isBotEnabled(botType)) {
                        switch (botType) {
                            case BOT_DJ:
                                eLabel = EventLabel.PAGE_DJ;
                                break;
                            case BOT_WOMBAT:
                                eLabel = EventLabel.PAGE_WOMBAT;
                                break;
                        }
                    }
                    break;
                }
            }
        }
        if (eAction != null && eLabel != null) {
            ReportTracker.getInstance().sendEventWithLabel(EventCategory.MSG_SEND, eAction, eLabel, EventResult.NOT_SUPPORT);
        }
    }
}
