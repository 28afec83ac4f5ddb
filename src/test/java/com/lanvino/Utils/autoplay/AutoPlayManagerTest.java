/*
 * Runs under GoogleTtsDevice, so text-to-speech has an installed engine and a US voice, then turns
 * auto-play on for Ann's chat. Ann sends messages through Users.say in three rounds, and each
 * round changes one input. In the first, the shadow TextToSpeech speaks; in the second, media
 * players play once AppPreferences enables Polly; in the third, the default locale is Taiwan and
 * neither earlier output may grow. After every round, no play mark on the chat page may still be
 * animating.
 */
package com.lanvino.Utils.autoplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.host.Steps;
import com.lanvino.R;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Users;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * With auto-play turned on from the chat page, a friend's incoming messages are read out one
 * after the other, each once the one before has ended, by the voice of the device's language:
 * Android's text-to-speech for US English, Polly's audio when Remote Config turns Polly on, and
 * iFlytek's for Taiwan.
 */
@RunWith(AppRunner.class)
@Config(application = AutoPlayManagerTest.GoogleTtsDevice.class)
public class AutoPlayManagerTest {

    /** The app on a device with Google's text-to-speech engine and its US English voice. */
    public static class GoogleTtsDevice extends OneTalkApplication {
        /**
         * The package and the US voice are registered before super.onCreate, so they already exist
         * when the application's own start-up runs.
         */
        @Override
        public void onCreate() {
            PackageInfo tts = new PackageInfo();
            tts.packageName = "com.google.android.tts";
            tts.applicationInfo = new ApplicationInfo();
            tts.applicationInfo.packageName = tts.packageName;
            tts.applicationInfo.enabled = true;
            shadowOf(getPackageManager()).installPackage(tts);
            ShadowTextToSpeech.addLanguageAvailability(Locale.US);
            super.onCreate();
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void incomingMessagesAreReadOutOneAfterTheOther() throws Exception {
        // Taken right after Host.start and before sign-up; its spoken text list is read through
        // the whole test.
        TextToSpeech android = ShadowTextToSpeech.getLastTextToSpeechInstance();
        MainActivity main = Users.signUp();
        JsonObject ann = Users.friend("Ann");
        Steps.openChat(main, ann);
        Steps.clickIcon(main.getWindow().getDecorView(), R.string.ic_play_circle_outline_black);
        Host.idle(300);
        // Confirms the dialog that the play icon opened, which turns auto-play on.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_setting_msg_auto_play_btn_apply).performClick();

        send(ann, "first", "second");
        // After both texts are spoken, an extra second of idling lets any further utterance
        // appear, so the exact list check would catch a third.
        assertTrue(Host.waitFor(() -> shadowOf(android).getSpokenTextList().size() == 2, 5000));
        Host.idle(1000);
        // Each spoken text is the auto-play script formatted with "Ann" and the message, in the
        // order sent.
        assertEquals(Arrays.asList(script(main, "first"), script(main, "second")), shadowOf(android).getSpokenTextList());
        assertEquals(0, stillPlaying(main.getWindow().getDecorView()));

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source reports a 300 ms duration so players finish quickly, and the create
        // listener records each player's shadow in creation order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AppPreferences.getInstance().setTtsAwsPollyEnabled(true);
        send(ann, "third", "fourth");
        // Waiting for the second player to reach END, then idling, puts both players' state beyond
        // playback before their sources are read.
        assertTrue(Host.waitFor(() -> players.size() == 2 && players.get(1).getState() == ShadowMediaPlayer.State.END, 5000));
        Host.idle(1000);
        for (int i = 0; i < 2; i++) {
            // The data source's private dataSource field is read by reflection and URL-decoded, so
            // the Text and VoiceId parameters can be matched as plain text.
            String url = URLDecoder.decode(ReflectionHelpers.getField(players.get(i).getDataSource(), "dataSource"), "UTF-8");
            assertTrue(url, url.contains("Text=" + script(main, i == 0 ? "third" : "fourth")) && url.contains("VoiceId=Salli"));
        }
        assertEquals(0, stillPlaying(main.getWindow().getDecorView()));

        Locale.setDefault(Locale.TAIWAN);
        send(ann, "fifth");
        // The Taiwan round is detected through ShadowTextToSpeech's last parameters carrying a
        // volume of 0.5f, not through the first instance's list.
        assertTrue(Host.waitFor(() -> ShadowTextToSpeech.getLastParams() != null
                && ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME) == 0.5f, 5000));
        Host.idle(1000);
        // Both counts stay at 2: the fifth message went neither to the first TextToSpeech nor to a
        // new media player.
        assertEquals(2, shadowOf(android).getSpokenTextList().size());
        assertEquals(2, players.size());
        assertEquals(0, stillPlaying(main.getWindow().getDecorView()));
    }

    /** The messages on the chat page whose play mark still pulses. */
    private static int stillPlaying(View view) {
        // A view counts as 1 when it is a chat_text_play mark with an animation attached;
        // ViewGroups add their children's counts recursively, so two pulsing marks anywhere give
        // 2.
        int playing = view.getId() == R.id.chat_text_play && view.getAnimation() != null ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            playing += stillPlaying(((ViewGroup) view).getChildAt(i));
        }
        return playing;
    }

    /** Ann sends the texts to the app's user, as her own app would. */
    private static void send(JsonObject ann, String... texts) throws Exception {
        // Texts are sent in the order given, one Users.say each.
        for (String text : texts) {
            Users.say(ann, text);
        }
    }

    private static String script(MainActivity main, String text) {
        // Formats the resource text with "Ann" first and the message second, the order the app's
        // spoken text is expected to follow.
        return String.format(main.getString(R.string.bubbles_autoPlay_script), "Ann", text);
    }
}
