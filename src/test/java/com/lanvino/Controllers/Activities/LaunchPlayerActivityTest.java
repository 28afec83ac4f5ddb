/*
 * Launches LaunchPlayerActivity with plain-text share intents and checks which links start the
 * floating player. An example.com link leaves no current video, while a youtu.be link makes its
 * path the current video id. The share helper is public because RedirectToYoutubeActivityTest
 * reuses it to start playback.
 */
package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Users;
import org.robolectric.RuntimeEnvironment;

/**
 * A youtu.be link shared from another app plays in the floating player; other links start
 * nothing.
 */
@RunWith(AppRunner.class)
public class LaunchPlayerActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void sharedYoutuBeLinkPlaysInTheFloatingPlayer() throws Exception {
        Users.signUp();
        Host.launch(share("https://example.com/Nh3midnight"));
        assertNull(FloatingPlayer.getCurrentVideo());
        Host.launch(share("https://youtu.be/Nh3midnight"));
        assertEquals("Nh3midnight", FloatingPlayer.getCurrentVideo().getId());
    }

    /** What another app's share sheet hands to the app. */
    public static Intent share(String text) {
        // setClass aims the ACTION_SEND intent straight at LaunchPlayerActivity, with no chooser
        // in between.
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setClass(RuntimeEnvironment.getApplication(), LaunchPlayerActivity.class);
    }
}
