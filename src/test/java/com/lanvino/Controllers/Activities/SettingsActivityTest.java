/*
 * Walks the general settings screen in sequence: language dialog, font-size dialog, sound-effect
 * switch, then four navigation rows. Each dialog change is checked in the owning singleton and in
 * the row's content text. assertOpens checks that a row is visible and that clicking it leads to
 * the expected activity class.
 */
package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.lanvino.R;
import com.lanvino.Utils.FontSizeManager;
import com.lanvino.Utils.guard.SpeechManager;
import com.lanvino.Utils.speech.model.Language;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.Utils.remoteconfig.RemoteConfigManager;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Steps;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The general settings change the recognition language, the message font size and the
 * speaking sound effect, and their rows open the volume-key, wave-gesture, subscription and About
 * screens.
 */
@RunWith(AppRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void changesSettingsAndOpensTheirScreens() throws Exception {
        // The app's start fetches Remote Config, which names the recognition engine per language.
        RemoteConfigManager.getInstance().fetchRemoteConfig(null);
        // Polls for up to 3000 ms until the Japanese recognizer entry is saved, so that the screen
        // is launched only after the Remote Config fetch has landed.
        Host.waitFor(() -> AppPreferences.getInstance().getRecognizerLanguageJp() != null, 3000);
        Activity screen = Host.launch(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));

        screen.findViewById(R.id.settings_recognize_language).performClick();
        choose(R.id.dialog_recognize_language_group, R.id.dialog_recognize_language_group_item_jp,
                R.id.dialog_recognize_language_btn_apply);
        // The pick must reach SpeechManager and the row's summary text.
        assertEquals(Language.JAPANESE, SpeechManager.getInstance().getLanguage());
        assertText(screen, R.id.settings_recognize_language_content, R.string.voiceRecog_dialog_jp);

        screen.findViewById(R.id.settings_msg_font_size).performClick();
        choose(R.id.dialog_message_font_size_group, R.id.dialog_message_font_size_group_item_large,
                R.id.dialog_message_font_size_btn_apply);
        assertEquals(FontSizeManager.ScaleLevel.SIZE_LARGE, FontSizeManager.getInstance().getScale());
        assertText(screen, R.id.settings_msg_font_size_content, R.string.more_menu_font_size_large);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.settings_speak_sound_effect).getVisibility());
        Switch soundEffect = screen.findViewById(R.id.settings_speak_sound_effect_switch);
        // Reading the value first makes the check an inversion, independent of the default.
        boolean before = AppPreferences.getInstance().isSpeakSoundEffect();
        soundEffect.setPressed(true);
        soundEffect.performClick();
        assertEquals(!before, AppPreferences.getInstance().isSpeakSoundEffect());

        assertOpens(screen, R.id.settings_volume_key, SettingVolumeKeyActivity.class);
        assertOpens(screen, R.id.settings_gesture_send, SettingWaveGestureActivity.class);
        assertOpens(screen, R.id.settings_subscription, SubGolden1Activity.class);
        assertOpens(screen, R.id.settings_about, AboutActivity.class);
    }

    private static void choose(int group, int item, int apply) {
        // Idling first lets the dialog opened by the row click be shown before getLatestDialog
        // reads it.
        Host.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(group)).check(item);
        dialog.findViewById(apply).performClick();
        Host.idle(100);
    }

    private static void assertText(Activity screen, int id, int text) {
        assertEquals(screen.getString(text), ((TextView) screen.findViewById(id)).getText().toString());
    }

    private static void assertOpens(Activity screen, int row, Class<?> next) {
        assertEquals(View.VISIBLE, screen.findViewById(row).getVisibility());
        screen.findViewById(row).performClick();
        // Each row click must lead to the given activity class.
        assertEquals(next.getName(), Steps.nextScreen().getComponent().getClassName());
    }
}
