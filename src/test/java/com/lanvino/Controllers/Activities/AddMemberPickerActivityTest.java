/*
 * Signs up and makes friends Bob and Carol, then creates a server room holding only Bob. It opens
 * the member picker for that room, selects Carol and confirms. It expects both members in the
 * local database and Carol in the server's room.
 */
package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.lanvino.R;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.Host;
import com.lanvino.model.Member;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Steps;
import com.lanvino.host.Users;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The user adds a friend to a group (PUT /roommember); after the sync the new member is in
 * SQLite.
 */
@RunWith(AppRunner.class)
public class AddMemberPickerActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void pickedFriendJoinsTheGroup() throws Exception {
        Users.signUp();
        String bob = Users.friend("Bob").get("user_id").getAsString();
        String carol = Users.friend("Carol").get("user_id").getAsString();
        // Creates the room on the server with an empty name and only Bob as a member, so Carol can
        // be added only through the picker.
        String room = Users.call("POST", "room", UserProfileStore.getToken(),
                "{\"name\":\"\",\"photo\":\"default_group.png\",\"members\":[\"" + bob + "\"]}")
                .getAsJsonObject().get("room_id").getAsString();
        Activity screen = Host.launch(new Intent(RuntimeEnvironment.getApplication(), AddMemberPickerActivity.class)
                .putExtra("room_id", room));

        // Carol's row is found by its shown name, and its selector is ticked before the toolbar
        // action confirms the pick.
        Steps.row(screen.findViewById(R.id.add_member_picker_list), "Carol").findViewById(R.id.add_member_picker_item_selector).performClick();
        Steps.clickToolbarAction(screen);
        // Waits up to five seconds for the screen to finish, which is taken as the end of the add
        // and its sync.
        assertTrue(Host.waitFor(screen::isFinishing, 5000));

        List<String> members = DatabaseHelper.getInstance().getRoomMembers(room).stream()
                .map(Member::getUserId).collect(Collectors.toList());
        // The list is the failure message, so a failed run shows which members were stored.
        assertTrue(members.toString(), members.contains(bob) && members.contains(carol));
        // Also checks the server's room, so a member added only in SQLite does not pass.
        assertTrue(Users.call("GET", "room/" + room, UserProfileStore.getToken(), null).toString().contains(carol));
    }
}
