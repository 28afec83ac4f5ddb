/*
 * Sends the bubble service the same action that its notification's auto-play button sends, and
 * checks the confirm step around it. With auto-play off, the first send opens the confirm dialog;
 * ticking "don't ask again" and applying turns auto-play on. The second send turns it straight
 * off. The third turns it back on while the earlier dialog instance is still the activity in
 * front, which shows that no new dialog appeared.
 */
package com.lanvino.Controllers.Activities.Dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;

import com.lanvino.host.Users;
import com.lanvino.Controllers.Services.FloatingServices.BubbleService.BubbleService;
import com.lanvino.R;
import com.lanvino.Utils.autoplay.AutoPlayManager;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The bubble notification's auto-play button asks first; confirming turns auto-play on, and
 * with "don't ask again" the next turn-on asks no more.
 */
@RunWith(AppRunner.class)
public class SettingMsgAutoPlayActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void confirmTurnsAutoPlayOnAndDontAskAgainHolds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Users.grant(app);
        AutoPlayManager autoPlay = AutoPlayManager.getInstance();
        // The starting state must be off, because the first send is expected to ask before turning
        // auto-play on.
        assertFalse(autoPlay.isAutoPlayEnabled());

        Activity dialog = tapAutoPlay(app);
        assertEquals(SettingMsgAutoPlayActivity.class, dialog.getClass());
        ((CheckBox) dialog.findViewById(R.id.dialog_setting_msg_auto_play_do_not_show_again)).setChecked(true);
        dialog.findViewById(R.id.dialog_setting_msg_auto_play_btn_apply).performClick();
        assertTrue(dialog.isFinishing());
        assertTrue(autoPlay.isAutoPlayEnabled());

        // After "don't ask again", this send switches auto-play off with no prompt.
        tapAutoPlay(app);
        assertFalse(autoPlay.isAutoPlayEnabled());
        // The returned activity is compared to the old dialog object: equality means the turn-on
        // showed nothing new.
        assertEquals(dialog, tapAutoPlay(app));
        assertTrue(autoPlay.isAutoPlayEnabled());
    }

    /** What the auto-play button of the bubble notification sends. */
    private static Activity tapAutoPlay(Application app) throws Exception {
        // The returned activity is whatever Host.follow reports after the start, so callers
        // compare it rather than assume a dialog opened.
        app.startService(new Intent(app, BubbleService.class).setAction("action_bubble_change_auto_play_setting"));
        return Host.follow(500);
    }
}
