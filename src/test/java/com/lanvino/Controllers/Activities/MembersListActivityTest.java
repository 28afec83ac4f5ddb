/*
 * Signs up, befriends Bob and creates Dave, who is not a friend, then has Bob put the user and
 * Dave in a new room. The test waits until the room's members reach the local database through
 * sync, and only then opens the members screen for that room. Bob's row shows the friend label.
 * Tapping add on Dave's row must reach the backend friend list, set Dave's local notify level to 1
 * and swap the row's add button for the friend label.
 */
package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.lanvino.R;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Steps;
import com.lanvino.host.Users;
import org.robolectric.RuntimeEnvironment;

/**
 * The other members of a group the user was added to (synced after the push) are listed; one
 * who is not a friend yet is added as a friend (what 202, PUT /friend).
 */
@RunWith(AppRunner.class)
public class MembersListActivityTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts its own host.
        Host.start();
    }

    @Test
    public void listsTheMembersAndAddsOneAsFriend() throws Exception {
        Users.signUp();
        JsonObject bob = Users.friend("Bob");
        String dave = Users.create("Dave").get("user_id").getAsString();
        // Bob's token creates the room, so the user is added by someone else; the three members
        // awaited below are Bob as creator plus the two listed here.
        String room = Users.call("POST", "room", bob.get("token").getAsString(), "{\"name\":\"\",\"photo\":\"default_group.png\","
                + "\"members\":[\"" + UserProfileStore.getUserId() + "\",\"" + dave + "\"]}")
                .getAsJsonObject().get("room_id").getAsString();
        // The room arrives only through sync, so this polls for up to 5000 ms; the null check
        // comes first because the lookup can return null before the room is stored.
        assertTrue(Host.waitFor(() -> DatabaseHelper.getInstance().getRoomMembersByUser(room) != null
                && DatabaseHelper.getInstance().getRoomMembersByUser(room).size() == 3, 5000));
        Activity screen = Host.launch(new Intent(RuntimeEnvironment.getApplication(), MembersListActivity.class)
                .putExtra("room_id", room));

        RecyclerView list = screen.findViewById(R.id.members_list);
        // Two rows for three members: the signed-in user's own entry is not listed.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, Steps.row(list, "Bob").findViewById(R.id.members_list_text_friend).getVisibility());
        Steps.row(list, "Dave").findViewById(R.id.members_list_btn_add).performClick();
        // Runs the app for up to 500 ms so the add request and its callbacks finish before the
        // checks.
        Host.follow(500);

        assertTrue(Users.call("GET", "friend", UserProfileStore.getToken(), null).toString().contains(dave));
        assertEquals(Integer.valueOf(1), DatabaseHelper.getInstance().getUser(dave).getNotifyLevel());
        assertEquals(View.VISIBLE, Steps.row(list, "Dave").findViewById(R.id.members_list_text_friend).getVisibility());
        assertEquals(View.GONE, Steps.row(list, "Dave").findViewById(R.id.members_list_btn_add).getVisibility());
    }
}
