/*
 * Starts from the launcher intent, expects the introduction screen, and clicks its play button. A
 * media info provider on ShadowMediaPlayer records every data source the player opens. The test
 * checks that the first source is the backend's "/yt/stream/" address for the demo video, that the
 * player view is visible and playing, and that a non-empty caption file was written to app
 * storage.
 */
package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.lanvino.R;
import com.lanvino.Views.YoutubePlayerView.FensterVideoView;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Steps;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The introduction plays its demo video inline, the stream found through the YouTube
 * extractor, with its captions.
 */
@RunWith(AppRunner.class)
public class IntroductionActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void playsTheIntroVideoInline() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // The provider is registered before the launch, so the first source the player opens lands
        // at index 0; MediaInfo(60000, 0) reports a 60-second duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        Activity screen = Host.launch(Steps.launcher());
        assertEquals(IntroductionActivity.class, screen.getClass());

        screen = Steps.click(screen, R.id.activity_introduction_btn_play_video);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.youtube_player_view).getVisibility());
        assertEquals(DataSource.toDataSource(System.getProperty("lanvino.backend.url") + "/yt/stream/CoSjIopig3g"),
                played.get(0));
        assertTrue(((FensterVideoView) screen.findViewById(R.id.player_texture)).isPlaying());
        assertTrue(screen.getFileStreamPath("introduction_caption.srt").length() > 0);
    }
}
