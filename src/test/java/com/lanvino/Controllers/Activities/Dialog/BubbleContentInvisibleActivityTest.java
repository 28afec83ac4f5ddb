/*
 * Posts a LINE chat notification, whose text is the app's own content-invisible key string, to a
 * NotificationListener service built by Robolectric. The explainer dialog must open instead of a
 * bubble. Ticking "don't show again" and applying finishes the dialog and clears the LINE
 * show-again preference. The activity left in front is then recorded, and a second identical post
 * must leave that same activity in front. The apply click has to come before the second post,
 * because that post is judged against the saved preference.
 */
package com.lanvino.Controllers.Activities.Dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.service.notification.StatusBarNotification;
import android.widget.CheckBox;

import com.lanvino.host.Users;
import com.lanvino.Controllers.Services.OneTalkServer.NotificationListener;
import com.lanvino.R;
import com.lanvino.Utils.ImAppHelper.ImApp;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A LINE notification that hides its content opens the explainer instead of a bubble; with
 * "don't show again" the next one opens nothing.
 */
@RunWith(AppRunner.class)
public class BubbleContentInvisibleActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void hiddenLineContentIsExplainedUntilTurnedOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Users.signUp();
        Users.install(ImApp.LINE.getPackageName());
        // The service is built and created directly, so notifications can be handed to
        // onNotificationPosted without any system binding.
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();

        listener.onNotificationPosted(hidden(app));
        Activity dialog = Host.follow(500);
        assertEquals(BubbleContentInvisibleActivity.class, dialog.getClass());
        ((CheckBox) dialog.findViewById(R.id.activity_dialog_bubble_content_invisible_do_not_show_again)).setChecked(true);
        dialog.findViewById(R.id.activity_dialog_bubble_content_invisible_btn_apply).performClick();
        assertTrue(dialog.isFinishing());
        assertFalse(AppPreferences.getInstance().isDialogBubbleContentInvisibleShowAgainLine());
        // Whatever is in front once the dialog has gone is kept, so the second post can be judged
        // by whether anything replaced it.
        Activity behind = Host.follow(500);

        listener.onNotificationPosted(hidden(app));
        // Equality with the recorded activity shows that the second post opened nothing new.
        assertEquals(behind, Host.follow(500));
    }

    /** LINE's notification when the user has hidden message previews in LINE. */
    private static StatusBarNotification hidden(Application app) {
        // The body is the app's own key string for hidden LINE content, so the listener sees the
        // text it treats as hidden; the "line.chat.id" extra gives the notification a chat id.
        StatusBarNotification sbn = Users.chat(ImApp.LINE.getPackageName(), null, "LINE",
                app.getString(R.string.bubble_block_key_line_content_invisible));
        sbn.getNotification().extras.putString("line.chat.id", "c1");
        return sbn;
    }
}
