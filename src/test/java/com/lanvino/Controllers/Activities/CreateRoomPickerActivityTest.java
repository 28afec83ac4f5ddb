/*
 * Drives the room picker end to end: after signing up and making Bob and Carol friends, it ticks
 * only Bob's row, taps the toolbar action and waits for the screen to finish. It then reads the
 * rooms back from the local database. It checks that there is one room, that its id has the
 * expected prefix, and that its members include Bob and the signed-in user but not Carol.
 */
package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.lanvino.R;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.Host;
import com.lanvino.model.GroupRoom;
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
 * The user picks friends and creates a group (POST /room); after the sync the room and its
 * members are in SQLite.
 */
@RunWith(AppRunner.class)
public class CreateRoomPickerActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void pickedFriendsBecomeAStoredGroup() throws Exception {
        Users.signUp();
        // Carol is made a friend too, so the picker lists a row that is never ticked; she is the
        // negative check at the end.
        String bob = Users.friend("Bob").get("user_id").getAsString();
        String carol = Users.friend("Carol").get("user_id").getAsString();
        Activity screen = Host.launch(new Intent(RuntimeEnvironment.getApplication(), CreateRoomPickerActivity.class));

        Steps.row(screen.findViewById(R.id.create_room_picker_list), "Bob").findViewById(R.id.create_room_picker_item_selector).performClick();
        Steps.clickToolbarAction(screen);
        // The screen finishing marks the end of the create flow; the 5000 ms bound fails the test
        // instead of hanging if it never finishes.
        assertTrue(Host.waitFor(screen::isFinishing, 5000));

        List<GroupRoom> rooms = DatabaseHelper.getInstance().getRooms();
        assertEquals(1, rooms.size());
        String room = rooms.get(0).getRoomId();
        assertTrue(room.startsWith("ROOM"));
        List<String> members = DatabaseHelper.getInstance().getRoomMembers(room).stream()
                .map(Member::getUserId).collect(Collectors.toList());
        // The member list is the assertion message, so a failure shows which ids were actually
        // stored.
        assertTrue(members.toString(), members.contains(bob) && members.contains(UserProfileStore.getUserId()));
        assertTrue(!members.contains(carol));
    }
}
