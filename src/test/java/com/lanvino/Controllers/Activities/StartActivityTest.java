package com.lanvino.Controllers.Activities;

import static com.lanvino.host.Steps.click;
import static com.lanvino.host.Steps.launcher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.lanvino.R;
import com.lanvino.Utils.PermissionHelper;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Users;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of a new user, from the launcher through the introduction and the two
 * permission screens to sign-up against the stand-in backend and the main screen's bot page; the
 * start of a returning user (purchase check, new bot list, sync, main screen); a blocked app
 * version.
 */
@RunWith(AppRunner.class)
public class StartActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void newUserSignsUpAndReachesTheBotPage() throws Exception {
        Activity screen = Host.launch(launcher());
        assertEquals(IntroductionActivity.class, screen.getClass());

        screen = click(screen, R.id.activity_introduction_btn_start);
        assertEquals(PermissionNLActivity.class, screen.getClass());
        screen = click(screen, R.id.permission_notification_listener_btn_set);
        assertEquals(PermissionOverlayActivity.class, screen.getClass());
        screen = click(screen, R.id.permission_overlay_btn_set);
        assertEquals(SignInUpActivity.class, screen.getClass());
        assertTrue(PermissionHelper.isNotificationListenerEnabled() && PermissionHelper.canDrawOverlay());

        screen = click(screen, R.id.activity_sign_in_up_btn_sign_up);
        assertEquals(MainActivity.class, screen.getClass());
        assertTrue(UserProfileStore.hasUserId());
        assertTrue(((MainActivity) screen).isBotPage());
    }

    @Test
    public void returningUserSyncsAndReachesTheMainScreen() throws Exception {
        Users.signUp();
        // meanwhile, someone adds the user as a friend, and a new bot list is published
        JsonObject ann = Users.create("Ann");
        Users.call("PUT", "friend/" + UserProfileStore.getUserId(), ann.get("token").getAsString(), null);
        // and the minimum app version is raised to this one (which still meets it)
        Users.call("PUT", "remote_config", null, "{\"bot_list_version\":\"2\",\"app_version_min\":1,\"app_version_latest\":2}");
        try {
            Host.close();
            Activity screen = Host.launch(launcher());
            assertEquals(MainActivity.class, screen.getClass());
            assertTrue(((MainActivity) screen).isContactsPage());
            assertNotNull(DatabaseHelper.getInstance().getUser(ann.get("user_id").getAsString()));
            assertEquals("2", AppPreferences.getInstance().getBotListVersionSaved());
        } finally {
            Users.call("PUT", "remote_config", null, "{}");
        }
    }

    @Test
    public void blockedVersionShowsTheBlockScreen() throws Exception {
        Users.call("PUT", "remote_config", null, "{\"app_version_min\":2,\"app_version_latest\":3}");
        try {
            Activity screen = Host.launch(launcher());
            assertEquals(BlockActivity.class, screen.getClass());

            screen.findViewById(R.id.block_btn_update).performClick();
            Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("market://details?id=com.lanvino", store.getDataString());
        } finally {
            Users.call("PUT", "remote_config", null, "{}");
        }
    }
}
