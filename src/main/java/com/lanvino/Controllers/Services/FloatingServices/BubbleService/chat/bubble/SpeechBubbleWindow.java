/*
 * Draws one floating chat bubble (a progress ring, a round avatar, an unread dot and an app-icon
 * badge) and manages a second overlay window, the panel, placed beside it. The panel has a
 * touch-through preview of pending incoming messages and three interactive modes: conversation
 * with text input, canned replies and an emoticon grid. Only one bubble at a time may hold an
 * interactive mode; the static expandedBubble records which one. Incoming messages enter through
 * addMessage as PendingAction items that remove themselves on expiry, and refreshLayout then
 * chooses between moving, rebuilding or removing the panel. Typed, picked and spoken replies all
 * end in the subclass's sendMessage, while voice sessions are started by selectionListener and
 * reported back through BubbleSpeechCallback, which drives the ring.
 */
package com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleService;
import com.lanvino.Controllers.Services.FloatingServices.setup.WindowParams;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Controllers.adapters.BubbleTextMessageAdapter;
import com.lanvino.Controllers.adapters.EmotionsAdapter;
import com.lanvino.Controllers.adapters.FloatingMessageAdapter;
import com.lanvino.R;
import com.lanvino.Utils.ImAppHelper;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.guard.SpeechManager;
import com.lanvino.Utils.guard.Triggers;
import com.lanvino.Utils.speech.callbacks.SpeechCallback;
import com.lanvino.Views.CircleView.CircleView;
import com.lanvino.Views.EmotionsView.EmotionsView;
import com.lanvino.Views.FontIcon;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.Message2;
import com.lanvino.model.PendingAction;
import com.lanvino.notification.parser.CrossAppContact;
import com.lanvino.notification.queue.NotificationEntry;
import com.lanvino.notification.queue.NotificationList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One floating chat bubble: the avatar with its progress ring, unread dot and app icon, and a
 * panel window beside it. The panel shows incoming messages until they expire or, once expanded,
 * the conversation with a text input, the canned replies or the emoticons. Whatever is typed,
 * picked or spoken is handed to the subclass's sendMessage.
 */
public abstract class SpeechBubbleWindow extends BaseBubbleView {

    /**
     * Receives the items whose conversation changed and the voice files no longer needed.
     */
    public interface TextSink {
        void onMessage(Object item);

        void onDelete(String tag, String voicePath);

        void onRemove(String voicePath);
    }

    /**
     * Told when a send starts.
     */
    public interface SendCallback {
        void onSend();
    }

    /**
     * PREVIEW is the only mode that leaves the panel untouchable and does not claim
     * expandedBubble; a null panelMode means no panel is shown, since removePanel resets it.
     */
    private enum PanelMode {PREVIEW, CONVERSATION, CANNED, EMOJI}

    /**
     * Shared by every bubble. showPanel collapses the previous holder before taking over, so at
     * most one bubble is expanded; setExpanded(false) and cancelLayout clear it.
     */
    private static SpeechBubbleWindow expandedBubble;
    /**
     * Set only by beginDrag, so the last bubble to start a drag stays selected until another
     * bubble does.
     */
    private static SpeechBubbleWindow selectedBubble;

    protected TextSink service;
    protected EmotionsView emotionsView;
    protected SpeechCallback speechListener;

    // Set by initViews, which runs before field initialisers, so these have none.
    protected ImageView avatarImage;
    protected View smallIconArea;
    protected FontIcon smallIcon;
    private CircleView progressCircle;
    private View unreadDot;

    /**
     * Backs the preview and is handed to FloatingMessageAdapter as is. Expiry and markSent shrink
     * it, and refreshLayout or removePanel then rebuilds or drops the panel.
     */
    private final List<PendingAction> pendingActions = new ArrayList<>();
    /**
     * The panel and panelParams are built on the first showPanel and reused afterwards; until then
     * both are null, which is why refreshPosition, getOccupiedBounds and removePanel check the
     * panel first.
     */
    private LinearLayout panel;
    private WindowManager.LayoutParams panelParams;
    /**
     * Null whenever no panel is on screen.
     */
    private PanelMode panelMode;
    private boolean unread;
    /**
     * True from startListening until finishListening.
     */
    private boolean active;
    /**
     * Set by prepareForLongPress and cleared only through setLongPressActive.
     */
    private boolean longPressActive;
    private long timestamp;
    /**
     * Fallback trigger for startListening when the press supplies none.
     */
    private Triggers.Trigger trigger;

    SpeechBubbleWindow(TextSink sink, EmotionsView emotionsView, WindowParams wp) {
        super(wp);
        this.service = sink;
        this.emotionsView = emotionsView;
        this.speechListener = new BubbleSpeechCallback();
        // Runs after super(wp) because it sizes the views that initViews created there.
        applySize();
    }

    /**
     * Children are added back to front, so the ring is drawn under the avatar and the dot and
     * badge sit on top. No sizes are set here; applySize sets them, and the badge area starts
     * hidden and is never shown by this class.
     */
    @Override
    void initViews() {
        Context context = OneTalkApplication.getInstance();
        FrameLayout frame = new FrameLayout(context);

        progressCircle = new CircleView(context, null);
        RoundedImageView avatar = new RoundedImageView(context);
        avatar.setOval(true);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarImage = avatar;

        unreadDot = new View(context);
        unreadDot.setBackground(oval(CircleView.redColor));
        unreadDot.setVisibility(View.GONE);

        FrameLayout iconArea = new FrameLayout(context);
        iconArea.setBackground(oval(Color.WHITE));
        iconArea.setVisibility(View.GONE);
        smallIcon = new FontIcon(context);
        smallIcon.setGravity(Gravity.CENTER);
        iconArea.addView(smallIcon, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        smallIconArea = iconArea;

        frame.addView(progressCircle);
        frame.addView(avatarImage);
        frame.addView(unreadDot);
        frame.addView(smallIconArea);
        view = frame;
    }

    // ---------------------------------------------------------------- hooks of the subclasses

    protected abstract void setTriggerType(Triggers.Trigger trigger);

    /**
     * @param source the text as recognised or picked
     * @param text   the text to send
     * @param extra  the voice file, if any
     */
    protected abstract void sendMessage(String source, String text, String extra,
                                        EmotionsView.Emotion emotion, SendCallback callback);

    public abstract void openChatPage();

    public abstract void refreshItem(Object... params);

    public abstract ImAppHelper.ImApp getSource();

    /**
     * The display name of the app the messages come from, or null.
     */
    public String getSourceName() {
        // Null when the subclass reports no source app.
        ImAppHelper.ImApp source = getSource();
        return source != null ? source.getDisplayName() : null;
    }

    public abstract String getId();

    /**
     * A bubble reports no item as highlighted unless its subclass says so.
     */
    public boolean isHighlighted(Object item) {
        return false;
    }

    public abstract Object getItem();

    protected abstract String getTitle2();

    protected abstract String getSubtitle();

    protected abstract boolean isBot2();

    protected abstract List<Message2> getRecentMessages();

    protected abstract List<Message2> loadRecentMessages(int offset);

    protected abstract void markMessageRead(Message2 item, DatabaseHelper.ResultCallback callback);

    /**
     * The listener given here is what lets addMessage drop an item once it expires.
     */
    protected abstract PendingAction createMessageItem(Message2 item, PendingAction.ExpiryListener expiryListener);

    public abstract AnalyticsEvents.EventLabel getReportTarget();

    // ---------------------------------------------------------------- state

    /**
     * True while one bubble shows its conversation, canned replies or emoticons.
     */
    public static boolean isAnyExpanded() {
        return expandedBubble != null;
    }

    public boolean isExpanded() {
        return expandedBubble == this;
    }

    /**
     * Opening shows the conversation; closing hides the panel, which then shows the messages still
     * pending.
     */
    public void setExpanded(boolean expanded) {
        // Opening always switches to the conversation, even from canned or emoji. Closing does
        // nothing unless this bubble is the expanded one, so a preview is left alone.
        if (expanded) {
            openConversation();
        } else if (isExpanded()) {
            // Cleared before refreshLayout so that call takes its non-expanded branch and can
            // bring back the preview of any messages still pending.
            expandedBubble = null;
            removePanel();
            refreshLayout();
        }
    }

    /**
     * True while this bubble's voice session runs.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * True for the bubble touched last.
     */
    public boolean isSelected() {
        return selectedBubble == this;
    }

    public boolean isHidden() {
        // Hidden means the bubble's own view is not currently attached to the window manager.
        return !isAttached(view);
    }

    public boolean isBusy() {
        // Same flag as isActive: busy exactly while a voice session runs.
        return active;
    }

    public boolean isLongPressActive() {
        return longPressActive;
    }

    public void setLongPressActive(boolean longPressActive) {
        this.longPressActive = longPressActive;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
        unreadDot.setVisibility(unread ? View.VISIBLE : View.GONE);
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The oldest bubble has the lowest priority and is the first folded into "more".
     */
    public int getPriority() {
        return (int) timestamp;
    }

    public void recordTrigger(Triggers.Trigger trigger) {
        this.trigger = trigger;
    }

    // ---------------------------------------------------------------- touch and layout

    public void beginDrag() {
        // Marks this bubble as the selected one, which ends isSelected for whichever bubble held
        // it before.
        selectedBubble = this;
    }

    /**
     * Incoming messages are hidden while the bubble moves; refreshLayout brings them back.
     */
    public void dragStarted() {
        // Only a preview is taken down; an expanded panel stays up and follows the bubble through
        // refreshPosition. pendingActions is kept, so refreshLayout can show it again.
        if (panelMode == PanelMode.PREVIEW) {
            removePanel();
        }
    }

    public void prepareForLongPress() {
        longPressActive = true;
        // Collapses only if this bubble is the expanded one; otherwise setExpanded(false) is a
        // no-op.
        setExpanded(false);
    }

    /**
     * Takes the panel off the screen, whatever it shows.
     */
    public void cancelLayout() {
        if (isExpanded()) {
            expandedBubble = null;
        }
        // Unlike setExpanded(false), no refreshLayout follows, so the preview stays off even with
        // messages pending until refreshLayout runs again.
        removePanel();
    }

    /**
     * Keeps an open panel next to the bubble.
     */
    public void refreshPosition() {
        if (panel != null && isAttached(panel)) {
            // Recomputes only x and y; the width from the last showPanel is kept.
            placePanel();
            updateViewSafely(panel, panelParams);
        }
    }

    /**
     * Shows the pending messages beside a visible bubble, or removes the panel when none are left.
     */
    public void refreshLayout() {
        // The expanded check comes first so a new message never replaces an open conversation with
        // the preview. In the other branches every call rebuilds the preview from scratch with a
        // new adapter.
        if (isExpanded()) {
            refreshPosition();
        } else if (pendingActions.isEmpty() || view.getVisibility() != View.VISIBLE) {
            removePanel();
        } else {
            showPanel(PanelMode.PREVIEW);
        }
    }

    public void applyConfiguration(Configuration configuration) {
        // The configuration itself is not read; any change collapses an expanded panel, and the
        // collapse re-runs refreshLayout to re-place the preview.
        setExpanded(false);
    }

    /**
     * Resizes the bubble's parts to the current bubble size.
     */
    public void applySize() {
        int size = displayWidth;
        // Ring stroke is a 24th of the bubble and at least 1px: a 120px bubble gives 5, and
        // anything under 24px gives 1.
        int stroke = Math.max(1, size / 24);
        // Leaves two strokes of margin on each side for the ring. With 120px: avatar 100, unread
        // dot 24, badge 40, badge text 24px.
        int avatarSize = size - stroke * 4;
        progressCircle.setDimensions(avatarSize, size, stroke);
        setSquare(progressCircle, size, Gravity.CENTER);
        setSquare(avatarImage, avatarSize, Gravity.CENTER);
        setSquare(unreadDot, size / 5, Gravity.TOP | Gravity.RIGHT);
        setSquare(smallIconArea, size / 3, Gravity.BOTTOM | Gravity.RIGHT);
        smallIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, size / 5f);
    }

    public RectF getBounds() {
        WindowManager.LayoutParams params = host.getLayoutParams();
        // Built from the host window's position and displayWidth rather than from the measured
        // view, so it is square.
        return new RectF(params.x, params.y, params.x + displayWidth, params.y + displayWidth);
    }

    /**
     * The bubble together with its panel, when one is shown.
     */
    public RectF getOccupiedBounds() {
        RectF bounds = getBounds();
        if (panel != null && isAttached(panel)) {
            // The panel's width and height are its last measured size.
            bounds.union(new RectF(panelParams.x, panelParams.y,
                    panelParams.x + panel.getWidth(), panelParams.y + panel.getHeight()));
        }
        return bounds;
    }

    public View getAnchorView() {
        return avatarImage;
    }

    /**
     * The listener that drives this bubble's voice session from the emotions view.
     */
    public EmotionsView.SelectionListener getAnchorSide() {
        return selectionListener;
    }

    public CircleView getProgressCircle() {
        return progressCircle;
    }

    /**
     * Window positions for the input button and the others (none for bots, else canned and emoji),
     * all on the vertical side with room (above, or below near the top): the input button in line
     * with the bubble, the canned button at 60 degrees towards the screen centre and the emoji
     * button one button farther out beside it. BubbleService hides all three once the bubble passes
     * the emoji button, or moves over 80dp sideways, so the emoji button lies farthest and none
     * lies over 80dp sideways (at any bubble size).
     */
    public int[][] getPositionsFor(BubbleButtonView input, BubbleButtonView[] others) {
        RectF bounds = getBounds();
        int size = input.getBubbleSize();
        int gap = OneTalkApplication.dpToPx(4);
        // Distance from the bubble centre to each button centre. Example: displayWidth 120, button
        // size 100, gap 10 gives radius 120, so offsets are input (0, 120), canned (103.9, 60) and
        // emoji (103.9, 170); 0.866 is the sine of 60 degrees.
        float radius = (displayWidth + size) / 2f + gap;
        float[][] offsets = {{0, radius}, {radius * 0.866f, radius / 2}, {radius * 0.866f, radius / 2 + size + gap}};
        int screenWidth = BubbleService.getOrientedWidth();
        // Uses the farthest offset actually needed, so others may hold at most two buttons or the
        // index runs past the array. Example: centre y 150 with two others gives 150 - 170 - 50 =
        // -70, which is off the top, so the buttons go downward (+1).
        int vertical = bounds.centerY() - offsets[others.length][1] - size / 2f < 0 ? 1 : -1;
        // A bubble on the right half sends the buttons leftward, towards the centre.
        int horizontal = bounds.centerX() > screenWidth / 2f ? -1 : 1;

        // points[0] is the input button and points[i] belongs to others[i - 1].
        int[][] points = new int[others.length + 1][];
        for (int i = 0; i <= others.length; i++) {
            int x = (int) (bounds.centerX() + horizontal * offsets[i][0] - size / 2f);
            int y = (int) (bounds.centerY() + vertical * offsets[i][1] - size / 2f);
            // Only x is clamped to keep the button inside the width, for example -30 becomes 0; y
            // is returned as computed.
            points[i] = new int[]{Math.max(0, Math.min(x, screenWidth - size)), y};
        }
        return points;
    }

    // ---------------------------------------------------------------- messages and replies

    /**
     * Shows an incoming message beside the bubble until it expires.
     */
    public void addMessage(Message2 message) {
        pendingActions.add(createMessageItem(message, new PendingAction.ExpiryListener() {
            @Override
            public void onExpired(final PendingAction action) {
                // The list change and layout refresh are posted through postToHandler instead of
                // running inside the expiry callback.
                postToHandler(new Runnable() {
                    @Override
                    public void run() {
                        // A no-op if markSent already cleared the item; refreshLayout still runs
                        // and removes an empty preview.
                        pendingActions.remove(action);
                        refreshLayout();
                    }
                });
            }
        }));
        // Shows or rebuilds the preview at once, unless this bubble is expanded.
        refreshLayout();
    }

    /**
     * Only conversation bubbles hold cross-app messages; see ConversationBubble.
     */
    public boolean addCrossAppMessage(CrossAppContact contact) {
        return false;
    }

    /**
     * Drops the incoming messages still shown.
     */
    public void markSent() {
        // Each timer is cancelled before the list is cleared; even a late expiry would only remove
        // an absent item and refresh the layout.
        for (PendingAction action : pendingActions) {
            action.cancelTimer();
        }
        pendingActions.clear();
        // An expanded panel is left open; only a preview goes.
        if (panelMode == PanelMode.PREVIEW) {
            removePanel();
        }
    }

    /**
     * Sends a text as typed; false without text or network. With closePanel the expanded panel is
     * closed once the send starts.
     */
    public boolean sendText(String text, final boolean closePanel) {
        // TextUtils.isEmpty also covers null. Nothing is sent and the caller gets false.
        if (TextUtils.isEmpty(text) || !OneTalkServer.isNetworkAvailable()) {
            return false;
        }
        // The typed text serves as both source and text, with no voice file or emotion. The panel
        // closes only if the subclass calls onSend.
        sendMessage(text, text, null, null, new SendCallback() {
            @Override
            public void onSend() {
                if (closePanel) {
                    setExpanded(false);
                }
            }
        });
        // True means the text was handed to sendMessage, not that delivery succeeded.
        return true;
    }

    public void openConversation() {
        showPanel(PanelMode.CONVERSATION);
    }

    public void dockToCanned() {
        showPanel(PanelMode.CANNED);
    }

    public void dockToEmoji() {
        showPanel(PanelMode.EMOJI);
    }

    public void launchApp() {
        openChatPage();
    }

    // ---------------------------------------------------------------- panel

    private void showPanel(PanelMode mode) {
        Context context = OneTalkApplication.getInstance();
        // Built once; the touch listener and window params carry over to every later mode.
        // ACTION_OUTSIDE reaches the listener only while FLAG_WATCH_OUTSIDE_TOUCH is set, that is
        // in the interactive modes.
        if (panel == null) {
            panel = new LinearLayout(context);
            panel.setOrientation(LinearLayout.VERTICAL);
            int padding = OneTalkApplication.dpToPx(8);
            panel.setPadding(padding, padding, padding, padding);
            panel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A touch outside an expanded panel closes it.
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        setExpanded(false);
                        return true;
                    }
                    return false;
                }
            });
            panelParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    host.getLayoutParams().type, 0, PixelFormat.TRANSLUCENT);
            panelParams.gravity = Gravity.TOP | Gravity.LEFT;
        }

        panelMode = mode;
        // Every call rebuilds the contents, so switching modes discards the previous views, typed
        // text included.
        panel.removeAllViews();
        // The preview has no background; the other modes get a rounded white at alpha 230 of 255.
        panel.setBackground(mode == PanelMode.PREVIEW ? null : rounded(Color.argb(230, 255, 255, 255)));
        // At most 280dp and never wider than the screen minus the bubble and an 8dp margin.
        // Example: if 280dp is 840px and 8dp is 24px, a 720px screen with a 120px bubble gives
        // min(840, 576) = 576.
        int width = Math.min(OneTalkApplication.dpToPx(280),
                BubbleService.getOrientedWidth() - displayWidth - OneTalkApplication.dpToPx(8));
        // Same side rule as placePanel, so preview items align towards the bubble.
        boolean onRight = getBounds().centerX() > BubbleService.getOrientedWidth() / 2f;
        switch (mode) {
            case PREVIEW:
                RecyclerView previews = list(context, new LinearLayoutManager(context));
                previews.setAdapter(new FloatingMessageAdapter(context, isBot2(), pendingActions,
                        width, onRight ? Gravity.RIGHT : Gravity.LEFT));
                panel.addView(previews);
                break;
            case CONVERSATION:
                buildConversation(context);
                break;
            case CANNED:
                buildCannedReplies(context);
                break;
            case EMOJI:
                // Four columns holding every Emotion value.
                RecyclerView emotions = list(context, new GridLayoutManager(context, 4));
                emotions.setAdapter(new EmotionsAdapter(context, Arrays.asList(EmotionsView.Emotion.values()),
                        new EmotionsAdapter.OnEmotionClickListener() {
                            @Override
                            public void onEmotionClick(EmotionsView.Emotion emotion) {
                                // Collapses first, then sends only the emotion with empty source
                                // and text and no callback.
                                setExpanded(false);
                                sendMessage("", "", null, emotion, null);
                            }
                        }));
                panel.addView(emotions);
                break;
        }

        if (mode == PanelMode.PREVIEW) {
            // Neither focusable nor touchable, so touches reach whatever is below;
            // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen edges.
            panelParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        } else {
            // Focusable only for the text input; outside touches still reach the apps below.
            panelParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                    | (mode == PanelMode.CONVERSATION ? 0 : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            // Asks for the soft keyboard, which can only appear in CONVERSATION, the one focusable
            // mode.
            panelParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
            if (expandedBubble != null && expandedBubble != this) {
                // The other bubble's collapse runs its own refreshLayout, which may bring back its
                // preview.
                expandedBubble.setExpanded(false);
            }
            expandedBubble = this;
        }
        // Width is set before placePanel, which needs it to place a panel left of the bubble; the
        // type is re-read from the host on each call.
        panelParams.width = width;
        panelParams.type = host.getLayoutParams().type;
        placePanel();
        // An attached panel is updated in place; otherwise it is added as a new window.
        if (isAttached(panel)) {
            updateViewSafely(panel, panelParams);
        } else {
            addViewSafely(panel, panelParams);
        }
    }

    private void buildConversation(Context context) {
        TextView title = new TextView(context);
        title.setText(getTitle2());
        title.setTextColor(Color.BLACK);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        panel.addView(title);

        // A copy, so deletions change only this panel's list.
        final List<Message2> messages = new ArrayList<>(getRecentMessages());
        final RecyclerView list = list(context, new LinearLayoutManager(context));
        list.setAdapter(new BubbleTextMessageAdapter(context, messages, new BubbleTextMessageAdapter.MessageActionListener() {
            @Override
            public void onMessageClicked() {
            }

            @Override
            public void onDeleteMessage(final Message2 message) {
                // The message leaves the list after the callback, on the handler, whatever code or
                // data it reports.
                markMessageRead(message, new DatabaseHelper.ResultCallback() {
                    @Override
                    public void onResult(int code, Object data) {
                        postToHandler(new Runnable() {
                            @Override
                            public void run() {
                                messages.remove(message);
                                list.getAdapter().notifyDataSetChanged();
                            }
                        });
                    }
                });
            }

            @Override
            public void onCopyText(String text) {
                ClipboardManager clipboard = (ClipboardManager) OneTalkApplication.getInstance()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // The copied text also serves as the clip's label.
                clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
            }

            @Override
            public void onTouchEnd() {
            }
        }));
        // Jumps to the newest message; the max keeps an empty list at position 0 rather than -1.
        list.scrollToPosition(Math.max(0, messages.size() - 1));
        panel.addView(list);

        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        final EditText input = new EditText(context);
        input.setTextColor(Color.BLACK);
        // Zero width with weight 1 makes the input fill the row beside the send icon.
        inputRow.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        FontIcon send = new FontIcon(context);
        send.setIcon(R.string.canned_msg);
        send.setTextColor(CircleView.greenColor);
        int padding = OneTalkApplication.dpToPx(8);
        send.setPadding(padding, padding, padding, padding);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so whitespace-only input becomes empty and sendText sends
                // nothing; a real send closes the panel.
                sendText(input.getText().toString().trim(), true);
            }
        });
        inputRow.addView(send);
        panel.addView(inputRow);
        // Focus lets the keyboard requested in showPanel attach to this field.
        input.requestFocus();
    }

    private void buildCannedReplies(Context context) {
        // Each entry's tag is both shown and sent; an empty list leaves the panel with only its
        // background.
        NotificationList replies = DatabaseHelper.getInstance().getBotState();
        for (int i = 0; i < replies.size(); i++) {
            final NotificationEntry entry = replies.get(i);
            TextView reply = new TextView(context);
            reply.setText(entry.getTag());
            reply.setTextColor(Color.BLACK);
            int padding = OneTalkApplication.dpToPx(8);
            reply.setPadding(padding, padding, padding, padding);
            reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Collapses first, then sends the tag with no voice file, emotion or callback.
                    setExpanded(false);
                    sendMessage(entry.getTag(), entry.getTag(), null, null, null);
                }
            });
            panel.addView(reply);
        }
    }

    /**
     * Beside the bubble, on the side facing the screen centre, top-aligned and kept on screen.
     */
    private void placePanel() {
        RectF bounds = getBounds();
        boolean onRight = bounds.centerX() > BubbleService.getOrientedWidth() / 2f;
        // A bubble on the right half puts the panel to its left, otherwise to its right. Example:
        // screen 720, panel 480, bubble at 600 with size 120 has centre 660, so x = 600 - 480 =
        // 120.
        panelParams.x = (int) (onRight ? bounds.left - panelParams.width : bounds.right);
        // Uses the panel's last measured height, which is 0 before its first layout pass. Example:
        // height 1920, status bar 60, panel 500 gives maxY 1360, so a bubble top of 1500 puts the
        // panel at 1360.
        int maxY = BubbleService.getOrientedHeight() - BubbleService.getStatusBarHeight() - panel.getHeight();
        panelParams.y = (int) Math.max(0, Math.min(bounds.top, maxY));
    }

    private void removePanel() {
        // expandedBubble is left untouched; callers that collapse clear it themselves.
        panelMode = null;
        if (panel != null) {
            removeViewSafely(panel);
        }
    }

    private static RecyclerView list(Context context, RecyclerView.LayoutManager layoutManager) {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(layoutManager);
        return list;
    }

    private static GradientDrawable oval(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    private static GradientDrawable rounded(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(OneTalkApplication.dpToPx(8));
        drawable.setColor(color);
        return drawable;
    }

    private static void setSquare(View v, int size, int gravity) {
        // Replaces any existing layout params, so every view passed here must be a FrameLayout
        // child.
        v.setLayoutParams(new FrameLayout.LayoutParams(size, size, gravity));
    }

    // ---------------------------------------------------------------- voice

    private void startListening(Triggers.Trigger item) {
        active = true;
        // A press without its own trigger falls back to the one stored by recordTrigger.
        setTriggerType(item != null ? item : trigger);
    }

    private void finishListening() {
        active = false;
        // Returns the ring to its idle animation after every end, cancel or failure.
        progressCircle.restartAnimation();
    }

    /**
     * Press starts listening, a release while listening ends it, and dragging outside the bubble
     * pauses it.
     */
    private final EmotionsView.SelectionListener selectionListener = new EmotionsView.SelectionListener() {
        @Override
        public void onItemPressed(Triggers.Trigger item) {
            startListening(item);
        }

        @Override
        public void onItemReleased(Triggers.Trigger item) {
            // A release while the recognizer is busy starts recording; when nothing is
            // recognizing, the release starts a session as a press would.
            if (SpeechManager.getInstance().isRecognizerBusy()) {
                SpeechManager.getInstance().startRecording();
            } else if (!SpeechManager.getInstance().isRecognizing()) {
                startListening(item);
            }
        }

        @Override
        public void onDragOutside(boolean isEnded) {
            // The isEnded flag is ignored here and in onDragInside; only pausing changes.
            SpeechManager.getInstance().setPaused(true);
        }

        @Override
        public void onDragInside(boolean isEnded) {
            SpeechManager.getInstance().setPaused(false);
        }

        @Override
        public void onReleased() {
            if (SpeechManager.getInstance().isRecognizerBusy()) {
                SpeechManager.getInstance().startRecording();
            }
        }
    };

    /**
     * Shows the session on the ring and sends the final result with its voice file.
     */
    private class BubbleSpeechCallback implements SpeechCallback {
        @Override
        public void start(Triggers.Trigger session) {
            // The ring turns green as the session starts.
            progressCircle.fadeToColor(CircleView.greenColor);
        }

        @Override
        public void startWithText(Triggers.Trigger session, String text) {
            finishListening();
        }

        @Override
        public void startRecognition(Triggers.Trigger session, String text, String audioPath,
                                     EmotionsView.Emotion emotion) {
            finishListening();
            // A result that canSend rejects is not sent, and a failure toast is shown instead.
            if (SpeechManager.getInstance().canSend(text, audioPath, emotion)) {
                sendMessage(text, text, audioPath, emotion, null);
            } else {
                showToast(OneTalkApplication.getInstance().getString(R.string.message_voice_reconition_failed_toast));
            }
        }

        @Override
        public void startRecognitionWithGender(boolean isFinal, Triggers.Trigger session, String text,
                                               String audioPath, EmotionsView.Emotion emotion) {
            // Partial results are dropped; only the final one goes through startRecognition.
            if (isFinal) {
                startRecognition(session, text, audioPath, emotion);
            }
        }

        /**
         * stop, setDelay, setMode and setTimeout do nothing in this class.
         */
        @Override
        public void stop() {
        }

        @Override
        public void pause() {
            // Pausing starts the recording and shows progress on the ring.
            SpeechManager.getInstance().startRecording();
            progressCircle.startProgress();
        }

        @Override
        public void cancelFor(Triggers.Trigger session) {
            finishListening();
            showToast(OneTalkApplication.getInstance().getString(R.string.toast_cancelSpeech));
        }

        @Override
        public void setDelay(long delay) {
        }

        @Override
        public void onSessionEnded(Triggers.Trigger session) {
            // Cancels the recognizer, resets the ring and shows the same failure toast as a
            // rejected result.
            SpeechManager.getInstance().cancelGoogle();
            finishListening();
            showToast(OneTalkApplication.getInstance().getString(R.string.message_voice_reconition_failed_toast));
        }

        @Override
        public void setMode(int mode) {
        }

        @Override
        public void setTimeout(long timeout) {
        }
    }
}
