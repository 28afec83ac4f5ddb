/*
 * Walks one session through the floating video player: sign-up, a DJ request, then presses on the
 * player's controls, each followed by Host.follow or Host.idle before its effect is checked.
 * Favouriting is confirmed both in the local database and by a GET of the backend's favourites.
 * The lyrics tab is checked for its gate view before and after two friends are added. Sharing is
 * checked through the dialog shown in MainActivity. Last, a screen-off broadcast is sent and the
 * started-service intents carrying the pause action are counted.
 */
package com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.host.Steps;
import com.lanvino.R;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Users;
import com.lanvino.Utils.UserProfileStore;
import org.robolectric.RuntimeEnvironment;

/**
 * The floating player the DJ opens: favourite (SQLite and the backend's list), next song,
 * share to a chat; the lyrics stay behind their gate until the user has two friends; the
 * screen going off pauses it.
 */
@RunWith(AppRunner.class)
public class FloatingPlayerTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void playerFavouritesSkipsSharesAndGatesLyricsUntilTwoFriends() throws Exception {
        MainActivity main = Users.signUp();
        Steps.askDj(main, "city lights");
        // The DJ's first result for the query is this video; the next button later moves to the
        // second.
        assertEquals("Nh1cityLite", FloatingPlayer.getCurrentVideo().getId());
        Steps.tap(Steps.window(R.id.play_video_texture), 0.05f, 0.95f);

        Steps.pressPlayer(R.id.controller_top_btn_favorite);
        Host.follow(1500);
        assertTrue(DatabaseHelper.getInstance().getFavoriteList("default_video_list").containsId("Nh1cityLite"));
        assertTrue(Users.call("GET", "fav/default_video_list", UserProfileStore.getToken(), null).toString().contains("Nh1cityLite"));

        Steps.window(R.id.youtube_bar_search_result_list_btn_more).performClick();
        Host.idle(500);
        Steps.window(R.id.youtube_bar_tab_lyrics).performClick();
        Host.idle(500);
        // With fewer than two friends, the lyrics tab shows its need-friends layout.
        assertNotNull(Steps.window(R.id.youtube_lyrics_need_friends_layout));

        Users.friend("Bea");
        Users.friend("Cid");
        Steps.pressPlayer(R.id.controller_center_1_btn_next);
        Host.follow(1500);
        assertEquals("Nh2cityLyrc", FloatingPlayer.getCurrentVideo().getId());
        // Once two friends exist and the track has changed, the gate view is gone from every
        // window.
        assertNull(Steps.window(R.id.youtube_lyrics_need_friends_layout));

        Steps.pressPlayer(R.id.controller_top_btn_share);
        Host.follow(1500);
        // Sharing brings MainActivity forward, and its dialog is identified by the share title
        // string inside its decor view.
        assertTrue(Host.current().get() instanceof MainActivity);
        assertNotNull(Steps.find(Steps.dialog().getWindow().getDecorView(),
                main.getString(R.string.in_app_share_dialog_title)));

        // The screen goes off: OneTalkServer, started once, pauses the playing player once.
        assertTrue(FloatingPlayer.isPlaying());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.idle(200);
        // Counting, rather than checking presence, proves that one screen-off broadcast starts the
        // pause exactly once.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(intent -> "action_floating_player_pause".equals(intent.getAction())).count());
    }
}
