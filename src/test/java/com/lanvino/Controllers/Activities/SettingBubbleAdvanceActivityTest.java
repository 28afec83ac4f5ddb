package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanvino.R;
import com.lanvino.Utils.PermissionHelper;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * J42: the advanced bubble settings store each choice and tell the bubbles by broadcast.
 */
@RunWith(AppRunner.class)
public class SettingBubbleAdvanceActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void choicesAreStoredAndBroadcast() throws Exception {
        Activity screen = Host.launch(new Intent(RuntimeEnvironment.getApplication(), SettingBubbleAdvanceActivity.class));
        press(screen, R.id.setting_bubble_advance_show_on_lock_screen_switch);
        press(screen, R.id.setting_bubble_advance_noti_shortcut_switch);
        choose(screen, R.id.setting_bubble_advance_count_limit, R.id.dialog_setting_bubble_count_limit_2,
                R.id.dialog_setting_bubble_count_limit_btn_apply);
        choose(screen, R.id.setting_bubble_advance_size, R.id.dialog_bubble_size_group_item_small, R.id.dialog_bubble_size_btn_apply);
        choose(screen, R.id.setting_bubble_advance_msg_list_size, R.id.msg_list_size_more, R.id.msg_list_size_btn_apply);
        choose(screen, R.id.setting_bubble_advance_default_position, R.id.dialog_bubble_default_position_group_item_upper_left,
                R.id.dialog_bubble_default_position_btn_apply);

        assertFalse(PermissionHelper.isLargeBubbleStyle());
        assertEquals(2007, PermissionHelper.getNotificationId());
        assertTrue(PermissionHelper.isAutoSendFlagSet());
        assertEquals(PermissionHelper.ReplyLimit.LIMIT_2, PermissionHelper.getReplyLimit());
        assertEquals(PermissionHelper.BubbleSize.SMALL, PermissionHelper.getBubbleSize());
        assertEquals(7, PermissionHelper.getBubbleOffset());
        assertEquals(PermissionHelper.BubblePosition.UPPER_LEFT, PermissionHelper.getBubblePosition());
        assertEquals("7", ((TextView) screen.findViewById(R.id.setting_bubble_advance_msg_list_size_content)).getText().toString());

        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        assertTrue(actions.toString(), actions.containsAll(List.of("action_notify_bubble_on_lock_screen_changed",
                "action_notify_floating_messenger_bubble_count_limit_changed",
                "action_notify_floating_messenger_bubble_size_changed",
                "action_notify_bubble_default_position_changed")));
    }

    private static void press(Activity screen, int id) {
        screen.findViewById(id).setPressed(true);
        screen.findViewById(id).performClick();
        Host.idle(100);
    }

    /** Opens a row's dialog, picks an item and applies it. */
    static void choose(Activity screen, int row, int item, int apply) {
        screen.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(item).getParent()).check(item);
        dialog.findViewById(apply).performClick();
        Host.idle(100);
    }
}
