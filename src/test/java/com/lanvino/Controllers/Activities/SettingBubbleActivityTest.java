/*
 * With access granted, the bubble settings screen opens directly and bubble auto-start is on. The
 * input and send choices made through their dialogs are stored and shown on their rows. The
 * system-notification row lists installed chat apps, and picking one starts that app's
 * notification settings. Each sub-screen row opens its own screen. With notification access and
 * overlay both removed, launching the same screen first leads through the two permission screens
 * and ends back on it.
 */
package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleService;
import com.lanvino.R;
import com.lanvino.Utils.ImAppHelper.ImApp;
import com.lanvino.Utils.PermissionHelper;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;
import com.lanvino.host.Users;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/**
 * The bubble settings screen keeps the input and send choices, opens a chat app's system
 * notification settings and its own sub-screens;
 * without notification access or overlay it leads through those system screens and back.
 */
@RunWith(AppRunner.class)
public class SettingBubbleActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void keepsChoicesAndOpensItsScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Users.grant(app);
        // Installing Telegram gives the app picker below a row to tap.
        Users.install(ImApp.TELEGRAM.getPackageName());
        Activity screen = Host.launch(new Intent(app, SettingBubbleActivity.class));
        assertEquals(SettingBubbleActivity.class, screen.getClass());
        assertTrue(BubbleService.isBubbleAutoStart());

        // The shared helper gets the row to open, the dialog item to pick and that dialog's apply
        // button.
        SettingBubbleAdvanceActivityTest.choose(screen, R.id.setting_bubble_main_input_type,
                R.id.dialog_setting_bubble_main_input_type_group_item_text, R.id.dialog_setting_bubble_main_input_type_btn_apply);
        // Picking the text item stores the TEXT reply type, and the row shows the matching label.
        assertEquals(PermissionHelper.ReplyType.TEXT, PermissionHelper.getReplyType());
        assertEquals(app.getString(R.string.more_menu_tapBubble_type), text(screen, R.id.setting_bubble_main_input_type_content));
        SettingBubbleAdvanceActivityTest.choose(screen, R.id.setting_bubble_send_type,
                R.id.dialog_setting_bubble_send_type_auto_3_text, R.id.dialog_setting_bubble_send_type_btn_apply);
        // The auto-3 item maps to AUTO_SEND_3 and its own subtitle.
        assertEquals(PermissionHelper.AutoSendMode.AUTO_SEND_3, PermissionHelper.getAutoSendMode());
        assertEquals(app.getString(R.string.bubble_settings_autoSend_subtitle_on3), text(screen, R.id.setting_bubble_send_type_content));

        screen.findViewById(R.id.setting_system_notification_setting).performClick();
        // A short idle is enough to show the app picker dialog; no new screen is expected.
        Host.idle(100);
        RecyclerView apps = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_system_noti_settings_app_picker_list);
        // The first picker row is expected to be Telegram, as the package check below confirms.
        apps.getChildAt(0).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(ImApp.TELEGRAM.getPackageName(), settings.getStringExtra("app_package"));

        // Each open call taps a row on the same settings screen and returns the class in front
        // after 500 ms.
        assertEquals(SettingBubbleCannedMsgActivity.class, open(screen, R.id.setting_bubble_canned_msg));
        assertEquals(SettingBubbleSupportAppListActivity.class, open(screen, R.id.setting_bubble_support_app_list));
        assertEquals(FloatingMessengerHelpActivity.class, open(screen, R.id.setting_bubble_help));
        assertEquals(SettingBubbleAdvanceActivity.class, open(screen, R.id.setting_bubble_advance));
    }

    @Test
    public void missingAccessLeadsThroughThePermissionScreensAndBack() throws Exception {
        Users.signUp();
        Application app = RuntimeEnvironment.getApplication();
        // An empty enabled-listeners setting removes notification access; overlay permission is
        // turned off as well.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        ShadowSettings.setCanDrawOverlays(false);

        Activity screen = Host.launch(new Intent(app, SettingBubbleActivity.class));
        // Launching settings without access lands on the notification-access screen instead.
        assertEquals(PermissionNLActivity.class, screen.getClass());
        screen.findViewById(R.id.permission_notification_listener_btn_set).performClick();
        screen = Host.follow(1500);
        assertEquals(PermissionOverlayActivity.class, screen.getClass());
        screen.findViewById(R.id.permission_overlay_btn_set).performClick();
        // After the overlay step, the flow returns to the bubble settings screen.
        assertEquals(SettingBubbleActivity.class, Host.follow(1500).getClass());
    }

    /**
     * Reads a row's current label text.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Taps the row and returns the class of the screen in front after up to 500 ms.
     */
    private static Class<?> open(Activity screen, int row) throws Exception {
        screen.findViewById(row).performClick();
        return Host.follow(500).getClass();
    }
}
