package com.lanvino.Utils.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/**
 * J59: speech recognition, with the engine of the language, each hearing through the device's
 * recognizer in that language: English goes to iFlytek, Japanese to Microsoft. The text heard
 * reaches the chat page and each session adds to the day's count; holding the avatar, which
 * Microsoft's engine can't take, is refused. An error of the device's recognizer ends the session
 * through the app's error path, with nothing sent or counted.
 */
@RunWith(AppRunner.class)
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

        ChatSetUp.say(main, page, "see you later", -1);
        assertEquals("en-US", language());
        Locale.setDefault(Locale.JAPAN);
        ChatSetUp.say(main, page, "またね", -1);
        assertEquals("ja-JP", language());
        assertEquals("see you later", ChatSetUp.messages(ann).get(0).getAsJsonObject().get("text").getAsString());
        assertEquals("またね", ChatSetUp.messages(ann).get(1).getAsJsonObject().get("text").getAsString());
        assertTrue(AppPreferences.getInstance().getSubGolden1RecognizeRecord().endsWith(", 2"));

        ChatSetUp.touch(main, avatar, 800);
        assertEquals(main.getString(R.string.error_notSupportLongPress_toast), ShadowToast.getTextOfLatestToast());

        Locale.setDefault(Locale.US);
        ChatSetUp.tap(main, avatar);
        assertTrue(SpeechManager.getInstance().isRecognizing());
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_AUDIO);
        Host.follow(1000);
        assertEquals(main.getString(R.string.error_miclost_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(SpeechManager.getInstance().isRecognizing() || SpeechManager.getInstance().isRecognizerBusy());
        assertEquals(2, ChatSetUp.messages(ann).size());
        assertTrue(AppPreferences.getInstance().getSubGolden1RecognizeRecord().endsWith(", 2"));
    }

    /** The language the device's recognizer was last started in. */
    private static String language() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent()
                .getStringExtra(RecognizerIntent.EXTRA_LANGUAGE);
    }
}
