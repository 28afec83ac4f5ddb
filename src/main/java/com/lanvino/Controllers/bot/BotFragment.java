/*
 * Runs the bot page of the main screen. It shows a swipeable pager of bot rooms loaded from the
 * database, a chat list with the selected bot's messages and current prompt, and a Remote DJ
 * candidate strip. Rooms, messages and Remote DJ candidates are read on a background executor
 * while holding a lock on the fragment, then handed back on the UI thread through the small
 * callback interfaces. Selecting a page sets `room` and `botType`, which nearly every other method
 * checks first; it then updates the host activity's title and buttons and dispatches the bot's
 * next prompt. Broadcasts, database results and playback listeners all lead back into
 * refreshMessages or refreshBotPages, and the host activity is cast to MainActivity throughout.
 */
package com.lanvino.Controllers.bot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.Controllers.Activities.FavoriteActivity;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.Activities.QRCodeActivity;
import com.lanvino.Controllers.Activities.RepoLoveListActivity;
import com.lanvino.Controllers.Activities.base.BaseActivity2;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleService;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.Controllers.Services.RemoteRequest.RemoteDJService;
import com.lanvino.Controllers.adapters.ChatAdapter;
import com.lanvino.Controllers.adapters.EmotionPagerAdapter;
import com.lanvino.Controllers.adapters.RemoteCandidateAdapter;
import com.lanvino.Controllers.fragments.base.BaseFragment;
import com.lanvino.Controllers.fragments.base.HandlerFragment;
import com.lanvino.Controllers.handlers.FragmentHandler;
import com.lanvino.R;
import com.lanvino.Utils.BackgroundExecutor2;
import com.lanvino.Utils.BackgroundHandlerThread;
import com.lanvino.Utils.CommonDialogs;
import com.lanvino.Utils.CountdownTimer;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.FontSizeManager;
import com.lanvino.Utils.SoundPlayer;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.ai.DialogflowClient;
import com.lanvino.Utils.ai.lookup.SongLookup;
import com.lanvino.Utils.ai.lookup.SongLookupBase;
import com.lanvino.Utils.autoplay.AutoPlayManager;
import com.lanvino.Utils.Bots.BotManager;
import com.lanvino.Utils.Bots.BotType;
import com.lanvino.Utils.Bots.prompts.base.BotPrompt;
import com.lanvino.Utils.Bots.prompts.dj.DjTip;
import com.lanvino.Utils.Bots.prompts.wombat.MissionList;
import com.lanvino.Utils.Bots.prompts.wombat.WombatMessage;
import com.lanvino.Utils.Bots.prompts.wombat.WombatMission;
import com.lanvino.Utils.Bots.Managers.RecommendManager;
import com.lanvino.Utils.Bots.Managers.WombatMissionManager;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.broadcast.BroadcastSender;
import com.lanvino.Utils.broadcast.IntentBuilder;
import com.lanvino.Utils.guard.SpeechManager;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.Utils.proximity.ProximitySensor;
import com.lanvino.Views.EdgeEffectViewPager;
import com.lanvino.Views.EmotionsView.EmotionsView;
import com.lanvino.Views.FontIcon;
import com.lanvino.Views.NoPredictiveAnimationManager;
import com.lanvino.Views.PageScaleTransformer;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.ChatRoom;
import com.lanvino.model.GroupRoom;
import com.lanvino.model.Labeled;
import com.lanvino.model.Message2;
import com.lanvino.model.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 機器人模組
 */
public class BotFragment extends HandlerFragment {

    /**
     * Delivers the results of loadBotRooms on the UI thread. onBotNamesLoaded always runs after
     * onBotRoomsLoaded, and only when filterBotNames left at least one bot code that has no room.
     */
    interface BotRoomsCallback {
        void onBotRoomsLoaded(List<ChatRoom> rooms);
        void onBotNamesLoaded(List<String> names);
    }

    /**
     * Receives the list built by fetchMessages. The BotType comes first, followed by the stored
     * room messages and the current prompt when the bot is active.
     */
    interface MessagesCallback {
        void onMessagesLoaded(List<Object> messages);
    }

    /**
     * Receives, on the UI thread, the combined list of friends and groups built by
     * loadRemoteDjItems. Entries may be UserInfo, GroupRoom or bubble objects.
     */
    interface RemoteDjCallback {
        void onRemoteDjLoaded(List<Object> items);
    }

    /**
     * Routes messages posted to the handler from createHandler back to this fragment. The message
     * object is first turned into a string key, and the switch then runs on the message code.
     */
    private static class BotHandler extends FragmentHandler {
        public BotHandler(HandlerFragment fragment) {
            super(fragment);
        }

        @Override
        protected void handleFragmentMessage(final HandlerFragment fragment, Message message) {
            // The key comes from toStringOrNull. When message.obj gives null, code 202 does
            // nothing at all.
            key = toStringOrNull(message.obj);
            switch (message.what) {
                // For code 202, the three failure keys show the playback failure toast and the
                // invalid-API key shows the update toast. Any other non-null key moves on to the
                // next new-bot tip, or to the sync tip once the queue is empty.
                case 202:
                    if (key != null) {
                        switch (key) {
                            case "err_timeout":
                            case "err_failed_bad_request":
                            case "err_failed":
                                fragment.showLongToast(fragment.getString(R.string.main_playVoice_failToast));
                                break;
                            case "err_api_invalid":
                                fragment.showLongToast(fragment.getString(R.string.update_423_toast));
                                break;
                            default:
                                final BotFragment botFragment = ((BotFragment) fragment);
                                botFragment.showNextTip();
                                break;
                        }
                    }
                    break;
                // Code 801 reloads the bot rooms. reloadBotPages then reselects the current bot's
                // page, because it receives no explicit code.
                case 801:
                    ((BotFragment) fragment).refreshBotPages();
                    break;
                default:
                    break;
            }

        }

    }

    /**
     * Factory that attaches an empty argument bundle. The fragment reads no arguments itself.
     */
    public static BotFragment newInstance() {
        final BotFragment fragment = new BotFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private View tipsBar;
    private TextView tipsBarText;
    private FontIcon tipsBarCloseIcon;
    private RecyclerView chatList;
    private EmotionsView emotionsView;

    /**
     * Built on the first refreshMessages call together with the chat adapter. The chat list's
     * touch listener feeds every touch event into it.
     */
    private ScaleGestureDetector scaleDetector;
    /**
     * Cumulative pinch scale for the current gesture. onScaleBegin resets it, and each onScale
     * call multiplies into it.
     */
    private float scaleFactor;

    /**
     * Page transformer, offscreen limit and page-change listener are installed only in
     * loadBotPages. reloadBotPages swaps only the adapter.
     */
    private EdgeEffectViewPager botPager;
    private PageScaleTransformer botPageTransformer;
    /**
     * Recreated on every room load, so any reference to an earlier adapter becomes stale.
     */
    private EmotionPagerAdapter botPagerAdapter;
    /**
     * Created together with chatAdapter on the first message load. A later call that finds an
     * adapter already in place reuses it for scrolling.
     */
    private NoPredictiveAnimationManager chatLayoutManager;
    private ChatAdapter chatAdapter;

    /**
     * room and botType are set together in applyRoom and are the guard most methods check. botType
     * is derived from the room id, so a room whose id maps to no BotType leaves room set and
     * botType null.
     */
    private ChatRoom room; // 目前的機器人房間
    private BotType botType; // 目前的機器人

    /**
     * Cleared and refilled in place because the pager adapter is built over this same list.
     */
    private final List<ChatRoom> botRooms = new ArrayList<>();
    /**
     * Shared with ChatAdapter, which is constructed over this list, so it must be cleared and
     * refilled in place and never replaced. botStatusListener also changes the status of its
     * Message2 entries directly.
     */
    private final List<Object> messages = new ArrayList<>();
    /**
     * Queue of bot codes that have no room yet. showNextTip takes codes from the front, one per
     * call.
     */
    private final List<String> botNames = new ArrayList<>();

    private RecyclerView remoteDjList;
    /**
     * The current Remote DJ selection. It is the preselected set in the candidate dialog and the
     * data list of RemoteCandidateAdapter, and it is cleared when the service stops.
     */
    private final List<Labeled> remoteDjItems = new ArrayList<>();
    //====================================================================================================================

    /**
     * 訊息監聽器
     */
    private final DatabaseHelper.ResultCallback messageListener = new DatabaseHelper.ResultCallback() {
        // These fields hold the most recent casted result. They are shared across every call of
        // this listener, including calls from the receiver and from the database helper.
        Message2 message;
        String roomId;
        @Override
        public void onResult(int type, Object result) {
            try {
                switch (type) {
                    // Type 1 refreshes the unread badge first. Then, for a message in the current
                    // bot's room, it reloads the list with scrolling to the end and reacts to the
                    // prompt through handleBotMessage.
                    case 1:
                        ((MainActivity) getActivity()).refreshUnreadCount();
                        message = (Message2) result;
                        if (message == null || room == null || botType == null) { return; }
                        else if (message.getRoomId().equals(botType.getTag())) {
                            refreshMessages(true);
                            handleBotMessage(message);
                        }
                        break;
                    // Type 2 reloads the list in place without scrolling, so the reader's position
                    // is kept when a message only changes.
                    case 2:
                        message = (Message2) result;
                        if (message == null || room == null || botType == null) { return; }
                        else if (message.getRoomId().equals(botType.getTag())) {
                            refreshMessages(false);
                        }
                        break;
                    // Type 3 carries a room id string instead of a message. An empty or null id is
                    // ignored.
                    case 3:
                        roomId = (String) result;
                        if (!TextUtils.isEmpty(roomId)) {
                            if (room == null || botType == null) { return; }
                            else if (roomId.equals(botType.getTag())) {
                                refreshMessages(false);
                            }
                        }
                        break;
                    // Type 5 refreshes the badge and broadcasts the read-status change for the
                    // given room. Unlike the other types, it does not check the current bot.
                    case 5:
                        ((MainActivity) getActivity()).refreshUnreadCount();
                        roomId = (String) result;
                        // 發送已讀狀態變更廣播
                        BroadcastSender.sendIntent(
                                new IntentBuilder("action_notify_message_read_status_changed")
                                        .putString("room_id", roomId));
                        break;
                    // Type 202 waits on the background handler thread until the speech recognizer
                    // is no longer busy. It polls every 1000 ms and then reloads the bot pages on
                    // the UI thread.
                    case 202:
                        BackgroundHandlerThread.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (!SpeechManager.getInstance().isRecognizerBusy()) {
                                    runOnUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshBotPages();
                                        }
                                    });
                                    // Clears any pending repost of this same runnable once the
                                    // reload has been scheduled, so the polling stops.
                                    BackgroundHandlerThread.getHandler().removeCallbacks(this);
                                } else {
                                    BackgroundHandlerThread.getHandler().postDelayed(this, 1000L);
                                }
                            }
                        });
                        break;
                }
            } catch (Exception e) { }
        }
    };
    //====================================================================================================================

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        // Holds the last message read from a broadcast. It is shared across receives.
        private Message2 message;
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                switch (intent.getAction()) {
                    case "action_notify_new_message":
                        message = intent.getParcelableExtra("talk_message");
                        messageListener.onResult(1, message);
                        break;
                    case "action_notify_message_changed":
                        message = intent.getParcelableExtra("talk_message");
                        messageListener.onResult(2, message);
                        break;
                    case "action_remote_dj_service_status_changed":
                        onRemoteDjStatusChanged();
                        break;
                    case "action_remote_dj_candidates_changed":
                        // A change in candidates forces a reload, even when remoteDjItems already
                        // holds entries.
                        updateRemoteDjList(true);
                        break;
                }
            } catch (Exception e) {}
        }
    };
    //====================================================================================================================

    private AutoPlayManager.AutoPlayListener botStatusListener = new AutoPlayManager.AutoPlayListener() {
        @Override
        public void onStateChanged(Message2 message, int status) {
            try {
                if (message == null || message.isSaved()) { return; }
                final int position = indexOfMessage(message);
                if (position != -1) {
                    ((Message2) messages.get(position)).setStatus(status);
                    refreshItem(position);
                } else {
                    refreshAll();
                }
            } catch (Exception e) {}
        }

        @Override
        public void onFinished() {
            try {
                for (Object item : messages) {
                    if (item instanceof Message2) {
                        ((Message2) item).setStatus(0);
                    }
                }
                refreshAll();
            } catch (Exception e) {}
        }

        // A candidate matches when its sender equals the target's sender and either its uuid is
        // non-empty and equal, or its msgId is equal. Example: target sender "a", uuid "", msgId 5
        // matches a candidate with sender "a", uuid "x", msgId 5 through the msgId test. No match,
        // or any exception such as a null sender, gives -1.
        private int indexOfMessage(Message2 message) {
            try {
                final String target = message.getSender();
                final String targetUuid = message.getUuid();
                final int targetMsgId = message.getMsgId();
                for (Object item : messages) {
                    if (item instanceof Message2) {
                        final Message2 candidate = (Message2) item;
                        final String sender = candidate.getSender();
                        final String uuid = candidate.getUuid();
                        final int msgId = candidate.getMsgId();
                        if (sender.equals(target)
                                && ((!TextUtils.isEmpty(uuid) && uuid.equals(targetUuid)) || msgId == targetMsgId)) {
                            return messages.indexOf(item);
                        }
                    }
                }
            } catch (Exception e) {}
            return -1;
        }

        // Redraws the whole adapter on the UI thread. Before the first refreshMessages call
        // chatAdapter is still null and nothing happens.
        private void refreshItem(final int position) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (chatAdapter != null) {
                        chatAdapter.refresh();
                    }
                }
            });
        }

        // Same whole-list redraw, used when no single position is known.
        private void refreshAll() {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (chatAdapter != null) {
                        chatAdapter.refresh();
                    }
                }
            });
        }

    };
    //====================================================================================================================

    /**
     * 機器人資料監聽器
     */
    private EmotionPagerAdapter.EmotionPageListener botPagerListener = new EmotionPagerAdapter.EmotionPageListener() {
        // While voice input runs, the pager cannot be swiped away from the current bot. Auto play
        // and the sound player are both stopped.
        @Override
        public void onVoiceStart() {
            botPager.setLockScroll(true);
            //停止所有播放
            AutoPlayManager.getInstance().stop();
            SoundPlayer.stop();
        }
        @Override
        public void onVoiceEnd() {
            botPager.setLockScroll(false);
        }

        @Override
        public void onVoiceResult(String action, String text, String poi, EmotionsView.Emotion emotion) {
            if (!TextUtils.isEmpty(action)) {
                final BotType type = BotType.fromCode(action);
                if (type != null && type.getActive()) {
                    dispatchBotAction(type, text, poi); // 執行機器人事件
                }
            }
        }
    };
    //====================================================================================================================

    private View.OnClickListener remoteDjClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleRemoteDj();
        }
    };

    /**
     * applyRoom installs this on the favorite button for an active DJ or wombat bot.
     */
    private View.OnClickListener botFavoritesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openBotFavorites();
        }
    };

    /**
     * applyRoom installs this as the send listener for any room that maps to a BotType.
     */
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendBotText();
        }
    };

    /**
     * When the proximity sensor reports nearness over a duration, it starts the wave gesture on
     * the current bot's page fragment. This happens only while the current activity is
     * MainActivity and a bot is selected.
     */
    private final ProximitySensor.ProximityListener musicListener = new ProximitySensor.ProximityListener() {
        @Override
        public void onNearDuration(long checkPointTimeInt) {
            final Activity currentActivity = OneTalkApplication.getCurrentActivity();
            if (currentActivity == null || !(currentActivity instanceof MainActivity)) { return; }
            else if (room == null || botType == null) { return; }
            try {
                // Looks the page fragment up by bot code. A missing page or a failed lookup is
                // swallowed.
                final int index = botPagerAdapter.indexOfName(botType.getCode());
                botPagerAdapter.getFragment(index).startWaveGesture();
            } catch (Exception e) {}
        }
        @Override
        public void onError(String errMsg) { }
    };
    //====================================================================================================================

    /**
     * 播放控制監聽器
     */
    private CountdownTimer.TimerCallback botPlayerListener = new CountdownTimer.TimerCallback() {
        @Override
        public void reset() {
        }
        @Override
        public void tick() {
            // A default recommendation plays only when all of these hold: the app is in the
            // foreground, the bot page is shown, the DJ bot is selected, a DJ state is stored that
            // is not one of the three intro tips, no floating player is showing, and the
            // recognizer is idle.
            if (!isActive()) { return; }
            else if (OneTalkApplication.isInForeground() && (((MainActivity) activity).isBotPage())) {
                if (botType == null || room == null) {
                    return;
                } else if (botType.equals(BotType.BOT_DJ)) {
                    final String key = AppPreferences.getInstance().getBotsStateDj();
                    if (!TextUtils.isEmpty(key) && !FloatingPlayer.isShowing() && SpeechManager.getInstance().isRecognizing() == false && SpeechManager.getInstance().isRecognizerBusy() == false) {
                        // If the stored DJ state names no DjTip, fromName gives null and nothing
                        // is played.
                        final DjTip tip = DjTip.fromName(key);
                        if (tip != null && !tip.equals(DjTip.FIRST_ENABLED) && !tip.equals(DjTip.FIRST_TIP) && !tip.equals(DjTip.RECOMMEND_SONG)) {
                            RecommendManager.getInstance().playDefault();
                        }
                    }
                }
            }
        }

        @Override
        public void onCancel(long millisUntilFinished) { }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    };

    //=======================================================================================================================

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        DialogflowClient.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        registerReceivers();

        rootView = inflater.inflate(R.layout.fragment_bot, container, false);

        tipsBar = findView(R.id.onetalk_tips_bar);
        tipsBarText = (TextView) findView(R.id.onetalk_tips_bar_text);
        tipsBarCloseIcon = (FontIcon) findView(R.id.onetalk_tips_bar_icon_close);

        chatList = (RecyclerView) findView(R.id.bot_chat_text_list);
        botPager = (EdgeEffectViewPager) findView(R.id.bot_list_view_pager);
        remoteDjList = (RecyclerView) findView(R.id.remote_dj_room_list);

        loadBotPages();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (activity != null) {
            try {
                final MainActivity mainActivity = (MainActivity) activity;
                emotionsView = mainActivity.getEmotionsViewDj();
            } catch (Exception e) {}
        }
    }

    @Override
    public void onResume() {
        // Passes false, which also unpauses RecommendManager before the pages reload.
        super.onResume();
        refreshBotState(false);

    }

    @Override
    public void setUp() {
        super.onResume();
        refreshBotState(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        ProximitySensor.getInstance().stopListening();
        BubbleService.notifyOneTalkDeleted((ChatRoom) null);
    }

    @Override
    public void onDetach() {
        unregisterReceivers();
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    //====================================================================================================================

    @Override
    public boolean handleKeyEvent(KeyEvent event) {
        if (room == null || botType == null) { return false; }
        boolean isHandled = false;
        try {
            final int index = botPagerAdapter.indexOfName(botType.getCode());
            isHandled = botPagerAdapter.getFragment(index).handleKeyEvent(event);
        } catch (Exception e) { }
        return isHandled;
    }

    /**
     * The same receiver is registered once per action. A single unregisterReceiver call removes
     * all of those registrations.
     */
    private void registerReceivers() {
        if (activity != null) {
            activity.registerReceiver(messageReceiver, new IntentFilter("action_notify_new_message"));
            activity.registerReceiver(messageReceiver, new IntentFilter("action_notify_message_changed"));
            activity.registerReceiver(messageReceiver, new IntentFilter("action_floating_player_opened"));
            activity.registerReceiver(messageReceiver, new IntentFilter("action_floating_player_closed"));
            activity.registerReceiver(messageReceiver, new IntentFilter("action_remote_dj_service_status_changed"));
            activity.registerReceiver(messageReceiver, new IntentFilter("action_remote_dj_candidates_changed"));
        }
    }

    private void unregisterReceivers() {
        if (activity != null) {
            activity.unregisterReceiver(messageReceiver);
        }
    }

    /**
     * Runs only while attached and on the bot page. It starts proximity listening, installs
     * botStatusListener on AutoPlayManager, unpauses recommendations unless this is the first
     * load, and then reloads the pages, which reselects the current bot.
     */
    private void refreshBotState(boolean isFirstLoad) {
        if (!isActive() || !((MainActivity) activity).isBotPage()) { return; }

        // 刷新機器人狀態
        ProximitySensor.getInstance().startListening(musicListener);
        AutoPlayManager.getInstance().setListener(botStatusListener);

        if (!isFirstLoad) { RecommendManager.getInstance().setPaused(false); }

        refreshBotPages();
    }

    /**
     * Navigates only when registerListener accepts the empty listener and returns true. Otherwise
     * the navigation is skipped.
     */
    private void openActivity(Class<?> activityClass, final boolean showAd) {
        boolean success = registerListener(new BaseFragment.Listener() {
        });
        if (success) {
            ((BaseActivity2) activity).navigateTo(activityClass, false);
        }
    }

    //==[General]=========================================================================================================
    private void toggleRemoteDj() {
        if (room == null || botType == null) { return; }
        else if (!botType.getActive()) { return; }

        if (!RemoteDJService.isRunning()) {
            startRemoteDj();
        } else {
            stopRemoteDj();
        }
    }

    /**
     * Opens the favorites list for the DJ bot or the repo love list for the wombat bot. Any other
     * bot type does nothing.
     */
    private void openBotFavorites() {
        if (room == null || botType == null) { return; }
        else if (!botType.getActive()) { return; }

        switch (botType) {
            case BOT_DJ:
                openActivity(FavoriteActivity.class, false);
                break;
            case BOT_WOMBAT:
                openActivity(RepoLoveListActivity.class, false);
                break;
        }
    }

    /**
     * Logs a TRIGGER event for enabled bots before showing the text dialog. On a result it checks
     * that an active bot is still selected, logs SENT, and dispatches the typed text as a bot
     * action.
     */
    private void sendBotText() {
        if (BotManager.isBotEnabled(botType)) {
            ReportTracker.getInstance().sendEventWithLabel(AnalyticsEvents.EventCategory.MSG_SEND, AnalyticsEvents.EventAction.MSG_SEND_TEXT, getReportPage(botType), AnalyticsEvents.EventResult.TRIGGER);
        }

        CommonDialogs.showSendTextDialog(activity, MainActivity.Page.PAGE_BOT, new CommonDialogs.DialogCallback() {
            @Override
            public void onResult(final Bundle args) {
                if (room == null || botType == null) { return; }
                else if (!botType.getActive()) { return; }
                ReportTracker.getInstance().sendEventWithLabel(AnalyticsEvents.EventCategory.MSG_SEND, AnalyticsEvents.EventAction.MSG_SEND_TEXT, getReportPage(botType), AnalyticsEvents.EventResult.SENT);
                //
                final String text = args.getString("text");
                if (botType == null || !botType.getActive()) { return; }

                dispatchBotAction(botType, text, null); //輸入訊息後執行事件

            }
            @Override
            public void onCancel() {
            }
        });
    }
    //====================================================================================================================

    /**
     * 執行機器人事件
     * @param type
     * @param text
     * @param arg
     */
    private void dispatchBotAction(final BotType type, final String text, final String arg) {
        final BotPrompt botPrompt = BotManager.loadBot(type);
        if (botPrompt == null) { return; }
        //
        final Bundle bundle = new Bundle();
        switch (type) {
            case BOT_DJ:
                // The DJ branch goes on only when the prompt text names a DjTip.
                final DjTip tip = DjTip.fromName(botPrompt.getText());
                if (tip != null) {
                    final SongLookup lookup = new SongLookup();
                    lookup.search(text, new SongLookupBase.ResultCallback() {
                        @Override
                        public void onResult(Map<String, Object> result) {
                            // The keyword is the lookup's cleaned query, not a value from the
                            // result map. It is stored under the videos keyword key.
                            final String key = lookup.getCleanedQuery();
                            bundle.putString("youtube_videos_keyword", key);
                            switch (tip) {
                                case FIRST_TIP:
                                case FIRST_TIP_ON_DEMAND:
                                    BotManager.dispatchBotEvent(DjTip.FIRST_TIP_ON_DEMAND.getTip(), bundle, text);
                                    break;
                                default:
                                    BotManager.dispatchBotEvent(DjTip.USER_ON_DEMAND.getTip(), bundle, text);
                                    break;
                            }
                        }
                    });
                }
                break;
            case BOT_WOMBAT:
                BackgroundExecutor2.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        type.sendMessage(text, text, arg, messageListener);
                    }
                });
                break;
        }
    }
    //====================================================================================================================
    // [ Remote DJ ]
    //====================================================================================================================
    private void startRemoteDj() {
        AppPreferences.getInstance().setBotsRemoteDjUsed(true);
        refreshPageVisibility();
        loadRemoteDjItems(new RemoteDjCallback() {
            @Override
            public void onRemoteDjLoaded(final List<Object> items) {
                // Show introduction dialog.
                if (BotManager.isRemoteServiceOn()) {
                    CommonDialogs.showRemoteDjIntroDialog(activity, new CommonDialogs.DialogCallback() {
                        @Override
                        public void onResult(Bundle args) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showRemoteCandidateDialog(items);
                                }
                            }, 500);
                        }
                        @Override
                        public void onCancel() {
                        }
                    });
                } else {
                    showRemoteCandidateDialog(items);
                }
            }
        });
    }

    /**
     * With no candidates, it offers to open the QR code screen so a friend can be added. Otherwise
     * it keeps only the Labeled entries and preselects a copy of the current selection, so
     * cancelling leaves remoteDjItems unchanged.
     */
    private void showRemoteCandidateDialog(List<Object> items) {
        if (items == null || items.size() == 0) {
            CommonDialogs.showNoFriendAlertDialog(getContext(), new CommonDialogs.DialogCallback() {
                @Override
                public void onResult(Bundle args) {
                    final Intent intent = new Intent(activity, QRCodeActivity.class);
                    startActivity(intent);
                }
                @Override
                public void onCancel() {
                }
            });
            return;
        }

        final List<Labeled> candidates = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof Labeled) {
                candidates.add((Labeled) item);
            }
        }
        final ArrayList<Labeled> selected = new ArrayList<>(remoteDjItems);

        CommonDialogs.showRemoteCandidateDialog(getContext(), candidates, selected, new CommonDialogs.DialogCallback() {
            @Override
            public void onResult(Bundle args) {
                final ArrayList<? extends Labeled> ims = args.getParcelableArrayList("im_object");
                final ArrayList<? extends Labeled> rus = args.getParcelableArrayList("ru_object");
                final List<Labeled> items = new ArrayList<>();
                if (ims != null) {
                    items.addAll(ims);
                }
                if (rus != null) {
                    items.addAll(rus);
                }

                RemoteDJService.updateQueue(items);
                remoteDjItems.clear();
                remoteDjItems.addAll(items);

                ReportTracker.getInstance().sendEventWithLabelAndValue(AnalyticsEvents.EventCategory.REMOTE_DJ, AnalyticsEvents.EventAction.REMOTE_DJ_ENABLE, null, AnalyticsEvents.EventResult.OPEN, remoteDjItems.size());

                setRemoteDjEnabled(true);
                updateRemoteDjList(true);
            }
            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Stops the service only after the user confirms in the turn-off dialog. Cancelling leaves
     * Remote DJ running.
     */
    private void stopRemoteDj() {
        CommonDialogs.showRemoteDjTurnOffDialog(getContext(), new CommonDialogs.DialogCallback() {
            @Override
            public void onResult(Bundle args) {
                setRemoteDjEnabled(false);
            }
            @Override
            public void onCancel() {
            }
        });
    }
    //====================================================================================================================

    private void refreshRemoteDj() {
        // Non-forced refresh: it reloads only when the current selection is empty while the
        // service runs.
        updateRemoteDjList(false);
    }

    /**
     * Because && binds tighter than ||, this reloads when forced or when the list is empty and the
     * service runs. Example: not forced, empty list, running service reloads; a non-empty list
     * only rebuilds the adapter. The reload ignores the loaded list and copies the service's queue
     * instead.
     */
    private void updateRemoteDjList(final boolean isForceUpdate) {
        if (remoteDjItems.size() == 0 && RemoteDJService.isRunning() || isForceUpdate) {
            loadRemoteDjItems(new RemoteDjCallback() {

                @Override
                public void onRemoteDjLoaded(List<Object> list) {
                    final List<Labeled> targets = RemoteDJService.getQueue();
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            remoteDjItems.clear();
                            remoteDjItems.addAll(targets);
                            setupRemoteDjList();
                        }
                    });
                }
            });
        } else {
            setupRemoteDjList();
        }
    }

    /**
     * Builds a new layout manager and adapter over remoteDjItems on every call. Tapping the EDIT
     * item reopens the candidate dialog through startRemoteDj, and page visibility is updated
     * last.
     */
    private void setupRemoteDjList() {
        final NoPredictiveAnimationManager layoutManager = new NoPredictiveAnimationManager(activity, 0, false);
        remoteDjList.setLayoutManager(layoutManager);

        final RemoteCandidateAdapter adapter = new RemoteCandidateAdapter(activity, remoteDjItems);
        remoteDjList.setAdapter(adapter);
        adapter.setOnItemClickListener(new RemoteCandidateAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (adapter.getItemViewType(position) == RemoteCandidateAdapter.ItemType.EDIT.ordinal()) {
                    startRemoteDj();
                }
            }
        });

        refreshPageVisibility();
    }

    /**
     * Runs on the executor while holding the fragment lock that fetchMessages and loadBotRooms
     * also take, so these loads never interleave. The order is stored friends without blocked
     * users, bubble friends, stored groups, then bubble groups. The bubble sources are read only
     * when cross-app is enabled.
     */
    private void loadRemoteDjItems(final RemoteDjCallback callback) {
        BackgroundExecutor2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (BotFragment.this) {
                    // Combine all the data sources together:
                    // 1. Friends
                    // 2. Groups
                    final List<Object> combined = new ArrayList<>();
                    // Get contact friend list. (store + bubble)
                    final List<UserInfo> storeFriendRooms = DatabaseHelper.getInstance().getUsersExcludingBlocked(false);
                    final List<Object> bubbleFriendRooms = FeatureFlags.isCrossAppEnabled() ?
                            BubbleService.getFilteredMessages(false, false, false) :
                            null;
                    //
                    if (storeFriendRooms != null) {
                        combined.addAll(storeFriendRooms);
                    }
                    if (bubbleFriendRooms != null) {
                        combined.addAll(bubbleFriendRooms);
                    }

                    // Get contact group list. (store + bubble)
                    final List<GroupRoom> storeGroupRooms = DatabaseHelper.getInstance().getRooms();
                    final List<Object> bubbleGroupRooms = FeatureFlags.isCrossAppEnabled() ?
                            BubbleService.getFilteredMessages(true, false, false) :
                            null;
                    if (storeGroupRooms != null) {
                        combined.addAll(storeGroupRooms);
                    }
                    if (bubbleGroupRooms != null) {
                        combined.addAll(bubbleGroupRooms);
                    }
                    // Notify
                    if (callback != null) {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                callback.onRemoteDjLoaded(combined);
                            }
                        });
                    }

                }
            }
        });
    }

    /**
     * Starts or stops the service with the fragment's context. The UI is updated elsewhere.
     */
    private void setRemoteDjEnabled(boolean enabled) {
        if (enabled) {
            RemoteDJService.start(getContext());
        } else {
            RemoteDJService.stop(getContext());
        }
    }

    /**
     * Called from the status broadcast and at the end of applyRoom. A running service gets a
     * non-forced refresh, and a stopped one clears the selection and hides the strip.
     */
    private void onRemoteDjStatusChanged() {
        if (RemoteDJService.isRunning()) {
            refreshRemoteDj();
        } else {
            remoteDjItems.clear();
            refreshPageVisibility();
        }
    }

    /**
     * Always runs on the UI thread. The strip shows only while the service runs and the DJ bot is
     * selected, and the hint stays visible until Remote DJ has been used once.
     */
    private void refreshPageVisibility() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Check if Remote DJ available.
                final boolean isRemote = RemoteDJService.isRunning() && botType == BotType.BOT_DJ;
                final MainActivity mainActivity = (MainActivity) activity;
                mainActivity.setRemoteDjActive(isRemote);
                mainActivity.setRemoteDjHintVisibility(AppPreferences.getInstance().isBotsRemoteDjUsed() ? View.GONE : View.VISIBLE);
                // Refresh bot page.
                if (isRemote) {
                    showRemoteDj();
                } else {
                    hideRemoteDj();
                }
            }
        });
    }

    private void showRemoteDj() {
        remoteDjList.setVisibility(View.VISIBLE);
    }

    private void hideRemoteDj() {
        remoteDjList.setVisibility(View.GONE);
    }
    //====================================================================================================================

    //====================================================================================================================
    // [ Bots ]
    //====================================================================================================================
    private void applyRoom(final ChatRoom room) {
        if (!isActive()) { return; }
        final MainActivity mainActivity = (MainActivity) activity;
        if (mainActivity == null || !mainActivity.isBotPage()) { return; }

        if (room == null) {
            mainActivity.setPageTitle("", MainActivity.Page.PAGE_BOT.getIndex(), false);
            mainActivity.setPageMenuEnabled(MainActivity.Page.PAGE_BOT.getIndex(), false);
            //
            mainActivity.setFavoriteButtonVisibility(View.GONE);
            mainActivity.setActionButtonsVisibility(View.GONE);
            return;
        }

        this.room = room;
        this.botType = BotType.fromCode(room.getRoomId());
        String code; // 機器人代號
        String name; // 機器人名稱
        String tag;

        if (botType == null) {
            mainActivity.setPageTitle("", MainActivity.Page.PAGE_BOT.getIndex(), false);
            mainActivity.setPageMenuEnabled(MainActivity.Page.PAGE_BOT.getIndex(), false);
            //
            mainActivity.setFavoriteButtonVisibility(View.GONE);
            mainActivity.setActionButtonsVisibility(View.GONE);
            return;
        }
        // Notifies BubbleService with the selected room. onPause sends null to the same call.
        BubbleService.notifyOneTalkDeleted(room);

        code = botType.getCode();
        tag = botType.getTag();
        name = room.getDisplayName();

        // Marks the room's messages as read before the title and listeners are set. The chat list
        // itself is reloaded later by onBotPageSelected.
        loadMessages(tag);
        mainActivity.setPageTitle(name, MainActivity.Page.PAGE_BOT.getIndex(), false);
        mainActivity.setPageMenuEnabled(MainActivity.Page.PAGE_BOT.getIndex(), false);
        mainActivity.setSendClickListener(MainActivity.Page.PAGE_BOT.getIndex(), sendClickListener);

        // Sends the bot code together with the room count converted to int. A null count would
        // throw here.
        mainActivity.sendCodeRequest(code, room.getCount().intValue());

        // 設定機器人狀態
        final Integer status = ((UserInfo) room).getUnreadCount();
        // Only a value of exactly 1 counts as active; 0, any other number, or null is inactive.
        final boolean isActive = status != null && status == 1 ? true : false; // 1:active , 0:inactive
        // BotType is an enum, so this flag lives on the shared constant. dispatchBotAction,
        // fetchMessages and the voice listener all read it.
        botType.setActive(isActive);

        // An active DJ bot shows the remote, action and favorite buttons. An active wombat bot
        // hides only the remote button. An inactive bot of either type hides all three.
        switch (botType) {
            case BOT_DJ:
                if (botType.getActive()) {
                    mainActivity.setRemoteButtonIcon(R.string.ic_settings_remote_black);
                    mainActivity.setRemoteButtonVisibility(View.VISIBLE);
                    mainActivity.setRemoteClickListener(MainActivity.Page.PAGE_BOT.getIndex(), remoteDjClickListener);

                    mainActivity.setActionButtonsVisibility(View.VISIBLE);
                    mainActivity.setFavoriteButtonIcon(R.string.ic_playlist_add_check_black);
                    mainActivity.setFavoriteButtonVisibility(View.VISIBLE);
                    mainActivity.setFavoriteClickListener(MainActivity.Page.PAGE_BOT.getIndex(), botFavoritesClickListener);
                } else {
                    mainActivity.setRemoteButtonVisibility(View.GONE);
                    //
                    mainActivity.setActionButtonsVisibility(View.GONE);
                    mainActivity.setFavoriteButtonVisibility(View.GONE);
                }
                break;
            case BOT_WOMBAT:
                if (botType.getActive()) {
                    mainActivity.setRemoteButtonVisibility(View.GONE);
                    mainActivity.setActionButtonsVisibility(View.VISIBLE);
                    mainActivity.setFavoriteButtonIcon(R.string.cupcake);
                    mainActivity.setFavoriteButtonVisibility(View.VISIBLE);
                    mainActivity.setFavoriteClickListener(MainActivity.Page.PAGE_BOT.getIndex(), botFavoritesClickListener);
                } else {
                    mainActivity.setRemoteButtonVisibility(View.GONE);
                    //
                    mainActivity.setActionButtonsVisibility(View.GONE);
                    mainActivity.setFavoriteButtonVisibility(View.GONE);
                }
                break;
        }
        onRemoteDjStatusChanged();

    }

    /**
     * Needs the fragment attached, on the bot page, and a room with a known BotType. Expired
     * recommendations are evicted even when the bot has no prompt, and the prompt is then handled
     * per bot type.
     */
    private void applyBotActions(final ChatRoom room) {
        if (!isActive()) { return; }
        final MainActivity mainActivity = (MainActivity) activity;
        if (mainActivity == null || !mainActivity.isBotPage()) { return; }
        //
        if (room == null) { return; }
        // 取得目前的機器人
        final BotType type = BotType.fromCode(room.getRoomId());
        if (type == null) { return; }

        final BotPrompt prompt = BotManager.loadBot(type);

        RecommendManager.getInstance().evictIfExpired();
        if (prompt == null) { return; }

        switch (type) {
            case BOT_DJ:
                handleDjPrompt(prompt);
                break;
            case BOT_WOMBAT:
                handleWombatPrompt(prompt);
                break;
        }
    }

    /**
     * The setting-task prompt opens the mission setup dialog, and the database-check intro moves
     * on to the second intro. Other wombat messages, or text that names none, do nothing.
     */
    private void handleWombatPrompt(final BotPrompt prompt) {
        if (prompt == null) { return; }
        final WombatMessage wombatMessage = WombatMessage.fromName(prompt.getText());
        if (wombatMessage != null) {
            switch (wombatMessage) {
                case MSG_SETTING_TASK:
                    openSettingTask();
                    break;
                case MSG_INTRODUCTION_CHECKING_WOMBAT_DB:
                    BotManager.dispatchBot(WombatMessage.MSG_INTRODUCTION_SECOND.getTemplate());
                    break;
            }
        }
    }

    /**
     * Advances the DJ intro: FIRST_ENABLED leads to FIRST_TIP, and either first-tip stage leads to
     * SECOND_TIP_DEMO_VIDEO. Any other known tip starts fetching recommendations, and prompt text
     * that names no DjTip does nothing.
     */
    private void handleDjPrompt(final BotPrompt prompt) {
        if (prompt == null) { return; }
        final DjTip tip = DjTip.fromName(prompt.getText());
        if (tip != null) {
            switch (tip) {
                case FIRST_TIP:
                case FIRST_TIP_ON_DEMAND:
                    BotManager.dispatchBot(DjTip.SECOND_TIP_DEMO_VIDEO.getTip());
                    break;
                case FIRST_ENABLED:
                    BotManager.dispatchBot(DjTip.FIRST_TIP.getTip());
                    break;
                default:
                    registerBotCallback();
                    break;
            }
        }
    }

    /**
     * Only the DJ bot registers. RecommendManager later calls botPlayerListener.tick, which plays
     * a default recommendation.
     */
    private void registerBotCallback() {
        if (botType == null || room == null) { return; }
        else if (botType.equals(BotType.BOT_DJ)) {
            RecommendManager.getInstance().fetch(botPlayerListener);
        }
    }

    /**
     * Used from onCreateView. It builds the adapter and also installs the scale transformer, the
     * offscreen limit and the page-change listener exactly once, then selects the first page or
     * clears the title when there are no rooms. Bot names without rooms go to checkTips.
     */
    private void loadBotPages() {
        loadBotRooms(new BotRoomsCallback() {
            @Override
            public void onBotRoomsLoaded(List<ChatRoom> rooms) {
                botRooms.clear();
                botRooms.addAll(rooms);

                botPagerAdapter = new EmotionPagerAdapter(getFragmentManager(), MainActivity.Page.PAGE_BOT, botRooms, emotionsView, botPagerListener);
                botPager.setAdapter(botPagerAdapter);
                botPageTransformer = new PageScaleTransformer();
                // ViewPager keeps up to 10 pages alive on each side of the current one, so page
                // fragments stay available to getFragment lookups.
                botPager.setOffscreenPageLimit(10);
                botPager.setPageTransformer(true, botPageTransformer);
                botPager.addOnPageChangeListener(new EdgeEffectViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }
                    @Override
                    public void onPageSelected(int position) {

                        onBotPageSelected(position);
                    }
                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });

                if (!botRooms.isEmpty()) {
                    selectBotPage(0);
                } else {
                    applyRoom((ChatRoom) null);
                }
            }

            @Override
            public void onBotNamesLoaded(List<String> botNames) {
                BotFragment.this.botNames.clear();
                BotFragment.this.botNames.addAll(botNames);
                checkTips();
            }
        });
    }

    private void refreshBotPages() {
        reloadBotPages((String) null);
    }

    /**
     * Rebuilds only the adapter; the listener and transformer from loadBotPages stay on the pager.
     * The page is chosen by a non-empty nextCode, or else the current bot's code, or else the
     * first page.
     */
    private void reloadBotPages(final String nextCode) {
        loadBotRooms(new BotRoomsCallback() {
            @Override
            public void onBotRoomsLoaded(List<ChatRoom> rooms) {
                botRooms.clear();
                botRooms.addAll(rooms);

                botPagerAdapter = new EmotionPagerAdapter(getFragmentManager(), MainActivity.Page.PAGE_BOT, botRooms, emotionsView, botPagerListener);
                botPager.setAdapter(botPagerAdapter);

                if (!botRooms.isEmpty()) {
                    try {
                        String key = null;
                        if (!TextUtils.isEmpty(nextCode)) {
                            key = nextCode;
                        } else if (room != null && botType != null) {
                            key = botType.getCode();
                        }
                        // Show bot fragment first time.
                        if (key == null) {
                            selectBotPage(0);
                            // Show bot fragment with new type if exists.
                        } else {
                            // indexOfName gives the page position for the code. Any exception from
                            // the lookup or the selection is swallowed, which leaves the pager on
                            // the new adapter's default page.
                            final int index = botPagerAdapter.indexOfName(key);
                            selectBotPage(index);
                        }
                    } catch (Exception e) {}
                } else {
                    applyRoom((ChatRoom) null);
                }
            }
            @Override
            public void onBotNamesLoaded(List<String> botNames) {
                BotFragment.this.botNames.clear();
                BotFragment.this.botNames.addAll(botNames);
                checkTips();
            }
        });
    }

    @Override
    public void handleEvent(final String code, final Bundle args) {
        BackgroundHandlerThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isActive()) {
                    reloadBotPages(code);
                    switch (args.getString("action", "")) {
                        case "action_remote_dj_service_stop":
                            runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    stopRemoteDj();
                                    FloatingPlayer.close();
                                }
                            });
                            break;
                        default:
                            break;
                    }
                    BackgroundHandlerThread.getHandler().removeCallbacks(this);
                } else {
                    BackgroundHandlerThread.getHandler().postDelayed(this, 500L);
                }
            }
        });
    }

    /**
     * ViewPager does not fire onPageSelected when the position is already current. After
     * setAdapter that position is 0, so page 0 is dispatched by hand. Any other position relies on
     * the listener.
     */
    private void selectBotPage(int position) {
        try {
            botPager.setCurrentItem(position);
            //some condition is same position, will not active onPageSelected
            if (position == 0) {
                onBotPageSelected(position);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the room behind the page. A non-null room marks the page selected, applies the room,
     * handles the prompt, and reloads messages scrolled to the end. An out-of-range position is
     * swallowed.
     */
    private void onBotPageSelected(int position) {
        try {
            final ChatRoom room = botPagerAdapter.getEmotionAt(position);
            if (room != null) {
                botPagerAdapter.selectPage(position);
                applyRoom(room);
                applyBotActions(room);
                refreshMessages(true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs only when attached and on the bot page. It shows the bot update dialog, and confirming
     * it shows the first tip.
     */
    private void checkTips() {
        if (!isActive()) { return; }
        final MainActivity mainActivity = (MainActivity) activity;
        if (mainActivity.isBotPage()) {
            CommonDialogs.showBotUpdateListDialog(mainActivity, new CommonDialogs.DialogCallback() {
                @Override
                public void onResult(Bundle args) {
                    showNextTip();
                }
                @Override
                public void onCancel() { }
            });
        }
    }

    /**
     * Takes one code from the front of botNames per call. Example: with two codes, the first call
     * shows the first code, the second call shows the second, and a third call shows the sync tip
     * with the last full-sync timestamp.
     */
    private void showNextTip() {
        if (!isActive()) { return; }
        final MainActivity mainActivity = (MainActivity) activity;
        if (!botNames.isEmpty()) {
            mainActivity.showNewBotTip(botNames.get(0));
            botNames.remove(0);
        } else {
            mainActivity.showSyncTip(AppPreferences.getInstance().getApiSyncAllTs());
        }
    }

    /**
     * The candidates are the wombat code, only when cross-app is enabled, followed by the DJ code.
     * Any code that already has a room is removed. Example: cross-app on and only a DJ room
     * present gives just the wombat code.
     */
    private List<String> filterBotNames(List<ChatRoom> rooms) {
        final List<String> botNames = new ArrayList<>();

        if (FeatureFlags.isCrossAppEnabled()) {
            botNames.add(BotType.BOT_WOMBAT.getCode());
        }
        botNames.add(BotType.BOT_DJ.getCode());

        for (ChatRoom room : rooms) {
            // Scans backwards so removing an entry does not shift the indices still to be visited.
            for (int i = botNames.size() - 1; i >= 0; i--) {
                final String code = botNames.get(i);
                if (code.equals(room.getRoomId())) {
                    botNames.remove(code);
                }
            }
        }
        return botNames;
    }

    /**
     * Gathers bubble contacts, when cross-app is enabled, and then the active friends on the
     * executor. The wombat mission setup dialog is started with them on the UI thread.
     */
    private void openSettingTask() {
        BackgroundExecutor2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final List<Object> items = new ArrayList<>();
                List<Object> bubbles = FeatureFlags.isCrossAppEnabled() ?
                        BubbleService.getFilteredMessages(false, false, true) :
                        null;
                if (bubbles != null) {
                    items.addAll(bubbles);
                }
                final List<UserInfo> userInfos = DatabaseHelper.getInstance().getActiveFriends();
                if (userInfos != null) {
                    items.addAll(userInfos);
                }
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        WombatMissionManager.startSetupDialog(activity, items);
                    }
                });
            }
        });
    }

    /**
     * Skipped entirely once spreading is promoted. Otherwise the stored DJ messages for the
     * current user id are counted on the executor.
     */
    private void shareOnFacebook() {
        if (!BotManager.isSpreadPromoted()) {
            BackgroundExecutor2.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    final int countInDatabase = DatabaseHelper.getInstance().countMessages(BotType.BOT_DJ.getTag(), UserProfileStore.getUserId());
                    // The share tip is dispatched once at least 8 DJ messages exist for the user's
                    // id, and only while spreading has not been promoted.
                    if (countInDatabase >= 8) {
                        BotManager.dispatchBot(DjTip.SHARE_ON_FACEBOOK.getTip());
                    }
                }
            });
        }
    }

    /**
     * Gives the analytics page label for an enabled DJ or wombat bot. Any other type, or a
     * disabled bot, gives null, which is passed on to the tracker as it is.
     */
    private AnalyticsEvents.EventLabel getReportPage(final BotType type) {
        if (BotManager.isBotEnabled(type)) {
            switch (type) {
                case BOT_DJ:
                    return AnalyticsEvents.EventLabel.PAGE_DJ;
                case BOT_WOMBAT:
                    return AnalyticsEvents.EventLabel.PAGE_WOMBAT;
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Code of the selected bot. The exception from a null botType is caught, so it returns null
     * when no bot is selected.
     */
    public String currentBotName() {
        try {
            return botType.getCode();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The base class uses this handler for the posted codes handled in BotHandler.
     */
    @Override
    protected Handler createHandler() {
        return new BotHandler(this);
    }
    //====================================================================================================================

    private void refreshMessages(final boolean needScroll) {
        if (room == null || botType == null) {
            return;
        }
        loadMessages(botType.getTag());
        fetchMessages(botType, new MessagesCallback() {
            @Override
            public void onMessagesLoaded(List<Object> list) {
                messages.clear();
                messages.addAll(list);

                if (chatAdapter != null && chatList.getAdapter() != null) {
                    chatAdapter.refresh();
                    if (needScroll) {
                        // fetchMessages always puts the BotType first when given a non-null type,
                        // and this method requires botType. The list therefore has at least one
                        // entry and the last index is never negative.
                        chatLayoutManager.scrollToPosition(messages.size() - 1);
                    }
                    chatList.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted so that the scroll range and height are read after the
                            // refreshed list has been laid out.
                            chatList.setVerticalFadingEdgeEnabled(isVerticalScrollable());
                        }
                    });

                } else {
                    chatLayoutManager = new NoPredictiveAnimationManager(activity);
                    chatLayoutManager.setStackFromEnd(true);
                    chatAdapter = new ChatAdapter(activity, MainActivity.Page.PAGE_BOT, messages, messageListener);
                    chatList.setLayoutManager(chatLayoutManager);
                    chatList.setAdapter(chatAdapter);
                    chatList.setVerticalFadingEdgeEnabled(isVerticalScrollable());
                    //
                    scaleDetector = new ScaleGestureDetector(activity, new BotScaleListener());
                    chatList.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            // Returns false so the RecyclerView still gets the touch and keeps
                            // scrolling normally.
                            scaleDetector.onTouchEvent(motionEvent);
                            return false;
                        }
                    });

                }
            }
        });
    }

    /**
     * scaleFactor starts at the first reported factor and is multiplied by each later one, so it
     * stays relative to the gesture start. Example: factors 1.1 then 1.2 give 1.32.
     * FontSizeManager calls back to redraw the chat when the size changes.
     */
    private class BotScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaleFactor = detector.getScaleFactor();
            FontSizeManager.getInstance().resetPinch();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleFactor *= detector.getScaleFactor();
            FontSizeManager.getInstance().adjustForPinch(scaleFactor, new FontSizeManager.ScaleChangeListener() {
                @Override
                public void onScaleChanged() {
                    chatAdapter.refresh();
                }
            });
            return true;
        }
    }

    /**
     * True when the content is taller than the visible list. This enables the vertical fading
     * edge.
     */
    public boolean isVerticalScrollable() {
        return chatList.computeVerticalScrollRange() > chatList.getHeight();
    }

    /**
     * Marks the room's messages with status 1 only when the app is in the foreground and the bot
     * page is the active one.
     */
    private void loadMessages(final String tag) {
        if (OneTalkApplication.isInForeground() && isActive() && ((MainActivity) activity).isBotPage()) {
            BackgroundExecutor2.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The results of the status update go to messageListener, whose handled
                        // types lead to badge and list refreshes.
                        DatabaseHelper.getInstance().updateMessageStatus(tag, 1, messageListener);
                    } catch (Exception e) {}
                }
            });
        }
    }

    /**
     * Holds the fragment lock while reading. A null type gives an empty list, and an inactive bot
     * gives only the type entry. An active bot adds its stored room messages in the order the
     * database returns them, and then its current prompt.
     */
    private void fetchMessages(final BotType type, final MessagesCallback callback) {
        BackgroundExecutor2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (BotFragment.this) {
                    final List<Object> messages = new ArrayList<>();
                    if (type != null) {
                        messages.add(type);
                        // 取得機器人訊息
                        if (type.getActive()) {
                            final String tag = type.getTag();
                            if (!TextUtils.isEmpty(tag)) {
                                final List<Message2> roomMessages = DatabaseHelper.getInstance().getMessagesForRoom(tag);
                                if (roomMessages != null) {
                                    messages.addAll(roomMessages);
                                }
                            }
                            // 取得預設提示訊息
                            final BotPrompt prompt = BotManager.loadBot(type);
                            if (prompt != null) {
                                messages.add(prompt);
                            }
                        }
                    }
                    // Notify to refresh.
                    if (callback != null) {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                callback.onMessagesLoaded(messages);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Called for each new message in the current bot's room. For the DJ bot, any known tip prompt
     * runs the share-tip check. For the wombat bot, the setting prompt opens setup, and the six
     * execution-state prompts react to messages sent by the user.
     */
    private void handleBotMessage(Message2 message) {
        final BotPrompt prompt = BotManager.loadBot(botType);
        if (prompt == null) { return; }
        //
        switch (botType) {
            case BOT_DJ:
                final DjTip tip = DjTip.fromName(prompt.getText());
                if (tip != null) {
                    shareOnFacebook();
                }
                break;
            case BOT_WOMBAT:
                final WombatMessage wombatMessage = WombatMessage.fromName(prompt.getText());
                if (wombatMessage != null) {
                    switch (wombatMessage) {
                        case MSG_SETTING_TASK:
                            openSettingTask();
                            break;
                        case MSG_COMPLETE_SETTING_WAITING_TO_EXECUTE:
                        case MSG_WAITING_TO_EXECUTE:
                        case MSG_START_EXECUTING:
                        case MSG_DISTURBED:
                        case MSG_REPORT_EXECUTING_SUCCEED:
                        case MSG_ERROR_NETWORK_WHEN_EXECUTING:
                            final MissionList missionList = WombatMissionManager.loadMissions();
                            if (missionList != null) {
                                final WombatMission mission = missionList.getLatest();
                                if (mission != null && message.isSentByMe()) {
                                    // Only the latest mission is checked. A current-times value of
                                    // -2 dispatches the waiting-to-execute message, and any other
                                    // value dispatches the disturbed message.
                                    switch (mission.getCurrentTimes()) {
                                        case -2:
                                            BotManager.dispatchBot(WombatMessage.MSG_WAITING_TO_EXECUTE.getTemplate());
                                            break;
                                        default:
                                            BotManager.dispatchBot(WombatMessage.MSG_DISTURBED.getTemplate());
                                            break;
                                    }
                                }
                            }
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Holds the fragment lock on the executor and loads the rooms the user has added. Without
     * cross-app, one wombat room is removed. Rooms are always delivered on the UI thread, and the
     * names only when some bot code has no room.
     */
    private void loadBotRooms(final BotRoomsCallback callback) {
        BackgroundExecutor2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (BotFragment.this) {

                    final List<ChatRoom> rooms = new ArrayList<>();
                    List<UserInfo> userInfos = DatabaseHelper.getInstance().getUsersAddedByUser();
                    if (userInfos != null && !userInfos.isEmpty()) {
                        rooms.addAll(userInfos);
                        if (!FeatureFlags.isCrossAppEnabled()) {
                            final String code = BotType.BOT_WOMBAT.getCode();
                            for (int i = rooms.size() - 1; i >= 0; i--) {
                                ChatRoom room = rooms.get(i);
                                if (code.equals(room.getRoomId())) {
                                    // The break stops after the first wombat room found from the
                                    // end, so at most one is removed.
                                    rooms.remove(room);
                                    break;
                                }
                            }
                        }
                    }
                    // Computed from the already filtered rooms, so with cross-app disabled the
                    // wombat code is never a candidate to begin with.
                    final List<String> filteredBotNames = filterBotNames(rooms);
                    if (callback != null) {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                callback.onBotRoomsLoaded(rooms);
                                if (!filteredBotNames.isEmpty()) {
                                    callback.onBotNamesLoaded(filteredBotNames);
                                }
                            }
                        });
                    }
                }
            }
        });
    }
}
