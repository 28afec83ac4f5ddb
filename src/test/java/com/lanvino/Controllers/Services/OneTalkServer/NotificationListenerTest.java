/*
 * Feeds built status-bar notifications straight into a Robolectric-created NotificationListener
 * and reads the outcome from the window manager's shadow. Each SpeechBubbleWindow there carries a
 * CrossAppContact. Three chat apps are installed before each test, yet whether a notification
 * becomes a bubble also depends on sign-up and on the app's enabled flag. Bubbles are keyed by
 * contact id. A title of the form "sender @ group" is keyed by the group, and a conversation key,
 * when given, becomes the id instead of the title.
 */
package com.lanvino.Controllers.Services.OneTalkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.view.View;

import com.lanvino.host.Users;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble.SpeechBubbleWindow;
import com.lanvino.Utils.ImAppHelper.ImApp;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;
import com.lanvino.model.Message2;
import com.lanvino.notification.parser.CrossAppContact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Map;
import java.util.TreeMap;

/**
 * The notifications of other chat apps become cross-app bubbles, only for a signed-up user
 * and only for the apps turned on.
 */
@RunWith(AppRunner.class)
public class NotificationListenerTest {

    private NotificationListener listener;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // The listener is created but never bound as a system listener, so only the explicit
        // onNotificationPosted calls reach it.
        listener = Robolectric.buildService(NotificationListener.class).create().get();
        // With all three apps installed up front, a missing bubble can only come from sign-up or
        // the enabled flag.
        for (ImApp app : new ImApp[]{ImApp.TELEGRAM, ImApp.WHATSAPP, ImApp.FACEBOOK}) {
            Users.install(app.getPackageName());
        }
    }

    @Test
    public void chatNotificationsBecomeBubbles() throws Exception {
        Users.signUp();
        // The group part of the title becomes the bubble id, and the part before the at sign
        // becomes the sender shown before the message.
        listener.onNotificationPosted(Users.chat("org.telegram.messenger", null, "Bob @ Family", "hey all"));
        listener.onNotificationPosted(Users.chat("com.whatsapp", null, "Carol", "hi there"));
        Host.follow(500);
        // Map.equals ignores order, so the TreeMap only mirrors how bubbles() builds its map.
        Map<String, String> expected = new TreeMap<>(Map.of("Family", "Bob: hey all", "Carol", "Carol: hi there"));
        assertEquals(expected, bubbles());
    }

    @Test
    public void onlyASignedUpUserAndTheAppsTurnedOn() throws Exception {
        listener.onNotificationPosted(Users.chat("org.telegram.messenger", null, "Bob", "before sign-up"));
        Host.follow(500);
        assertTrue(bubbles().isEmpty());

        Users.signUp();
        // This app is still off, so the notification is dropped even though the user is signed up.
        listener.onNotificationPosted(Users.chat("com.facebook.orca", "ONE_TO_ONE:7", "Dan", "messenger is off"));
        Host.follow(500);
        assertTrue(bubbles().isEmpty());

        // Turning the app on does not replay the earlier dropped notification, so only the new
        // message shows.
        ImApp.FACEBOOK.applyEnabled(true);
        listener.onNotificationPosted(Users.chat("com.facebook.orca", "ONE_TO_ONE:7", "Dan", "now on"));
        Host.follow(500);
        assertEquals(Map.of("ONE_TO_ONE:7", "Dan: now on"), bubbles());
    }

    @Test
    public void whatsAppSummaryLineWithAnEmailAddress() throws Exception {
        Users.signUp();
        listener.onNotificationPosted(Users.chat("com.whatsapp", null, "Ann", "hi"));
        // Several chats: WhatsApp titles the notification with its own name and lists "sender: message" lines.
        StatusBarNotification summary = Users.chat("com.whatsapp", null, "WhatsApp", "2 new messages");
        // The summary's text lines are split into sender and message. The line for a contact who
        // already has a bubble must be appended to that bubble's messages even though its text
        // contains an at sign.
        summary.getNotification().extras.putCharSequenceArray(Notification.EXTRA_TEXT_LINES,
                new CharSequence[]{"Carol: see you", "Ann: mail me at ann@mail.com"});
        listener.onNotificationPosted(summary);
        Host.follow(500);
        // Ann's bubble shows the new message last.
        ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        Message2 last = null;
        for (View v : wm.getViews()) {
            if (v.getTag() instanceof SpeechBubbleWindow) {
                CrossAppContact contact = (CrossAppContact) ((SpeechBubbleWindow) v.getTag()).getItem();
                // If no bubble matches this contact, last stays null and the final assertion
                // throws.
                if (contact.getId().equals("Ann")) last = contact.getMessages().get(contact.getMessages().size() - 1);
            }
        }
        assertEquals("Ann: mail me at ann@mail.com", last.getSender() + ": " + last.getText());
    }

    /** The bubbles on screen: contact id to its last sender and message. */
    private static Map<String, String> bubbles() {
        ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        Map<String, String> found = new TreeMap<>();
        for (View v : wm.getViews()) {
            if (v.getTag() instanceof SpeechBubbleWindow) {
                CrossAppContact contact = (CrossAppContact) ((SpeechBubbleWindow) v.getTag()).getItem();
                // Only the bubble's current sender and message are compared here, while the
                // summary test reads the full message list.
                found.put(contact.getId(), contact.getSenderName() + ": " + contact.getMessage());
            }
        }
        return found;
    }
}
