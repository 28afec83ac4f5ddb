package com.lanvino.Controllers.Activities.Dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.lanvino.R;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * J48: the LINE explainer closes on apply and, with "don't show again", is not shown again.
 */
@RunWith(AppRunner.class)
public class BubbleContentInvisibleActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void dontShowAgainIsKept() throws Exception {
        assertTrue(AppPreferences.getInstance().isDialogBubbleContentInvisibleShowAgainLine());
        Activity dialog = Host.launch(new Intent(RuntimeEnvironment.getApplication(), BubbleContentInvisibleActivity.class));
        ((CheckBox) dialog.findViewById(R.id.activity_dialog_bubble_content_invisible_do_not_show_again)).setChecked(true);
        dialog.findViewById(R.id.activity_dialog_bubble_content_invisible_btn_apply).performClick();
        assertTrue(dialog.isFinishing());
        assertFalse(AppPreferences.getInstance().isDialogBubbleContentInvisibleShowAgainLine());
    }
}
