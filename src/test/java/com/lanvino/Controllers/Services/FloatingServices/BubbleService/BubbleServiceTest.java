/*
 * Drives the floating chat bubbles under Robolectric by walking the window manager's shadow. Each
 * floating window is a view whose tag is its controller, such as a SpeechBubbleWindow,
 * BubbleButtonView or BubbleMoreMenu. Untagged views are the panels and menus those controllers
 * open. Touches are built with MotionEvent and dispatched straight to the window views, with
 * Host.follow or Host.idle advancing the app between steps. Results are read from the backend
 * conversation, posted notifications, sent broadcasts or the ids of bubbles on screen, through
 * helpers shared by all three tests.
 */
package com.lanvino.Controllers.Services.FloatingServices.BubbleService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.app.RemoteInput;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanvino.host.Users;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble.BubbleButtonView;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble.BubbleMoreMenu;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble.SpeechBubbleWindow;
import com.lanvino.Controllers.Services.OneTalkServer.NotificationListener;
import com.lanvino.R;
import com.lanvino.Utils.ImAppHelper.ImApp;
import com.lanvino.Utils.PermissionHelper;
import com.lanvino.Views.EmotionsView.EmotionsView;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;
import com.lanvino.notification.parser.TelegramNotificationItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * A friend's message shows a floating bubble; the user answers from it by typing, with a
 * canned reply and with an emoticon (what 404 to the backend); tapping the bubble notification
 * cleans all bubbles away. A cross-app bubble answers through the other app's reply action; the
 * count limit folds the oldest bubble into the "more" bubble.
 */
@RunWith(AppRunner.class)
public class BubbleServiceTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void friendsMessageShowsABubbleThatAnswers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Users.signUp();
        PermissionHelper.setReplyType(PermissionHelper.ReplyType.VOICE);
        JsonObject ann = Users.friend("Ann");
        // The friend's message goes through the backend, so the bubble arrives by the app's own
        // delivery path, and its id must equal the friend's user_id.
        Users.say(ann, "hello there");
        Host.follow(1000);
        assertEquals(1, windows(SpeechBubbleWindow.class).size());
        SpeechBubbleWindow bubble = windows(SpeechBubbleWindow.class).get(0);
        assertEquals(ann.get("user_id").getAsString(), bubble.getId());

        // Each reply kind is picked by dragging the bubble onto the labelled button. The panel
        // found after the first drag is reused for the canned and emoticon steps.
        dragOnto(bubble, R.string.bubbles_action_keyin);
        ViewGroup panel = panel();
        type(panel, "see you at six");

        dragOnto(bubble, R.string.bubbles_action_canned);
        // The first TextView anywhere in the panel is taken as the first canned reply. Its text is
        // captured before clicking so the conversation can be checked against it.
        TextView canned = find(panel, TextView.class).get(0);
        String cannedText = canned.getText().toString();
        canned.performClick();
        Host.follow(1000);

        dragOnto(bubble, R.string.bubbles_action_emoticon);
        RecyclerView emotions = find(panel, RecyclerView.class).get(0);
        // Clicking the image of the first emoticon item sends it, and the expected text is rebuilt
        // from the first Emotion value's code point.
        emotions.getChildAt(0).findViewById(R.id.bubble_item_menu_send_emotions_list_item_image).performClick();
        Host.follow(1000);

        // Character.toChars turns a code point above the Basic Multilingual Plane into a surrogate
        // pair, so the two-char string matches what was sent.
        String emoticon = new String(Character.toChars(EmotionsView.Emotion.values()[0].getCodePoint()));
        // List.of equality checks content and order: the friend's message first, then the typed,
        // canned and emoticon replies as sent.
        assertEquals(List.of("hello there", "see you at six", cannedText, emoticon), Users.conversation(ann));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the content intent of the notification posted under id 200 is what must remove
        // every bubble window.
        Notification bubbleNote = shadowOf(nm).getNotification(200);
        bubbleNote.contentIntent.send();
        Host.follow(500);
        assertTrue(windows(SpeechBubbleWindow.class).isEmpty());
    }

    @Test
    public void crossAppBubbleAnswersThroughTheAppsReplyAction() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Users.signUp();
        // With the TEXT reply type, a plain tap on the bubble is expected to open the panel with
        // the text input, which type() relies on.
        PermissionHelper.setReplyType(PermissionHelper.ReplyType.TEXT);
        Users.install(ImApp.TELEGRAM.getPackageName());
        // The fed notification becomes a cross-app bubble whose id is the notification's title.
        Robolectric.buildService(NotificationListener.class).create().get()
                .onNotificationPosted(Users.chat(ImApp.TELEGRAM.getPackageName(), null, "Bob", "lunch?"));
        Host.follow(500);
        SpeechBubbleWindow bubble = windows(SpeechBubbleWindow.class).get(0);
        assertEquals("Bob", bubble.getId());

        // Broadcasts are cleared after the tap, so only those caused by sending the reply remain.
        tap(bubble.getView(), bubble.getBounds());
        shadowOf(app).clearBroadcastIntents();
        type(panel(), "sure, at noon");

        // the launcher's unread badge may be updated meanwhile, as messages come in
        List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        sent.removeIf(intent -> "android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction()));
        // With badge updates removed, the first remaining broadcast must be the reply fired
        // through the chat app's own action.
        Intent reply = sent.get(0);
        assertEquals("org.telegram.messenger.REPLY", reply.getAction());
        // The typed text travels in the intent's RemoteInput results under the key reply_text.
        assertEquals("sure, at noon", RemoteInput.getResultsFromIntent(reply).getCharSequence("reply_text").toString());
    }

    @Test
    public void countLimitFoldsTheOldestIntoMore() throws Exception {
        // Only permissions are granted here, without sign-up, and notifyNewCrossAppMessage is
        // called directly, bypassing the listener.
        Users.grant(RuntimeEnvironment.getApplication());
        // LIMIT_2 keeps two speech bubbles. With three contacts notified in turn, the first is
        // folded away and the later two stay in arrival order.
        PermissionHelper.setReplyLimit(PermissionHelper.ReplyLimit.LIMIT_2);
        Users.install(ImApp.TELEGRAM.getPackageName());
        for (String name : new String[]{"Bob", "Carol", "Dan"}) {
            BubbleService.notifyNewCrossAppMessage(new TelegramNotificationItem(
                    Users.chat(ImApp.TELEGRAM.getPackageName(), null, name, "hi from " + name)));
            // Each message is processed before the next is notified, which fixes the order of
            // arrival.
            Host.follow(300);
        }
        assertEquals(List.of("Carol", "Dan"), shown());
        // the oldest waits in the "more" bubble; picked there, it comes back instead of the next oldest
        BubbleMoreMenu more = windows(BubbleMoreMenu.class).get(0);

        // A 2 by 2 rect puts the tap at its centre, (1, 1), near the top-left corner of the more
        // bubble.
        tap(more.getView(), new RectF(0, 0, 2, 2));
        Host.idle(1000);
        RecyclerView menu = null;
        // The opened menu is the untagged window holding a RecyclerView; if several match, the
        // last one in window order is kept.
        for (View v : windowViews()) {
            if (v.getTag() == null && !find(v, RecyclerView.class).isEmpty()) {
                menu = find(v, RecyclerView.class).get(0);
            }
        }
        assertEquals("Bob", ((TextView) menu.getChildAt(0).findViewById(R.id.bubble_item_more_reference_list_item_name)).getText().toString());
        menu.getChildAt(0).performClick();
        Host.follow(500);
        // Picking the folded contact shows it again and folds the oldest still on screen, so the
        // remaining later contact comes first and the picked one last.
        assertEquals(List.of("Dan", "Bob"), shown());
    }

    /** The contacts of the bubbles on screen. */
    private static List<String> shown() {
        List<String> ids = new ArrayList<>();
        for (SpeechBubbleWindow b : windows(SpeechBubbleWindow.class)) {
            ids.add(b.getId());
        }
        return ids;
    }

    /** Taps a floating window in the middle of the given bounds. */
    private static void tap(View window, RectF at) {
        // Both events share one downTime, and UP is stamped 50 ms later with the app idled in
        // between, so the touch reads as a short tap.
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
        Host.idle(50);
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.centerX(), at.centerY(), 0));
        Host.idle(100);
    }

    /** Types into the conversation's input and presses send. */
    private static void type(ViewGroup panel, String text) throws Exception {
        EditText input = find(panel, EditText.class).get(0);
        input.setText(text);
        ViewGroup row = (ViewGroup) input.getParent();
        // The send control is taken to be the last child of the row that holds the input.
        row.getChildAt(row.getChildCount() - 1).performClick();
        Host.follow(1000);
    }

    /** Long-presses the bubble, drags it onto the reply button with the given label (which lights) and drops it. */
    private static void dragOnto(SpeechBubbleWindow bubble, int label) {
        View v = bubble.getView();
        RectF b = bubble.getBounds();
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, b.centerX(), b.centerY(), 0));
        // The long press must register before moving; isLongPressActive is polled for up to 2000
        // ms and the test fails if it never turns on.
        assertTrue(Host.waitFor(bubble::isLongPressActive, 2000));
        String text = RuntimeEnvironment.getApplication().getString(label);
        for (BubbleButtonView button : windows(BubbleButtonView.class)) {
            TextView name = button.getView().findViewById(R.id.bubble_item_btn_text);
            // Buttons are matched by the label resolved from the string resource, not by position.
            if (text.equals(name.getText().toString())) {
                RectF target = button.getBounds();
                v.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, target.centerX(), target.centerY(), 0));
                Host.idle(50);
                // Hovering over the target must change its label colour away from white before the
                // bubble is dropped.
                assertNotEquals(Color.WHITE, name.getCurrentTextColor());
                // If no button carries the label, no move or up event is sent and the bubble is
                // left pressed.
                v.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, target.centerX(), target.centerY(), 0));
                Host.idle(100);
            }
        }
    }

    /** The window beside the bubble that shows the conversation (then the canned replies or the emoticons). */
    private static ViewGroup panel() {
        for (View v : windowViews()) {
            // The panel is the untagged window with an EditText; null is returned if none is open.
            if (v.getTag() == null && !find(v, EditText.class).isEmpty()) {
                return (ViewGroup) v;
            }
        }
        return null;
    }

    /**
     * Gathers controllers in the window manager's view order, which callers rely on when they take
     * the first match or compare ids in order.
     */
    static <T> List<T> windows(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (View v : windowViews()) {
            if (type.isInstance(v.getTag())) {
                found.add(type.cast(v.getTag()));
            }
        }
        return found;
    }

    private static List<View> windowViews() {
        // The shadow window manager records every view added as a floating window.
        ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /**
     * The search is depth-first pre-order, so the root comes first and earlier children come
     * before later ones. A get(0) on the result is therefore the first match in layout order.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
