package com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.bot.SignedUp;
import com.lanvino.R;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J55: the floating player the DJ opens: favourite (SQLite and the backend's list), next song,
 * share to a chat (J10); the lyrics stay behind their gate until the user has two friends; the
 * screen going off pauses it.
 */
@RunWith(AppRunner.class)
public class FloatingPlayerTest {

    @Test
    public void playerFavouritesSkipsSharesAndGatesLyricsUntilTwoFriends() throws Exception {
        MainActivity main = SignedUp.mainScreen();
        SignedUp.askDj(main, "city lights");
        assertEquals("Nh1cityLite", FloatingPlayer.getCurrentVideo().getId());
        SignedUp.tap(SignedUp.window(R.id.play_video_texture), 0.05f, 0.95f);

        SignedUp.pressPlayer(R.id.controller_top_btn_favorite);
        Host.follow(1500);
        assertTrue(DatabaseHelper.getInstance().getFavoriteList("default_video_list").containsId("Nh1cityLite"));
        assertTrue(SignedUp.backend("fav/default_video_list").contains("Nh1cityLite"));

        SignedUp.window(R.id.youtube_bar_search_result_list_btn_more).performClick();
        Host.idle(500);
        SignedUp.window(R.id.youtube_bar_tab_lyrics).performClick();
        Host.idle(500);
        assertNotNull(SignedUp.window(R.id.youtube_lyrics_need_friends_layout));

        SignedUp.friend("Bea");
        SignedUp.friend("Cid");
        SignedUp.pressPlayer(R.id.controller_center_1_btn_next);
        Host.follow(1500);
        assertEquals("Nh2cityLyrc", FloatingPlayer.getCurrentVideo().getId());
        assertNull(SignedUp.window(R.id.youtube_lyrics_need_friends_layout));

        SignedUp.pressPlayer(R.id.controller_top_btn_share);
        Host.follow(1500);
        assertTrue(Host.current().get() instanceof MainActivity);
        assertNotNull(SignedUp.find(SignedUp.dialog().getWindow().getDecorView(),
                main.getString(R.string.in_app_share_dialog_title)));

        // The screen goes off: OneTalkServer, started once, pauses the playing player once.
        assertTrue(FloatingPlayer.isPlaying());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.idle(200);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(intent -> "action_floating_player_pause".equals(intent.getAction())).count());
    }
}
