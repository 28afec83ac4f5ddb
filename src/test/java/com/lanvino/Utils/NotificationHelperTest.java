/*
 * Posts a friend's message through the backend with Users.call and reads the result from
 * Robolectric's shadow NotificationManager. Sending the notification's content intent must bring
 * up MainActivity with its chat page focused on the sender. A second message is then awaited in
 * the local database, and only after that is the notification list checked again.
 */
package com.lanvino.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.gson.JsonObject;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.host.Users;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * A friend's message is notified; tapping the notification opens the main screen's chat page
 * on that friend, and while that chat is on screen a new message from them is not notified.
 */
@RunWith(AppRunner.class)
public class NotificationHelperTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void tapOpensTheChatThatIsThenNotNotifiedAgain() throws Exception {
        Users.signUp();
        String me = UserProfileStore.getUserId();
        JsonObject bea = Users.friend("Bea");
        String beaId = bea.get("user_id").getAsString();
        String token = bea.get("token").getAsString();
        // Posted as Bea, with her token, to the path of the signed-up user's id; the uuid lets the
        // database lookup find the message later.
        Users.call("POST", "msg/" + me, token, "{\"uuid\":\"bea-1\",\"text\":\"Are you there?\"}");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for exactly one notification, so a duplicate for the same message fails.
        assertTrue(Host.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1, 6000));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bea", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        notification.contentIntent.send();
        MainActivity main = (MainActivity) Host.follow(1500);
        assertTrue(main.isShowingFocus(MainActivity.Page.PAGE_CHAT, beaId));

        // Clearing the first notification means an empty list afterwards can only show that the
        // second message was not notified.
        manager.cancelAll();
        Users.call("POST", "msg/" + me, token, "{\"uuid\":\"bea-2\",\"text\":\"Hello again\"}");
        // Finding bea-2 in the database shows the message reached the app; the further idle gives
        // notification handling time, so the empty check is not made before a notification could
        // be posted.
        assertTrue(Host.waitFor(() -> DatabaseHelper.getInstance().getMessage("bea-2") != null, 5000));
        Host.idle(1000);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
