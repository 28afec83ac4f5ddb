/*
 * Robolectric tests drive a signed-up user's chat with friend Bea through synthesised touch events
 * and dialog buttons. They then check both the local SQLite store and what other users read back
 * from the backend. setUp starts the host, signs up, makes Bea a friend and opens her chat, so
 * every test begins on that page with beaId and beaToken set. The helpers walk the activity's view
 * tree to find a message row, send a down/up pair with a hold between them, and look up a stored
 * message whose end offset is 1.
 */
package com.lanvino.Controllers.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.host.Users;
import com.lanvino.R;
import com.lanvino.Utils.RoomUtils;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;
import com.lanvino.model.Message2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

/**
 * The actions on a chat message: a tap on one's own sent message edits it (PUT /msg, which
 * the other user then reads); a long press offers copy, forward (to another chat, whose user then
 * reads it), delete and favourite (for a shared video).
 */
@RunWith(AppRunner.class)
public class ChatAdapterTest {

    /**
     * The activity returned by sign-up; open and find both work through its window.
     */
    private MainActivity main;
    /**
     * The signed-up user's id: friends post to and read from msg/<me> with their own tokens.
     */
    private String me;
    /**
     * Bea's id names her chat room; her token lets the test post and read as her.
     */
    private String beaId;
    private String beaToken;

    @Before
    public void setUp() throws Exception {
        // Started before any user call, since sign-up and friend go through it.
        Host.start();
        main = Users.signUp();
        me = UserProfileStore.getUserId();
        JsonObject bea = Users.friend("Bea");
        beaId = bea.get("user_id").getAsString();
        beaToken = bea.get("token").getAsString();
        open(beaId);
    }

    @Test
    public void tapOnOwnMessageEditsIt() throws Exception {
        // The wait needs both the confirmed copy in SQLite and a visible row, because the tap
        // below is dispatched to that view.
        main.sendFiveRequest(beaId, "See you at 7", null, null, null);
        assertTrue(Host.waitFor(() -> sent("See you at 7") != null && find("See you at 7") != null, 5000));

        // A hold of 0 gives a tap, which on one's own message opens the edit dialog read below.
        touch(find("See you at 7"), 0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_black_message_edit_input)).setText("See you at 8");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_black_message_edit_btn_apply).performClick();
        assertTrue(Host.waitFor(() -> sent("See you at 8") != null, 5000));
        // Bea's read of msg/<me> must hold the new text and not the old one, so the edit replaced
        // the message rather than adding a second.
        String read = Users.call("GET", "msg/" + me, beaToken, null).toString();
        assertTrue(read, read.contains("See you at 8") && !read.contains("See you at 7"));
    }

    @Test
    public void longPressCopiesForwardsDeletesAndFavourites() throws Exception {
        // Cal is made a friend so a row for him can appear in the forward chooser; Bea's chat is
        // then opened again.
        JsonObject cal = Users.friend("Cal");
        open(beaId);
        // Bea posts as herself; uuid bea-1 is used later to check that the local delete removed
        // this row.
        Users.call("POST", "msg/" + me, beaToken, "{\"uuid\":\"bea-1\",\"text\":\"Copy me\"}");
        assertTrue(Host.waitFor(() -> find("Copy me") != null, 5000));
        // A 1000 ms hold is a long press, which opens the operations dialog.
        touch(find("Copy me"), 1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message_operations_btn_copy).performClick();
        // Lets the copy action reach the clipboard before it is read.
        Host.idle(300);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        touch(find("Copy me"), 1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message_operations_btn_forward).performClick();
        Host.idle(500);
        Dialog chooser = ShadowDialog.getLatestDialog();
        // The chooser list is measured and laid out by hand at 480x800 so that it creates its
        // rows; without a layout, getChildCount would be 0 and nobody would be selected.
        RecyclerView chats = chooser.findViewById(R.id.dialog_share_chooser_content);
        chats.measure(0, 0);
        chats.layout(0, 0, 480, 800);
        for (int i = 0; i < chats.getChildCount(); i++) {
            View row = chats.getChildAt(i);
            // Only the row whose name is Cal gets its select control clicked.
            if ("Cal".equals(((TextView) row.findViewById(R.id.dialog_share_chooser_item_name)).getText().toString())) {
                row.findViewById(R.id.dialog_share_chooser_item_select).performClick();
            }
        }
        chooser.findViewById(R.id.dialog_share_chooser_btn_apply).performClick();
        Host.follow(1500);
        // Cal's token reads msg/<me>, so this shows the forward went out to Cal as a message from
        // the user.
        assertTrue(Users.call("GET", "msg/" + me, cal.get("token").getAsString(), null).toString().contains("Copy me"));
        // Bea's chat is opened again so that find sees her rows for the next long press.
        open(beaId);

        touch(find("Copy me"), 1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message_operations_btn_delete).performClick();
        // Delete must remove both the stored row, looked up by uuid, and its view.
        assertTrue(Host.waitFor(() -> DatabaseHelper.getInstance().getMessage("bea-1") == null, 3000));
        assertTrue(Host.waitFor(() -> find("Copy me") == null, 3000));

        // The posted text embeds a video entry as escaped JSON; the chat shows its title, which
        // find then looks for.
        Users.call("POST", "msg/" + me, beaToken, "{\"uuid\":\"bea-2\",\"text\":\"OneTalkYouTubeVideo!@#$%^&*()_"
                + "[{\\\"video_id\\\":\\\"Qm7rainPno1\\\",\\\"title\\\":\\\"Rainy Day Piano\\\"}]\"}");
        assertTrue(Host.waitFor(() -> find("Rainy Day Piano") != null, 5000));
        touch(find("Rainy Day Piano"), 1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message_operations_btn_favorite).performClick();
        // The favourite must first be stored locally under the default video list; the backend's
        // fav list, read with the user's own token, must then hold the same id.
        assertTrue(Host.waitFor(() -> DatabaseHelper.getInstance().isFavorite("default_video_list", "Qm7rainPno1"), 3000));
        Host.follow(1000);
        assertTrue(Users.call("GET", "fav/default_video_list", UserProfileStore.getToken(), null).toString()
                .contains("Qm7rainPno1"));
    }

    /** Opens the chat with the friend on the chat page. */
    private void open(String id) {
        main.openChatPage(id);
        // Fails if the chat page has not focused this friend within 5 s.
        assertTrue(Host.waitFor(() -> main.isShowingFocus(MainActivity.Page.PAGE_CHAT, id), 5000));
    }

    /** My message with the text once the backend has it (sent), or null. */
    private Message2 sent(String text) {
        // Messages are kept in the room named from Bea's id; a null result from the store is
        // treated as no messages.
        List<Message2> messages = DatabaseHelper.getInstance().getMessagesForRoom(RoomUtils.getRoomDisplayName(beaId));
        for (Message2 m : messages != null ? messages : Collections.<Message2>emptyList()) {
            // A match with any end offset other than 1 is skipped, so a pending copy of the same
            // text still yields null.
            if (text.equals(m.getText()) && m.getEndOffset() == 1) {
                return m;
            }
        }
        return null;
    }

    /** A finger on the view, lifted after the given time (0: a tap). */
    private static void touch(View view, long holdMillis) {
        // Both events share the down time, so the view sees one gesture lasting as long as the
        // idle between them; the point (5, 5) lies inside the view.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Host.idle(holdMillis);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        // Gives the dialog that the gesture opens time to appear before the caller reads the
        // latest dialog.
        Host.idle(300);
    }

    /** The text of a message row on the chat page that shows the text, or null. */
    private View find(String text) {
        // The search starts at the activity's decor view, so rows inside dialog windows are not
        // searched.
        return find(main.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search returning the first shown chat text view, mine or the friend's, whose
     * text contains the given text; because it matches on containment, a longer message holding
     * the same words also matches.
     */
    private static View find(View view, String text) {
        if ((view.getId() == R.id.chat_text_me || view.getId() == R.id.chat_text_you) && view.isShown()
                && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        // A view that is not a ViewGroup ends the loop at once, so leaves are checked only by the
        // test above.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
