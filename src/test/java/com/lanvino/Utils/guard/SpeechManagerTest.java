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
import com.lanvino.Controllers.bot.ChatSetUp;
import com.lanvino.Controllers.bot.FriendVoiceFragment;
import com.lanvino.R;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/**
 * J59: speech recognition, with the engine of the language: Vietnamese goes to Android's
 * recognizer, in its language, and the text it hears reaches the chat page; each such session
 * adds to the day's count. Holding the avatar, which that recognizer can't take, is refused.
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
        MainActivity main = ChatSetUp.signUp();
        JsonObject ann = ChatSetUp.friend("Ann");
        FriendVoiceFragment page = ChatSetUp.openChat(main, ann);
        View avatar = page.getView().findViewById(R.id.friend_avatar);

        ChatSetUp.say(main, page, "hẹn gặp lại", -1);
        SpeechRecognizer android = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals("vi-VN", shadowOf(android).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("hẹn gặp lại", ChatSetUp.messages(ann).get(0).getAsJsonObject().get("text").getAsString());
        assertTrue(AppPreferences.getInstance().getSubGolden1RecognizeRecord().endsWith(", 1"));

        ChatSetUp.touch(main, avatar, 800);
        assertEquals(main.getString(R.string.error_notSupportLongPress_toast), ShadowToast.getTextOfLatestToast());
        assertSame(android, ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        for (Locale language : new Locale[]{Locale.US, Locale.JAPAN}) {
            Locale.setDefault(language);
            ChatSetUp.touch(main, avatar, 50);
            assertTrue(SpeechManager.getInstance().isRecognizing());
            Host.follow(1000);
            assertFalse(SpeechManager.getInstance().isRecognizing() || SpeechManager.getInstance().isRecognizerBusy());
        }
        assertSame(android, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(1, ChatSetUp.messages(ann).size());
        assertTrue(AppPreferences.getInstance().getSubGolden1RecognizeRecord().endsWith(", 1"));
    }
}
