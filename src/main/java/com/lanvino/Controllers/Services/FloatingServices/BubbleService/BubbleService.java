/*
 * Runs the floating chat-bubble overlay: each conversation gets its own overlay window through one
 * shared WindowManager. Dragging a bubble shows drop targets that remove it, freeze every bubble
 * behind one locked bubble, open the app, or switch input mode. Bubbles past the configured limit
 * are collapsed into a "more" bubble. Work arrives in two ways: the static notify* helpers pack
 * data into Intents that onStartCommand sends to the handle* methods, and actionReceiver refreshes
 * bubbles when in-app broadcasts arrive. All state is static, including layout params, item lists,
 * buttons, the frozen flag and the sequence counter. onCreate must run first, because it measures
 * the screen, builds the buttons and the more/freeze bubbles, and registers the receiver.
 */
package com.lanvino.Controllers.Services.FloatingServices.BubbleService;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.Controllers.Activities.Dialog.EnableBubbleShortcutActivity;
import com.lanvino.Controllers.Activities.Dialog.SettingMsgAutoPlayActivity;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.Activities.StartActivity;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.bot.ContactsFragment;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble.BaseBubbleView;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble.BotChatBubble;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble.BubbleButtonView;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble.BubbleItemList;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble.BubbleLayoutManager;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble.BubbleMoreMenu;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble.ConversationBubble;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble.LockBubbleView;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble.SpeechBubbleWindow;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.builders.BubbleConfigBuilder;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.builders.BubbleViewBuilder;
import com.lanvino.Controllers.Services.FloatingServices.setup.WindowBuilder;
import com.lanvino.Controllers.Services.FloatingServices.setup.WindowParams;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Controllers.Services.RemoteRequest.RemoteDJService;
import com.lanvino.R;
import com.lanvino.Utils.AppInfoUtils;
import com.lanvino.Utils.AppProcessChecker;
import com.lanvino.Utils.Bots.BotManager;
import com.lanvino.Utils.Bots.BotType;
import com.lanvino.Utils.Bots.Managers.WombatMissionManager;
import com.lanvino.Utils.Bots.prompts.wombat.MissionList;
import com.lanvino.Utils.Bots.prompts.wombat.WombatMessage;
import com.lanvino.Utils.Bots.prompts.wombat.WombatMission;
import com.lanvino.Utils.FeatureFlags;
import com.lanvino.Utils.ImAppHelper;
import com.lanvino.Utils.IntentHelper;
import com.lanvino.Utils.KeyguardUtils;
import com.lanvino.Utils.NotificationHelper;
import com.lanvino.Utils.PermissionHelper;
import com.lanvino.Utils.RemoteConfigSync;
import com.lanvino.Utils.Report.AnalyticsEvents.EventAction;
import com.lanvino.Utils.Report.AnalyticsEvents.EventCategory;
import com.lanvino.Utils.Report.AnalyticsEvents.EventLabel;
import com.lanvino.Utils.Report.AnalyticsEvents.EventResult;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.RoomUtils;
import com.lanvino.Utils.autoplay.AutoPlayManager;
import com.lanvino.Utils.broadcast.BroadcastSender;
import com.lanvino.Utils.broadcast.IntentBuilder;
import com.lanvino.Utils.file.FileUtils;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.Utils.guard.SpeechManager;
import com.lanvino.Utils.guard.Triggers;
import com.lanvino.Views.CircleView.CircleView;
import com.lanvino.Views.EmotionsView.EmotionsView;
import com.lanvino.Views.gesture.TouchGestureListener;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.db.columns.BubbleColumns;
import com.lanvino.model.ChatRoom;
import com.lanvino.model.Message2;
import com.lanvino.notification.parser.CrossAppContact;

import java.util.ArrayList;
import java.util.List;

public class BubbleService extends Service {

    /**
     * Set in onCreate and only read afterwards; every add, remove and update of an overlay window
     * goes through this one WindowManager.
     */
    private static WindowManager windowManager;
    private static LayoutInflater layoutInflater;
    /**
     * Holds the configuration last passed to placeBubbleAtCorner; getOrientedWidth,
     * getOrientedHeight and arrangeMenuButtons read its orientation, so it must be set before any
     * layout math runs.
     */
    private static Configuration currentConfig;
    private static Handler mainHandler;
    /**
     * The screen size as it would be in portrait. onCreate swaps the measured metrics when the
     * service starts in landscape, and getOrientedWidth/getOrientedHeight swap them back to match
     * currentConfig.
     */
    private static int portraitWidth;
    private static int portraitHeight;

    /**
     * Seeded from BaseBubbleView's static values when the class loads, and re-read by
     * refreshBubbleSizes after loadScreenInfo. The drag clamps, drop radii, corner placement and
     * menu row height all depend on these two values.
     */
    private static int bubbleSize = BaseBubbleView.displayWidth;
    private static int bubbleMargin = BaseBubbleView.displayHeight;
    /**
     * Final, so unlike bubbleSize it does not follow refreshBubbleSizes. It is read only by the
     * more and freeze listeners for their drop radius, and by the freeze bubble's own clamps.
     */
    private static final int bubbleDiameter = BaseBubbleView.defaultBubbleSize;
    /**
     * Vertical inset from the top or bottom edge that placeBubbleAtCorner uses for the default
     * bubble anchor.
     */
    private static final int edgeOffset = OneTalkApplication.dpToPx(136);

    /**
     * Computed once when the class loads; setWindowType later overwrites the type in all three
     * layout-param objects below when the lock-screen setting changes.
     */
    private static int windowType = PermissionHelper.getOverlayWindowType();
    /**
     * Template for conversation, more and freeze windows, and the base that findFreePosition works
     * from. FLAG_NOT_FOCUSABLE leaves key input with the app underneath. FLAG_LAYOUT_NO_LIMITS
     * lets the negative bubbleMargin offsets place a bubble partly past the screen edge.
     */
    private static WindowManager.LayoutParams bubbleLayoutParams = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            windowType,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT);
    /**
     * Shared by every button window built through createTrashView; initSecondaryLayoutParams gives
     * it top-left gravity so x/y count from the screen corner.
     */
    private static WindowManager.LayoutParams secondaryLayoutParams = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            windowType,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT);
    /**
     * Used only for lockTipView; showLockTip sets its gravity and recomputes x/y every time the
     * tip is added.
     */
    private static WindowManager.LayoutParams tipLayoutParams = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            windowType,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT);

    /**
     * Increasing stamp handed to bubbles through setTimestamp, so a more recent event gets a
     * larger value; clearBubbles resets it to 0.
     */
    private static long sequence = 0;
    /**
     * True while every conversation bubble and the more bubble are hidden behind freezeBubble.
     * Handlers that create or show bubbles check it so they keep new bubbles GONE and light the
     * freeze bubble's new icon instead.
     */
    private static boolean isFrozen = false;
    /**
     * Set by enterForeground and cleared by exitForeground and onDestroy. The static block,
     * unblock, mission and setting helpers use it to decide between sending an Intent to the
     * running service and acting directly.
     */
    private static boolean isForeground;

    /**
     * messageCache collects items reported by bubbles and handlers and feeds the static
     * pending-message getters. dismissedItems holds items collapsed into the more bubble and is
     * the content of its menu. handledItems is reloaded from DatabaseHelper.getBlockedEntries, and
     * an item found there gets no bubble from the new-message and reference handlers.
     */
    private static BubbleItemList messageCache = new BubbleItemList();
    private static BubbleItemList dismissedItems = new BubbleItemList();
    private static BubbleItemList sharedCache = new BubbleItemList();
    private static BubbleItemList lockedItems = new BubbleItemList();
    private static BubbleItemList handledItems = new BubbleItemList();
    /**
     * Registry of live conversation bubbles, searched by tag, by app and tag, by activity and by
     * eviction priority; a bubble is removed from it before or alongside its window.
     */
    private static BubbleLayoutManager bubbleRegistry = new BubbleLayoutManager();

    /**
     * Created in createEmotionsView and handed to every bubble through createBubbleView; the voice
     * path drives it with synthetic touches.
     */
    private static EmotionsView emotionsView;
    /**
     * moreBubble holds collapsed items while attached; freezeBubble is added only while isFrozen
     * is true and stands in for all hidden bubbles.
     */
    private static BubbleMoreMenu moreBubble;
    private static LockBubbleView freezeBubble;

    /**
     * These six buttons are built once in createButtons. They appear only during a drag and are
     * positioned by arrangeMenuButtons or, for the three input-side buttons, by the long-press
     * handler.
     */
    private static BubbleButtonView removeButton;
    private static BubbleButtonView freezeButton;
    private static BubbleButtonView openAppButton;
    private static BubbleButtonView inputButton;
    private static BubbleButtonView cannedButton;
    private static BubbleButtonView emojiButton;

    private static TextView lockTipView;
    /**
     * menuButtons is the full drag set of six buttons. frozenMenuButtons holds remove, open-app
     * and freeze. The same instances are in both lists, so arrangeMenuButtons relabels them for
     * the current mode.
     */
    private static List<BubbleButtonView> menuButtons = new ArrayList<>();
    private static List<BubbleButtonView> frozenMenuButtons = new ArrayList<>();


    /**
     * One receiver is registered under each action in registerReceivers. Its fields are reassigned
     * by each case before they are read, so nothing carries over between broadcasts. Any exception
     * is printed and swallowed, so a missing or malformed extra leaves the bubbles unchanged
     * instead of stopping the service.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        private SpeechBubbleWindow bubble;
        private Message2 message;
        private String userId;
        private String roomId;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                switch (intent.getAction()) {
                    case "action_notify_bubble_on_lock_screen_changed":
                        // A window's type cannot be changed while it is added, so
                        // refreshWindowTypes detaches and re-adds each attached window with the
                        // new type.
                        refreshWindowTypes();
                        break;
                    case "action_notify_bubble_default_position_changed":
                        // Recomputes the anchor in bubbleLayoutParams from the stored
                        // configuration; later default positions are derived from it.
                        placeBubbleAtCorner(currentConfig);
                        break;
                    case "action_notify_floating_messenger_bubble_size_changed":
                        refreshBubbleSizes();
                        break;
                    case "action_notify_floating_messenger_bubble_count_limit_changed":
                        limitBubbleCount();
                        break;
                    case "action_notify_new_message":
                        // 收到新訊息時，標記對應泡泡為未讀
                        message = intent.getParcelableExtra("talk_message");
                        // A null message or a message sent by this user marks nothing. Otherwise
                        // the bubble whose tag equals the message's room id is marked unread, and
                        // while frozen the freeze bubble's new icon is lit so the hidden unread
                        // shows.
                        if (message != null) {
                            if (!message.isSentByMe()) {
                                roomId = message.getRoomId();
                                bubble = bubbleRegistry.findByTag(roomId);

                                // 更新訊息的「未讀」狀態
                                if (bubble != null) {
                                    bubble.setUnread(true);
                                    if(isFrozen){
                                        freezeBubble.setNewIconVisible(true);
                                    }
                                }
                            }
                        }
                        break;
                    case "action_notify_message_read_status_changed":
                        roomId = intent.getStringExtra("room_id");
                        bubble = bubbleRegistry.findByTag(roomId);

                        // 移除訊息的「未讀」狀態
                        if (bubble != null) {
                            bubble.setUnread(false);
                            // While frozen the freeze bubble's new icon is turned off together
                            // with this bubble's unread mark.
                            if(isFrozen){
                                freezeBubble.setNewIconVisible(false);
                            }
                        }
                        break;
                    case "action_notify_update_user":
                        // 用戶資料被更新，刷新該用戶的泡泡
                        userId = intent.getStringExtra("user_id");
                        // The user id is turned into the display-name tag through RoomUtils, the
                        // same conversion the new-message handlers use when they tag a bubble.
                        roomId = RoomUtils.getRoomDisplayName(userId);
                        bubble = bubbleRegistry.findByTag(roomId);
                        if (bubble != null) {
                            bubble.refreshItem();
                        }
                        break;
                    case "action_notify_delete_user":
                        // 用戶資料被刪除，移除該用戶的泡泡
                        userId = intent.getStringExtra("user_id");
                        roomId = RoomUtils.getRoomDisplayName(userId);
                        bubble = bubbleRegistry.findByTag(roomId);
                        if (bubble != null) {
                            // The bubble leaves the registry before its window is removed, then
                            // listeners are told the ONETALK item with this user id is gone.
                            bubbleRegistry.remove(bubble);
                            removeBubbleView(bubble);
                            notifyRemoveItem(ImAppHelper.ImApp.ONETALK, userId);
                        }
                        break;
                    case "action_notify_update_room":
                        // 對話被更新，刷新該對話的泡泡
                        roomId = intent.getStringExtra("room_id");
                        bubble = bubbleRegistry.findByTag(roomId);
                        if (bubble != null) {
                            bubble.refreshItem();
                        }
                        break;
                    case "action_notify_delete_room":
                        // 對話被刪除，移除該對話的泡泡
                        roomId = intent.getStringExtra("room_id");
                        bubble = bubbleRegistry.findByTag(roomId);
                        if (bubble != null) {
                            bubbleRegistry.remove(bubble);
                            removeBubbleView(bubble);
                            notifyRemoveItem(ImAppHelper.ImApp.ONETALK, roomId);
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Sink given to every conversation bubble through createBubbleView. onMessage stores the
     * reported item in messageCache and broadcasts that a new floating message exists. onDelete
     * clears the stored message field for the tag and deletes the voice file, while onRemove only
     * deletes the file. Both ignore a null path.
     */
    private final SpeechBubbleWindow.TextSink messageListener = new SpeechBubbleWindow.TextSink() {

        @Override
        public void onMessage(Object item) {
            if (item != null) {
                if (FeatureFlags.isCrossAppEnabled() && item instanceof CrossAppContact) {    // 跨 APP
                    CrossAppContact crossApp = (CrossAppContact) item;
                    messageCache.addMessage(crossApp);
                } else {
                    // When the cross-app flag is off, or the item is not a CrossAppContact, the
                    // item must be a ChatRoom because it is cast without a check.
                    ChatRoom room = (ChatRoom) item;
                    messageCache.addConversation(room);
                }

                BroadcastSender.sendAction(BubbleService.this, "action_notify_floating_messenger_new_msg");
            }
        }

        @Override
        public void onDelete(String tag, String voice) {
            if (voice != null) {
                DatabaseHelper.getInstance().updateMessageField(tag, (String) null);
                FileUtils.deleteFile(voice);
            }
        }

        @Override
        public void onRemove(String voice) {
            if (voice != null) {
                FileUtils.deleteFile(voice);
            }
        }
    };
    /**
     * One listener serves every conversation bubble. onDown reads the bubble from the view's tag,
     * so the fields below describe whichever bubble was touched last. A gesture runs onDown, then
     * any number of onMove calls, then onRelease; onLongPress, onClick and onCancel come in
     * between.
     */
    private final TouchGestureListener bubbleTouchListener = new TouchGestureListener(300L, new TouchGestureListener.TouchGestureCallback() {
        private SpeechBubbleWindow bubble;
        private BaseBubbleView dragTarget;
        private BoundState boundState;

        // Three distances in dp converted to pixels: moving past moveThreshold refreshes the
        // bubble's position, moving past dragThreshold ends long-press mode, and a horizontal move
        // past horizontalDismissLimit hides the three input-side buttons.
        private final int moveThreshold = OneTalkApplication.dpToPx(40);
        private final int horizontalDismissLimit = OneTalkApplication.dpToPx(80);
        private final int dragThreshold = OneTalkApplication.dpToPx(40);

        // startPosition is captured at onDown so any drop that keeps the bubble can snap it back.
        // downRawPosition is the raw screen point of the press, and dragDelta is the latest offset
        // from it.
        private int[] startPosition = new int[2];
        private float[] downRawPosition = new float[2];
        private int[] dragDelta = new int[2];

        @Override
        public void onLongPress(View v, MotionEvent event) {
            // Reports the long press, with a lock-screen result when the device is locked, before
            // the bubble's state changes.
            ReportTracker.getInstance().sendEventWithLabel(EventCategory.BUBBLE_OPERATING,
                    EventAction.BUBBLE_OPERATING_LONG_PRESS, bubble.getReportTarget(),
                    (KeyguardUtils.isDeviceLocked() ? EventResult.DONE_LOCK_SCREEN : EventResult.DONE));

            bubble.setUnread(false);
            bubble.prepareForLongPress();
            boolean isBot = isBotBubble();

            // getPositionsFor returns one point for the main button plus one for each extra
            // button. Bots ask for none, so only points[0] is read. Other bubbles get input at
            // [0], canned at [1] and emoji at [2].
            int[][] points = isBot ?
                    bubble.getPositionsFor(inputButton, new BubbleButtonView[0]) :
                    bubble.getPositionsFor(inputButton, new BubbleButtonView[]{cannedButton, emojiButton});
            inputButton.setPosition(points[0]);
            // Removing before adding lets the button go back on screen even if its window is still
            // attached from an earlier press, since adding an attached view fails and
            // addBubbleView would swallow that failure.
            removeBubbleView(inputButton);
            addBubbleView(inputButton);
            inputButton.show();

            if (!isBot) {
                cannedButton.setPosition(points[1]);
                removeBubbleView(cannedButton);
                addBubbleView(cannedButton);
                cannedButton.show();

                emojiButton.setPosition(points[2]);
                removeBubbleView(emojiButton);
                addBubbleView(emojiButton);
                emojiButton.show();
            }

            // Sets boundState from where the buttons landed relative to the bubble;
            // updateDragTargets uses it on every move.
            updateMoveLayout(bubble.getBounds());
        }

        @Override
        public void onClick(View view, MotionEvent event) {
            if (bubble.isLongPressActive()) {
                bubble.setLongPressActive(true);
            } else if (!bubble.isBusy()) {
                switch (PermissionHelper.getReplyType()) {
                    case TEXT:
                        handleTextTrigger(Triggers.Trigger.BUBBLE_CLICK, event);
                        break;
                    default:
                        handleFallbackTrigger(Triggers.Trigger.BUBBLE_CLICK, event);
                        break;
                }
            }
        }

        @Override
        public void onCancel(View view, MotionEvent event) {
            // Posted to the main handler because window changes must run on the UI thread; it
            // brings back the remove button and pop-animates every menu button.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeButton.show();
                    for (BubbleButtonView b : menuButtons) {
                        b.showIfAnimation(BubbleButtonView.AnimationType.POP);
                    }
                }
            });
        }

        @Override
        public void onDown(View view, MotionEvent event) {
            // The bubble is taken from the view's tag, so every bubble view must carry its
            // SpeechBubbleWindow as the tag. beginDrag and dragStarted run before the start
            // position is captured.
            bubble = (SpeechBubbleWindow) view.getTag();
            bubble.beginDrag();
            bubble.dragStarted();

            startPosition = bubble.getPosition();
            downRawPosition = new float[]{event.getRawX(), event.getRawY()};
            // Each gesture starts with the buttons in their normal state; only a later long press
            // can change boundState.
            boundState = BoundState.NORMAL;

            // Positions and labels the buttons for this bubble before the first move, so
            // drop-target tests always see current bounds.
            arrangeMenuButtons(bubble);
        }

        @Override
        public void onMove(View view, MotionEvent event, long duration) {
            // The offset is measured from the raw press point, not from the previous move. For
            // example, a press at raw x 300 and a move to 350 gives +50, and clampX then keeps the
            // start x plus 50 within the screen.
            dragDelta = new int[]{
                    (int) (event.getRawX() - downRawPosition[0]), (int) (event.getRawY() - downRawPosition[1])};
            int newX = clampX(startPosition[0], dragDelta[0]);
            int newY = clampY(startPosition[1], dragDelta[1]);
            bubble.setPosition(newX, newY);

            // Moving more than dragThreshold on either axis ends long-press mode, so a later
            // release is treated as a drag rather than a long press.
            if (Math.abs(dragDelta[0]) > dragThreshold || Math.abs(dragDelta[1]) > dragThreshold) {
                bubble.setLongPressActive(false);
            }

            updateMoveLayoutIfNeeded();
            RectF bounds = bubble.getBounds();
            // The bubble's bounds are read after the new position is applied, so the button-hiding
            // rules and the target search work on where the bubble is now.
            updateDragTargets(bounds, dragDelta);

            // Only one target is highlighted at a time. The lock tip appears only while the freeze
            // button is the target, and the bubble turns half transparent to show that a drop
            // would act.
            BaseBubbleView target = findDropTarget(bounds);
            if (target != null) {
                // 拖曳中的顯示以及狀態更新
                dragTarget = target;
                dragTarget.setHighlighted(true); // 觸發放開的顯示
                for (BubbleButtonView other : menuButtons) { // 非拖曳到的顯示
                    if (other != dragTarget) other.setHighlighted(false);
                }

                if (dragTarget == freezeButton) {
                    showLockTip();
                } else {
                    hideLockTip();
                }

                bubble.setAlpha(0.5f);
            } else if (dragTarget != null) {
                hideLockTip();
                dragTarget.setHighlighted(false);
                bubble.setAlpha(1f);
                dragTarget = null;
            }

            // Moves the overlay window to the position set above; without it the bubble's
            // coordinates would change but its window would stay in place.
            updateBubbleLayout(bubble);
        }

        @Override
        public void onRelease(View view, MotionEvent event, long duration) {
            if (bubble != null) {
                // Opacity and window position are restored first, so the bubble's look is reset
                // whichever target, if any, was hit.
                bubble.setAlpha(1f);
                updateBubbleLayout(bubble);

                if (dragTarget != null) {
                    // Any drop on a target stops auto-play before acting.
                    AutoPlayManager.getInstance().stop();
                    // The input button offers the mode the user is not in: arrangeMenuButtons
                    // labels it "speak" under TEXT, so a TEXT user gets the voice path here, and
                    // any other reply type gets the text path.
                    if (dragTarget == inputButton) {
                        switch (PermissionHelper.getReplyType()) {
                            case TEXT:
                                handleFallbackTrigger(Triggers.Trigger.BUBBLE_LONG_PRESS, event);
                                break;
                            default:
                                handleTextTrigger(Triggers.Trigger.BUBBLE_LONG_PRESS, event);
                                break;
                        }
                    } else if (dragTarget == cannedButton) {
                        // Canned and emoji drops return the bubble to where the drag began before
                        // docking the picker to it.
                        bubble.setPosition(startPosition[0], startPosition[1]);
                        bubble.dockToCanned();
                    } else if (dragTarget == emojiButton) {
                        bubble.setPosition(startPosition[0], startPosition[1]);
                        bubble.dockToEmoji();
                    } else if (dragTarget == removeButton) {
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.BUBBLE_OPERATING,
                                EventAction.BUBBLE_OPERATING_REMOVE,
                                EventLabel.BUBBLE_NORMAL,
                                (KeyguardUtils.isDeviceLocked() ? EventResult.DONE_LOCK_SCREEN : EventResult.DONE));

                        // Layout work is cancelled before the bubble leaves the registry and the
                        // screen. Listeners then get the bubble's id, with its source app only
                        // when cross-app is on and the bubble is a ConversationBubble.
                        bubble.cancelLayout();
                        bubbleRegistry.remove(bubble);
                        removeBubbleView(bubble);
                        ImAppHelper.ImApp imApp = (FeatureFlags.isCrossAppEnabled() && bubble instanceof ConversationBubble) ? bubble.getSource() : null;
                        notifyRemoveItem(imApp, bubble.getId());
                    } else if (dragTarget == freezeButton) {
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.BUBBLE_OPERATING,
                                EventAction.BUBBLE_OPERATING_FREEZE,
                                EventLabel.BUBBLE,
                                (KeyguardUtils.isDeviceLocked() ? EventResult.DONE_LOCK_SCREEN : EventResult.DONE));

                        // Freezing snaps the dragged bubble back, hides every registered bubble
                        // and the more bubble with GONE while keeping their windows, then adds
                        // freezeBubble at the drag start point. Its new icon reflects whether any
                        // hidden bubble is unread.
                        isFrozen = true;
                        bubble.setPosition(startPosition[0], startPosition[1]);
                        updateBubbleLayout(bubble);
                        for (SpeechBubbleWindow b : bubbleRegistry.getBubbles()) {
                            b.cancelLayout();
                            b.getView().setVisibility(View.GONE);
                        }
                        moreBubble.getView().setVisibility(View.GONE);
                        freezeBubble.setPosition(startPosition[0], startPosition[1]);
                        addBubbleView(freezeBubble);
                        freezeBubble.setNewIconVisible(bubbleRegistry.hasUnreadBubble());
                    } else if (dragTarget == openAppButton) {
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.BUBBLE_OPERATING,
                                EventAction.BUBBLE_OPERATING_OPEN_APP,
                                EventLabel.BUBBLE,
                                (KeyguardUtils.isDeviceLocked() ? EventResult.DONE_LOCK_SCREEN : EventResult.DONE));

                        // The bubble stays on screen: its unread mark is cleared, the app is
                        // launched, and the bubble returns to where the drag began.
                        bubble.cancelLayout();
                        bubble.setUnread(false);
                        bubble.launchApp();
                        bubble.setPosition(startPosition[0], startPosition[1]);
                        bubble.setAlpha(1f);
                        updateBubbleLayout(bubble);
                    } else if (dragTarget == moreBubble) {
                        ReportTracker.getInstance().sendEventWithLabel(EventCategory.BUBBLE_OPERATING,
                                EventAction.BUBBLE_OPERATING_DROP_BUBBLE_INTO_MORE_ITEM,
                                EventLabel.BUBBLE,
                                (KeyguardUtils.isDeviceLocked() ? EventResult.DONE_LOCK_SCREEN : EventResult.DONE));

                        // Dropping onto the more bubble removes the window and registry entry and
                        // keeps the item in dismissedItems, so the more menu can list and restore
                        // it.
                        bubble.cancelLayout();

                        bubbleRegistry.remove(bubble);
                        removeBubbleView(bubble);

                        dismissedItems.addItem(bubble.getItem());
                        moreBubble.setHighlighted(false);
                    }
                }

                // Runs after every release with a bubble, whatever the drop, so the bubble's
                // layout matches its final position.
                bubble.refreshPosition();
                bubble.refreshLayout();
                hideLockTip();
            }

            // 放開後，隱藏選單按鈕
            for (BubbleButtonView button : menuButtons) {
                button.hide();
            }

            dragTarget = null;
        }

        // --------------------------------- //

        private void updateMoveLayout(RectF bubble) {
            double myCenterY = bubble.centerY();
            double inputCenter = inputButton.getBounds().centerY();
            if (isBotBubble()) {
                // 判斷條件：
                // 1. 是從上到下，是否有重疊
                if (inputCenter > myCenterY)
                    boundState = BoundState.REACH_BOUND_TOP;
                else
                    boundState = BoundState.NORMAL;
            } else {
                double canned = cannedButton.getBounds().centerY();

                // 判斷條件：
                // 1. 是從上到下，是否有重疊
                // 2. 是從下到上，是否有重疊。
                // 3. 以上兩項皆非，則屬於非極端拉動。
                if (inputCenter > myCenterY)
                    boundState = BoundState.REACH_BOUND_TOP;
                else if (canned < myCenterY)
                    boundState = BoundState.REACH_BOUND_BOTTOM;
                else
                    boundState = BoundState.NORMAL;
            }
        }

        private void updateMoveLayoutIfNeeded() {
            // The position is refreshed only once the drag has gone past moveThreshold on either
            // axis, so small jitters near the press point leave the bubble's layout alone.
            if (Math.abs(dragDelta[0]) > moveThreshold
                    || Math.abs(dragDelta[1]) > moveThreshold) {
                bubble.refreshPosition();
            }
        }

        // The bubble's vertical extent is widened by bubbleMargin on each side before it is
        // compared with the buttons. Example: a bubble spanning 300 to 460 with margin 20 becomes
        // 280 to 480; in NORMAL state on a non-bot, 480 above an input top of 500 hides all three
        // buttons.
        private void updateDragTargets(RectF dragBounds, int[] delta) {
            double myTopY = dragBounds.top - bubbleMargin;
            double myBottomY = dragBounds.bottom + bubbleMargin;

            RectF inputRect = inputButton.getBounds();
            // A horizontal drift past horizontalDismissLimit hides the three input-side buttons,
            // whatever the vertical state.
            if (Math.abs(delta[0]) > horizontalDismissLimit) {
                // 當水平移動距離大於 horizontalDismissLimit，隱藏中間按鈕。
                inputButton.hide();
                cannedButton.hide();
                emojiButton.hide();
            } else {
                switch (boundState) {
                    case NORMAL:
                        if (isBotBubble()) {
                            if (myBottomY < inputRect.top) {
                                // 當冒出的訊息高度小於中間按鈕的Top 或 移動後高度超過中間按鈕底部。
                                // 則隱藏中間按鈕
                                inputButton.hide();
                            } else if (myTopY > (inputRect.bottom + dragBounds.height() + inputRect.height())) {
                                inputButton.hide();
                            }
                        } else {
                            if (myBottomY < inputRect.top) {
                                // 當冒出的訊息高度小於中間按鈕的Top。則三顆都予以隱藏
                                inputButton.hide();
                                cannedButton.hide();
                                emojiButton.hide();
                            } else {
                                RectF cannedRect = cannedButton.getBounds();
                                RectF emojiRect = emojiButton.getBounds();

                                // Both checks can apply in one move: passing the canned button's
                                // bottom hides only input, and passing the emoji button's bottom
                                // also hides the side buttons.
                                if (myTopY > cannedRect.bottom) {
                                    inputButton.hide();
                                }

                                if (myTopY > emojiRect.bottom) {
                                    // 當移動後高度超過 EMOJI 按鈕底部，則隱藏兩側按鈕。
                                    cannedButton.hide();
                                    emojiButton.hide();
                                }
                            }
                        }
                        break;
                    case REACH_BOUND_TOP:
                        // The lower limit is the input button's bottom for bots and the emoji
                        // button's bottom otherwise; once the widened top passes below it, all
                        // three buttons hide.
                        double bottomLimit = isBotBubble() ? inputRect.bottom : emojiButton.getBounds().bottom;
                        if (myTopY > bottomLimit) {
                            inputButton.hide();
                            cannedButton.hide();
                            emojiButton.hide();
                        }
                        break;
                    case REACH_BOUND_BOTTOM:
                        // Mirrors the top case upward: once the widened bottom rises above the
                        // input's top (bots) or the emoji button's top, all three hide.
                        double topLimit = isBotBubble() ? inputRect.top : emojiButton.getBounds().top;
                        if (myBottomY < topLimit) {
                            inputButton.hide();
                            cannedButton.hide();
                            emojiButton.hide();
                        }
                        break;
                }
            }
        }

        private boolean isBotBubble() {
            // Both conditions are needed: the bubble must be a BotChatBubble and must also report
            // isBot.
            boolean isBotBubble = (bubble instanceof BotChatBubble)
                    && ((BotChatBubble) bubble).isBot();
            return isBotBubble;
        }

        // Only visible menu buttons count, and a button is hit when the centers are closer than
        // half the button plus half the bubble minus bubbleMargin. Example: button 120, bubbleSize
        // 160, margin 20 gives 60 + 80 - 20 = 120, so a distance of 100 hits. The nearest hit
        // wins.
        private BaseBubbleView findDropTarget(RectF rectOfBubble) {
            double minDistanceToButton = Double.MAX_VALUE;
            BaseBubbleView target = null;
            for (BubbleButtonView b : menuButtons) {
                if (!b.isVisible()) {
                    continue; // 不在顯示，則不予以監測
                }

                // 取得 按鈕與泡泡可以觸發的距離
                double dropTargetRadius =
                        (b.getBubbleSize() / 2 + bubbleSize / 2)
                                - bubbleMargin;

                // 取得 泡泡與按鈕 的絕對距離
                RectF rectOfButton = b.getBounds();
                double actualDistance =
                        distance(rectOfBubble.centerX(), rectOfBubble.centerY(),
                                rectOfButton.centerX(), rectOfButton.centerY());

                // 決定觸發對象
                boolean isSmallerThanTriggerDistance = (actualDistance < dropTargetRadius);
                boolean isSmallerThanPrevious = (actualDistance < minDistanceToButton);
                if (isSmallerThanTriggerDistance && isSmallerThanPrevious) {
                    minDistanceToButton = actualDistance;
                    target = b;
                }
            }

            // The more bubble is considered only while attached. Its radius is twice (bubbleSize /
            // 2 - bubbleMargin), which is 120 for 160 and 20, and it wins only when it is closer
            // than the best button found.
            if (isBubbleAttached(moreBubble)) {
                double dropTargetRadius =
                        ((bubbleSize / 2) - bubbleMargin)
                                + ((bubbleSize / 2) - bubbleMargin);
                RectF moreBounds = moreBubble.getBubbleRect();
                double distance =
                        distance(rectOfBubble.centerX(), rectOfBubble.centerY(),
                                moreBounds.centerX(), moreBounds.centerY());
                if (distance < dropTargetRadius) {
                    if (distance < minDistanceToButton) {
                        target = moreBubble;
                    }
                }
            }

            return target;
        }

        private double distance(double x1, double y1, double x2, double y2) {
            // Plain Euclidean distance between two centers.
            return Math.sqrt(Math.pow((x2 - x1), 2) + Math.pow((y2 - y1), 2));
        }

        // The allowed x range runs from -margin to width - bubbleSize + margin, with the margin
        // dropped to 0 on the lock screen. Only the bound on the side the drag is heading is
        // checked. Example: width 1080, size 160, margin 20 gives max 940; a start of 900 dragged
        // +100 gives 940.
        private int clampX(int position, int delta) {
            int margin = PermissionHelper.isBubbleOnLockScreen() ? 0 : bubbleMargin;
            int limit = 0 - margin;
            int maxX = margin + (getOrientedWidth() - bubbleSize);
            if (delta > 0) {
                maxX = ((position + delta) < maxX) ? (position + delta) : maxX;
            } else {
                maxX = ((position + delta) >= limit) ? (position + delta) : limit;
            }
            return maxX;
        }

        // Same as clampX, except the lower limit also subtracts the status-bar height. Example:
        // height 2340, size 160, margin 20, status bar 60 gives max 2140.
        private int clampY(int position, int delta) {
            int margin = PermissionHelper.isBubbleOnLockScreen() ? 0 : bubbleMargin;
            int limit = 0 - margin;
            int maxY = margin + (getOrientedHeight() - bubbleSize) - getStatusBarHeight();
            if (delta > 0) {
                maxY = ((position + delta) < maxY) ? (position + delta) : maxY;
            } else {
                maxY = ((position + delta) >= limit) ? (position + delta) : limit;
            }
            return maxY;
        }

        // --------------------------------- //

        // 語音模式：透過 EmotionsView 開始錄音
        private boolean handleFallbackTrigger(Triggers.Trigger trigger, MotionEvent event) {
            bubble.setPosition(startPosition[0], startPosition[1]);
            bubble.setAlpha(1f);
            updateBubbleLayout(bubble);

            if (!SpeechManager.getInstance().isRecognizing()) {
                bubble.setUnread(false);

                if (!OneTalkServer.isNetworkAvailable()) {
                    bubble.getProgressCircle().animateDefaultColor(
                            CircleView.redColor, 200, new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    bubble.getProgressCircle().restartAnimation();
                                    showToast(
                                            OneTalkApplication.getInstance().getString(R.string.main_playVoice_failToast));
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            }
                    );
                } else if (!SpeechBubbleWindow.isAnyExpanded()) {
                    if (SpeechManager.getInstance().isRecognizerBusy()) {
                        // A busy recognizer with this bubble collapsed hands focus to the
                        // registry's most active bubble and returns before any synthetic touch is
                        // sent.
                        if (!bubble.isExpanded()) {
                            SpeechBubbleWindow highest = bubbleRegistry.findActive();
                            if (highest != null) {
                                highest.openConversation();
                            }
                            return true;
                        }
                    } else {
                        AutoPlayManager.getInstance().stop();
                        if (emotionsView != null) {
                            bubble.recordTrigger(trigger);
                            emotionsView.prepare(trigger, bubble.getAnchorView(), bubble.getAnchorSide());
                        }
                    }

                    // A synthetic tap built from the real gesture's times, at (0,0) with no meta
                    // state, sent as a down then an up so the EmotionsView starts as if it was
                    // tapped. It is also reached when the recognizer is busy and this bubble is
                    // already expanded.
                    MotionEvent down = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                            MotionEvent.ACTION_DOWN, 0f, 0f, 0);
                    MotionEvent up = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                            MotionEvent.ACTION_UP, 0f, 0f, 0);

                    emotionsView.dispatchTouchEvent(down);
                    emotionsView.dispatchTouchEvent(up);
                }
            }
            return true;
        }

        // Text path. If speech is busy or recognizing, or any bubble is expanded, it falls back to
        // the voice path. Otherwise it records the trigger, clears unread, reports the click or
        // long-press kind, opens the conversation, snaps the bubble back and marks it sent. Always
        // returns true.
        private boolean handleTextTrigger(Triggers.Trigger trigger, MotionEvent event) {
            if (SpeechManager.getInstance().isRecognizerBusy() ||
                    SpeechManager.getInstance().isRecognizing() ||
                    SpeechBubbleWindow.isAnyExpanded()) {
                return handleFallbackTrigger(trigger, event);
            }

            bubble.recordTrigger(trigger);
            bubble.setUnread(false);

            switch (trigger) {
                case BUBBLE_CLICK:
                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.BUBBLE_OPERATING,
                            EventAction.BUBBLE_OPERATING_SEND_TEXT_CLICK,
                            bubble.getReportTarget(),
                            (KeyguardUtils.isDeviceLocked() ? EventResult.TRIGGER_LOCK_SCREEN : EventResult.TRIGGER));
                    break;
                case BUBBLE_LONG_PRESS:
                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.BUBBLE_OPERATING,
                            EventAction.BUBBLE_OPERATING_SEND_TEXT_LONG_PRESS,
                            bubble.getReportTarget(),
                            (KeyguardUtils.isDeviceLocked() ? EventResult.TRIGGER_LOCK_SCREEN : EventResult.TRIGGER));
                    break;
                default:
                    break;
            }

            // An expanded bubble opens its own conversation; a collapsed one opens the registry's
            // most active bubble, and nothing opens if there is none.
            SpeechBubbleWindow target = bubble.isExpanded() ? bubble : bubbleRegistry.findActive();
            if (target != null) {
                target.openConversation();
            }

            bubble.setPosition(startPosition[0], startPosition[1]);
            bubble.setAlpha(1f);
            updateBubbleLayout(bubble);

            bubble.markSent();

            return true;
        }

    });
    /**
     * Drag handling for the more bubble. Its drop search walks frozenMenuButtons, so only remove,
     * freeze and open-app can be hit even though all six menu buttons are shown and
     * un-highlighted.
     */
    private final TouchGestureListener moreTouchListener = new TouchGestureListener(300L, new TouchGestureListener.TouchGestureCallback() {
        private BubbleButtonView selectedButton;

        private final int moveThreshold = OneTalkApplication.dpToPx(40);

        private int[] startPosition = new int[2];
        private float[] downRawPosition = new float[2];
        private int[] dragDelta = new int[2];

        @Override
        public void onLongPress(View v, MotionEvent event) {
        }

        @Override
        public void onClick(View view, MotionEvent event) {
            // A click opens the more menu with a copy of the dismissed items.
            moreBubble.showMenu(dismissedItems.getItemsCopy(true));
        }

        @Override
        public void onCancel(View view, MotionEvent event) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeButton.show();
                    for (BubbleButtonView b : menuButtons) {
                        b.showIfAnimation(BubbleButtonView.AnimationType.POP);
                    }
                }
            });
        }

        @Override
        public void onDown(View view, MotionEvent event) {
            // moreBubble has one instance, so its start position comes from the field, not from
            // the view tag.
            startPosition = moreBubble.getPosition();
            downRawPosition = new float[]{event.getRawX(), event.getRawY()};
            arrangeMenuButtons(moreBubble);
        }

        @Override
        public void onMove(View view, MotionEvent event, long duration) {
            dragDelta = new int[]{
                    (int) (event.getRawX() - downRawPosition[0]), (int) (event.getRawY() - downRawPosition[1])};
            moreBubble.setPosition(clampX(startPosition[0], dragDelta[0]), clampY(startPosition[1], dragDelta[1]));

            // Past moveThreshold on either axis the open menu collapses, so it does not trail the
            // dragged bubble.
            if (Math.abs(dragDelta[0]) > moveThreshold
                    || Math.abs(dragDelta[1]) > moveThreshold) {
                moreBubble.collapse(false);
            }

            BubbleButtonView target = findNearestButton(moreBubble.getBubbleRect());
            if (target != null) {
                selectedButton = target;
                selectedButton.setHighlighted(true);
                for (BubbleButtonView other : menuButtons) {
                    if (other != selectedButton) {
                        other.setHighlighted(false);
                    }
                }

                // As with conversation bubbles, the lock tip shows only while the freeze button is
                // the target.
                if (selectedButton == freezeButton) {
                    showLockTip();
                } else {
                    hideLockTip();
                }

                moreBubble.setAlpha(0.5f);
            } else if (selectedButton != null) {
                hideLockTip();
                selectedButton.setHighlighted(false);
                moreBubble.setAlpha(1f);
                selectedButton = null;
            }

            updateBubbleLayout(moreBubble);
        }

        @Override
        public void onRelease(View view, MotionEvent event, long duration) {
            if (moreBubble != null) {
                moreBubble.setAlpha(1f);
                updateBubbleLayout(moreBubble);

                // Without a selected button the more bubble just stays where it was released.
                if (selectedButton != null) {
                    AutoPlayManager.getInstance().stop();

                    if (selectedButton == removeButton) {
                        ReportTracker.getInstance().sendEvent(EventCategory.BUBBLE_OPERATING,
                                EventAction.BUBBLE_OPERATING_MORE_BUBBLE,
                                EventResult.REMOVE);

                        // Removing the more bubble discards every dismissed item along with its
                        // window, so those items can no longer be restored from the overlay.
                        dismissedItems.clearItems();

                        removeBubbleView(moreBubble);
                    } else if (selectedButton == freezeButton) {
                        ReportTracker.getInstance().sendEvent(EventCategory.BUBBLE_OPERATING,
                                EventAction.BUBBLE_OPERATING_MORE_BUBBLE,
                                EventResult.FREEZE);

                        // The most active bubble is collapsed before freezing; the rest mirrors
                        // the conversation freeze, placing freezeBubble at the more bubble's drag
                        // start point.
                        SpeechBubbleWindow lastTalked = bubbleRegistry.findActive();
                        if (lastTalked != null) {
                            lastTalked.setExpanded(false);
                        }
                        isFrozen = true;
                        moreBubble.setPosition(startPosition[0], startPosition[1]);
                        updateBubbleLayout(moreBubble);
                        for (SpeechBubbleWindow b : bubbleRegistry.getBubbles()) {
                            b.cancelLayout();
                            b.getView().setVisibility(View.GONE);
                        }
                        moreBubble.getView().setVisibility(View.GONE);
                        freezeBubble.setPosition(startPosition[0], startPosition[1]);
                        addBubbleView(freezeBubble);
                        freezeBubble.setNewIconVisible(bubbleRegistry.hasUnreadBubble());
                    } else if (selectedButton == openAppButton) {
                        ReportTracker.getInstance().sendEvent(EventCategory.BUBBLE_OPERATING,
                                EventAction.BUBBLE_OPERATING_MORE_BUBBLE,
                                EventResult.ENTER_ONETALK);

                        // Opens settings, matching the settings label arrangeMenuButtons gives the
                        // open-app button for a BubbleMoreMenu, then snaps back.
                        moreBubble.openSettings();
                        moreBubble.setPosition(startPosition[0], startPosition[1]);
                        moreBubble.setAlpha(1f);
                        updateBubbleLayout(moreBubble);
                    }
                }

                hideLockTip();
            }

            // 放開時，隱藏選單按鈕圖示
            for (BubbleButtonView button : menuButtons) {
                button.hide();
            }

            selectedButton = null;
        }

        // The radius uses the fixed bubbleDiameter and no margin deduction. Example: button 120
        // and diameter 160 give a hit below 60 + 80 = 140. The nearest visible button within range
        // wins.
        private BubbleButtonView findNearestButton(RectF rectOfBubble) {
            double minDistanceToButton = Double.MAX_VALUE;
            BubbleButtonView closestButton = null;
            for (BubbleButtonView b : frozenMenuButtons) {
                if (!b.isVisible()) {
                    continue; // 不在顯示，則不予以監測
                }

                // 取得 按鈕與泡泡可以觸發的距離
                double dropTargetRadius = (b.getBubbleSize() / 2 + bubbleDiameter / 2);

                // 取得 泡泡與按鈕 的絕對距離
                RectF rectOfButton = b.getBounds();
                double actualDistance =
                        distance(rectOfBubble.centerX(), rectOfBubble.centerY(),
                                rectOfButton.centerX(), rectOfButton.centerY());

                // 決定觸發對象
                boolean isSmallerThanTriggerDistance = (actualDistance < dropTargetRadius);
                boolean isSmallerThanPrevious = (actualDistance < minDistanceToButton);
                if (isSmallerThanTriggerDistance && isSmallerThanPrevious) {
                    minDistanceToButton = actualDistance;
                    closestButton = b;
                }
            }
            return closestButton;
        }

        private double distance(double x1, double y1, double x2, double y2) {
            return Math.sqrt(Math.pow((x2 - x1), 2) + Math.pow((y2 - y1), 2));
        }

        private int clampX(int position, int delta) {
            int margin = PermissionHelper.isBubbleOnLockScreen() ? 0 : bubbleMargin;
            int limit = 0 - margin;
            int maxX = margin + (getOrientedWidth() - bubbleSize);
            if (delta > 0) {
                maxX = ((position + delta) < maxX) ? (position + delta) : maxX;
            } else {
                maxX = ((position + delta) >= limit) ? (position + delta) : limit;
            }
            return maxX;
        }

        private int clampY(int position, int delta) {
            int margin = PermissionHelper.isBubbleOnLockScreen() ? 0 : bubbleMargin;
            int limit = 0 - margin;
            int maxY = margin + (getOrientedHeight() - bubbleSize) - getStatusBarHeight();
            if (delta > 0) {
                maxY = ((position + delta) < maxY) ? (position + delta) : maxY;
            } else {
                maxY = ((position + delta) >= limit) ? (position + delta) : limit;
            }
            return maxY;
        }

    });
    /**
     * Drag handling for freezeBubble while isFrozen is true. A tap only shows a toast. Remove ends
     * freezing and clears every bubble. Freeze ends freezing, shows the hidden bubbles again and
     * reapplies the count limit. Open-app opens settings and clears the new icon.
     */
    private final TouchGestureListener freezeTouchListener = new TouchGestureListener(300L, new TouchGestureListener.TouchGestureCallback() {
        private BubbleButtonView draggedButton;
        private int[] startPosition = new int[2];
        private float[] downRawPosition = new float[2];
        private int[] dragDelta = new int[2];

        @Override
        public void onLongPress(View v, MotionEvent event) {
        }

        @Override
        public void onClick(View view, MotionEvent event) {
            showToast(getString(R.string.bubble_unfreeze_tap_toast));
        }

        @Override
        public void onCancel(View view, MotionEvent event) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // While frozen, only the three frozen-mode buttons are shown again.
                    for (BubbleButtonView b : frozenMenuButtons) {
                        b.show();
                    }
                }
            });
        }

        @Override
        public void onDown(View view, MotionEvent event) {
            // Records the freeze bubble's position and the raw press point, then lays out and
            // labels the buttons in frozen mode.
            startPosition = freezeBubble.getPosition();
            downRawPosition = new float[]{
                    event.getRawX(), event.getRawY()};
            arrangeMenuButtons(freezeBubble);
        }

        @Override
        public void onMove(View view, MotionEvent event, long duration) {
            dragDelta = new int[]{
                    (int) (event.getRawX() - downRawPosition[0]), (int) (event.getRawY() - downRawPosition[1])};
            freezeBubble.setPosition(clampX(startPosition[0], dragDelta[0]), clampY(startPosition[1], dragDelta[1]));

            // Uses the same radius rule as the more bubble: half the button plus half
            // bubbleDiameter.
            BubbleButtonView target = findNearestButton(freezeBubble.getBubbleRect());
            if (target != null) {
                draggedButton = target;
                draggedButton.setHighlighted(true);
                for (BubbleButtonView other : frozenMenuButtons) {
                    if (other != draggedButton) {
                        other.setHighlighted(false);
                    }
                }
                freezeBubble.setAlpha(0.5f);
            } else if (draggedButton != null) {
                draggedButton.setHighlighted(false);
                freezeBubble.setAlpha(1f);
                draggedButton = null;
            }

            updateBubbleLayout(freezeBubble);
        }

        @Override
        public void onRelease(View view, MotionEvent event, long duration) {
            // Acts only when released over a button; otherwise the frozen buttons are just hidden
            // below.
            if (freezeBubble != null && draggedButton != null) {
                AutoPlayManager.getInstance().stop();
                if (draggedButton == removeButton) {
                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.BUBBLE_OPERATING,
                            EventAction.BUBBLE_OPERATING_REMOVE,
                            EventLabel.BUBBLE_LOCK,
                            (KeyguardUtils.isDeviceLocked() ? EventResult.DONE_LOCK_SCREEN : EventResult.DONE));

                    freezeBubble.setAlpha(1f);
                    updateBubbleLayout(freezeBubble);
                    // isFrozen is cleared before clearBubbles, which removes even the hidden
                    // windows and broadcasts each removal, so no frozen state is left behind.
                    isFrozen = false;
                    removeBubbleView(freezeBubble);
                    clearBubbles(false);
                } else if (draggedButton == freezeButton) {
                    isFrozen = false;
                    freezeBubble.setPosition(startPosition[0], startPosition[1]);
                    freezeBubble.setAlpha(1f);
                    updateBubbleLayout(freezeBubble);
                    removeBubbleView(freezeBubble);

                    // The hidden bubbles come back as they were, and limitBubbleCount then
                    // collapses any overflow into the more bubble, since the limit may have
                    // changed while frozen.
                    for (SpeechBubbleWindow b : bubbleRegistry.getBubbles()) {
                        b.getView().setVisibility(View.VISIBLE);
                    }
                    moreBubble.getView().setVisibility(View.VISIBLE);
                    limitBubbleCount();
                } else if (draggedButton == openAppButton) {
                    ReportTracker.getInstance().sendEventWithLabel(EventCategory.BUBBLE_OPERATING,
                            EventAction.BUBBLE_OPERATING_OPEN_APP,
                            EventLabel.BUBBLE,
                            (KeyguardUtils.isDeviceLocked() ? EventResult.DONE_LOCK_SCREEN : EventResult.DONE));

                    // Clears the new icon before opening settings; freezing stays on and the
                    // bubble returns to its drag start point.
                    freezeBubble.setNewIconVisible(false);
                    freezeBubble.openSettings();
                    freezeBubble.setPosition(startPosition[0], startPosition[1]);
                    freezeBubble.setAlpha(1f);
                    updateBubbleLayout(freezeBubble);
                }
            }
            for (BubbleButtonView b : frozenMenuButtons) {
                b.hide();
            }
            draggedButton = null;
        }

        private BubbleButtonView findNearestButton(RectF rectOfBubble) {
            double minDistanceToButton = Double.MAX_VALUE;
            BubbleButtonView closestButton = null;
            for (BubbleButtonView b : frozenMenuButtons) {
                if (!b.isVisible()) {
                    continue; // 不在顯示，則不予以監測
                }

                // 取得 按鈕與泡泡可以觸發的距離
                double dropTargetRadius = (b.getBubbleSize() / 2 + bubbleDiameter / 2);

                // 取得 泡泡與按鈕 的絕對距離
                RectF rectOfButton = b.getBounds();
                double actualDistance =
                        distance(rectOfBubble.centerX(), rectOfBubble.centerY(),
                                rectOfButton.centerX(), rectOfButton.centerY());

                // 決定觸發對象
                boolean isSmallerThanTriggerDistance = (actualDistance < dropTargetRadius);
                boolean isSmallerThanPrevious = (actualDistance < minDistanceToButton);
                if (isSmallerThanTriggerDistance && isSmallerThanPrevious) {
                    minDistanceToButton = actualDistance;
                    closestButton = b;
                }
            }
            return closestButton;
        }

        private double distance(double x1, double y1, double x2, double y2) {
            return Math.sqrt(Math.pow((x2 - x1), 2) + Math.pow((y2 - y1), 2));
        }

        // The freeze bubble always keeps bubbleMargin, even on the lock screen, and sizes by
        // bubbleDiameter. Example: width 1080, diameter 160, margin 20 gives x in [-20, 940].
        private int clampX(int position, int delta) {
            int minX = 0 - bubbleMargin;
            int maxX = getOrientedWidth() - bubbleDiameter + bubbleMargin;
            if (delta > 0) {
                maxX = ((position + delta) < maxX) ? (position + delta) : maxX;
            } else {
                maxX = ((position + delta) >= minX) ? (position + delta) : minX;
            }
            return maxX;
        }

        private int clampY(int position, int delta) {
            int minY = 0 - bubbleMargin;
            int maxY = getOrientedHeight() - bubbleDiameter + bubbleMargin - getStatusBarHeight();
            if (delta > 0) {
                maxY = ((position + delta) < maxY) ? (position + delta) : maxY;
            } else {
                maxY = ((position + delta) >= minY) ? (position + delta) : minY;
            }
            return maxY;
        }

    });
    public static CrossAppContact crossAppMessage = null;

    /**
     * Keeps showLockTip and hideLockTip to one add and one remove each, since both are called on
     * every move.
     */
    private static boolean isTipShown = false;

    /**
     * Every conversation bubble is built through here, so all of them share messageListener, the
     * EmotionsView and bubbleTouchListener; only the layout params differ.
     */
    private BubbleViewBuilder createBubbleView(WindowManager.LayoutParams params) {
        return new BubbleViewBuilder()
                .setSink(messageListener)
                .setEmotionsView(emotionsView)
                .setWindow(createBubbleWindowParams(params, bubbleTouchListener));
    }

    /**
     * Bundles the statics that onCreate sets, so it may only be called after onCreate has filled
     * mainHandler, windowManager and layoutInflater.
     */
    private WindowParams createBubbleWindowParams(WindowManager.LayoutParams params,
                                                  View.OnTouchListener listener) {
        return new WindowBuilder()
                .setHandler(mainHandler)
                .setWindowManager(windowManager)
                .setLayoutInflater(layoutInflater)
                .setLayoutParams(params)
                .setTouchListener(listener)
                .build();
    }

    /**
     * Button windows use secondaryLayoutParams and get no touch listener, because buttons only act
     * as drop targets.
     */
    private BubbleConfigBuilder createTrashView() {
        return new BubbleConfigBuilder()
                .setWindow(createBubbleWindowParams(secondaryLayoutParams, null));
    }

    /**
     * With no rects given it falls back to the default spot. Otherwise the attached more bubble's
     * rect is appended so the new spot avoids it too. Example: two bubble rects plus an attached
     * more bubble give a three-rect array for findFreePosition.
     */
    private WindowManager.LayoutParams calculateBubblePosition(RectF... existingBubbles) {
        WindowManager.LayoutParams position;
        if (existingBubbles == null || existingBubbles.length == 0) {
            position = getDefaultLayoutParams();
        } else {
            if (BubbleService.isBubbleAttached(moreBubble)) {
                RectF[] original = existingBubbles;
                existingBubbles = new RectF[original.length + 1];
                System.arraycopy(original, 0, existingBubbles, 0, original.length);
                existingBubbles[original.length] = moreBubble.getBubbleRect();
            }
            position = bubbleRegistry.findFreePosition(
                    bubbleLayoutParams,
                    getOrientedWidth(),
                    getOrientedHeight(),
                    existingBubbles);
        }
        return position;
    }

    private WindowManager.LayoutParams getDefaultLayoutParams() {
        WindowManager.LayoutParams position;
        // When the more bubble is attached its current rect is passed as an obstacle; otherwise
        // findFreePosition is called with no obstacles.
        if (isBubbleAttached(moreBubble)) {
            position = bubbleRegistry.findFreePosition(
                    bubbleLayoutParams,
                    getOrientedWidth(),
                    getOrientedHeight(),
                    moreBubble.getCurrentRect());
        } else {
            position = bubbleRegistry.findFreePosition(
                    bubbleLayoutParams,
                    getOrientedWidth(),
                    getOrientedHeight());
        }
        return position;
    }

    /**
     * The same receiver is registered once per action; a single unregisterReceiver later drops
     * every one of these registrations. Failures are swallowed, so the service still runs without
     * in-app refreshes.
     */
    private void registerReceivers() {
        try {
            registerActionReceiver(
                    new IntentFilter("action_notify_bubble_on_lock_screen_changed"));
            registerActionReceiver(
                    new IntentFilter("action_notify_bubble_default_position_changed"));
            registerActionReceiver(
                    new IntentFilter("action_notify_floating_messenger_bubble_size_changed"));
            registerActionReceiver(
                    new IntentFilter("action_notify_floating_messenger_bubble_count_limit_changed"));
            registerActionReceiver(
                    new IntentFilter("action_notify_new_message"));
            registerActionReceiver(
                    new IntentFilter("action_notify_message_read_status_changed"));
            registerActionReceiver(
                    new IntentFilter("action_notify_update_user"));
            registerActionReceiver(
                    new IntentFilter("action_notify_delete_user"));
            registerActionReceiver(
                    new IntentFilter("action_notify_update_room"));
            registerActionReceiver(
                    new IntentFilter("action_notify_delete_room"));
        } catch (Exception e) {
        }
    }

    private void registerActionReceiver(IntentFilter filter) {
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, filter);
        }
    }

    private void unregisterReceivers() {
        try {
            unregisterReceiver(actionReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: callers reach it through startService Intents, never through
        // binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service stops itself only when the bubble feature flag is off and overlay drawing is
        // also not permitted.
        if (!FeatureFlags.isBubbleFeatureEnabled() && !PermissionHelper.canDrawOverlay()) {
            this.stopSelf();
            return;
        }

        // System services
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mainHandler = new Handler(this.getMainLooper());
        windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

        // Initial state
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        Configuration currentConfiguration = this.getResources().getConfiguration();
        // Metrics follow the current rotation, so a landscape start swaps them. Example: 2340 x
        // 1080 measured in landscape stores portraitWidth 1080 and portraitHeight 2340.
        switch (currentConfiguration.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                portraitHeight = metrics.widthPixels;
                portraitWidth = metrics.heightPixels;
                break;
            default:
                portraitWidth = metrics.widthPixels;
                portraitHeight = metrics.heightPixels;
                break;
        }

        // Sizes are loaded before placeBubbleAtCorner because the corner math uses bubbleSize and
        // bubbleMargin; placeBubbleAtCorner also stores currentConfig, which the oriented width
        // and height need.
        refreshBubbleSizes();
        setWindowType(PermissionHelper.getOverlayWindowType());

        placeBubbleAtCorner(currentConfiguration);
        initSecondaryLayoutParams();
        // The EmotionsView and buttons must exist before any bubble or menu layout, because
        // createBubbleView, arrangeMenuButtons and the listeners read them.
        createEmotionsView();
        createButtons();

        moreBubble = new BubbleMoreMenu(createBubbleWindowParams(bubbleLayoutParams, moreTouchListener));
        freezeBubble = new LockBubbleView(createBubbleWindowParams(bubbleLayoutParams, freezeTouchListener));
        // Blocked entries are loaded before any message can arrive, so blocked items are filtered
        // from the first Intent on.
        handledItems.setItems(DatabaseHelper.getInstance().getBlockedEntries());

        registerReceivers();

        BroadcastSender.sendAction(this, "action_notify_floating_messenger_start");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same gate as onCreate, checked again for every start request.
        if (!FeatureFlags.isBubbleFeatureEnabled() && !PermissionHelper.canDrawOverlay()) {
            this.stopSelf();
            return START_NOT_STICKY;
        }

        try {
            // A null Intent or action makes the switch throw, which the catch below swallows.
            // Cross-app actions do nothing while the cross-app flag is off. The shortcut-setting,
            // enable-dialog, start and stop actions return before the shortcut/foreground step.
            switch (intent.getAction()) {
                case "action_bubble_new_msg_onetalk":
                    handleOneTalkNewMessage(intent);
                    break;
                case "action_bubble_new_msg_cross_app":
                    if (FeatureFlags.isCrossAppEnabled()) handleCrossAppNewMessage(intent);
                    break;
                case "action_bubble_reference_onetalk":
                    handleOneTalkReference(intent);
                    break;
                case "action_bubble_reference_cross_app":
                    if (FeatureFlags.isCrossAppEnabled()) handleCrossAppReference(intent);
                    break;
                case "action_bubble_reference_dj":
                    handleDjReference(intent);
                    break;
                case "action_bubble_clear_msg_cross_app":
                    if (FeatureFlags.isCrossAppEnabled()) handleCrossAppClear(intent);
                    break;
                case "action_bubble_block_item_onetalk":
                    handleOneTalkBlock(intent);
                    break;
                case "action_bubble_block_item_cross_app":
                    if (FeatureFlags.isCrossAppEnabled()) handleCrossAppBlock(intent);
                    break;
                case "action_bubble_unblock_item_onetalk":
                    handleOneTalkUnblock(intent);
                    break;
                case "action_bubble_unblock_item_cross_app":
                    if (FeatureFlags.isCrossAppEnabled()) handleCrossAppUnblock(intent);
                    break;
                case "action_bubble_start_wombat_mission_cross_app":
                    if (FeatureFlags.isCrossAppEnabled()) handleWombatMission(intent);
                    break;
                case "action_bubble_change_auto_play_setting":
                    toggleAutoPlay();
                    break;
                case "action_bubble_on_auto_play_setting_changed":
                    refreshNotiShortcut();
                    break;
                case "action_bubble_noti_shortcut_setting_changed":
                    updateNotiShortcut();
                    return START_NOT_STICKY;
                case "action_bubble_launch_page_contact":
                    openContactsPage(intent);
                    break;
                case "action_bubble_show_dialog_enable_shortcut":
                    showEnableShortcutDialog();
                    return START_NOT_STICKY;
                case "action_bubble_start":
                    enterForegroundIfNeeded();
                    return START_NOT_STICKY;
                case "action_bubble_stop":
                    closeBubbles();
                    return START_NOT_STICKY;
                case "action_bubble_clean_all":
                    clearBubbles(intent.getBooleanExtra("key_is_from_noti_shortcut", false));
                    break;
            }

            // After the other actions, either the notification shortcut is started or this service
            // goes to the foreground with its own notification.
            if (PermissionHelper.isNotiShortcut()) {
                BubbleNotiShortcutService.startShortcut(true);
            } else {
                enterForegroundIfNeeded();
            }
        } catch (Exception e) {
        }
        // Every path returns START_NOT_STICKY, so the system does not recreate the service after
        // killing it.
        return Service.START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing isForeground makes the static block and unblock helpers act directly instead of
        // sending Intents to a service that is gone.
        isForeground = false;
        unregisterReceivers();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Runs first because it stores newConfig, which the bounds below read through
        // getOrientedWidth and getOrientedHeight.
        placeBubbleAtCorner(newConfig);

        int minX = 0 - bubbleMargin;
        int maxX = getOrientedWidth() - bubbleSize + bubbleMargin;
        int minY = 0 - bubbleMargin;
        int maxY = getOrientedHeight() - bubbleSize + bubbleMargin - getStatusBarHeight();

        // An attached more bubble has its expanded state set before positions are rescaled.
        boolean opened = isBubbleAttached(moreBubble);
        if (opened) {
            moreBubble.setExpandedState(true, false);
        }

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT: // Landscape -> Portrait
                for (SpeechBubbleWindow bubble : bubbleRegistry.getBubbles()) {
                    int[] pos = bubble.getPosition();
                    // Positions are scaled by the screen's aspect ratio. Going to portrait with
                    // 1080 x 2340: x 1170 becomes 1080*1170/2340 = 540, and y 540 becomes
                    // 540*2340/1080 = 1170. Each value is then clamped into the new bounds.
                    int lastX = portraitWidth * pos[0] / portraitHeight;
                    int lastY = pos[1] * portraitHeight / portraitWidth;
                    bubble.setPosition(
                            (lastX < minX) ? minX : (lastX > maxX) ? maxX : lastX,
                            (lastY < minY) ? minY : (lastY > maxY) ? maxY : lastY
                    );
                    updateBubbleLayout(bubble);
                    bubble.refreshLayout();
                    bubble.applyConfiguration(newConfig);
                }

                if (opened) {
                    int[] pos = moreBubble.getPosition();
                    int lastX = portraitWidth * pos[0] / portraitHeight;
                    int lastY = pos[1] * portraitHeight / portraitWidth;
                    moreBubble.setPosition(
                            (lastX < minX) ? minX : (lastX > maxX) ? maxX : lastX,
                            (lastY < minY) ? minY : (lastY > maxY) ? maxY : lastY
                    );
                    updateBubbleLayout(moreBubble);
                }

                if (isFrozen) {
                    int[] pos = freezeBubble.getPosition();
                    int lastX = portraitWidth * pos[0] / portraitHeight;
                    int lastY = pos[1] * portraitHeight / portraitWidth;
                    freezeBubble.setPosition(
                            (lastX < minX) ? minX : (lastX > maxX) ? maxX : lastX,
                            (lastY < minY) ? minY : (lastY > maxY) ? maxY : lastY
                    );
                    updateBubbleLayout(freezeBubble);
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE: // Portrait -> Landscape
                for (SpeechBubbleWindow bubble : bubbleRegistry.getBubbles()) {
                    int[] pos = bubble.getPosition();
                    // Going to landscape with 1080 x 2340: x 540 becomes 2340*540/1080 = 1170, and
                    // y 1170 becomes 1170*1080/2340 = 540, then each is clamped.
                    int lastX = portraitHeight * pos[0] / portraitWidth;
                    int lastY = pos[1] * portraitWidth / portraitHeight;
                    bubble.setPosition(
                            (lastX < minX) ? minX : (lastX > maxX) ? maxX : lastX,
                            (lastY < minY) ? minY : (lastY > maxY) ? maxY : lastY
                    );
                    updateBubbleLayout(bubble);
                    bubble.refreshLayout();
                    bubble.applyConfiguration(newConfig);
                }

                if (opened) {
                    int[] pos = moreBubble.getPosition();
                    int lastX = portraitHeight * pos[0] / portraitWidth;
                    int lastY = pos[1] * portraitWidth / portraitHeight;
                    moreBubble.setPosition(
                            (lastX < minX) ? minX : (lastX > maxX) ? maxX : lastX,
                            (lastY < minY) ? minY : (lastY > maxY) ? maxY : lastY
                    );
                    updateBubbleLayout(moreBubble);
                }

                if (isFrozen) {
                    int[] pos = freezeBubble.getPosition();
                    int lastX = portraitHeight * pos[0] / portraitWidth;
                    int lastY = pos[1] * portraitWidth / portraitHeight;
                    freezeBubble.setPosition(
                            (lastX < minX) ? minX : (lastX > maxX) ? maxX : lastX,
                            (lastY < minY) ? minY : (lastY > maxY) ? maxY : lastY
                    );
                    updateBubbleLayout(freezeBubble);
                }
                break;
        }

        // Drag buttons laid out for the old orientation are hidden, since arrangeMenuButtons
        // places them again on the next press.
        removeButton.hide();
        openAppButton.hide();
        inputButton.hide();
    }

    /**
     * The room must be non-null; a room found in handledItems gets no bubble. One timestamp is
     * taken and given to both new and existing bubbles. A new bubble may take the place of one
     * evicted into the more bubble. A message handled by RemoteDJService keeps the bubble hidden.
     */
    private void handleOneTalkNewMessage(Intent intent) {
        ChatRoom room = intent.getParcelableExtra("key_object_onetalk");

        ChatRoom blockedRoom = handledItems.findConversation(room);
        if (blockedRoom == null) {
            dismissedItems.removeConversation(room);

            Message2 message = intent.getParcelableExtra("key_message");
            String tag = RoomUtils.getRoomDisplayName(room.getRoomId());
            messageCache.addConversation(room);
            long timestamp = nextSequence();

            SpeechBubbleWindow bubble = bubbleRegistry.findByTag(tag);
            boolean isRestart = (bubble != null);

            // 判斷是否由 Dj 來處理，Dj 來處理將不會顯示泡泡
            boolean isHandedByDj = RemoteDJService.handleChatMessage(message);

            if (!isRestart) {
                // 尚無此對話的泡泡，則產生一個新的。
                WindowManager.LayoutParams position = findFreeLayoutParams();
                bubble = createBubbleView(
                        position == null ? getDefaultLayoutParams() : position
                ).createBubble(room);
                bubble.setTimestamp(timestamp);
                bubbleRegistry.add(bubble);
                addBubbleView(bubble);

                if (isHandedByDj) bubble.getView().setVisibility(View.GONE);

                notifyNewItem(room.getChannelType(), room.getRoomId());
            }

            bubble.setTimestamp(timestamp);
            bubble.setUnread(true);

            if (!isFrozen) {
                if (!isHandedByDj) {
                    // A message is not pushed into the bubble while MainActivity is already
                    // showing that room, though the bubble is still stamped and marked unread.
                    if (!isInMainPage(room)) {
                        bubble.getView().setVisibility(View.VISIBLE);
                        bubble.addMessage(message);
                    }

                    // With auto-play on, the message is marked hidden before being handed to the
                    // player.
                    if (AutoPlayManager.getInstance().isAutoPlayEnabled()) {
                        message.setHidden(true);
                        AutoPlayManager.getInstance().play(message);
                    }
                }
            } else {
                // While frozen the bubble stays GONE and only the freeze bubble's new icon shows
                // the arrival.
                bubble.getView().setVisibility(View.GONE);
                freezeBubble.setNewIconVisible(true);
            }

            updateMoreButton();
        }
    }

    private void handleCrossAppNewMessage(Intent intent) {
        CrossAppContact contact = intent.getParcelableExtra("key_object_cross_app");
        // Requires a non-null contact with an ImApp that is not blocked. There are three cases: no
        // bubble yet creates one; an existing bubble whose addCrossAppMessage returns false gets
        // the message appended; otherwise it is a duplicate. isAuto is cleared when frozen,
        // DJ-handled or duplicate.
        if (contact != null && contact.getImApp() != null && handledItems.findMessage(contact) == null) {
            dismissedItems.removeMessage(contact);

            boolean isAuto = AutoPlayManager.getInstance().isAutoPlayEnabled();

            SpeechBubbleWindow bubble = bubbleRegistry.findByTypeAndTag(
                    contact.getImApp(), contact.getId());

            if (bubble == null) {
                // 尚無此聯絡人的泡泡，則產生一個新的。
                CrossAppContact history = messageCache.findMessage(contact);

                boolean isHandledByDj = RemoteDJService.handleBubbleItem(contact);
                WindowManager.LayoutParams position = findFreeLayoutParams();
                // A cached copy of the contact is preferred over the incoming one when building
                // the bubble, so earlier messages carry over; refreshItem then applies the new
                // contact.
                bubble = createBubbleView(position == null ? getDefaultLayoutParams() : position
                ).createBubble(history != null ? history : contact);
                bubble.setTimestamp(nextSequence());
                bubbleRegistry.add(bubble);
                addBubbleView(bubble);
                bubble.refreshItem(new Object[]{contact});

                messageCache.addMessage(contact);

                bubble.setUnread(true);
                if (!isFrozen && !isHandledByDj) {
                    final CrossAppContact storedContact = (CrossAppContact) bubble.getItem();
                    // The newest message is the last in the stored contact's list, which must be
                    // non-empty here.
                    Message2 message = storedContact.getMessages().get(storedContact.getMessages().size() - 1);
                    bubble.getView().setVisibility(View.VISIBLE);
                    bubble.addMessage(message);
                } else {
                    bubble.getView().setVisibility(View.GONE);
                    freezeBubble.setNewIconVisible(true);
                    isAuto = false;
                }

                notifyNewItem(contact.getImApp(), contact.getId());
            } else if (!bubble.addCrossAppMessage(contact)) {
                // 已有泡泡，附加新訊息
                bubble.setTimestamp(nextSequence());

                boolean isHandledByDj = RemoteDJService.handleBubbleItem(contact);
                bubble.refreshItem(new Object[]{contact});

                messageCache.addMessage(contact);

                bubble.setUnread(true);

                if (!isFrozen && !isHandledByDj) {
                    final CrossAppContact storedContact = (CrossAppContact) bubble.getItem();
                    Message2 message = storedContact.getMessages().get(storedContact.getMessages().size() - 1);
                    bubble.getView().setVisibility(View.VISIBLE);
                    bubble.addMessage(message);

                    BroadcastSender.sendAction(BubbleService.this,
                            "action_notify_floating_messenger_new_msg");
                } else {
                    freezeBubble.setNewIconVisible(true);
                    isAuto = false;
                }
            } else {
                // 重複的訊息，若最後一則訊息已超過 800 毫秒才交給 Dj 處理
                try {
                    List<Message2> messages = ((CrossAppContact) bubble.getItem()).getMessages();
                    long time = messages.get(messages.size() - 1).getCtime();
                    if (System.currentTimeMillis() - time > 800) {
                        RemoteDJService.handleBubbleItem(contact);
                    }
                } catch (Exception e) {
                }
                isAuto = false;
            }

            // Runs for all three cases and records the bubble's current item through
            // DatabaseHelper.addBlockEntry.
            DatabaseHelper.getInstance().addBlockEntry((CrossAppContact) bubble.getItem());

            if (isAuto) {
                // Auto-play gets a new Message2 built from the contact's sender name and text,
                // marked saved, instead of a stored message.
                Message2 message = new Message2();
                message.setSender(contact.getSenderName());
                message.setText(contact.getMessage());
                message.setSaved(true);
                AutoPlayManager.getInstance().play(message);
            }

            updateMoreButton();
        }
    }

    /**
     * Shows a bubble on request rather than because of a new message: it is not marked unread and
     * gets no message. It first reports a shortcut-originated request and closes system dialogs
     * such as the notification shade.
     */
    private void handleOneTalkReference(Intent intent) {
        if (intent.getBooleanExtra("key_is_from_noti_shortcut", false)) {
            ReportTracker.getInstance().sendEvent(EventCategory.BUBBLE_OPERATING,
                    EventAction.BUBBLE_OPERATING_NOTI_SHORTCUT,
                    EventResult.TURN_ON_BUBBLE);
        }

        BroadcastSender.sendAction(this, Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        ChatRoom room = intent.getParcelableExtra("key_object_onetalk");

        ChatRoom blockedRoom = handledItems.findConversation(room);
        if (blockedRoom == null) {
            dismissedItems.removeConversation(room);
            messageCache.addConversation(room);

            String tag = RoomUtils.getRoomDisplayName(room.getRoomId());

            SpeechBubbleWindow bubble = bubbleRegistry.findByTag(tag);
            if (bubble == null) {
                // 尚無此對話的泡泡，則產生一個新的。
                WindowManager.LayoutParams pos = findFreeLayoutParams();
                SpeechBubbleWindow newBubble = createBubbleView(
                        pos == null ? getDefaultLayoutParams() : pos
                ).createBubble(room);
                newBubble.setTimestamp(nextSequence());
                bubbleRegistry.add(newBubble);
                addBubbleView(newBubble);
                // A requested bubble starts read and stays GONE while frozen; an existing bubble
                // is restamped so it counts as most recent.
                newBubble.setUnread(false);

                if (isFrozen) {
                    newBubble.getView().setVisibility(View.GONE);
                }
                notifyNewItem(room.getChannelType(), room.getRoomId());
            } else {
                bubble.setTimestamp(nextSequence());
                // 凍結中不顯示泡泡
                if (!isFrozen) bubble.getView().setVisibility(View.VISIBLE);
            }

            updateMoreButton();
        }
    }

    /**
     * Cross-app twin of handleOneTalkReference, matching the bubble by source app and id instead
     * of a room tag; the contact must be non-null.
     */
    private void handleCrossAppReference(Intent intent) {
        if (intent.getBooleanExtra("key_is_from_noti_shortcut", false)) {
            ReportTracker.getInstance().sendEvent(EventCategory.BUBBLE_OPERATING,
                    EventAction.BUBBLE_OPERATING_NOTI_SHORTCUT,
                    EventResult.TURN_ON_BUBBLE);
        }

        BroadcastSender.sendAction(this, Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        CrossAppContact contact = intent.getParcelableExtra("key_object_cross_app");
        CrossAppContact blockedContact = handledItems.findMessage(contact);
        if (blockedContact == null) {
            dismissedItems.removeMessage(contact);

            SpeechBubbleWindow bubble = bubbleRegistry.findByTypeAndTag(
                    contact.getImApp(), contact.getId());

            if (bubble == null) {
                WindowManager.LayoutParams pos = findFreeLayoutParams();
                SpeechBubbleWindow newBubble = createBubbleView(
                        pos == null ? getDefaultLayoutParams() : pos
                ).createBubble(contact);
                newBubble.setTimestamp(nextSequence());
                bubbleRegistry.add(newBubble);
                addBubbleView(newBubble);
                newBubble.setUnread(false);

                if (isFrozen) {
                    newBubble.getView().setVisibility(View.GONE);
                }
                notifyNewItem(contact.getImApp(), contact.getId());
            } else {
                bubble.setTimestamp(nextSequence());
                if (!isFrozen) bubble.getView().setVisibility(View.VISIBLE);
            }

            updateMoreButton();
        }
    }

    /**
     * Always targets the user whose id is the DJ bot's code, skips the blocked-item check, and
     * only adds a bubble when none is tagged for it yet.
     */
    private void handleDjReference(Intent i) {
        if (i.getBooleanExtra("key_is_from_noti_shortcut", false)) {
            ReportTracker.getInstance().sendEvent(EventCategory.BUBBLE_OPERATING,
                    EventAction.BUBBLE_OPERATING_NOTI_SHORTCUT,
                    EventResult.TURN_ON_BUBBLE);
        }

        BroadcastSender.sendAction(this, Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        ChatRoom dj = DatabaseHelper.getInstance().getUser(BotType.BOT_DJ.getCode());
        dismissedItems.removeConversation(dj);
        messageCache.addConversation(dj);
        String tag = RoomUtils.getRoomDisplayName(dj.getRoomId());
        if (bubbleRegistry.findByTag(tag) == null) {
            // 尚無 Dj 的泡泡，則產生一個新的。
            WindowManager.LayoutParams pos = findFreeLayoutParams();
            SpeechBubbleWindow bb = createBubbleView(
                    pos == null ? getDefaultLayoutParams() : pos
            ).createBubble(dj);
            bb.setTimestamp(nextSequence());
            bubbleRegistry.add(bb);
            addBubbleView(bb);
            bb.setUnread(false);

            if (isFrozen) {
                bb.getView().setVisibility(View.GONE);
            }
            notifyNewItem(dj.getChannelType(), dj.getRoomId());
        }

        updateMoreButton();
    }

    /**
     * For a non-blocked contact, the cached copy's messages are set to null and a matching
     * ConversationBubble is emptied; other bubble types are left as they are.
     */
    private void handleCrossAppClear(Intent intent) {
        CrossAppContact contact = intent.getParcelableExtra("key_object_cross_app");

        CrossAppContact blockedContact = handledItems.findMessage(contact);
        if (blockedContact == null) {

            CrossAppContact findMessage = messageCache.findMessage(contact);
            if (findMessage != null) {
                findMessage.setMessages((List<Message2>) null);
            }

            SpeechBubbleWindow speechBubbleWindow = bubbleRegistry.findByTypeAndTag(
                    contact.getImApp(), contact.getId());

            if (speechBubbleWindow != null && speechBubbleWindow instanceof ConversationBubble) {
                ConversationBubble crossAppMessageBubble = (ConversationBubble) speechBubbleWindow;
                crossAppMessageBubble.clearMessages();
            }
        }
    }

    /**
     * handledItems is reloaded first so later messages for this room are filtered. The cached copy
     * is marked BLOCK, any bubble is removed without a removal broadcast, and a block notice is
     * sent.
     */
    private void handleOneTalkBlock(Intent intent) {
        handledItems.setItems(DatabaseHelper.getInstance().getBlockedEntries());

        ChatRoom contact = intent.getParcelableExtra("key_object_onetalk");

        ChatRoom findContact = messageCache.findConversation(contact);

        if (findContact != null) {
            findContact.setStatus(BubbleColumns.BubbleStatus.BLOCK);
        }

        String tag = RoomUtils.getRoomDisplayName(contact.getRoomId());
        SpeechBubbleWindow speechBubbleWindow = bubbleRegistry.findByTag(tag);

        if (speechBubbleWindow != null) {
            bubbleRegistry.remove(speechBubbleWindow);
            removeBubbleView(speechBubbleWindow);
        }

        notifyBlockItem(contact.getChannelType(), contact.getRoomId());
    }

    /**
     * Same as the ONETALK block, matching by source app and id.
     */
    private void handleCrossAppBlock(Intent intent) {
        handledItems.setItems(DatabaseHelper.getInstance().getBlockedEntries());

        CrossAppContact contact = intent.getParcelableExtra("key_object_cross_app");

        CrossAppContact findContact = messageCache.findMessage(contact);

        if (findContact != null) {
            findContact.setStatus(BubbleColumns.BubbleStatus.BLOCK);
        }

        SpeechBubbleWindow speechBubbleWindow = bubbleRegistry.findByTypeAndTag(
                contact.getImApp(), contact.getId());

        if (speechBubbleWindow != null) {
            bubbleRegistry.remove(speechBubbleWindow);
            removeBubbleView(speechBubbleWindow);
        }

        notifyBlockItem(contact.getImApp(), contact.getId());
    }

    /**
     * Reloads the blocked set so this room can show bubbles again, marks the cached copy NORMAL
     * and broadcasts the unblock; no bubble is created here.
     */
    private void handleOneTalkUnblock(Intent intent) {
        handledItems.setItems(DatabaseHelper.getInstance().getBlockedEntries());

        ChatRoom contact = intent.getParcelableExtra("key_object_onetalk");
        ChatRoom findContact = messageCache.findConversation(contact);

        if (findContact != null) {
            findContact.setStatus(BubbleColumns.BubbleStatus.NORMAL);
        }
        notifyUnblockItem(contact.getChannelType(), contact.getRoomId());
    }

    private void handleCrossAppUnblock(Intent intent) {
        handledItems.setItems(DatabaseHelper.getInstance().getBlockedEntries());

        CrossAppContact contact = intent.getParcelableExtra("key_object_cross_app");

        CrossAppContact findContact = messageCache.findMessage(contact);

        if (findContact != null) {
            findContact.setStatus(BubbleColumns.BubbleStatus.NORMAL);
            // The cross-app copy also gets a fresh database sequence value as its timestamp, which
            // the ONETALK unblock does not do.
            findContact.setTimestamp(DatabaseHelper.getInstance().nextSequenceValue());
        }
        notifyUnblockItem(contact.getImApp(), contact.getId());
    }

    /**
     * Acts only when the mission matches the latest stored one and both package and user id are
     * present, and the package must map to an ImApp. The target comes from messageCache. An
     * unregistered bubble may be built just to send, without being added to the screen. The
     * outcome is saved on the latest mission and reported through bot messages.
     */
    private void handleWombatMission(Intent i) {
        WombatMission latest = null;
        WombatMission mission = i.getParcelableExtra("key_wombat_mission_info");
        String pkgName = mission.getAppPackage();
        String srcName = mission.getUserId();
        String destName = mission.getUserName();
        MissionList list = WombatMissionManager.loadMissions();

        if (list == null ||
                !list.getLatest().matches(mission) ||
                TextUtils.isEmpty(pkgName) ||
                TextUtils.isEmpty(srcName)) {
            return;
        }

        ImAppHelper.ImApp imApp = ImAppHelper.ImApp.fromPackageName(pkgName);
        if (imApp == null) {
            return;
        }

        CrossAppContact contact = messageCache.findMessageByKey(imApp, srcName);

        SpeechBubbleWindow bubble = null;
        if (contact != null && handledItems.findMessage(contact) == null) {
            bubble = bubbleRegistry.findByTypeAndTag(contact.getImApp(), contact.getId());
            if (bubble == null) {
                bubble = createBubbleView(getDefaultLayoutParams()).createBubble(contact);
            }
        }

        // No cached or unblocked contact means no bubble, so the bot reports that the target or
        // record was not found, using the user id as the name.
        if (bubble == null) {
            // 找不到目標對象，由 WombatBot 回報錯誤
            Bundle b = new Bundle();
            b.putString("user_name", srcName);
            BotManager.dispatchBotWithBundle(
                    WombatMessage.MSG_TARGET_OR_RECORD_NOT_FOUND_WHEN_EXECUTING.getTemplate(), b);
        } else {
            String msg = RemoteConfigSync.pickRandomDjReply();
            // The text sent is a random reply taken from RemoteConfigSync.
            boolean isSuccess = bubble.sendText(msg, false);

            MissionList missionList = WombatMissionManager.loadMissions();
            if (missionList != null) {
                latest = missionList.getLatest();
            }
            if (!isSuccess) {    // 發送訊息失敗
                if (latest != null) latest.setSucceeded(false);
                WombatMissionManager.saveMissions(missionList);
                // 網路連線錯誤，WombatBot 發錯誤
                BotManager.dispatchBot(WombatMessage.MSG_ERROR_NETWORK_WHEN_EXECUTING.getTemplate());
            } else {    // 發送成功
                if (latest != null) latest.setSucceeded(true);
                WombatMissionManager.saveMissions(missionList);
                // WombatBot 回報任務成功
                Bundle b = new Bundle();
                b.putString("user_name", destName);
                b.putString("msg_content", msg);
                BotManager.dispatchBotWithBundle(
                        WombatMessage.MSG_REPORT_EXECUTING_SUCCEED.getTemplate(), b);

                // 完成所有任務
                if (mission.getCurrentTimes() == (mission.getTotalTimes() - 1)) {
                    BotManager.dispatchBot(WombatMessage.MSG_COMPLETE_TASK_EXECUTION.getTemplate());
                }
            }
        }
    }

    /**
     * True only while the app is in the foreground, MainActivity is current, and it is showing
     * this room on the bot page (for bot rooms) or the chat page.
     */
    private boolean isInMainPage(ChatRoom user) {
        Activity activity = OneTalkApplication.getCurrentActivity();
        return OneTalkApplication.isInForeground()
                && (activity instanceof MainActivity)
                && ((MainActivity) activity).isShowingFocus(
                BotManager.hasBotType(user.getRoomId()) ?
                        MainActivity.Page.PAGE_BOT :
                        MainActivity.Page.PAGE_CHAT,
                user.getRoomId());
    }

    private void toggleAutoPlay() {
        AutoPlayManager.getInstance().stop();
        boolean newStatus = !AutoPlayManager.getInstance().isAutoPlayEnabled();

        // Turning auto-play on while isAutoPlayReadEnabled is true opens the auto-play settings
        // page instead of switching; in every other case the setting flips and a toast confirms
        // it.
        if (newStatus && AutoPlayManager.getInstance().isAutoPlayReadEnabled()) {
            // 引導用戶至自動播放的設定頁。
            BroadcastSender.sendAction(this, Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            Intent intent = new Intent(OneTalkApplication.getInstance(), SettingMsgAutoPlayActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            IntentHelper.startIntentSafely(intent);
        } else {
            AutoPlayManager.getInstance().setAutoPlay(newStatus, false);
            showToast(getString(newStatus
                    ? R.string.bubbles_autoPlay_toast_on
                    : R.string.bubbles_autoPlay_toast_off));
        }

        refreshNotiShortcut();
    }

    /**
     * Keeps the foreground notification in step with the shortcut setting: the shortcut service
     * when enabled, otherwise this service's own foreground notification.
     */
    private void refreshNotiShortcut() {
        if (PermissionHelper.isNotiShortcut()) {
            BubbleNotiShortcutService.startShortcut(true);
        } else {
            enterForegroundIfNeeded();
        }
    }

    /**
     * Starts or stops the shortcut service; unlike refreshNotiShortcut it never moves this service
     * into the foreground.
     */
    private void updateNotiShortcut() {
        if (PermissionHelper.isNotiShortcut()) {
            BubbleNotiShortcutService.startShortcut(true);
        } else {
            BubbleNotiShortcutService.stopShortcut(false);
        }
    }

    private void openContactsPage(Intent i) {
        if (i.getBooleanExtra("key_is_from_noti_shortcut", false)) {
            ReportTracker.getInstance().sendEvent(EventCategory.BUBBLE_OPERATING,
                    EventAction.BUBBLE_OPERATING_NOTI_SHORTCUT,
                    EventResult.LAUNCH_PAGE_CONTACTS_FRIENDS);
        }

        BroadcastSender.sendAction(this, Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        Intent intent = new Intent("action_launch_page");
        // MainActivity is targeted when the app process is running, otherwise StartActivity.
        // NEW_TASK is needed because the start comes from a non-activity context, and the extras
        // select the contacts page's friend tab.
        if (AppProcessChecker.getInstance().isAppRunning()) {
            intent.setClass(OneTalkApplication.getInstance(), MainActivity.class);
        } else {
            intent.setClass(OneTalkApplication.getInstance(), StartActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("page", MainActivity.Page.PAGE_CONTACTS);
        intent.putExtra("focus_id",
                ContactsFragment.ContactTab.FRIEND.getValue());
        IntentHelper.startIntentSafely(intent);
    }

    private void showEnableShortcutDialog() {
        BroadcastSender.sendAction(this, Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        Intent intent = new Intent(OneTalkApplication.getInstance(), EnableBubbleShortcutActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        IntentHelper.startIntentSafely(intent);
    }

    private void enterForegroundIfNeeded() {
        enterForeground();
    }

    /**
     * Order matters: playback stops, freezing ends so the freeze window can go, every bubble is
     * removed and announced, the cache is emptied, the foreground notification is dropped,
     * listeners are told the messenger closed, and the service stops.
     */
    private void closeBubbles() {
        AutoPlayManager.getInstance().stop();

        isFrozen = false;
        removeBubbleView(freezeBubble);

        clearBubbles(false);
        messageCache.clearItems();
        exitForeground();
        BroadcastSender.sendAction(this, "action_notify_floating_messenger_close");
        stopSelf();
    }

    /**
     * Every registered bubble window is removed and announced, the more bubble is collapsed and
     * removed, and the registry and dismissed items are emptied. The sequence is reset, so the
     * next stamp is 1. messageCache is kept.
     */
    private void clearBubbles(boolean isFromNotiShortcut) {
        if (isFromNotiShortcut) {
            ReportTracker.getInstance().sendEvent(EventCategory.BUBBLE_OPERATING,
                    EventAction.BUBBLE_OPERATING_NOTI_CLEAN_ALL,
                    EventResult.DONE);
        }

        for (SpeechBubbleWindow b : bubbleRegistry.getBubbles()) {
            removeBubbleView(b);
            ImAppHelper.ImApp imApp = null;
            if (b instanceof ConversationBubble && FeatureFlags.isCrossAppEnabled()) {
                imApp = b.getSource();
            }
            notifyRemoveItem(imApp, b.getId());
        }

        if (isBubbleAttached(moreBubble)) {
            moreBubble.collapse(false);
            removeBubbleView(moreBubble);
        }

        bubbleRegistry.clear();

        if (!dismissedItems.isEmpty()) {
            dismissedItems.clearItems();
        }
        sequence = 0;
    }

    /**
     * Synchronized so the three template objects always get the same type together.
     */
    private static synchronized void setWindowType(int type) {
        bubbleLayoutParams.type = type;
        secondaryLayoutParams.type = type;
        tipLayoutParams.type = type;
    }

    /**
     * Each attached window is detached, given the new type and attached again, while a window that
     * was not attached only gets the type. The more and freeze bubbles are included even when
     * hidden.
     */
    private synchronized static void refreshWindowTypes() {
        int type = PermissionHelper.getOverlayWindowType();
        setWindowType(type);
        for (BubbleButtonView view : menuButtons) {
            applyWindowTypeToButton(view, type);
        }
        for (BubbleButtonView view : frozenMenuButtons) {
            applyWindowTypeToButton(view, type);
        }
        for (SpeechBubbleWindow w : bubbleRegistry.getBubbles()) {
            applyWindowTypeToItem(w, type);
        }
        applyWindowTypeToBubble(moreBubble, type);
        applyWindowTypeToBubble(freezeBubble, type);
    }

    private synchronized static void applyWindowTypeToItem(SpeechBubbleWindow i, int type) {
        boolean isAttached = isBubbleAttached(i);
        if (isAttached) {
            // An expanded bubble is collapsed and its layout work cancelled before its window is
            // detached.
            if (i.isExpanded()) {
                i.setExpanded(false);
            }

            i.cancelLayout();
            removeBubbleView(i);
        }

        i.setWindowType(type);
        if (isAttached) {
            addBubbleView(i);
        }
    }

    private synchronized static void applyWindowTypeToButton(BubbleButtonView b, int type) {
        boolean isAttached = isBubbleAttached(b);
        if (isAttached) {
            b.hide();
            removeBubbleView(b);
        }

        b.setWindowType(type);
        if (isAttached) {
            addBubbleView(b);
        }
    }

    private synchronized static void applyWindowTypeToBubble(BaseBubbleView b, int type) {
        boolean isAttached = isBubbleAttached(b);
        if (isAttached) {
            removeBubbleView(b);
        }

        b.setWindowType(type);
        if (isAttached) {
            addBubbleView(b);
        }
    }

    /**
     * NO_LIMIT removes the more bubble and forgets dismissed items. Otherwise top-priority bubbles
     * are evicted into dismissedItems until the count fits, for example 5 visible with a limit of
     * 3 evicts 2, and the more bubble is attached at the default spot if it was missing.
     */
    private void limitBubbleCount() {
        PermissionHelper.ReplyLimit limit = PermissionHelper.getReplyLimit();
        if (limit != null) {
            switch (limit) {
                case NO_LIMIT:
                    if (isBubbleAttached(moreBubble)) {
                        moreBubble.collapse(false);
                        removeBubbleView(moreBubble);
                    }

                    if (!dismissedItems.isEmpty()) {
                        dismissedItems.clearItems();
                    }
                    break;
                default:
                    int max = limit.getLimit();
                    // GONE bubbles, frozen or DJ-handled, are not counted, so only visible ones
                    // use up the limit.
                    int count = countVisibleBubbles();
                    if (count > max) {
                        // 超過上限的泡泡收進「更多」泡泡
                        while (count > max) {
                            SpeechBubbleWindow bubble = bubbleRegistry.findTopPriority();
                            // Stops as soon as no bubble can be evicted, even while still over the
                            // limit, and then the more bubble is not attached.
                            if (bubble == null) {
                                return;
                            }

                            bubbleRegistry.remove(bubble);
                            removeBubbleView(bubble);
                            count = countVisibleBubbles();

                            dismissedItems.addItem(bubble.getItem());
                        }
                        if (!isBubbleAttached(moreBubble)) {
                            WindowManager.LayoutParams pos = getDefaultLayoutParams();
                            moreBubble.setPosition(pos.x, pos.y);
                            addBubbleView(moreBubble);
                        }
                    }
                    break;
            }
        }
    }

    // 泡泡數達上限時，把一個泡泡收進「更多」泡泡並回傳它的位置
    private WindowManager.LayoutParams findFreeLayoutParams() {
        WindowManager.LayoutParams params = null;
        PermissionHelper.ReplyLimit limit = PermissionHelper.getReplyLimit();
        // Evicts only when a limit is set and one more bubble would exceed it; for example, 4
        // visible with a limit of 4 gives 5 > 4, so one is evicted. The evicted bubble's own
        // layout params are returned, so the new bubble takes its place. Null means no eviction.
        if (limit != null && !limit.equals(PermissionHelper.ReplyLimit.NO_LIMIT)) {
            int max = limit.getLimit();
            if (countVisibleBubbles() + 1 > max) {
                SpeechBubbleWindow bubble = bubbleRegistry.findTopPriority();
                if (bubble != null) {
                    bubbleRegistry.remove(bubble);
                    removeBubbleView(bubble);
                    dismissedItems.addItem(bubble.getItem());
                    if (!isBubbleAttached(moreBubble)) {
                        // A newly attached more bubble avoids the evicted bubble's rect, which the
                        // new bubble is about to take.
                        WindowManager.LayoutParams morePos = calculateBubblePosition(new RectF[]{bubble.getBounds()});
                        moreBubble.setPosition(morePos.x, morePos.y);
                        addBubbleView(moreBubble);
                    }
                    params = bubble.getLayoutParams();
                }
            }
        }
        return params;
    }

    private int countVisibleBubbles() {
        int count = 0;
        for (SpeechBubbleWindow bubble : bubbleRegistry.getBubbles()) {
            // Counts every registered bubble whose view is not GONE; INVISIBLE still counts.
            count = bubble.getView().getVisibility() != View.GONE ? count + 1 : count;
        }
        return count;
    }

    /**
     * Only an attached more bubble is touched: it shows the dismissed items, or is collapsed and
     * removed once none are left.
     */
    private void updateMoreButton() {
        if (isBubbleAttached(moreBubble)) {
            if (dismissedItems != null && !dismissedItems.isEmpty()) {
                moreBubble.refreshMenu(dismissedItems.getItemsCopy(true));
            } else {
                moreBubble.collapse(false);
                removeBubbleView(moreBubble);
            }
        }
    }

    /**
     * Stops playback, drops ONETALK items from messageCache, and removes every BotChatBubble
     * window and registry entry without broadcasting. A failure on one bubble is swallowed so the
     * rest are still removed.
     */
    public static void removeOneTalkBubbles() {
        AutoPlayManager.getInstance().stop();

        messageCache.removeItemsForApp(ImAppHelper.ImApp.ONETALK);
        List<SpeechBubbleWindow> list = bubbleRegistry.getBubbles();
        for (int i = list.size() - 1; i >= 0; i--) {
            SpeechBubbleWindow b = list.get(i);
            try {
                if (b instanceof BotChatBubble) {
                    removeBubbleView(b);
                    bubbleRegistry.remove(b);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Cross-app bubbles are matched by their source name against the app's display name; failures
     * per bubble are ignored.
     */
    public static void removeCrossAppBubbles(ImAppHelper.ImApp imApp) {
        AutoPlayManager.getInstance().stop();

        messageCache.removeItemsForApp(imApp);
        List<SpeechBubbleWindow> list = bubbleRegistry.getBubbles();
        for (int i = list.size() - 1; i >= 0; i--) {
            SpeechBubbleWindow b = list.get(i);
            try {
                if (b instanceof ConversationBubble &&
                        b.getSourceName().equals(imApp.getDisplayName())) {
                    removeBubbleView(b);
                    bubbleRegistry.remove(b);
                }
            } catch (Exception e) {
            }
        }
    }

    public static void notifyNewOneTalkMessage(ChatRoom room, Message2 message, String roomContent) {
        if (isBubbleAvailable()) {
            try {
                // 去掉內容前的「名稱:」
                if (roomContent.contains(":") || roomContent.contains("\uff1a")) {
                    String mark = roomContent.contains(":") ? ": " : "\uff1a";
                    roomContent = roomContent.substring(roomContent.indexOf(mark) + 1, roomContent.length());
                }
            } catch (Exception e) {
                roomContent = "";
            }
            Intent intent = new Intent("action_bubble_new_msg_onetalk");
            intent.putExtra("key_object_onetalk", room);
            intent.putExtra("key_message", message);
            intent.putExtra("key_message_content", roomContent);
            startServiceWithIntent(intent);
        } else {
            // With bubbles switched off the message still goes to RemoteDJService directly.
            RemoteDJService.handleChatMessage(message);
        }
    }

    /**
     * Sent without checking isBubbleAvailable; the cross-app flag is checked only when
     * onStartCommand handles it.
     */
    public static void notifyNewCrossAppMessage(CrossAppContact contact) {
        Intent intent = new Intent("action_bubble_new_msg_cross_app");
        intent.putExtra("key_object_cross_app", contact);
        startServiceWithIntent(intent);
    }

    public static void notifyReferenceOneTalk(ChatRoom room) {
        if (isBubbleAvailable()) {
            Intent intent = new Intent("action_bubble_reference_onetalk");
            intent.putExtra("key_object_onetalk", room);
            startServiceWithIntent(intent);
        }
    }

    public static void notifyReferenceCrossApp(CrossAppContact contact) {
        Intent intent = new Intent("action_bubble_reference_cross_app");
        intent.putExtra("key_object_cross_app", contact);
        startServiceWithIntent(intent);
    }

    public static void notifyReferenceDj() {
        if (isBubbleAvailable()) {
            startServiceWithIntent(new Intent("action_bubble_reference_dj"));
        }
    }

    public static void notifyClearCrossApp(CrossAppContact contact) {
        Intent intent = new Intent("action_bubble_clear_msg_cross_app");
        intent.putExtra("key_object_cross_app", contact);
        startServiceWithIntent(intent);
    }

    public static void notifyBlockOneTalk(ChatRoom contact) {
        // While the service is in the foreground the request goes through it so it can also drop
        // the bubble; otherwise only the block broadcast is sent.
        if (isForeground) {
            Intent i = new Intent("action_bubble_block_item_onetalk");
            i.putExtra("key_object_onetalk", contact);
            startServiceWithIntent(i);
        } else {
            notifyBlockItem(contact.getChannelType(), contact.getRoomId());
        }
    }

    public static void notifyBlockCrossApp(CrossAppContact contact) {
        if (isForeground) {
            Intent i = new Intent("action_bubble_block_item_cross_app");
            i.putExtra("key_object_cross_app", contact);
            startServiceWithIntent(i);
        } else {
            notifyBlockItem(contact.getImApp(), contact.getId());
        }
    }

    public static void notifyUnblockOneTalk(ChatRoom contact) {
        if (isForeground) {
            Intent i = new Intent("action_bubble_unblock_item_onetalk");
            i.putExtra("key_object_onetalk", contact);
            startServiceWithIntent(i);
        } else {
            notifyUnblockItem(contact.getChannelType(), contact.getRoomId());
        }
    }

    public static void notifyUnblockCrossApp(CrossAppContact contact) {
        if (isForeground) {
            Intent i = new Intent("action_bubble_unblock_item_cross_app");
            i.putExtra("key_object_cross_app", contact);
            startServiceWithIntent(i);
        } else {
            notifyUnblockItem(contact.getImApp(), contact.getId());
        }
    }

    public static void notifyWombatMission(WombatMission mission) {
        try {
            // When the bubble service is not in the foreground the bot immediately reports that
            // the target was not found; all failures are swallowed.
            if (isForeground) {
                Intent i = new Intent("action_bubble_start_wombat_mission_cross_app");
                i.putExtra("key_wombat_mission_info", mission);
                startServiceWithIntent(i);
            } else {
                // 泡泡不在啟動中
                Bundle b = new Bundle();
                b.putString("user_name", mission.getUserName());
                BotManager.dispatchBotWithBundle(
                        WombatMessage.MSG_TARGET_OR_RECORD_NOT_FOUND_WHEN_EXECUTING.getTemplate(), b);
            }
        } catch (Exception e) {
        }
    }

    public static void notifyOneTalkDeleted(ChatRoom contact) {
    }

    public static void notifyAutoPlaySettingChanged() {
        // Sent only while the service is in the foreground, so these setting changes never start
        // the service.
        if (isForeground) {
            startServiceWithIntent(new Intent("action_bubble_on_auto_play_setting_changed"));
        }
    }

    public static void notifyNotiShortcutChanged() {
        if (isForeground) {
            startServiceWithIntent(new Intent("action_bubble_noti_shortcut_setting_changed"));
        }
    }

    static void startBubbleService() {
        startServiceWithIntent(new Intent("action_bubble_start"));
    }

    public static void stopBubbleService() {
        startServiceWithIntent(new Intent("action_bubble_stop"));
    }

    /**
     * Makes the Intent explicit for this service. Start failures, such as background-start limits
     * on newer platform versions, are swallowed, so callers get no signal.
     */
    private static void startServiceWithIntent(Intent il) {
        try {
            Context context = OneTalkApplication.getInstance();
            il.setClass(context, BubbleService.class);
            context.startService(il);
        } catch (Exception e) {
        }
    }

    /**
     * isForeground is set before startForeground, so the static helpers see the new state at once.
     */
    private void enterForeground() {
        isForeground = true;
        startForeground(200, NotificationHelper.buildBubbleNotification());
    }

    private void exitForeground() {
        isForeground = false;
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    /**
     * Places freeze, remove and open-app in a row 1.5 bubble sizes above the bottom, at a quarter,
     * half and three quarters of the width. Landscape pulls the side buttons inward and portrait
     * pushes them outward. Example: portrait width 1080, button 150, offset 15 gives 172, 465 and
     * 757.
     */
    private void arrangeMenuButtons(BaseBubbleView leavingView) {
        int startHeight = (int) (getOrientedHeight() - bubbleSize * 1.5);
        int offset;
        int center1, center2, center3;
        switch (currentConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                offset = OneTalkApplication.dpToPx(30);
                center1 = getOrientedWidth() / 4 - freezeButton.getBubbleSize() / 2 + offset;
                center2 = getOrientedWidth() * 2 / 4 - removeButton.getBubbleSize() / 2;
                center3 = getOrientedWidth() * 3 / 4 - openAppButton.getBubbleSize() / 2 - offset;
                break;
            default:
                offset = OneTalkApplication.dpToPx(5);
                center1 = (int) (getOrientedWidth() / 4 - freezeButton.getBubbleSize() / 2 - offset * 1.5f);
                center2 = getOrientedWidth() * 2 / 4 - removeButton.getBubbleSize() / 2;
                center3 = (int) (offset * 1.5f + (getOrientedWidth() * 3 / 4 - openAppButton.getBubbleSize() / 2));
                break;
        }

        // 設定按鈕的模式
        moreBubble.setLabel(getString(R.string.bubbles_moreBubble));
        // Drag mode: positions, icons and labels for all six buttons, with the input label set for
        // the opposite reply mode. menuButtons is rebuilt in the same order each time.
        if (!isFrozen) {
            for (BubbleButtonView b : menuButtons) {
                b.setHighlighted(false);
            }

            freezeButton.setPosition(center1, startHeight);
            removeButton.setPosition(center2, startHeight);
            openAppButton.setPosition(center3, startHeight);
            freezeButton.setIcon(R.string.freeze);

            removeButton.setLabel(getString(R.string.bubbles_action_remove));
            freezeButton.setLabel(getString(R.string.bubbles_action_freeze));
            switch (PermissionHelper.getReplyType()) {
                case VOICE: // 鍵盤
                    inputButton.setLabel(getString(R.string.bubbles_action_keyin));
                    inputButton.setIcon(R.string.ic_keyboard_black);
                    break;
                case TEXT:  // 聲音
                    inputButton.setLabel(getString(R.string.bubbles_action_speak));
                    inputButton.setIcon(R.string.ic_keyboard_voice_black);
                    break;
                default:
                    break;
            }
            cannedButton.setLabel(getString(R.string.bubbles_action_canned));
            emojiButton.setLabel(getString(R.string.bubbles_action_emoticon));

            // The settings label for the more bubble is set first; the bot and cross-app branches
            // below can replace it for those bubble types.
            if (leavingView instanceof BubbleMoreMenu) {
                openAppButton.setLabel(getString(R.string.bubble_button_openBubbleSettings));
            }

            if (leavingView instanceof BotChatBubble) {
                openAppButton.setLabel(getString(R.string.bubbles_action_to_app));
            } else if (leavingView instanceof ConversationBubble
                    && FeatureFlags.isCrossAppEnabled()) {
                String app;
                ImAppHelper.ImApp imApp = ((ConversationBubble) leavingView).getSource();
                // For the listed apps the display name goes on a new line in the formatted label;
                // every other app's name is inserted inline.
                switch (imApp) {
                    case HANGOUTS:
                    case KAKAOTALK:
                    case FACEBOOK:
                    case WHATSAPP:
                    case TELEGRAM:
                        app = "\n" + imApp.getDisplayName();
                        break;
                    default:
                        app = imApp.getDisplayName();
                        break;
                }

                openAppButton.setLabel(String.format(getString(R.string.allinOne_bubbles_longpress), app));

            }
            menuButtons.clear();
            menuButtons.add(removeButton);
            menuButtons.add(freezeButton);
            menuButtons.add(openAppButton);
            menuButtons.add(inputButton);
            menuButtons.add(cannedButton);
            menuButtons.add(emojiButton);
        } else {
            // Frozen mode only clears highlights, places the three buttons with unfreeze and
            // settings labels, and pushes their layout to any attached windows.
            for (BubbleButtonView b : frozenMenuButtons) {
                b.setHighlighted(false);
            }

            freezeButton.setPosition(center1, startHeight);
            removeButton.setPosition(center2, startHeight);
            openAppButton.setPosition(center3, startHeight);
            freezeButton.setIcon(R.string.unfreeze);

            removeButton.setLabel(getString(R.string.bubbles_action_remove));
            openAppButton.setLabel(getString(R.string.bubble_button_openBubbleSettings));
            freezeButton.setLabel(getString(R.string.bubbles_action_unfreeze));

            for (BubbleButtonView item : frozenMenuButtons) {
                updateBubbleLayout(item);
            }
        }
    }

    /**
     * measure(0, 0) uses UNSPECIFIED specs, so the measured width is the text's natural width. The
     * tip is centered horizontally, 84 dp above the freeze button. Failures are swallowed while
     * isTipShown stays true.
     */
    private static void showLockTip() {
        if (!isTipShown) {
            isTipShown = true;
            try {
                tipLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

                lockTipView.setText(
                        OneTalkApplication.getInstance().getString(R.string.bubble_freeze_tip));
                lockTipView.measure(0, 0);
                tipLayoutParams.x = getOrientedWidth() / 2 - lockTipView.getMeasuredWidth() / 2;
                tipLayoutParams.y = freezeButton.getPosition()[1] - OneTalkApplication.dpToPx(84);
                windowManager.addView(lockTipView, tipLayoutParams);
            } catch (Exception e) {
            }
        }
    }

    private static void hideLockTip() {
        if (isTipShown) {
            isTipShown = false;
            try {
                windowManager.removeView(lockTipView);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Removing a window that is not attached throws; it is swallowed here, so callers can remove
     * without checking first.
     */
    private static void removeBubbleView(BaseBubbleView view) {
        try {
            windowManager.removeView(view.getView());
        } catch (Exception e) {
        }
    }

    /**
     * Adding a view that is already attached, or adding before onCreate, fails without notice, so
     * callers that need a fresh window remove first.
     */
    private static void addBubbleView(BaseBubbleView view) {
        try {
            windowManager.addView(view.getView(), view.getLayoutParams());
        } catch (Exception e) {
        }
    }

    /**
     * Applies a changed position or size to a window; a detached view is silently ignored.
     */
    private static void updateBubbleLayout(BaseBubbleView view) {
        try {
            windowManager.updateViewLayout(view.getView(), view.getLayoutParams());
        } catch (Exception e) {
        }

    }

    /**
     * Re-reads the screen info, then resizes every registered bubble and the more bubble; the
     * buttons and the freeze bubble keep their size.
     */
    private static void refreshBubbleSizes() {
        BaseBubbleView.loadScreenInfo();

        bubbleSize = BaseBubbleView.displayWidth;
        bubbleMargin = BaseBubbleView.displayHeight;

        for (SpeechBubbleWindow bubble : bubbleRegistry.getBubbles()) {
            bubble.applySize();
        }

        if (moreBubble != null) {
            moreBubble.applySize(isBubbleAttached(moreBubble));
        }
    }

    private void createButtons() {
        // Three POP-animated action buttons, then three input-side buttons with no animation and
        // 0.9 alpha; they differ only in style, icon and color.
        freezeButton = createTrashView()
                .setIconRes(R.string.freeze)
                .setColorRes(R.color.bubble_btn_light_gray)
                .setAnimation(BubbleButtonView.AnimationType.POP)
                .build();

        openAppButton = createTrashView()
                .setIconRes(R.string.ic_open_in_new_black)
                .setColorRes(R.color.bubble_btn_light_gray)
                .setAnimation(BubbleButtonView.AnimationType.POP)
                .build();

        removeButton = createTrashView()
                .setIconRes(R.string.ic_close_white)
                .setColorRes(R.color.bubble_btn_red)
                .setAnimation(BubbleButtonView.AnimationType.POP)
                .build();

        inputButton = createTrashView()
                .setStyle(BubbleButtonView.BubbleStyle.OTHER_INPUT)
                .setIconRes(R.string.ic_keyboard_black)
                .setColorRes(R.color.bubble_btn_deep_gray)
                .setAlpha(0.9f)
                .setAnimation(BubbleButtonView.AnimationType.NONE)
                .build();

        cannedButton = createTrashView()
                .setStyle(BubbleButtonView.BubbleStyle.OTHER_INPUT)
                .setIconRes(R.string.canned_msg)
                .setColorRes(R.color.bubble_btn_deep_gray)
                .setAlpha(0.9f)
                .setAnimation(BubbleButtonView.AnimationType.NONE)
                .build();

        emojiButton = createTrashView()
                .setStyle(BubbleButtonView.BubbleStyle.OTHER_INPUT)
                .setIconRes(R.string.emoji_2)
                .setColorRes(R.color.bubble_btn_deep_gray)
                .setAlpha(0.9f)
                .setAnimation(BubbleButtonView.AnimationType.NONE)
                .build();

        // Both lists are cleared before filling, so calling this again leaves no duplicates.
        lockTipView = (TextView) layoutInflater.inflate(R.layout.floating_messenger_btn_lock_tip, null);
        menuButtons.clear();
        menuButtons.add(removeButton);
        menuButtons.add(freezeButton);
        menuButtons.add(openAppButton);
        menuButtons.add(inputButton);
        menuButtons.add(cannedButton);
        menuButtons.add(emojiButton);
        frozenMenuButtons.clear();
        frozenMenuButtons.add(removeButton);
        frozenMenuButtons.add(openAppButton);
        frozenMenuButtons.add(freezeButton);
    }


    private void initSecondaryLayoutParams() {
        secondaryLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
    }

    private void createEmotionsView() {
        // Built GONE and full-size; it is only handed to bubbles here, never added to the window
        // manager.
        emotionsView = new EmotionsView(this, null);
        emotionsView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        emotionsView.setVisibility(View.GONE);
    }

    public static BubbleItemList getLockedItems() {
        return lockedItems;
    }

    public static BubbleItemList getMessageCache() {
        return messageCache;
    }

    /**
     * Null when no cache exists; otherwise the cache's match for the given contact, which may also
     * be null.
     */
    public static CrossAppContact findCrossAppMessage(CrossAppContact dummy) {
        BubbleItemList cache = getMessageCache();
        return (getMessageCache() != null) ? cache.findMessage(dummy) : null;
    }

    public static int getStatusBarHeight() {
        // Looks up the system status_bar_height dimension and returns 0 when the platform has
        // none.
        int identifier = OneTalkApplication.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");
        return identifier > 0 ? OneTalkApplication.getInstance().getResources().getDimensionPixelSize(identifier) : 0;
    }

    /**
     * Landscape reports portraitHeight as the width. A null currentConfig throws inside the try
     * and falls back to portraitWidth.
     */
    public static int getOrientedWidth() {
        int width;
        try {
            switch (currentConfig.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    width = portraitHeight;
                    break;
                default:
                    width = portraitWidth;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            width = portraitWidth;
        }
        return width;
    }

    public static boolean isPortrait() {
        return currentConfig != null && currentConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Portrait and landscape swap as expected; an undefined orientation or a null config falls
     * back to portraitHeight.
     */
    public static int getOrientedHeight() {
        try {
            switch (currentConfig.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    return portraitHeight;
                case Configuration.ORIENTATION_LANDSCAPE:
                    return portraitWidth;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return portraitHeight;
    }

    /**
     * A non-null window token means the view is currently added as a window; a null bubble or view
     * counts as not attached.
     */
    private static boolean isBubbleAttached(BaseBubbleView bubble) {
        boolean isAttached = false;
        try {
            if (bubble.getView().getWindowToken() != null) {
                isAttached = true;
            }
        } catch (Exception e) {
        }
        return isAttached;
    }

    /**
     * Sets top-left gravity and stores the configuration, then puts the anchor in the chosen
     * corner; any position other than the three named ones means upper right. Example, portrait
     * 1080 x 2340, size 160, margin 20, inset 400: LOWER_RIGHT gives x 940, y 1780.
     */
    private void placeBubbleAtCorner(Configuration newConfig) {
        bubbleLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        currentConfig = newConfig;
        switch (currentConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                switch (PermissionHelper.getBubblePosition()) {
                    case LOWER_RIGHT:
                        bubbleLayoutParams.x = portraitWidth - bubbleSize + bubbleMargin;
                        bubbleLayoutParams.y = portraitHeight - bubbleSize - edgeOffset;
                        break;
                    case UPPER_LEFT:
                        bubbleLayoutParams.x = 0 - bubbleMargin;
                        bubbleLayoutParams.y = edgeOffset;
                        break;
                    case LOWER_LEFT:
                        bubbleLayoutParams.x = 0 - bubbleMargin;
                        bubbleLayoutParams.y = portraitHeight - bubbleSize - edgeOffset;
                        break;
                    default:
                        bubbleLayoutParams.x = portraitWidth - bubbleSize + bubbleMargin;
                        bubbleLayoutParams.y = edgeOffset;
                        break;
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                switch (PermissionHelper.getBubblePosition()) {
                    case LOWER_RIGHT:
                        bubbleLayoutParams.x = portraitHeight - bubbleSize + bubbleMargin;
                        bubbleLayoutParams.y = portraitWidth - bubbleSize - edgeOffset;
                        break;
                    case UPPER_LEFT:
                        bubbleLayoutParams.x = 0 - bubbleMargin;
                        bubbleLayoutParams.y = edgeOffset;
                        break;
                    case LOWER_LEFT:
                        bubbleLayoutParams.x = 0 - bubbleMargin;
                        bubbleLayoutParams.y = portraitWidth - bubbleSize - edgeOffset;
                        break;
                    default:
                        bubbleLayoutParams.x = portraitHeight - bubbleSize + bubbleMargin;
                        bubbleLayoutParams.y = edgeOffset;
                        break;
                }
                break;
            // An undefined orientation still stores the configuration but leaves the anchor where
            // it was.
            default:
                break;
        }
    }

    /**
     * Null when there is no cache or no sorted list. With includeAll false, items matching the
     * database's blocked entries are dropped, and when nothing is blocked the unfiltered list is
     * returned as is.
     */
    public static List<Object> getPendingMessages(boolean includeAll) {
        List<Object> filtered = null;
        if (messageCache != null) {
            List<Object> unfiltered = messageCache.getSortedItems();
            if (unfiltered != null) {
                if (!includeAll) {
                    List<Object> blockedList = DatabaseHelper.getInstance().getBlockedEntries();
                    if (blockedList == null || blockedList.isEmpty()) {
                        return unfiltered;
                    }

                    filtered = new ArrayList<>();
                    for (Object o : unfiltered) {
                        if (!containsMessage(o, blockedList)) {
                            filtered.add(o);
                        }
                    }
                } else {
                    filtered = unfiltered;
                }
            }
        }

        return filtered;
    }

    /**
     * Only CrossAppContact items whose group flag equals isGroup are kept, and a null app is
     * skipped. In race mode FACEBOOK items are dropped unless the installed version counts as
     * legacy. ChatRoom items are never returned here.
     */
    public static List<Object> getFilteredMessages(
            boolean isGroup, boolean includeAll, boolean isRaceMode) {
        List<Object> filtered = null;
        if (messageCache != null) {
            List<Object> unfiltered = getPendingMessages(includeAll);
            if (unfiltered != null) {
                filtered = new ArrayList<>();

                // 新版 Facebook 的訊息在此模式下不列入
                boolean isLegacyFb = true;
                if (isRaceMode && !isLegacyFacebook(ImAppHelper.ImApp.FACEBOOK)) {
                    isLegacyFb = false;
                }

                for (Object o : unfiltered) {
                    if (o instanceof CrossAppContact) {
                        CrossAppContact contact = (CrossAppContact) o;
                        if (contact.isGroup() == isGroup) {
                            ImAppHelper.ImApp imApp = contact.getImApp();
                            if (imApp == null) continue;
                            switch (imApp) {
                                case FACEBOOK:
                                    if (isLegacyFb) filtered.add(o);
                                    break;
                                default:
                                    filtered.add(o);
                            }
                        }
                    }
                }
            }
        }
        return filtered;
    }

    // Facebook Messenger 主版本號低於 124 時為 true
    private static boolean isLegacyFacebook(ImAppHelper.ImApp imApp) {
        // Any app other than FACEBOOK counts as legacy. A version that cannot be read or parsed
        // keeps major at 124 and so counts as not legacy. Example: "123.0.0" gives major 123,
        // which is legacy.
        boolean isLegacy = true;
        switch (imApp) {
            case FACEBOOK:
                String fbVersion = AppInfoUtils.getVersionName(
                        OneTalkApplication.getInstance(), "com.facebook.orca");
                int major = 124;
                try {
                    major = Integer.parseInt(fbVersion.split("\\.")[0]);
                } catch (Exception e) {
                }

                if (major >= 124)
                    isLegacy = false;
                break;
            default:
                break;
        }
        return isLegacy;
    }

    /**
     * ChatRooms match by room id. Cross-app contacts match by app and id, and only while the
     * cross-app flag is on. A null list, a null app or any exception gives false.
     */
    private static boolean containsMessage(Object o, List<Object> uList) {
        if (uList == null) {
            return false;
        }

        try {
            if (o instanceof ChatRoom) {
                ChatRoom room = (ChatRoom) o;
                for (Object other : uList) {
                    if (other instanceof ChatRoom) {
                        ChatRoom otherRoom = (ChatRoom) other;
                        if (room.getRoomId().equals(otherRoom.getRoomId())) {
                            return true;
                        }
                    }
                }
                return false;
            } else if (FeatureFlags.isCrossAppEnabled()
                    && o instanceof CrossAppContact) {
                CrossAppContact source = (CrossAppContact) o;
                ImAppHelper.ImApp imApp = source.getImApp();
                if (imApp == null) return false;

                for (Object other : uList) {
                    if (!(other instanceof CrossAppContact)) {
                        continue;
                    }
                    CrossAppContact contact = (CrossAppContact) other;
                    ImAppHelper.ImApp compareApp = contact.getImApp();

                    if (compareApp != null) {
                        if (!imApp.equals(compareApp)) continue;

                        if (source.getId().equals(contact.getId())) {
                            return true;
                        }
                    }
                }
                return false;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Told the room opened in the chat page, or null when none is; an open room's bubble is shown
     * as read.
     */
    public static void setActiveRoom(ChatRoom room) {
        // A room whose bubble is missing changes nothing; the room itself is not stored.
        if (room != null) {
            SpeechBubbleWindow bubble = bubbleRegistry.findByTag(RoomUtils.getRoomDisplayName(room.getRoomId()));
            if (bubble != null) {
                bubble.setUnread(false);
            }
        }
    }

    public static boolean isBubbleFrozen() {
        return isFrozen;
    }

    /**
     * Reads the same preference as isBubbleAvailable; setBubbleAutoStart writes it.
     */
    public static boolean isBubbleAutoStart() {
        return AppPreferences.getInstance().isFloatingMessenger();
    }

    public static void setBubbleAutoStart(boolean isAutoStart) {
        AppPreferences.getInstance().setFloatingMessenger(isAutoStart);
    }

    public static boolean isBubbleAvailable() {
        return AppPreferences.getInstance().isFloatingMessenger();
    }

    /**
     * ONETALK items are broadcast by their display-name tag. Other apps are broadcast with id and
     * app only while cross-app is on. A null app makes the switch throw, which is swallowed, so
     * nothing is sent.
     */
    private void notifyNewItem(final ImAppHelper.ImApp imApp, final String targetId) {
        try {
            switch (imApp) {
                case ONETALK:
                    BroadcastSender.sendIntent(BubbleService.this,
                            new IntentBuilder("action_notify_new_item")
                                    .putString("room_id", RoomUtils.getRoomDisplayName(targetId)));
                    break;
                default:
                    if (FeatureFlags.isCrossAppEnabled()) {
                        BroadcastSender.sendIntent(BubbleService.this,
                                new IntentBuilder("action_notify_new_item_cross_app")
                                        .putString("wear_id", targetId)
                                        .putSerializable("app_info", imApp));
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same routing as notifyNewItem for removals, so a null app also sends nothing.
     */
    private void notifyRemoveItem(final ImAppHelper.ImApp imApp, final String targetId) {
        try {
            switch (imApp) {
                case ONETALK:
                    BroadcastSender.sendIntent(BubbleService.this,
                            new IntentBuilder("action_notify_remove_item")
                                    .putString("room_id", RoomUtils.getRoomDisplayName(targetId)));
                    break;
                default:
                    if (FeatureFlags.isCrossAppEnabled()) {
                        BroadcastSender.sendIntent(BubbleService.this,
                                new IntentBuilder("action_notify_remove_item_cross_app")
                                        .putString("wear_id", targetId)
                                        .putSerializable("app_info", imApp));
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Static and context-free so the static notify helpers can broadcast a block while the service
     * is not running; the routing matches notifyNewItem.
     */
    private static void notifyBlockItem(ImAppHelper.ImApp imApp, String targetId) {
        try {
            switch (imApp) {
                case ONETALK:
                    BroadcastSender.sendIntent(
                            new IntentBuilder("action_notify_block_user")
                                    .putString("room_id", RoomUtils.getRoomDisplayName(targetId))
                    );
                    break;
                default:
                    if (FeatureFlags.isCrossAppEnabled()) {
                        BroadcastSender.sendIntent(
                                new IntentBuilder("action_notify_floating_messenger_block_bubble")
                                        .putString("wear_id", targetId)
                                        .putSerializable("app_info", imApp));
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unblock twin of notifyBlockItem, with the same routing and the same silence on a null app.
     */
    private static void notifyUnblockItem(ImAppHelper.ImApp imApp, String targetId) {
        try {
            switch (imApp) {
                case ONETALK:
                    BroadcastSender.sendIntent(
                            new IntentBuilder("action_notify_unblock_user")
                                    .putString("room_id", RoomUtils.getRoomDisplayName(targetId))
                    );
                    break;
                default:
                    if (FeatureFlags.isCrossAppEnabled()) {
                        BroadcastSender.sendIntent(
                                new IntentBuilder("action_notify_floating_messenger_unblock_bubble")
                                        .putString("wear_id", targetId)
                                        .putSerializable("app_info", imApp));
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Uses the application context, so the toast does not depend on this service's context.
     */
    private void showToast(String msg) {
        Toast.makeText(OneTalkApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Pre-increment, so the first value after a reset is 1; synchronized so concurrent callers
     * never get the same value.
     */
    public static synchronized long nextSequence() {
        return ++sequence;
    }

    /**
     * Set by updateMoveLayout during a long press and reset to NORMAL on each press; it picks
     * which hiding rule updateDragTargets applies.
     */
    private enum BoundState {REACH_BOUND_TOP, REACH_BOUND_BOTTOM, NORMAL}

}
