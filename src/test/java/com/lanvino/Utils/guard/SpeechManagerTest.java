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
import com.lanvino.Controllers.bot.FriendVoiceFragment;
import com.lanvino.R;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.host.Host;
import com.lanvino.host.Steps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Users;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/**
 * Speech recognition, with the engine of the language, each hearing through the device's
 * recognizer in that language: English goes to iFlytek, Japanese to Microsoft (what they hear is
 * sent and counted as FriendVoiceFragmentTest shows). Holding the avatar, which Microsoft's engine
 * can't take, is refused. An error of the device's recognizer ends the session through the app's
 * error path, with nothing sent or counted.
 */
@RunWith(AppRunner.class)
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

        Steps.speak(main, page, "see you later", -1);
        assertEquals("en-US", language());
        Locale.setDefault(Locale.JAPAN);
        Steps.speak(main, page, "またね", -1);
        assertEquals("ja-JP", language());

        Steps.drag(avatar, 0.5f, 0.5f, 800, 0, 0);
        assertEquals(main.getString(R.string.error_notSupportLongPress_toast), ShadowToast.getTextOfLatestToast());

        Locale.setDefault(Locale.US);
        Steps.tap(avatar);
        assertTrue(SpeechManager.getInstance().isRecognizing());
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_AUDIO);
        Host.follow(1000);
        assertEquals(main.getString(R.string.error_miclost_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(SpeechManager.getInstance().isRecognizing() || SpeechManager.getInstance().isRecognizerBusy());
        assertEquals(2, Users.messages(ann).size());
        assertTrue(AppPreferences.getInstance().getSubGolden1RecognizeRecord().endsWith(", 2"));
    }

    /** The language the device's recognizer was last started in. */
    private static String language() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent()
                .getStringExtra(RecognizerIntent.EXTRA_LANGUAGE);
    }
}
