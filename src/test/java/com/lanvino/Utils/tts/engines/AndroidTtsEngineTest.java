package com.lanvino.Utils.tts.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.google.gson.JsonObject;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.bot.ChatSetUp;
import com.lanvino.R;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.autoplay.AutoPlayManager;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Collections;
import java.util.Locale;

/**
 * J60: on a device without Google's text-to-speech engine, a message that would be read by it is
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
        TextToSpeech iflytek = ShadowTextToSpeech.getLastTextToSpeechInstance();
        MainActivity main = ChatSetUp.signUp();
        JsonObject ann = ChatSetUp.friend("Ann");
        ChatSetUp.openChat(main, ann);
        AutoPlayManager.getInstance().setAutoPlay(true, true);

        send(ann, "first");
        Host.follow(1500);
        Locale.setDefault(Locale.TAIWAN);
        send(ann, "second");
        assertTrue(Host.waitFor(() -> !shadowOf(iflytek).getSpokenTextList().isEmpty(), 5000));
        assertEquals(Collections.singletonList(String.format(main.getString(R.string.bubbles_autoPlay_script), "Ann", "second")),
                shadowOf(iflytek).getSpokenTextList());
    }

    private static void send(JsonObject ann, String text) throws Exception {
        JsonObject message = new JsonObject();
        message.addProperty("uuid", text);
        message.addProperty("text", text);
        ChatSetUp.call("POST", "/msg/" + UserProfileStore.getUserRegion(), ann.get("token").getAsString(), message);
    }
}
