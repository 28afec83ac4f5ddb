/*
 * Builds a favourites list through the floating player, then tests FavoriteActivity against both
 * the local database and the backend's "fav/default_video_list" endpoint. The user asks the DJ for
 * a song, favourites it, skips to the next song and favourites that too, then opens the favourites
 * screen from the DJ page's icon. Each order check first runs leaveAndComeBack, because the new
 * order is expected at the backend only once the screen has stopped. A swipe deletion is checked
 * in both stores, and shuffle play must make the one song left the current video.
 */
package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.host.Steps;
import com.lanvino.R;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.Host;

import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Users;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The DJ page's favourites button opens the songs favourited in the player; a drag
 * reorders them and the order reaches the backend when the screen stops, a swipe removes one
 * (SQLite and backend), shuffle play plays what is left.
 */
@RunWith(AppRunner.class)
public class FavoriteActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void favouritesReorderDeleteAndShufflePlay() throws Exception {
        MainActivity main = Users.signUp();
        Steps.askDj(main, "city lights");
        Steps.tap(Steps.window(R.id.play_video_texture), 0.05f, 0.95f);
        // Favourite, next, favourite: two different songs become favourites, and following after
        // each press lets its result settle before the next button is pressed.
        for (int button : new int[] {R.id.controller_top_btn_favorite, R.id.controller_center_1_btn_next,
                R.id.controller_top_btn_favorite}) {
            Steps.pressPlayer(button);
            Host.follow(1000);
        }

        Steps.clickIcon(main.getWindow().getDecorView(), R.string.ic_playlist_add_check_black);
        FavoriteActivity favorites = (FavoriteActivity) Host.follow(1500);
        RecyclerView list = favorites.findViewById(R.id.favorite_list);
        assertEquals(2, list.getChildCount());
        leaveAndComeBack();
        // The list is newest first, so the song favourited second heads it before any drag.
        assertEquals(Arrays.asList("Nh2cityLyrc", "Nh1cityLite"), backendFavourites());

        View first = list.getChildAt(0);
        // The first row is dragged from its centre by one and a half row heights, far enough to
        // pass the second row; afterwards the two ids swap.
        Steps.drag(first, 0.5f, 0.5f, 800, 0, first.getHeight() * 1.5f);
        leaveAndComeBack();
        assertEquals(Arrays.asList("Nh1cityLite", "Nh2cityLyrc"), backendFavourites());

        View second = list.getChildAt(1);
        // A sideways drag over 90% of the row's width, with no vertical move, is the swipe that
        // removes the second row.
        Steps.drag(second, 0.5f, 0.5f, 0, second.getWidth() * 0.9f, 0);
        Host.follow(1500);
        // The delete is checked after a plain wait, without stopping the screen.
        assertEquals(Arrays.asList("Nh1cityLite"), backendFavourites());
        assertFalse(DatabaseHelper.getInstance().getFavoriteList("default_video_list").containsId("Nh2cityLyrc"));

        // The shuffle button is found by its visible text, not by an id.
        Steps.find(favorites.getWindow().getDecorView(), favorites.getString(R.string.shuffle_play)).performClick();
        Host.follow(1500);
        assertEquals("Nh1cityLite", FloatingPlayer.getCurrentVideo().getId());
    }

    /** The user leaves the screen (it stops) and comes back to it. */
    private static void leaveAndComeBack() throws Exception {
        // Pausing and stopping the current activity is the step the order sync waits for;
        // restarting and resuming brings the same list back for the next gesture.
        Host.current().pause().stop();
        Host.follow(1500);
        Host.current().restart().resume();
        Host.idle(500);
    }

    private static List<String> backendFavourites() throws Exception {
        // Ids are collected in the order the backend returns them under "data", so list equality
        // also checks the order.
        List<String> ids = new ArrayList<>();
        for (JsonElement video : Users.call("GET", "fav/default_video_list", UserProfileStore.getToken(), null)
                .getAsJsonObject().getAsJsonArray("data")) {
            ids.add(video.getAsJsonObject().get("video_id").getAsString());
        }
        return ids;
    }
}
