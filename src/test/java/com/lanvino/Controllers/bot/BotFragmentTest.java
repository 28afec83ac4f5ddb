package com.lanvino.Controllers.bot;

import static org.junit.Assert.assertEquals;


import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.Services.FloatingServices.FloatingPlayer.FloatingPlayer;
import com.lanvino.R;
import com.lanvino.Utils.Bots.BotType;
import com.lanvino.Utils.datetime.DateFormatter;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.Host;
import com.lanvino.model.Message2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Steps;
import com.lanvino.host.Users;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The DJ bot finds a song asked for by text (api.ai stand-in, YouTube search on the stand-in
 * backend), answers with a playlist message and plays it in the floating player; a song the
 * search does not find is told by a toast. A published bot the user has no room for is named
 * in a tip once the bot list's update dialog is confirmed; the next tip tells the last sync.
 */
@RunWith(AppRunner.class)
public class BotFragmentTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void djAnswersTheAskedSongWithAPlaylistAndPlaysIt() throws Exception {
        MainActivity main = Users.signUp();
        Steps.askDj(main, "city lights");

        List<Message2> messages = DatabaseHelper.getInstance().getMessagesForRoom(BotType.BOT_DJ.getTag());
        Message2 asked = messages.get(messages.size() - 2);
        Message2 answer = messages.get(messages.size() - 1);
        assertEquals("city lights", asked.getText());
        assertEquals(BotType.BOT_DJ.getCode(), answer.getSender());
        assertEquals("Nh1cityLite", answer.getYoutubeVideos().get(0).getId());
        assertEquals("Nh1cityLite", FloatingPlayer.getCurrentVideo().getId());

        Steps.askDj(main, "xylophone");
        messages = DatabaseHelper.getInstance().getMessagesForRoom(BotType.BOT_DJ.getTag());
        assertEquals("xylophone", messages.get(messages.size() - 1).getText());
        assertEquals(main.getString(R.string.youtube_no_result), ShadowToast.getTextOfLatestToast());
        assertEquals("Nh1cityLite", FloatingPlayer.getCurrentVideo().getId());
    }

    @Test
    public void namesTheNewBotThenTellsTheLastSync() throws Exception {
        MainActivity main = Users.signUp();
        // Wombat is in the published bot list, but the user has no room for it (not a friend).
        DatabaseHelper.getInstance().setFriendFlag(BotType.BOT_WOMBAT.getCode(), 0, null);
        Host.current().pause().resume();
        Host.follow(1500);
        Steps.dialog().findViewById(R.id.dialog_bot_update_list_btn_apply).performClick();
        assertEquals(main.getString(R.string.main_newBot_toast, "Wombat"), ShadowToast.getTextOfLatestToast());

        // The next reply of the add-friend request (as the members list sends it) shows the next tip.
        main.sendFRequest(BotType.BOT_WOMBAT.getCode());
        Host.follow(1500);
        String synced = DateFormatter.formatTimestamp(Long.parseLong(AppPreferences.getInstance().getApiSyncAllTs()), true, true);
        assertEquals(main.getString(R.string.main_sync_toast, synced), ShadowToast.getTextOfLatestToast());
    }
}
