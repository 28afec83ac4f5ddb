package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.lanvino.R;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J01, J02-J05: the start of a new user, from the launcher through the introduction and the two
 * permission screens to sign-up against the stand-in backend and the main screen's bot page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void newUserSignsUpAndReachesTheBotPage() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lanvino");
        Activity screen = Host.launch(launch);
        assertEquals(IntroductionActivity.class, screen.getClass());

        screen = click(screen, R.id.activity_introduction_btn_start);
        assertEquals(PermissionNLActivity.class, screen.getClass());
        screen = click(screen, R.id.permission_notification_listener_btn_set);
        assertEquals(PermissionOverlayActivity.class, screen.getClass());
        screen = click(screen, R.id.permission_overlay_btn_set);
        assertEquals(SignInUpActivity.class, screen.getClass());

        screen = click(screen, R.id.activity_sign_in_up_btn_sign_up);
        assertEquals(MainActivity.class, screen.getClass());
        assertTrue(UserProfileStore.hasUserId());
        assertTrue(((MainActivity) screen).isBotPage());
    }

    private static Activity click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        return Host.follow(1500);
    }
}
