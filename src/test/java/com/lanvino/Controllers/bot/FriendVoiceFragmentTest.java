package com.lanvino.Controllers.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.Activities.SubGolden1Activity;
import com.lanvino.R;
import com.lanvino.Views.CircleView.CircleView;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Steps;
import com.lanvino.host.Users;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

/**
 * A voice message to a friend: the user taps the friend's avatar, speaks and picks an emotion;
 * the text and the emotion reach the friend (what 404, POST /msg), a recorded clip through S3. Each
 * recognition counts against the daily limit (1 here), as the app's own time sync (against the
 * stand-in's time server) has made network time known; once it is used up, the avatar shows the
 * limit dialog, which leads to the subscription.
 */
@RunWith(AppRunner.class)
public class FriendVoiceFragmentTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void voiceMessagesReachTheFriendUntilTheDailyLimit() throws Exception {
        MainActivity main = Users.signUp();
        JsonObject ann = Users.friend("Ann");
        FriendVoiceFragment page = Steps.openChat(main, ann);
        AppPreferences.getInstance().setLimitRecognizeCount(1);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
                Arrays.fill(audio, offset, offset + size, (byte) 7);
                return size;
            }
        });

        Steps.speak(main, page, "see you at eight", 0);
        JsonArray sent = Users.messages(ann);
        assertEquals(1, sent.size());
        assertEquals("see you at eight", sent.get(0).getAsJsonObject().get("text").getAsString());
        assertEquals("EMOTION_HAPPY", sent.get(0).getAsJsonObject().get("emotion").getAsString());

        // The clip iFlytek's engine recorded from the microphone as the user spoke reaches the
        // friend through S3, as a WAV file.
        try (InputStream in = new URL(sent.get(0).getAsJsonObject().get("audio").getAsString()).openStream()) {
            byte[] clip = in.readAllBytes();
            assertEquals("RIFF", new String(clip, 0, 4, StandardCharsets.US_ASCII));
            assertEquals(7, clip[clip.length - 1]);
        }

        Steps.speak(main, page, "on my way", -1);
        sent = Users.messages(ann);
        assertEquals(2, sent.size());
        assertEquals("on my way", sent.get(1).getAsJsonObject().get("text").getAsString());

        SpeechRecognizer last = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Steps.tap(page.getView().findViewById(R.id.friend_avatar));
        assertSame(last, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Dialog limit = ShadowDialog.getLatestDialog();
        limit.findViewById(R.id.dialog_sub_golden_1_recognize_unavailable_btn_apply).performClick();
        assertEquals(SubGolden1Activity.class, Host.follow(1500).getClass());
    }

    /** Redraws besides the spinner's own tick (a parent's, a second startProgress) keep one pace. */
    @Test
    public void progressRingSpinsAtOnePace() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        CircleView ring = new CircleView(screen, null);
        screen.setContentView(ring);
        ring.startProgress();
        Host.idle(100);
        float[] angle = new float[1];
        Canvas probe = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
                angle[0] = startAngle;
            }
        };
        for (int i = 0; i < 4; i++) {
            ring.draw(probe);
        }
        float start = angle[0];
        // within one 30 ms tick the arc moves one step of 5 degrees
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        ring.draw(probe);
        assertEquals(5f, angle[0] - start, 0f);
    }
}
