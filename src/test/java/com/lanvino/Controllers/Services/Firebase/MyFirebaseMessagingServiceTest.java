package com.lanvino.Controllers.Services.Firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.google.gson.JsonObject;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble.SpeechBubbleWindow;
import com.lanvino.host.Users;
import com.lanvino.R;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;
import com.lanvino.model.Message2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The pushes the backend sends this device: {sync=all} makes the app sync, a chat message is
 * stored in SQLite and shown as a notification and a bubble, {account=rebind} clears the bound
 * account and {logout=force} wipes the app's data and asks the user to confirm the logout. Also issue 10: a message another user sends is
 * read here through push and sync.
 */
@RunWith(AppRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void messageFromAFriendIsStoredNotifiedAndBubbled() throws Exception {
        Users.signUp();
        String me = UserProfileStore.getUserId();
        JsonObject bea = Users.create("Bea");
        String beaId = bea.get("user_id").getAsString();
        String token = bea.get("token").getAsString();

        Users.call("PUT", "friend/" + me, token, null);
        assertTrue(Host.waitFor(() -> DatabaseHelper.getInstance().getUser(beaId) != null, 5000));
        assertEquals("Bea", DatabaseHelper.getInstance().getUser(beaId).getName());

        Users.call("POST", "msg/" + me, token, "{\"uuid\":\"bea-1\",\"text\":\"Hi from Bea\"}");
        assertTrue(Host.waitFor(() -> DatabaseHelper.getInstance().getMessage("bea-1") != null, 5000));
        Message2 message = DatabaseHelper.getInstance().getMessage("bea-1");
        assertEquals("Hi from Bea", message.getText());
        assertEquals(beaId, message.getSender());

        Notification notification = Host.waitFor(() -> notification("Bea") != null, 3000) ? notification("Bea") : null;
        assertNotNull(notification);
        assertEquals("Hi from Bea", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Host.follow(1000);
        SpeechBubbleWindow bubble = bubble(beaId);
        assertNotNull(bubble);
        assertTrue(bubble.isUnread());
    }

    @Test
    public void rebindClearsTheAccountAndLogoutWipesTheAppData() throws Exception {
        Users.signUp();
        String token = UserProfileStore.getToken();
        Users.call("POST", "account", token, "{\"account\":\"phone-1\"}");
        UserProfileStore.setAccount("phone-1");
        assertNotNull(DatabaseHelper.getInstance().getUser("BO-TS-0001"));

        JsonObject bea = Users.create("Bea");
        Users.call("POST", "account", bea.get("token").getAsString(), "{\"account\":\"phone-1\"}");
        assertTrue(Host.waitFor(() -> UserProfileStore.getAccount() == null, 5000));
        assertTrue(UserProfileStore.hasUserId());

        // The account bound here again, and a new device signing in with it.
        Users.call("POST", "account", token, "{\"account\":\"phone-2\"}");
        Users.call("POST", "user", null, "{\"account\":\"phone-2\",\"device_id\":\"device-new\",\"fcm_token\":\"device-new\"}");
        assertTrue(Host.waitFor(() -> !UserProfileStore.hasUserId(), 5000));
        assertNull(DatabaseHelper.getInstance().getUser("BO-TS-0001"));
        assertNotNull(notification(RuntimeEnvironment.getApplication().getString(R.string.noti_logout_title)));
        // In the foreground the main screen asks the user to confirm the logout.
        Host.follow(1500);
        boolean asked = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            asked |= dialog.findViewById(R.id.dialog_logout_btn_apply) != null;
        }
        assertTrue(asked);
    }

    /** The notification posted with the title, or null. */
    private static Notification notification(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }

    /** The chat bubble shown over other apps for the room, or null. */
    private static SpeechBubbleWindow bubble(String roomId) {
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (view.getTag() instanceof SpeechBubbleWindow && roomId.equals(((SpeechBubbleWindow) view.getTag()).getId())) {
                return (SpeechBubbleWindow) view.getTag();
            }
        }
        return null;
    }
}
