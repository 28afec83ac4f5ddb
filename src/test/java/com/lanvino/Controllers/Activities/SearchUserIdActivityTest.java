package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanvino.R;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * J26: a user types another user's ID in the three fields, finds them (what 102, GET /user), adds
 * them as a friend (PUT /friend) and lands in the chat with them.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchUserIdActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void foundUserIsAddedAsFriendAndTheChatOpens() throws Exception {
        Steps.signUp();
        JsonObject bob = Steps.other("Bob");
        String bobId = bob.get("user_id").getAsString();

        Activity screen = Host.launch(new Intent(RuntimeEnvironment.getApplication(), SearchUserIdActivity.class));
        String[] parts = bobId.toLowerCase().split("-");
        ((EditText) screen.findViewById(R.id.search_id_input_country_code)).setText(parts[0]);
        ((EditText) screen.findViewById(R.id.search_id_input_name_code)).setText(parts[1]);
        ((EditText) screen.findViewById(R.id.search_id_input_serial_number)).setText(parts[2]);
        screen.findViewById(R.id.search_id_btn_search).performClick();
        Host.follow(1000);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Bob", ((TextView) dialog.findViewById(R.id.dialog_search_id_user_info_name)).getText().toString());
        dialog.findViewById(R.id.dialog_search_id_user_info_btn_apply).performClick();
        Intent chat = Steps.nextScreen();

        assertEquals(MainActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(MainActivity.Page.PAGE_CHAT, chat.getSerializableExtra("page"));
        assertEquals(bobId, chat.getStringExtra("focus_id"));
        assertEquals(Integer.valueOf(1), DatabaseHelper.getInstance().getUser(bobId).getNotifyLevel());
        assertTrue(Steps.call("GET", "/friend", UserProfileStore.getUserLanguage(), null).toString().contains(bobId));
    }
}
