/*
 * Drives the advanced bubble settings screen through real clicks and dialog picks, then checks
 * both the stored preferences and the bubble windows already on screen. A Telegram message is
 * posted first so that Bob's bubble exists, and its width is recorded before any setting changes.
 * Each helper (bubbleOf, press, choose) ends by letting the host run queued work, so later steps
 * and assertions see what earlier ones did. The default corner is applied last, and Carol's bubble
 * is opened only after it, so that it is placed under the new rule.
 */
package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleService;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble.SpeechBubbleWindow;
import com.lanvino.R;
import com.lanvino.Utils.ImAppHelper.ImApp;
import com.lanvino.Utils.PermissionHelper;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;
import com.lanvino.host.Users;
import com.lanvino.notification.parser.TelegramNotificationItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The advanced bubble settings store each choice, and the bubbles on screen follow it
 * (window type, size; new bubbles at the chosen corner).
 */
@RunWith(AppRunner.class)
public class SettingBubbleAdvanceActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void choicesAreStoredAndTheBubblesFollow() throws Exception {
        // The grant and the Telegram install come before bubbleOf, so that the message posted
        // there can produce a bubble for Bob.
        Users.grant(RuntimeEnvironment.getApplication());
        Users.install(ImApp.TELEGRAM.getPackageName());
        SpeechBubbleWindow bubble = bubbleOf("Bob");
        // This width must be read before the size dialog runs, because the later size check
        // compares against it.
        float size = bubble.getBounds().width();
        Activity screen = Host.launch(new Intent(RuntimeEnvironment.getApplication(), SettingBubbleAdvanceActivity.class));
        // After this press the assertions expect lock-screen showing off and overlay window type
        // 2007, so one switch changes both values.
        press(screen, R.id.setting_bubble_advance_show_on_lock_screen_switch);
        press(screen, R.id.setting_bubble_advance_noti_shortcut_switch);
        // choose finds the radio group through the item's parent, so only the row, item and apply
        // ids are needed.
        choose(screen, R.id.setting_bubble_advance_count_limit, R.id.dialog_setting_bubble_count_limit_2,
                R.id.dialog_setting_bubble_count_limit_btn_apply);
        choose(screen, R.id.setting_bubble_advance_size, R.id.dialog_bubble_size_group_item_small, R.id.dialog_bubble_size_btn_apply);
        // Picking the "more" item is expected to store 7 and to show "7" in the row's content
        // text.
        choose(screen, R.id.setting_bubble_advance_msg_list_size, R.id.msg_list_size_more, R.id.msg_list_size_btn_apply);
        choose(screen, R.id.setting_bubble_advance_default_position, R.id.dialog_bubble_default_position_group_item_upper_left,
                R.id.dialog_bubble_default_position_btn_apply);

        assertFalse(PermissionHelper.isBubbleOnLockScreen());
        // The same 2007 is checked again on Bob's live layout params, so the change must reach
        // windows that were added earlier.
        assertEquals(2007, PermissionHelper.getOverlayWindowType());
        assertTrue(PermissionHelper.isNotiShortcut());
        assertEquals(PermissionHelper.ReplyLimit.LIMIT_2, PermissionHelper.getReplyLimit());
        assertEquals(PermissionHelper.BubbleSize.SMALL, PermissionHelper.getBubbleSize());
        assertEquals(7, PermissionHelper.getMsgListSize());
        assertEquals(PermissionHelper.BubblePosition.UPPER_LEFT, PermissionHelper.getBubblePosition());
        assertEquals("7", ((TextView) screen.findViewById(R.id.setting_bubble_advance_msg_list_size_content)).getText().toString());

        assertEquals(2007, bubble.getLayoutParams().type);
        // Choosing small must shrink the existing bubble below the width recorded before the
        // change.
        assertTrue(bubble.getBounds().width() < size);
        SpeechBubbleWindow second = bubbleOf("Carol");
        // Carol's bubble, made after upper-left was chosen, starts with a negative left edge,
        // while Bob's keeps a positive one, so the corner rule applies only to new bubbles.
        assertTrue(second.getBounds().left < 0 && bubble.getBounds().left > 0);
    }

    /** A Telegram message from the contact; returns the contact's bubble. */
    private static SpeechBubbleWindow bubbleOf(String contact) throws Exception {
        BubbleService.notifyNewCrossAppMessage(new TelegramNotificationItem(
                Users.chat(ImApp.TELEGRAM.getPackageName(), null, contact, "hi")));
        // Waits 300 ms so the service can add the bubble's window before the window manager is
        // scanned.
        Host.follow(300);
        ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            // Bubbles are found through the view's tag and matched by id, which for these Telegram
            // chats equals the contact name.
            if (v.getTag() instanceof SpeechBubbleWindow && contact.equals(((SpeechBubbleWindow) v.getTag()).getId())) {
                return (SpeechBubbleWindow) v.getTag();
            }
        }
        // Null when no bubble for the contact was added within the wait, so a caller's getBounds
        // then fails.
        return null;
    }

    private static void press(Activity screen, int id) {
        // The view is marked pressed before the click, as a touch would leave it; the switch tests
        // here all do this.
        screen.findViewById(id).setPressed(true);
        screen.findViewById(id).performClick();
        Host.idle(100);
    }

    /** Opens a row's dialog, picks an item and applies it. */
    static void choose(Activity screen, int row, int item, int apply) {
        screen.findViewById(row).performClick();
        // The latest dialog is the one the row click just opened, so row, pick and apply must stay
        // in this order.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(item).getParent()).check(item);
        dialog.findViewById(apply).performClick();
        Host.idle(100);
    }
}
