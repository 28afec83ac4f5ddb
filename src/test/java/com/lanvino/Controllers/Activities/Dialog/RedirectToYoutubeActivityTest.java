/*
 * Starts a youtu.be video through the share intent built in LaunchPlayerActivityTest, taps the
 * video surface near its lower-left corner, and then taps the YouTube icon in the player window.
 * The confirm dialog that follows is applied. The last intent sent outside the app must be an
 * ACTION_VIEW whose data carries the video id.
 */
package com.lanvino.Controllers.Activities.Dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lanvino.Controllers.Activities.LaunchPlayerActivityTest;
import com.lanvino.host.Steps;
import com.lanvino.R;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Users;

/**
 * The floating player's YouTube button asks, and on "open" the video opens in YouTube.
 */
@RunWith(AppRunner.class)
public class RedirectToYoutubeActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void playerOpensTheVideoInYoutube() throws Exception {
        Users.signUp();
        Host.launch(LaunchPlayerActivityTest.share("https://youtu.be/Nh3midnight"));
        Steps.tap(Steps.window(R.id.play_video_texture), 0.05f, 0.95f);
        Steps.tap(Steps.window(R.id.controller_center_btn_youtube_icon));
        Host.follow(1500);
        // The dialog is reached through the current activity rather than a typed reference, so
        // only its apply button's id is relied on.
        Host.current().get().findViewById(R.id.activity_dialog_redirect_to_youtube_btn_apply).performClick();
        Host.follow(1500);
        Intent view = Host.lastOutside();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Only the id is checked, so the exact URL form handed to the outside app is free.
        assertTrue(view.getDataString().contains("Nh3midnight"));
    }
}
