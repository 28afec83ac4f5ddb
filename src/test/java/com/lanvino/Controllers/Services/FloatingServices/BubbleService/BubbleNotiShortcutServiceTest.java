/*
 * Checks the notification shortcut end to end under Robolectric. After sign-up and turning the
 * shortcut on, chat notifications from an installed chat app go straight into a freshly built
 * NotificationListener. The posted shortcut notification is then inflated from its RemoteViews and
 * its slots are clicked one by one. Each click is judged only by the action of the service intent
 * it starts. Befriending one contact and posting another message refreshes the notification before
 * the second slot is tapped again.
 */
package com.lanvino.Controllers.Services.FloatingServices.BubbleService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanvino.host.Users;
import com.lanvino.Controllers.Activities.Dialog.EnableBubbleShortcutActivity;
import com.lanvino.Controllers.Services.OneTalkServer.NotificationListener;
import com.lanvino.R;
import com.lanvino.Utils.ImAppHelper.ImApp;
import com.lanvino.Utils.PermissionHelper;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * With the notification shortcut on, a persistent notification lists the recent contacts;
 * the first opens its bubble, the others only once the user has enough friends (else the
 * dialog that unlocks the shortcut).
 */
@RunWith(AppRunner.class)
public class BubbleNotiShortcutServiceTest {

    @Before
    public void setUp() throws Exception {
        // Host.start runs before each test, and the test then signs up and configures everything
        // it needs itself.
        Host.start();
    }

    @Test
    public void recentContactsBeyondTheFirstNeedEnoughFriends() throws Exception {
        Users.signUp();
        PermissionHelper.setNotiShortcut(true);
        Users.install(ImApp.TELEGRAM.getPackageName());
        // The listener is created directly rather than bound by the system, so notifications reach
        // it only through the explicit onNotificationPosted calls.
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        listener.onNotificationPosted(Users.chat("org.telegram.messenger", null, "Bob", "hey"));
        listener.onNotificationPosted(Users.chat("org.telegram.messenger", null, "Carol", "hi"));
        // The wait lets both messages be processed before the shortcut notification is read.
        Host.follow(500);

        View shortcut = shortcut();
        // The contact whose message arrived last fills the first slot, so the order is newest
        // first.
        assertEquals("Carol", ((TextView) shortcut.findViewById(R.id.recent_friend_name_1)).getText().toString());
        assertEquals("Bob", ((TextView) shortcut.findViewById(R.id.recent_friend_name_2)).getText().toString());
        assertEquals("action_bubble_reference_cross_app", tap(shortcut, R.id.recent_friend_area_1));
        // Without enough friends the second slot sends the dialog action, and following it must
        // land on EnableBubbleShortcutActivity.
        assertEquals("action_bubble_show_dialog_enable_shortcut", tap(shortcut, R.id.recent_friend_area_2));
        assertEquals(EnableBubbleShortcutActivity.class, Host.follow(500).getClass());

        // One friend is added, and the new message re-posts the shortcut, which is inflated afresh
        // instead of reusing the earlier view.
        Users.friend("Ann");
        listener.onNotificationPosted(Users.chat("org.telegram.messenger", null, "Bob", "still there?"));
        Host.follow(500);
        assertEquals("action_bubble_reference_cross_app", tap(shortcut(), R.id.recent_friend_area_2));
    }

    /** The shortcut notification as the status bar shows it. */
    private static View shortcut() {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow notification manager keeps what was posted, and the shortcut is looked up by
        // the id 205 it is posted under; if absent, the next line throws.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(205);
        // Applying the content RemoteViews into a throwaway FrameLayout yields real views whose
        // clicks fire their pending intents, so slots can be clicked like on screen.
        return n.contentView.apply(app, new FrameLayout(app));
    }

    /** Taps a slot; returns the action it sends to the bubbles. */
    private static String tap(View shortcut, int slot) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Clearing first makes peekNextStartedService return the intent started by this click, not
        // one left over from setup or an earlier tap.
        app.clearStartedServices();
        shortcut.findViewById(slot).performClick();
        return app.peekNextStartedService().getAction();
    }
}
