/*
 * Launches the wave-gesture screen, flips its switch and checks the ProximitySensor singleton. It
 * then clicks the demo link and inspects the service intent the application recorded: the floating
 * player component, the video_play_type extra and the first video id in the "list" parcelable
 * extra.
 */
package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Switch;

import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.R;
import com.lanvino.Utils.Youtube.YouTubeHelper;
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.Utils.proximity.ProximitySensor;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * The user turns the wave-gesture voice trigger (the proximity sensor) on, and the demo link
 * starts the floating player with the demo video.
 */
@RunWith(AppRunner.class)
public class SettingWaveGestureActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void switchTurnsTheGestureOnAndTheLinkPlaysTheDemo() throws Exception {
        ShadowSettings.setCanDrawOverlays(true); // granted at the app's start
        Activity screen = Host.launch(new Intent(RuntimeEnvironment.getApplication(), SettingWaveGestureActivity.class));
        Switch gesture = screen.findViewById(R.id.setting_wave_gesture_switch_send);
        assertFalse(gesture.isChecked());

        gesture.setPressed(true);
        gesture.performClick();
        // The click must enable the sensor itself at once, not only store a setting.
        assertTrue(ProximitySensor.getInstance().isSensorEnabled());

        screen.findViewById(R.id.setting_wave_gesture_video_link).performClick();
        // This takes the oldest unconsumed service start, so it assumes the switch above started
        // none.
        Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FloatingPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals(YouTubeHelper.VideoType.TYPE_DEMO, player.getSerializableExtra("video_play_type"));
        // Only the first entry of the video list is checked.
        assertEquals("2AiX9DD6RDM", player.<YouTubeVideo>getParcelableArrayListExtra("list").get(0).getVideoId());
    }
}
