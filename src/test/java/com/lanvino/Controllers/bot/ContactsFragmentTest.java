/*
 * One Robolectric test walks the contacts page. After friend Ann creates a group named Band that
 * includes the user, it reads the names shown on the friends, bot and group tabs, and checks that
 * the add button opens the room picker. It then relaunches MainActivity with a page and focus in
 * the intent, and checks that the invite list's last row starts a share chooser whose text carries
 * the user's id. names lays out the contact list by hand and collects the text of whichever name
 * views each row has.
 */
package com.lanvino.Controllers.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanvino.Controllers.Activities.CreateRoomPickerActivity;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.host.Users;
import com.lanvino.R;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts page: the bot, friend and group lists, the invite chooser and "+" on the
 * group tab.
 */
@RunWith(AppRunner.class)
public class ContactsFragmentTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void contactsPageListsBotsFriendsAndGroupsAndInvites() throws Exception {
        MainActivity main = Users.signUp();
        String me = UserProfileStore.getUserId();
        JsonObject ann = Users.friend("Ann");
        // Ann creates the room through the backend and lists the user as a member; the wait below
        // polls until the local rooms are non-null.
        Users.call("POST", "room", ann.get("token").getAsString(), "{\"name\":\"Band\",\"photo\":\"default_group.png\",\"members\":[\"" + me + "\"]}");
        assertTrue(Host.waitFor(() -> DatabaseHelper.getInstance().getRooms() != null, 10000));

        main.findViewById(R.id.bottom_navigation_bar_3).performClick();
        Host.follow(500);
        assertTrue(names(main).contains("Ann"));
        main.findViewById(R.id.tab_bot).performClick();
        Host.follow(500);
        assertTrue(names(main).toString(), names(main).contains("DJ"));
        main.findViewById(R.id.tab_group).performClick();
        Host.follow(500);
        // The group tab must list exactly one row: the group's name with a count of 2 in brackets.
        assertEquals("[Band (2)]", names(main).toString());
        assertEquals(main.getString(R.string.fri_addGroup_btn), ((TextView) main.findViewById(R.id.contact_btn_add_text)).getText().toString());
        main.findViewById(R.id.contact_btn_add).performClick();
        // Host.follow returns the activity now in front, which must be the room picker.
        assertEquals(CreateRoomPickerActivity.class, Host.follow(500).getClass());

        // A notification names the friends tab; the invite list's last entry shares the invite.
        Host.launch(new Intent("action_launch_page").setClass(main, MainActivity.class)
                .putExtra("page", MainActivity.Page.PAGE_CONTACTS).putExtra("focus_id", "FRIEND"));
        // Focusing the friends tab relabels the add button to the invite text.
        assertEquals(main.getString(R.string.fri_selectIM), ((TextView) main.findViewById(R.id.contact_btn_add_text)).getText().toString());
        RecyclerView invites = main.findViewById(R.id.contact_invite_list);
        assertEquals(View.VISIBLE, invites.getVisibility());
        // Laid out 2000 wide so that the list binds its rows, including the last entry clicked
        // below.
        invites.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        invites.layout(0, 0, 2000, 200);
        invites.getChildAt(invites.getChildCount() - 1).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent invite = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        // The invite text must contain the user id with its hyphens removed.
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains(me.replace("-", "")));
    }

    /** The names the contact list shows. */
    private static List<String> names(MainActivity main) {
        // The 480x4000 layout makes the list bind rows; only bound rows are counted.
        RecyclerView list = main.findViewById(R.id.contact_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row holds one of three name views depending on its kind; each one present adds a
            // name, so names stay in row order.
            for (int id : new int[]{R.id.in_app_item_name, R.id.bot_item_name, R.id.cross_app_item_name}) {
                TextView name = list.getChildAt(i).findViewById(id);
                if (name != null) {
                    names.add(name.getText().toString());
                }
            }
        }
        return names;
    }
}
