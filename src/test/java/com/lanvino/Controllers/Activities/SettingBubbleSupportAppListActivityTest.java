/*
 * Turns chat apps off and on through the support-app list, finding each app's row by its index in
 * ImAppHelper.getAvailableImApps, which the test treats as the adapter's order. After each toggle
 * it checks the app preferences, ImApp's active or enabled state, and the service or activity
 * intents the application recorded. The first test expects no service start after turning Telegram
 * off but a stop action after turning OneTalk off. The second covers KakaoTalk, which first sends
 * the user to install the wear app.
 */
package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvino.R;
import com.lanvino.Utils.ImAppHelper;
import com.lanvino.Utils.ImAppHelper.ImApp;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;
import com.lanvino.host.Users;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The supported chat apps are turned on and off one by one; when none is active any more the
 * bubbles are stopped.
 */
@RunWith(AppRunner.class)
public class SettingBubbleSupportAppListActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void turningTheLastActiveAppOffStopsTheBubbles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Users.install(ImApp.TELEGRAM.getPackageName());
        Activity screen = Host.launch(new Intent(app, SettingBubbleSupportAppListActivity.class));

        toggle(screen, ImApp.TELEGRAM);
        assertFalse(AppPreferences.getInstance().isMessagingAppTelegram());
        assertFalse(ImApp.TELEGRAM.isActive());
        // peek leaves the queue untouched; no service start is expected while another app is still
        // active.
        assertNull(shadowOf(app).peekNextStartedService());

        toggle(screen, ImApp.ONETALK);
        assertFalse(ImApp.ONETALK.isActive());
        // This get consumes the recorded start, unlike the peek above.
        assertEquals("action_bubble_stop", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void kakaoTalkWaitsForTheWearApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Users.install(ImApp.KAKAOTALK.getPackageName());
        Activity screen = Host.launch(new Intent(app, SettingBubbleSupportAppListActivity.class));

        toggle(screen, ImApp.KAKAOTALK);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_install_android_wearable_btn_apply).performClick();
        // The apply button opens the store page for the wear app, and KakaoTalk stays disabled.
        assertEquals("market://details?id=com.google.android.wearable.app", shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(ImApp.KAKAOTALK.isEnabled());

        Users.install("com.google.android.wearable.app");
        // After the install, pausing and resuming gives the screen a fresh resume, after which the
        // same toggle makes KakaoTalk active.
        Host.current().pause().resume();
        toggle(screen, ImApp.KAKAOTALK);
        assertTrue(ImApp.KAKAOTALK.isActive());
    }

    /** Presses the switch of the app's row. */
    private static void toggle(Activity screen, ImApp imApp) {
        RecyclerView list = screen.findViewById(R.id.setting_bubble_support_app_list);
        // indexOf gives -1 for an app that is not in the list, and the holder lookup then yields
        // null.
        int position = ImAppHelper.getAvailableImApps().indexOf(imApp);
        // Scrolling and idling first lets the row be laid out; findViewHolderForAdapterPosition
        // returns null for rows that are not laid out.
        list.scrollToPosition(position);
        Host.idle(100);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        View sw = row.findViewById(R.id.app_list_item_app_switch);
        sw.setPressed(true);
        sw.performClick();
        Host.idle(100);
    }
}
