/*
 * Shows one chat at a time: a pager of rooms sits above a RecyclerView of that room's messages.
 * Database reads run on BackgroundExecutor2 or BackgroundHandlerThread, and their results reach
 * the views inside runOnUi. Broadcasts (messageReceiver) and database results (messageCallback)
 * feed new, changed or status-changed messages into updateMessageList, and contact or room changes
 * rebuild the pager through reloadRooms once the speech recognizer is idle. selectRoom sets
 * contactId, roomId and title, and every later send, menu, reload and bot tip reads those fields.
 * After some sends, staged bot messages are scheduled with a 700 ms delay.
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

import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleService;
import com.lanvino.Controllers.adapters.ChatAdapter;
import com.lanvino.Controllers.adapters.EmotionPagerAdapter;
import com.lanvino.Controllers.fragments.base.HandlerFragment;
import com.lanvino.Controllers.handlers.FragmentHandler;
import com.lanvino.R;
import com.lanvino.Utils.AccountNameUtils;
import com.lanvino.Utils.BackgroundExecutor2;
import com.lanvino.Utils.BackgroundHandlerThread;
import com.lanvino.Utils.CommonDialogs;
import com.lanvino.Utils.FontSizeManager;
import com.lanvino.Utils.NotificationHelper;
import com.lanvino.Utils.RoomUtils;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.proximity.ProximitySensor;
import com.lanvino.Utils.broadcast.BroadcastSender;
import com.lanvino.Utils.broadcast.IntentBuilder;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.Utils.popup.PopupMenus;
import com.lanvino.Utils.autoplay.AutoPlayManager;
import com.lanvino.Utils.guard.SpeechManager;
import com.lanvino.Utils.file.FileUtils;
import com.lanvino.Utils.Bots.BotManager;
import com.lanvino.Utils.Bots.BotType;
import com.lanvino.Utils.Bots.messages.GeneralMessage;
import com.lanvino.Utils.Report.AnalyticsEvents.EventAction;
import com.lanvino.Utils.Report.AnalyticsEvents.EventCategory;
import com.lanvino.Utils.Report.AnalyticsEvents.EventLabel;
import com.lanvino.Utils.Report.AnalyticsEvents.EventResult;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Views.EdgeEffectViewPager;
import com.lanvino.Views.EmotionsView.EmotionsView;
import com.lanvino.Views.EmotionsView.EmotionsView.Emotion;
import com.lanvino.Views.FontIcon;
import com.lanvino.Views.NoPredictiveAnimationManager;
import com.lanvino.Views.PageScaleTransformer;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.ChatRoom;
import com.lanvino.model.GroupRoom;
import com.lanvino.model.Message2;
import com.lanvino.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Receivers are registered in onCreateView and unregistered in onDetach. The toolbar listeners,
 * page title, proximity sensor and autoplay listener are installed by initChat on each onResume.
 */
public class ChatFragment extends HandlerFragment {
    /**
     * Replaced as a whole by each getAllChats read. initRoomPager and reloadRooms swap in an empty
     * list when the database returns null; handleEvent assigns the result without that check.
     */
    private List<ChatRoom> rooms = new ArrayList<>();
    /**
     * Holds Object items, and only the Message2 entries are matched by indexOfMessage and reset by
     * onFinished. The list object given to ChatAdapter at creation is later changed in place by
     * add, remove, clear and addAll rather than being reassigned.
     */
    private List<Object> messages = new ArrayList<>();
    /**
     * Set from room.getRoomId() in selectRoom. It is the id that sends, menus and page lookups
     * (indexOfName) use.
     */
    private String contactId;
    /**
     * For group rooms it equals contactId. For other rooms it is derived from contactId by
     * RoomUtils.getRoomDisplayName. Incoming messages are kept only when their getRoomId() equals
     * this value, and timeline reads and read-status updates are keyed by it.
     */
    private String roomId;
    private String title;

    private RecyclerView chatTextList;
    private NoPredictiveAnimationManager layoutManager;
    private ChatAdapter messageAdapter;
    private EdgeEffectViewPager roomPager;
    private EmotionPagerAdapter roomPagerAdapter;
    private PageScaleTransformer pageTransformer;
    private ScaleGestureDetector gestureDetector;
    /**
     * Running product of pinch factors within one gesture. Example: onScaleBegin stores 1.0, then
     * two onScale steps of 1.1 give 1.0 × 1.1 × 1.1 = 1.21, which is the value passed to
     * FontSizeManager.
     */
    private float scaleFactor;
    private EmotionsView emotionsView;
    private View tipsBar;
    private TextView tipsBarText;
    private FontIcon tipsBarCloseIcon;

    /**
     * Arguments are an empty Bundle, so all state comes from the database once the views exist.
     */
    public static ChatFragment newInstance() {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Single sink for database and popup-menu results, keyed by handlerId. Case 1 appends a new
     * message and checks the bot promotion. Case 2 replaces an existing message. Case 3 reloads
     * the list without scrolling. Case 5 refreshes the unread badge and broadcasts the read-status
     * change. The two private fields keep the last result between calls.
     */
    private DatabaseHelper.ResultCallback messageCallback = new DatabaseHelper.ResultCallback() {
        private Message2 message;
        private String roomId;

        @Override
        public void onResult(int handlerId, Object result) {
            switch (handlerId) {
                case 1:
                    message = (Message2) result;
                    // Messages for rooms other than the one on screen are dropped here. Only the
                    // promotion check below still runs for them.
                    if (message != null && message.getRoomId().equals(ChatFragment.this.roomId)) {
                        addMessage(message, true);
                    }
                    showBotPromotion();
                    break;
                case 2:
                    message = (Message2) result;
                    if (message != null && message.getRoomId().equals(ChatFragment.this.roomId)) {
                        addMessage(message, false);
                    }
                    break;
                case 3:
                    roomId = (String) result;
                    if (!TextUtils.isEmpty(roomId) && roomId.equals(ChatFragment.this.roomId)) {
                        reloadMessages(false);
                    }
                    break;
                case 5:
                    ((MainActivity) getActivity()).refreshUnreadCount();
                    roomId = (String) result;
                    // Passes the changed room id on to other listeners through the shared
                    // broadcast action.
                    BroadcastSender.sendIntent(new IntentBuilder("action_notify_message_read_status_changed").putString("room_id", roomId));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * One receiver instance serves all 13 actions added in registerReceivers. Any exception inside
     * onReceive is caught and printed, so a malformed intent cannot end the callback with an
     * error.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        private String roomId;
        private Message2 message;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A switch on a null String throws NullPointerException, so an intent without an
                // action ends in the catch below.
                switch (intent.getAction()) {
                    case "action_notify_new_message":
                        ((MainActivity) getActivity()).refreshUnreadCount();
                        message = intent.getParcelableExtra("talk_message");
                        if (message != null && message.getRoomId().equals(ChatFragment.this.roomId)) {
                            addMessage(message, true);
                        }
                        showBotPromotion();
                        break;
                    case "action_notify_message_changed":
                        message = intent.getParcelableExtra("talk_message");
                        if (message != null && message.getRoomId().equals(ChatFragment.this.roomId)) {
                            addMessage(message, false);
                        }
                        break;
                    case "action_notify_status_message_changed":
                        roomId = intent.getStringExtra("room_id");
                        if (!TextUtils.isEmpty(roomId) && roomId.equals(ChatFragment.this.roomId)) {
                            // Status changes arriving by broadcast reload with scrolling to the
                            // end. The callback path in messageCallback reloads without scrolling.
                            reloadMessages(true);
                        }
                        break;
                    case "action_notify_new_user":
                    case "action_notify_update_user":
                    case "action_notify_delete_user":
                    case "action_notify_block_user":
                    case "action_notify_unblock_user":
                    case "action_notify_new_room":
                    case "action_notify_update_room":
                    case "action_notify_delete_room":
                    case "action_notify_new_room_member":
                    case "action_notify_delete_room_member":
                        // Posts a self-rescheduling check. While the recognizer is busy, the
                        // runnable reposts itself every 1000 ms. Once idle, it reloads rooms and
                        // removes any pending copies of itself. Example: busy for 2.5 s means
                        // checks at 0, 1, 2 and 3 s, and the reload happens at the 3 s check.
                        BackgroundHandlerThread.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (!SpeechManager.getInstance().isRecognizerBusy()) {
                                    runOnUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            reloadRooms(true);
                                        }
                                    });
                                    BackgroundHandlerThread.getHandler().removeCallbacks(this);
                                } else {
                                    BackgroundHandlerThread.getHandler().postDelayed(this, 1000L);
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Installed as the chat page's image button by initChat. The two listeners below are installed
     * the same way.
     */
    private View.OnClickListener sendImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendImage();
        }
    };

    private View.OnClickListener sendTextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendText();
        }
    };

    private View.OnClickListener menuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMenu(v);
        }
    };

    /**
     * Logs the trigger, then lists gallery images on a worker thread. The picker is shown only if
     * the isActive() check still passes by the time runOnUi runs.
     */
    private void sendImage() {
        ReportTracker.getInstance().sendEventWithLabel(EventCategory.MSG_SEND,
                EventAction.MSG_SEND_IMG, EventLabel.PAGE_CHAT, EventResult.TRIGGER);
        BackgroundExecutor2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final List paths = FileUtils.listGalleryImagePaths();
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (isActive()) {
                            CommonDialogs.showImageSlidePickerDialog(activity,
                                    paths, new CommonDialogs.DialogCallback() {
                                        @Override
                                        public void onResult(Bundle result) {
                                            // A null result means nothing was picked, so neither
                                            // the SENT event nor the request is issued.
                                            if (result != null) {
                                                ReportTracker.getInstance().sendEventWithLabelAndValue(
                                                        EventCategory.MSG_SEND, EventAction.MSG_SEND_IMG,
                                                        EventLabel.PAGE_CHAT, EventResult.SENT, 1L);
                                                // The picked image path goes in the fifth slot of
                                                // sendFiveRequest, with the text, animation and
                                                // emotion slots null, addressed to the current
                                                // contactId.
                                                String path = result.getString("image_uri");
                                                ((ServiceBoundActivity) activity).sendFiveRequest(contactId, null, null, null, path);
                                            }
                                        }

                                        @Override
                                        public void onCancel() {
                                        }
                                    });
                        }
                    }
                });
            }
        });
    }

    /**
     * Same shape as sendImage, but without a background step: the text dialog opens directly when
     * the isActive() check passes.
     */
    private void sendText() {
        ReportTracker.getInstance().sendEventWithLabel(EventCategory.MSG_SEND,
                EventAction.MSG_SEND_TEXT, EventLabel.PAGE_CHAT, EventResult.TRIGGER);
        if (isActive()) {
            CommonDialogs.showSendTextDialog(activity, MainActivity.Page.PAGE_CHAT,
                    new CommonDialogs.DialogCallback() {
                        @Override
                        public void onResult(Bundle result) {
                            if (result != null) {
                                ReportTracker.getInstance().sendEventWithLabelAndValue(
                                        EventCategory.MSG_SEND, EventAction.MSG_SEND_TEXT,
                                        EventLabel.PAGE_CHAT, EventResult.SENT, 1L);
                                String text = result.getString("text");
                                ((ServiceBoundActivity) activity).sendFiveRequest(contactId, text, null, null, null);
                                // The sent text drives both the one-time edit tip and the staged
                                // bot messages for the current contact.
                                showBotTips(contactId, text);
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
    }

    /**
     * Does nothing when no room is selected. Ids that RoomUtils.isRoomId accepts get the group
     * menu built from a GroupRoom, and all others get the friend menu built from a UserInfo. Each
     * lookup runs on a worker thread before the popup is shown.
     */
    private void showMenu(final View v) {
        if (!TextUtils.isEmpty(contactId)) {
            if (RoomUtils.isRoomId(contactId)) {
                BackgroundExecutor2.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        final GroupRoom groupRoom = DatabaseHelper.getInstance().getRoom(contactId);
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                ReportTracker.getInstance().sendEventWithLabel(
                                        EventCategory.MENU_OPEN_OPERATING, EventAction.MENU_OPEN_OPERATING_GROUP,
                                        EventLabel.PAGE_CHAT, EventResult.DONE);
                                if (isActive()) {
                                    // messageCallback is handed to the menu so its actions report
                                    // back through the same handler ids. The popup callbacks keep
                                    // MainActivity's popup-showing flag in step with the menu's
                                    // visibility.
                                    PopupMenus.showGroupMenu(activity, v, MainActivity.Page.PAGE_CHAT, groupRoom, messageCallback, new PopupMenus.PopupCallback() {
                                        @Override
                                        public void onShow() {
                                            ((MainActivity) activity).setPopupShowing(true);
                                        }

                                        @Override
                                        public void onDismiss() {
                                            ((MainActivity) activity).setPopupShowing(false);
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            } else {
                BackgroundExecutor2.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        final UserInfo userInfo = DatabaseHelper.getInstance().getUser(contactId);
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                if (isActive()) {
                                    ReportTracker.getInstance().sendEventWithLabel(
                                            EventCategory.MENU_OPEN_OPERATING, EventAction.MENU_OPEN_OPERATING_FRIEND,
                                            EventLabel.PAGE_CHAT, EventResult.DONE);
                                    PopupMenus.showFriendMenu(activity, v, MainActivity.Page.PAGE_CHAT, userInfo, messageCallback, new PopupMenus.PopupCallback() {
                                        @Override
                                        public void onShow() {
                                            ((MainActivity) activity).setPopupShowing(true);
                                        }

                                        @Override
                                        public void onDismiss() {
                                            ((MainActivity) activity).setPopupShowing(false);
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    protected Handler createHandler() {
        // Each fragment instance gets its own ChatHandler bound to it.
        return new ChatHandler(this);
    }

    private static class ChatHandler extends FragmentHandler {

        public ChatHandler(HandlerFragment fragment) {
            super(fragment);
        }

        @Override
        protected void handleFragmentMessage(HandlerFragment fragment, Message msg) {
            key = toStringOrNull(msg.obj);
            int code = msg.what;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is kept across configuration changes, so fields such as rooms,
        // contactId and roomId survive while the views are inflated again in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration needs a non-null activity, and the matching unregister call is in onDetach.
        registerReceivers();
        rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        // The views must be looked up before initRoomPager and initRecyclerView, because the
        // runOnUi blocks of both methods use roomPager and chatTextList.
        tipsBar = findView(R.id.onetalk_tips_bar);
        tipsBarText = (TextView) findView(R.id.onetalk_tips_bar_text);
        tipsBarCloseIcon = (FontIcon) findView(R.id.onetalk_tips_bar_icon_close);
        chatTextList = (RecyclerView) findView(R.id.chat_text_list);
        roomPager = (EdgeEffectViewPager) findView(R.id.chat_room_and_user_list);

        // Both calls start independent background loads. If roomId is still empty when
        // initRecyclerView's task runs, the adapter starts on an empty messages list, and the list
        // fills on the next reloadMessages.
        initRoomPager();
        initRecyclerView();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // emotionsView comes from MainActivity. A failed cast or lookup is ignored, which leaves
        // emotionsView unset and skips registering the emotions.
        if (activity != null) {
            try {
                emotionsView = ((MainActivity) activity).getEmotionsView();
                registerEmotions();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume rebinds the toolbar listeners, the title, the sensor and the autoplay
        // listener, and reloads the rooms.
        initChat(false);
    }

    @Override
    public void setUp() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the sensor started by initChat and clears the active room that selectRoom set on
        // BubbleService.
        ProximitySensor.getInstance().stopListening();
        BubbleService.setActiveRoom((ChatRoom) null);
    }

    @Override
    public void onDetach() {
        // One unregister call is enough because all 13 filters belong to the same receiver object.
        unregisterReceivers();
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean handleKeyEvent(KeyEvent event) {
        boolean success = false;
        try {
            int position = roomPagerAdapter.indexOfName(contactId);
            success = roomPagerAdapter.getFragment(position).handleKeyEvent(event);
        } catch (Exception ignored) {
        }
        return success;
    }

    /**
     * Runs only while the isActive() check passes and MainActivity reports the chat page. The
     * reInit parameter is not read.
     */
    private void initChat(boolean reInit) {
        if (isActive()) {
            MainActivity mainActivity = (MainActivity) activity;
            if (mainActivity.isChatPage()) {
                // When the sensor reports a near duration and MainActivity is the current
                // activity, the wave gesture starts on the page of the current contact. Errors
                // reported by the sensor are ignored.
                ProximitySensor.getInstance().startListening(new ProximitySensor.ProximityListener() {
                    @Override
                    public void onNearDuration(long durationMillis) {
                        Activity activity = OneTalkApplication.getCurrentActivity();
                        if (activity != null && activity instanceof MainActivity) {
                            try {
                                int position = roomPagerAdapter.indexOfName(contactId);
                                roomPagerAdapter.getFragment(position).startWaveGesture();
                            } catch (Exception ignored) {

                            }
                        }
                    }

                    @Override
                    public void onError(String message) {
                    }
                });
                AutoPlayManager.getInstance().setListener(unreadListener);
                // The title, send listeners and menu listener are all registered under the chat
                // page's index.
                mainActivity.setPageTitle(title, MainActivity.Page.PAGE_CHAT.getIndex(), true);
                mainActivity.setSendImageListener(MainActivity.Page.PAGE_CHAT.getIndex(), sendImageListener);
                mainActivity.setSendTextListener(MainActivity.Page.PAGE_CHAT.getIndex(), sendTextListener);
                mainActivity.setMenuListener(MainActivity.Page.PAGE_CHAT.getIndex(), menuListener);

                // Same busy-wait as in messageReceiver: the room reload is held back in 1000 ms
                // steps while the speech recognizer is busy.
                BackgroundHandlerThread.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!SpeechManager.getInstance().isRecognizerBusy()) {
                            runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    reloadRooms(true);
                                }
                            });
                            BackgroundHandlerThread.getHandler().removeCallbacks(this);
                        } else {
                            BackgroundHandlerThread.getHandler().postDelayed(this, 1000L);
                        }
                    }
                });
            }
        }
    }

    /**
     * Registers nothing when activity is null. Each action gets its own IntentFilter, and all of
     * them point at messageReceiver.
     */
    private void registerReceivers() {
        if (activity != null) {
            activity.registerReceiver(messageReceiver, new IntentFilter("action_notify_new_message"));
            activity.registerReceiver(messageReceiver, new IntentFilter("action_notify_message_changed"));
            activity.registerReceiver(messageReceiver, new IntentFilter("action_notify_status_message_changed"));
            activity.registerReceiver(messageReceiver, new IntentFilter("action_notify_new_user"));
            activity.registerReceiver(messageReceiver, new IntentFilter("action_notify_update_user"));
            activity.registerReceiver(messageReceiver, new IntentFilter("action_notify_delete_user"));
            activity.registerReceiver(messageReceiver, new IntentFilter("action_notify_block_user"));
            activity.registerReceiver(messageReceiver, new IntentFilter("action_notify_unblock_user"));
            activity.registerReceiver(messageReceiver, new IntentFilter("action_notify_new_room"));
            activity.registerReceiver(messageReceiver, new IntentFilter("action_notify_update_room"));
            activity.registerReceiver(messageReceiver, new IntentFilter("action_notify_delete_room"));
            activity.registerReceiver(messageReceiver, new IntentFilter("action_notify_new_room_member"));
            activity.registerReceiver(messageReceiver, new IntentFilter("action_notify_delete_room_member"));
        }
    }

    private void unregisterReceivers() {
        if (activity != null) {
            activity.unregisterReceiver(messageReceiver);
        }
    }

    /**
     * A null room is ignored. Otherwise the room fixes contactId, roomId and title, and every
     * other method in the fragment reads those three fields.
     */
    private void selectRoom(ChatRoom room) {
        if (room != null) {
            contactId = room.getRoomId();
            if (room instanceof GroupRoom) {
                roomId = contactId;
                title = AccountNameUtils.getGroupName(room);
            } else {
                // For one-to-one chats, roomId and contactId differ, so code that filters messages
                // compares against roomId and never against contactId.
                roomId = RoomUtils.getRoomDisplayName(contactId);
                title = room.getDisplayName();
            }

            // The room's messages are marked read (status 1), and the room is made the bubble's
            // active room, only while the app is in the foreground and the chat page is showing.
            // The result of the status update arrives through messageCallback.
            if (OneTalkApplication.isInForeground() && isActive() && ((MainActivity) activity).isChatPage()) {
                BackgroundExecutor2.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        DatabaseHelper.getInstance().updateMessageStatus(roomId,
                                1, messageCallback);
                    }
                });
                BubbleService.setActiveRoom(room);
                // For the bot contact, when no bot task is running, the first tip is scheduled 700
                // ms later.
                if (BotManager.isOtterBot(contactId) && !BotManager.isTaskRunning()) {
                    BackgroundExecutor2.getInstance().schedule(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again at run time because contactId may point at another
                            // room by then.
                            if (BotManager.isOtterBot(contactId)) {
                                GeneralMessage message = GeneralMessage.TIPS_FIRST;
                                BotType.BOT_OTTER.sendOnce(message.getCode(), getString(message.getTextRes()), messageCallback);
                                BotManager.setTaskRunning(true);
                            }
                        }
                    }, 700L);
                }
            }

            if (isActive()) {
                ((MainActivity) activity).setPageTitle(title, MainActivity.Page.PAGE_CHAT.getIndex(), true);
                ((ServiceBoundActivity) activity).sendCodeRequest(contactId, room.getCount().intValue());
            }
        }
    }


    /**
     * The database read and the construction of the layout manager and adapter happen on a worker
     * thread. Only attaching them to chatTextList and the touch setup happen inside runOnUi.
     */
    private void initRecyclerView() {
        BackgroundExecutor2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(roomId)) {
                    messages = DatabaseHelper.getInstance().getRoomTimeline(roomId);
                }
                layoutManager = new NoPredictiveAnimationManager(activity);
                // Stacking from the end keeps the newest messages at the bottom when the list is
                // shorter than the screen.
                layoutManager.setStackFromEnd(true);

                messageAdapter = new ChatAdapter(activity, MainActivity.Page.PAGE_CHAT, messages, messageCallback);

                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        chatTextList.setLayoutManager(layoutManager);
                        chatTextList.setAdapter(messageAdapter);
                        chatTextList.setVerticalFadingEdgeEnabled(canShowFadingEdge());
                        gestureDetector = new ScaleGestureDetector(activity, new ScaleListener());
                        // Touch events go to the pinch detector first. Returning false lets the
                        // RecyclerView still receive them for scrolling.
                        chatTextList.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                gestureDetector.onTouchEvent(event);
                                return false;
                            }
                        });
                    }
                });

            }
        });
    }

    /**
     * Turns a pinch on the message list into a font-size change.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Starts a new product for each gesture and tells FontSizeManager to reset its pinch
            // state.
            scaleFactor = detector.getScaleFactor();
            FontSizeManager.getInstance().resetPinch();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleFactor = scaleFactor * (detector.getScaleFactor());
            // After FontSizeManager applies the new size, it calls back so the whole adapter
            // rebinds with the changed text size.
            FontSizeManager.getInstance().adjustForPinch(scaleFactor, new FontSizeManager.ScaleChangeListener() {
                @Override
                public void onScaleChanged() {
                    messageAdapter.notifyDataSetChanged();
                }
            });
            return true;
        }
    }

    /**
     * Adds the five emotions, happy to angry, in that order. Any failure, such as a null
     * emotionsView, is ignored.
     */
    private void registerEmotions() {
        try {
            emotionsView.addEmotions(
                    emotionsView.createEmotionView(R.drawable.emotion_1_happy, Emotion.EMOTION_HAPPY),
                    emotionsView.createEmotionView(R.drawable.emotion_2_shy, Emotion.EMOTION_SHY),
                    emotionsView.createEmotionView(R.drawable.emotion_3_surprise, Emotion.EMOTION_SURPRISE),
                    emotionsView.createEmotionView(R.drawable.emotion_4_sad, Emotion.EMOTION_SAD),
                    emotionsView.createEmotionView(R.drawable.emotion_5_angry, Emotion.EMOTION_ANGRY));
        } catch (Exception ignored) {
        }
    }

    /**
     * Loads all chats on a worker thread, selects the first room and builds the pager adapter.
     * Attaching the adapter and the listeners happens inside runOnUi.
     */
    private void initRoomPager() {
        BackgroundExecutor2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                rooms = DatabaseHelper.getInstance().getAllChats();
                if (rooms == null) {
                    rooms = new ArrayList<>();
                }

                if (!rooms.isEmpty()) {
                    // With no chats, nothing is selected, so contactId and roomId keep their
                    // previous values.
                    selectRoom(rooms.get(0));
                }

                roomPagerAdapter = new EmotionPagerAdapter(getFragmentManager(),
                        MainActivity.Page.PAGE_CHAT, rooms, emotionsView, pagerListener);

                pageTransformer = new PageScaleTransformer();

                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        roomPager.setAdapter(roomPagerAdapter);
                        // The offscreen page limit is set to 10.
                        roomPager.setOffscreenPageLimit(10);
                        roomPager.setPageTransformer(true, pageTransformer);
                        roomPager.setOnPageChangeListener(new EdgeEffectViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int i, float v, int i1) {
                            }

                            @Override
                            public void onPageSelected(int position) {
                                roomPagerAdapter.selectPage(position);
                                selectRoom(roomPagerAdapter.getEmotionAt(position));
                                reloadMessages(true);
                            }

                            @Override
                            public void onPageScrollStateChanged(int position) {
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * UI tasks
     */

    private void reloadMessages(boolean scroll) {
        // A null message selects the full-reload path of updateMessageList.
        updateMessageList(null, false, scroll);
    }

    private void addMessage(Message2 message2, boolean scroll) {
        // The scroll flag also serves as the added flag. True appends the message and scrolls to
        // it; false replaces a matching entry in place without scrolling.
        updateMessageList(message2, scroll, scroll);
    }

    /**
     * First marks the room read when the chat page is visible. Then it either patches one item or
     * rereads the whole timeline. For a single message, no database read happens, and the work is
     * handed to runOnUi from the worker thread.
     */
    private void updateMessageList(final Message2 message2, final boolean added, final boolean toEnd) {

        if (OneTalkApplication.isInForeground() && isActive() && ((MainActivity) activity).isChatPage()) {
            BackgroundExecutor2.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    DatabaseHelper.getInstance().updateMessageStatus(roomId,
                            1, messageCallback);
                }
            });
        }

        BackgroundExecutor2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (message2 != null) {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            if (added) {
                                // Duplicates, found by sender plus uuid or message id, are
                                // skipped, so a message that comes by both broadcast and callback
                                // appears once.
                                if (!containsMessage(message2)) {
                                    messages.add(message2);
                                    // The new item's index is size − 1 after the add. Example: 4
                                    // items before the add gives insertion and scroll at index 4.
                                    // The scroll happens whenever a message is added, whatever
                                    // toEnd is.
                                    messageAdapter.notifyItemInserted(messages.size() - 1);
                                    layoutManager.scrollToPosition(messages.size() - 1);
                                }
                            } else {
                                // An update for a message not in the list (index -1) is dropped.
                                int at = indexOfMessage(message2);
                                if (at != -1) {
                                    // Removing and re-adding at the same index keeps the position
                                    // stable, so one notifyItemChanged is enough.
                                    messages.remove(at);
                                    messages.add(at, message2);
                                    messageAdapter.notifyItemChanged(at);
                                }
                            }
                        }
                    });
                } else {
                    // The timeline is read on the worker thread. The shared list is then cleared
                    // and refilled in place, so the adapter sees the new contents.
                    final List records = DatabaseHelper.getInstance().getRoomTimeline(roomId);
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            messages.clear();
                            messages.addAll(records);
                            messageAdapter.notifyDataSetChanged();
                            if (toEnd) {
                                layoutManager.scrollToPosition(messages.size() - 1);
                            }
                            // Recomputed because the item count may have changed.
                            chatTextList.setVerticalFadingEdgeEnabled(canShowFadingEdge());
                        }
                    });
                }
            }
        });
    }

    /**
     * Finds a message by identity rather than by position. The sender must match. Then a non-empty
     * uuid match, or an equal message id, wins. Example: same sender with uuids "a" and "b" but
     * both message ids 42 counts as a match. Any exception, such as a null sender in the list,
     * returns -1.
     */
    private int indexOfMessage(Message2 message2) {
        try {
            String sender = message2.getSender();
            String key = message2.getUuid();
            int msgId = message2.getMsgId();
            for (Object object : messages) {
                if (object instanceof Message2) {
                    Message2 message = (Message2) object;
                    String sender2 = message.getSender();
                    String key2 = message.getUuid();
                    int msgId2 = message.getMsgId();

                    if (!sender2.equals(sender)) {
                        continue;
                    }

                    if (!TextUtils.isEmpty(key2) && key2.equals(key)) {
                        return messages.indexOf(object);
                    }

                    if (msgId2 == msgId) {
                        return messages.indexOf(object);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    private boolean containsMessage(Message2 message2) {
        return indexOfMessage(message2) != -1;
    }

    /**
     * Needs both the layout manager and the adapter, plus at least one item. Example: 5 items with
     * the last visible position 4 gives true, and an empty adapter gives false.
     */
    public boolean canShowFadingEdge() {
        return layoutManager != null && messageAdapter != null &&
                messageAdapter.getItemCount() > 0 &&
                layoutManager.findLastVisibleItemPosition() <= messageAdapter.getItemCount() - 1;
    }

    /**
     * Rebuilds the pager from a fresh chat list and restores the page of the current contactId.
     * With refresh set, the messages are also reloaded, without scrolling.
     */
    private void reloadRooms(final boolean refresh) {
        BackgroundExecutor2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                rooms = DatabaseHelper.getInstance().getAllChats();
                if (rooms == null) {
                    rooms = new ArrayList<>();
                }

                roomPagerAdapter = new EmotionPagerAdapter(getFragmentManager(),
                        MainActivity.Page.PAGE_CHAT, rooms, emotionsView, pagerListener);

                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            roomPager.setAdapter(roomPagerAdapter);
                            // The page is found by contactId, so the same room stays selected
                            // after rooms are added or removed.
                            int position = roomPagerAdapter.indexOfName(contactId);
                            roomPager.setCurrentItem(position);
                            roomPagerAdapter.selectPage(position);
                            selectRoom(roomPagerAdapter.getEmotionAt(position));
                            if (refresh) {
                                reloadMessages(false);
                            }
                        } catch (Exception e) {
                            onCreate(null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Switches the pager to the chat identified by chatId. Until the isActive() check passes, the
     * runnable retries every 500 ms. Once active, it reads all chats, rebuilds the adapter and
     * selects the page. Failures while selecting are ignored.
     */
    @Override
    public void handleEvent(final String chatId, Bundle result) {
        BackgroundHandlerThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isActive()) {
                    rooms = DatabaseHelper.getInstance().getAllChats();

                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            roomPagerAdapter = new EmotionPagerAdapter(getFragmentManager(),
                                    MainActivity.Page.PAGE_CHAT, rooms, emotionsView, pagerListener);

                            roomPager.setAdapter(roomPagerAdapter);
                            try {
                                int position = roomPagerAdapter.indexOfName(chatId);
                                roomPager.setCurrentItem(position);
                                roomPagerAdapter.selectPage(position);
                                selectRoom(roomPagerAdapter.getEmotionAt(position));
                                reloadMessages(true);
                            } catch (Exception e) {

                            }
                        }
                    });
                    // Removes any pending copy of this runnable so the retry loop ends after one
                    // successful run.
                    BackgroundHandlerThread.getHandler().removeCallbacks(this);
                } else {
                    BackgroundHandlerThread.getHandler().postDelayed(this, 500L);
                }
            }
        });
    }

    /**
     * Receives voice and emotion input from the room pages.
     */
    private EmotionPagerAdapter.EmotionPageListener pagerListener = new EmotionPagerAdapter.EmotionPageListener() {
        @Override
        public void onVoiceStart() {
            //Lock page scrolling while selecting emotion
            roomPager.setLockScroll(true);
            // Autoplay stops as voice input begins, so playback does not overlap the recording.
            AutoPlayManager.getInstance().stop();
        }

        @Override
        public void onVoiceEnd() {
            roomPager.setLockScroll(false);
        }

        @Override
        public void onVoiceResult(String pageId, String userId, String animation, Emotion emotion) {
            ((ServiceBoundActivity) activity).sendFiveRequest(pageId, userId, animation, Emotion.toName(emotion), null);
            // With autoplay on, the next item plays after each send.
            if (AutoPlayManager.getInstance().isAutoPlayEnabled()) {
                AutoPlayManager.getInstance().playNext();
            }
            // userId is passed where showBotTips expects the sent text, so it decides whether the
            // edit tip is shown.
            showBotTips(pageId, userId);
        }
    };

    /**
     * Mirrors autoplay progress into the message list. Only messages for which isSaved() is false
     * are updated.
     */
    private AutoPlayManager.AutoPlayListener unreadListener = new AutoPlayManager.AutoPlayListener() {
        @Override
        public void onStateChanged(Message2 message2, final int state) {
            try {
                if (message2 != null) {
                    if (!message2.isSaved()) {
                        // A found message gets the new status and a single-item refresh. When it
                        // is not in the list, the whole adapter is refreshed instead. Exceptions
                        // are ignored.
                        final int position = indexOfMessage(message2);
                        if (position != -1) {
                            ((Message2) messages.get(position)).setStatus(state);
                            runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    if (messageAdapter != null) {
                                        messageAdapter.notifyItemChanged(position);
                                    }
                                }
                            });
                        } else {
                            runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    if (messageAdapter != null) {
                                        messageAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {

            }
        }

        @Override
        public void onFinished() {
            try {
                for (Object message : messages) {
                    if (message instanceof Message2) {
                        ((Message2) message).setStatus(0);
                    }
                }
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (messageAdapter != null) {
                            messageAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } catch (Exception ignored) {
            }
        }
    };

    public String getContactId() {
        return contactId;
    }

    /**
     * Shown at most once while the preference flag stays set, and only after non-empty text. The
     * flag is set before the bar appears.
     */
    private void showEditTip(String text) {
        if (!AppPreferences.getInstance().isTipsMsgEdit() &&
                !TextUtils.isEmpty(text)) {
            AppPreferences.getInstance().setTipsMsgEdit(true);
            showTipsBar(getString(R.string.tipsbar_edit_message), null);
        }
    }

    /**
     * Each call replaces the close listener. Closing hides the bar and then passes the optional
     * runnable to runOnUi.
     */
    private void showTipsBar(String text, final Runnable runnable) {
        tipsBarText.setText(text);
        tipsBarCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsBar.setVisibility(View.GONE);
                if (runnable != null) {
                    runOnUi(runnable);
                }
            }
        });
        tipsBar.setVisibility(View.VISIBLE);
    }

    /**
     * Skipped once the share reward is marked claimed. Otherwise the current user's messages are
     * counted on a worker thread, and at 7 or more a linked promotion message from the bot is
     * scheduled 700 ms later.
     */
    private void showBotPromotion() {
        if (!BotManager.isShareRewardClaimed()) {
            BackgroundExecutor2.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    int total = DatabaseHelper.getInstance().countMessages(null, UserProfileStore.getUserId());
                    if (total >= 7) {
                        BackgroundExecutor2.getInstance().schedule(new Runnable() {
                            @Override
                            public void run() {
                                // The claimed flag is set before sending, so a later call to this
                                // method skips the count.
                                BotManager.setShareRewardClaimed(true);
                                GeneralMessage generalMessage = GeneralMessage.MSG_GP_PROMOTE_FIRST;
                                String title = getString(generalMessage.getAdTitleRes());
                                String content = getString(generalMessage.getAdContentRes());
                                String button = getString(generalMessage.getAdBtnRes());
                                boolean success = BotType.BOT_OTTER.sendLinkedOnce(generalMessage.getCode(),
                                        "ad_type_google_play", title, content,
                                        generalMessage.getImageName(), button, generalMessage.getActionName(),
                                        messageCallback);
                                if (success) {
                                    ReportTracker.getInstance().sendEvent(EventCategory.SPREAD_PASSIVE,
                                            EventAction.SPREAD_PASSIVE_RATE, EventResult.SHOW);
                                }
                                // When the bot chat is not on screen, a notification is shown as
                                // well. Its id is the bot's count plus 10000; a count of 3 gives
                                // id 10003. The unread badge is refreshed too.
                                if (!BotManager.isOtterBot(contactId)) {
                                    UserInfo botInfo = DatabaseHelper.getInstance().getUser(BotType.BOT_OTTER.getCode());
                                    NotificationHelper.showChatNotification(botInfo.getDisplayName(), title,
                                            botInfo.getPhoto(), botInfo.getRoomId(), botInfo.getCount().intValue() + 10000);
                                    ((MainActivity) activity).refreshUnreadCount();
                                }
                            }
                        }, 700L);
                    }
                }
            });
        }
    }

    /**
     * Staged tips for the bot chat. The first send there schedules TIPS_SECOND, unless the demo
     * flag is already set. A later send schedules TIPS_THIRD, unless recommendations are already
     * enabled. Each stage's flag is set before scheduling, so each stage runs at most once while
     * its flag stays set.
     */
    private void showBotTips(String contactId, String text) {
        showEditTip(text);

        if (BotManager.isOtterBot(contactId)) {
            if (!BotManager.isWombatTipShown()) {
                BotManager.setWombatTipShown(true);
                if (!BotManager.isDemoVideoPlayed()) {
                    BackgroundExecutor2.getInstance().schedule(new Runnable() {
                        @Override
                        public void run() {
                            GeneralMessage generalMessage = GeneralMessage.TIPS_SECOND;
                            String title = getString(generalMessage.getTextRes());
                            BotType.BOT_OTTER.sendOnce(generalMessage.getCode(), title, messageCallback);
                            BotManager.setDemoVideoPlayed(true);
                            // Compares against the field, not the parameter, because the room on
                            // screen may have changed during the 700 ms delay.
                            if (!BotManager.isOtterBot(ChatFragment.this.contactId)) {
                                UserInfo botInfo = DatabaseHelper.getInstance().getUser(BotType.BOT_OTTER.getCode());
                                NotificationHelper.showChatNotification(botInfo.getDisplayName(), title,
                                        botInfo.getPhoto(), botInfo.getRoomId(), botInfo.getCount().intValue() + 10000);
                                ((MainActivity) activity).refreshUnreadCount();
                            }
                        }
                    }, 700L);
                }
            } else {
                if (!BotManager.isSharePrompted()) {
                    BotManager.setSharePrompted(true);
                    if (!BotManager.isRecommendEnabled()) {
                        BackgroundExecutor2.getInstance().schedule(new Runnable() {
                            @Override
                            public void run() {
                                GeneralMessage generalMessage = GeneralMessage.TIPS_THIRD;
                                String title = getString(generalMessage.getTextRes());
                                BotType.BOT_OTTER.sendOnce(generalMessage.getCode(), title, messageCallback);
                                BotManager.setRecommendEnabled(true);
                                // Same notification rule as TIPS_SECOND: it is posted only when
                                // the bot chat is not on screen, with the id offset by 10000.
                                if (!BotManager.isOtterBot(ChatFragment.this.contactId)) {
                                    UserInfo botInfo = DatabaseHelper.getInstance().getUser(BotType.BOT_OTTER.getCode());
                                    NotificationHelper.showChatNotification(botInfo.getDisplayName(), title,
                                            botInfo.getPhoto(), botInfo.getRoomId(), botInfo.getCount().intValue() + 10000);
                                    ((MainActivity) activity).refreshUnreadCount();
                                }
                            }
                        }, 700L);
                    }
                }
            }
        }
    }
}
