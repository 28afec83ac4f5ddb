/*
 * Starts from the launcher and taps start on the introduction, which leads to the
 * notification-access screen. Its button fires the system settings intent. Pausing and resuming
 * the current screen acts out a return from settings, and the app must then stay put. A second tap
 * on the same button moves on to the overlay permission screen.
 */
package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;

import com.lanvino.R;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Steps;
import org.robolectric.RuntimeEnvironment;

/**
 * Back from the system's notification-access screen without granting it, the user stays on
 * the permission screen; once granted, the overlay permission screen follows.
 */
@RunWith(AppRunner.class)
public class PermissionNLActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void staysUntilNotificationAccessIsGranted() throws Exception {
        Activity screen = Steps.click(Host.launch(Steps.launcher()), R.id.activity_introduction_btn_start);
        assertEquals(PermissionNLActivity.class, screen.getClass());

        screen.findViewById(R.id.permission_notification_listener_btn_set).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // Leaving for the system screen and coming back is acted out on the current activity, with
        // nothing granted in between.
        Host.current().pause().resume();
        // follow runs the app for up to 1500 ms and returns the screen then in front.
        assertEquals(PermissionNLActivity.class, Host.follow(1500).getClass());

        screen = Steps.click(screen, R.id.permission_notification_listener_btn_set);
        assertEquals(PermissionOverlayActivity.class, screen.getClass());
    }
}
