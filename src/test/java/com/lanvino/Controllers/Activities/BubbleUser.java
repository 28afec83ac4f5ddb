package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.lanvino.Controllers.Services.OneTalkServer.NotificationListener;
import com.lanvino.R;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.host.Host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * A user of the bubbles: notification access and overlay granted in the system settings, then
 * signed up through the app's sign-up screen against the stand-in backend.
 */
public final class BubbleUser {

    private BubbleUser() {
    }

    /** Grants the two permissions and signs up; returns the main screen. */
    public static Activity signUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        grant(app);
        Activity screen = Host.launch(new Intent(app, SignInUpActivity.class));
        screen.findViewById(R.id.activity_sign_in_up_btn_sign_up).performClick();
        screen = Host.follow(1500);
        assertTrue(UserProfileStore.hasUserId());
        return screen;
    }

    /** What the user does in the system screens for notification access and overlay. */
    public static void grant(Application app) {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationListener.class).flattenToString());
        ShadowSettings.setCanDrawOverlays(true);
    }
}
