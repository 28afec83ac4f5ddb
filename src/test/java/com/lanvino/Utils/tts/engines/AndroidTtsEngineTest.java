/*
 * Signs up, opens Ann's chat with auto-play on and has Ann send two messages, switching the
 * default locale to Taiwan between them. The test then waits for the engine held from start-up to
 * speak and checks that the only text it spoke is the second message's auto-play script.
 */
package com.lanvino.Utils.tts.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.google.gson.JsonObject;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.host.Steps;
import com.lanvino.R;
import com.lanvino.Utils.autoplay.AutoPlayManager;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Users;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Collections;
import java.util.Locale;

/**
 * On a device without Google's text-to-speech engine, a message that would be read by it is
 * passed over and auto-play goes on with the next one (here in Taiwan's iFlytek voice).
 */
@RunWith(AppRunner.class)
public class AndroidTtsEngineTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void withoutGoogleTtsAutoPlayGoesOn() throws Exception {
        // Taken before the sign-up, so TextToSpeech instances made later do not replace this
        // reference.
        TextToSpeech iflytek = ShadowTextToSpeech.getLastTextToSpeechInstance();
        MainActivity main = Users.signUp();
        JsonObject ann = Users.friend("Ann");
        Steps.openChat(main, ann);
        AutoPlayManager.getInstance().setAutoPlay(true, true);

        Users.say(ann, "first");
        // Lets the first message arrive and be handled under the old locale before the switch.
        Host.follow(1500);
        Locale.setDefault(Locale.TAIWAN);
        Users.say(ann, "second");
        // Checks every 50 ms for up to 5 s.
        assertTrue(Host.waitFor(() -> !shadowOf(iflytek).getSpokenTextList().isEmpty(), 5000));
        assertEquals(Collections.singletonList(String.format(main.getString(R.string.bubbles_autoPlay_script), "Ann", "second")),
                shadowOf(iflytek).getSpokenTextList());
    }
}
