/*
 * Opens the volume-key settings screen, flips its switch once, then checks the stored preference
 * and a freshly launched copy of the screen.
 */
package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Switch;

import com.lanvino.R;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The user turns the volume-key voice trigger on (pref key_setting_volume_key); the screen
 * shows it on when opened again.
 */
@RunWith(AppRunner.class)
public class SettingVolumeKeyActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void switchTurnsTheVolumeKeyTriggerOn() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingVolumeKeyActivity.class);
        Activity screen = Host.launch(intent);
        Switch trigger = screen.findViewById(R.id.setting_volume_key_switch);
        // The switch must start off, or the single click below would turn the trigger off.
        assertFalse(trigger.isChecked());

        trigger.setPressed(true);
        trigger.performClick();

        assertTrue(AppPreferences.getInstance().isVolumeKey());
        // A second launch builds new views, so its checked state can only come from what was
        // stored.
        assertTrue(((Switch) Host.launch(intent).findViewById(R.id.setting_volume_key_switch)).isChecked());
    }
}
