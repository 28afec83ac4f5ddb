/*
 * Drives the ID search screen: the `search` helper splits an ID at its dashes into the three
 * fields and taps search. A found user's dialog shows their name, and applying it starts the main
 * screen on the chat page focused on them. That user then has notify level 1 locally and appears
 * in the backend friend list. An unknown ID and a locally blocked user each only set the error
 * text. The user's own ID opens a dialog with its description shown, and applying that dialog
 * starts nothing.
 */
package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanvino.R;
import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.Host;
import com.lanvino.model.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Steps;
import com.lanvino.host.Users;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A user types another user's ID in the three fields, finds them (what 102, GET /user), adds
 * them as a friend (PUT /friend) and lands in the chat with them; an unknown ID finds nothing, a
 * blocked user is refused, and the user's own ID only says so.
 */
@RunWith(AppRunner.class)
public class SearchUserIdActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void foundUserIsAddedAsFriendAndTheChatOpens() throws Exception {
        Users.signUp();
        JsonObject bob = Users.create("Bob");
        String bobId = bob.get("user_id").getAsString();

        Activity screen = Host.launch(new Intent(RuntimeEnvironment.getApplication(), SearchUserIdActivity.class));
        // Typed in lowercase, Bob's ID is still found.
        search(screen, bobId.toLowerCase());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Bob", ((TextView) dialog.findViewById(R.id.dialog_search_id_user_info_name)).getText().toString());
        dialog.findViewById(R.id.dialog_search_id_user_info_btn_apply).performClick();
        // nextScreen yields the intent the apply button started, checked below rather than run.
        Intent chat = Steps.nextScreen();

        assertEquals(MainActivity.class.getName(), chat.getComponent().getClassName());
        // The page is passed as a Serializable extra.
        assertEquals(MainActivity.Page.PAGE_CHAT, chat.getSerializableExtra("page"));
        assertEquals(bobId, chat.getStringExtra("focus_id"));
        assertEquals(Integer.valueOf(1), DatabaseHelper.getInstance().getUser(bobId).getNotifyLevel());
        assertTrue(Users.call("GET", "friend", UserProfileStore.getToken(), null).toString().contains(bobId));
    }

    @Test
    public void unknownOwnAndBlockedIdsOpenNoChat() throws Exception {
        Users.signUp();
        JsonObject bob = Users.create("Bob");
        // Bob is stored and flagged as blocked only in the local database; the backend is not
        // told.
        DatabaseHelper.getInstance().addUser(GsonHelper.fromJson(bob.toString(), UserInfo.class), null);
        DatabaseHelper.getInstance().setBlockFlag(bob.get("user_id").getAsString(), 1, null);
        Activity screen = Host.launch(new Intent(RuntimeEnvironment.getApplication(), SearchUserIdActivity.class));
        TextView error = screen.findViewById(R.id.search_id_error);

        // Fits the three-part format but matches no user, so the no-result text shows.
        search(screen, "ZZ-ZZ-ZZZZ");
        assertEquals(screen.getString(R.string.search_noResult), error.getText().toString());

        search(screen, bob.get("user_id").getAsString());
        assertEquals(screen.getString(R.string.searchID_error_block), error.getText().toString());

        // The current latest dialog is kept, so a new dialog for the own ID can be told apart from
        // it.
        Dialog before = ShadowDialog.getLatestDialog();
        search(screen, UserProfileStore.getUserId());
        Dialog self = ShadowDialog.getLatestDialog();
        assertNotSame(before, self);
        assertEquals(View.VISIBLE, self.findViewById(R.id.dialog_search_id_user_info_des).getVisibility());
        self.findViewById(R.id.dialog_search_id_user_info_btn_apply).performClick();
        // idle runs the click's work for 500 ms without waiting for a new screen, then the test
        // checks that none was started.
        Host.idle(500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Types the ID into the three fields and searches. */
    private static void search(Activity screen, String id) throws Exception {
        // The ID needs at least three dash-separated parts, or the field lookups below fail;
        // "ZZ-ZZ-ZZZZ" gives "ZZ", "ZZ" and "ZZZZ".
        String[] parts = id.split("-");
        ((EditText) screen.findViewById(R.id.search_id_input_country_code)).setText(parts[0]);
        ((EditText) screen.findViewById(R.id.search_id_input_name_code)).setText(parts[1]);
        ((EditText) screen.findViewById(R.id.search_id_input_serial_number)).setText(parts[2]);
        screen.findViewById(R.id.search_id_btn_search).performClick();
        // Up to 1000 ms for the lookup and its dialog or error text.
        Host.follow(1000);
    }
}
