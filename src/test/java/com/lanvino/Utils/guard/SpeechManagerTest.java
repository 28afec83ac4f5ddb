package com.lanvino.Utils.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;

import com.google.gson.JsonObject;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.host.Steps;
import com.lanvino.Controllers.bot.FriendVoiceFragment;
import com.lanvino.R;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Users;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/**
 * J59: speech recognition, with the engine of the language: Vietnamese goes to Android's
 * recognizer, in its language (what it hears is sent and counted as FriendVoiceFragmentTest
 * shows). Holding the avatar, which that recognizer can't take, is refused.
 * English goes to iFlytek and Japanese to Microsoft, whose clouds can't be reached: their error
 * ends the session, with nothing sent or counted.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "vi")
public class SpeechManagerTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void eachLanguageIsHeardByItsEngine() throws Exception {
        MainActivity main = Users.signUp();
        JsonObject ann = Users.friend("Ann");
        FriendVoiceFragment page = Steps.openChat(main, ann);
        View avatar = page.getView().findViewById(R.id.friend_avatar);
        Steps.networkTimeKnown();

        Steps.speak(main, page, "hẹn gặp lại", -1);
        SpeechRecognizer android = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals("vi-VN", shadowOf(android).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        Steps.drag(avatar, 0.5f, 0.5f, 800, 0, 0);
        assertEquals(main.getString(R.string.error_notSupportLongPress_toast), ShadowToast.getTextOfLatestToast());
        assertSame(android, ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        for (Locale language : new Locale[]{Locale.US, Locale.JAPAN}) {
            Locale.setDefault(language);
            ShadowToast.reset();
            Steps.tap(avatar);
            Host.follow(1000);
            assertEquals(main.getString(R.string.message_voice_reconition_failed_toast), ShadowToast.getTextOfLatestToast());
            assertFalse(SpeechManager.getInstance().isRecognizing() || SpeechManager.getInstance().isRecognizerBusy());
        }
        assertSame(android, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(1, Users.messages(ann).size());
        assertTrue(AppPreferences.getInstance().getSubGolden1RecognizeRecord().endsWith(", 1"));
    }
}
