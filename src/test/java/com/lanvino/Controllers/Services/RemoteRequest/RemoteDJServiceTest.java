/*
 * Runs the whole Remote DJ flow from the DJ page. The remote icon opens an introduction dialog,
 * then a chooser listing the user's friends, and applying a choice starts RemoteDJService in the
 * foreground. The friend's side is played through the backend: each ask sends a text as the
 * friend, waits, and returns the newest message in their conversation. That message must equal the
 * localized answer string. Player state is checked between steps through FloatingPlayer's static
 * getters, and pressing the icon again and confirming the alert stops the service.
 */
package com.lanvino.Controllers.Services.RemoteRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.host.Steps;
import com.lanvino.R;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Users;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Remote DJ turned on from the DJ page for a chosen friend runs in the foreground and
 * tells the friend; the friend's texts then request songs and steer the player (next, pause,
 * resume), each answered in the chat; turned off, it tells the friend and stops.
 */
@RunWith(AppRunner.class)
public class RemoteDJServiceTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void remoteDjTakesTheFriendsRequestsUntilTurnedOff() throws Exception {
        MainActivity main = Users.signUp();
        // One friend exists, so the chooser list must hold exactly one entry.
        JsonObject bea = Users.friend("Bea");
        Steps.clickIcon(main.getWindow().getDecorView(), R.string.ic_settings_remote_black);
        Host.follow(1500);
        Steps.dialog().findViewById(R.id.dialog_bot_remote_dj_introduction_apply).performClick();
        Host.follow(1500);
        Dialog candidates = Steps.dialog();
        RecyclerView list = candidates.findViewById(R.id.dialog_remote_candidate_chooser_list);
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();
        candidates.findViewById(R.id.dialog_remote_candidate_chooser_btn_apply).performClick();
        Host.follow(1500);
        assertTrue(RemoteDJService.isRunning());
        // The running service's foreground notification uses id 100.
        assertEquals(100, shadowOf(Host.service(RemoteDJService.class)).getLastForegroundNotificationId());
        assertEquals(answer(R.string.remoteDj_response_start), last(Users.conversation(bea)));

        // A pause before any song plays is answered with the not-playing error instead of pausing.
        assertEquals(answer(R.string.remoteDj_response_error_notPlaying), ask(bea, "pause"));
        // The answer names the title of the first result, and the player loads that video.
        assertEquals(answer(R.string.remoteDj_response_launchFirstSong, "City Lights (Official Music Video)"),
                ask(bea, "city lights"));
        assertEquals("Nh1cityLite", FloatingPlayer.getCurrentVideo().getId());
        assertEquals(answer(R.string.remoteDj_response_next, "City Lights - Lyrics"), ask(bea, "next"));
        assertEquals("Nh2cityLyrc", FloatingPlayer.getCurrentVideo().getId());
        assertEquals(answer(R.string.remoteDj_response_pause), ask(bea, "pause"));
        assertFalse(FloatingPlayer.isPlaying());
        assertEquals(answer(R.string.remoteDj_response_resume), ask(bea, "resume"));
        assertTrue(FloatingPlayer.isPlaying());

        // With the service running, the same icon opens a confirmation alert rather than the
        // introduction.
        Steps.clickIcon(main.getWindow().getDecorView(), R.string.ic_settings_remote_black);
        Steps.dialog().findViewById(R.id.dialog_alert_btn_apply).performClick();
        Host.follow(1500);
        assertFalse(RemoteDJService.isRunning());
        assertEquals(answer(R.string.remoteDj_response_close), last(Users.conversation(bea)));
    }

    /** The friend's text, and the answer the friend then reads last. */
    private static String ask(JsonObject friend, String text) throws Exception {
        Users.say(friend, text);
        // Waits for the text to be handled and the answer sent back before the conversation is
        // read.
        Host.follow(3000);
        return last(Users.conversation(friend));
    }

    /** A Remote DJ answer as the friend reads it (marked with a zero-width space). */
    private static String answer(int text, Object... args) {
        // Answers start with U+200B, a zero-width space, so each expected string looks like the
        // resource text but is one char longer; args fill the resource's format placeholders.
        return "\u200b" + RuntimeEnvironment.getApplication().getString(text, args);
    }

    private static String last(List<String> texts) {
        // Throws on an empty conversation, so callers use it only after the service has answered.
        return texts.get(texts.size() - 1);
    }
}
