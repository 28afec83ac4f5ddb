/*
 * Opens the shortcut-unlock dialog for a signed-up user and checks that its body text contains the
 * friend limit read from AppPreferences. Clicking apply must finish the dialog and start an intent
 * with action "action_launch_page", the contacts page in the "page" extra and the friend tab's
 * value in "focus_id". Following that intent must land on a MainActivity that shows its contacts
 * page.
 */
package com.lanvino.Controllers.Activities.Dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.lanvino.host.Users;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.bot.ContactsFragment;
import com.lanvino.R;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The dialog that unlocks the notification shortcut names the friend count needed and leads
 * to the friends tab of the contacts page.
 */
@RunWith(AppRunner.class)
public class EnableBubbleShortcutActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void applyOpensTheFriendsTab() throws Exception {
        Users.signUp();
        Application app = RuntimeEnvironment.getApplication();
        Activity dialog = Host.launch(new Intent(app, EnableBubbleShortcutActivity.class));
        // The limit is turned into text so the check holds for any configured value; for example,
        // a limit of 5 passes when the body contains "5".
        String limit = String.valueOf(AppPreferences.getInstance().getLimitNotiShortcutFriends());
        assertTrue(((TextView) dialog.findViewById(R.id.activity_dialog_enable_bubble_shortcut_content)).getText().toString().contains(limit));

        dialog.findViewById(R.id.activity_dialog_enable_bubble_shortcut_btn_apply).performClick();
        assertTrue(dialog.isFinishing());
        // peekNextStartedActivity reads the started intent without removing it from Robolectric's
        // queue.
        Intent started = shadowOf(app).peekNextStartedActivity();
        assertEquals("action_launch_page", started.getAction());
        assertEquals(MainActivity.Page.PAGE_CONTACTS, started.getSerializableExtra("page"));
        assertEquals(ContactsFragment.ContactTab.FRIEND.getValue(), started.getStringExtra("focus_id"));
        assertTrue(((MainActivity) Host.follow(1500)).isContactsPage());
    }
}
