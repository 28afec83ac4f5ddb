package com.lanvino.Controllers.Activities;

import static com.lanvino.Controllers.Activities.TestUsers.backend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.gson.JsonObject;
import com.lanvino.R;
import com.lanvino.Utils.autoplay.AutoPlayManager;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * J07: the main screen's tabs switch the pages, the chat page's auto-play toggle and the "More"
 * menu. J08: the invite links (https://get…?id=link, https://go…?id=user id) add their user as a
 * friend once confirmed.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void tabsSwitchPagesToggleAutoPlayAndOpenMore() throws Exception {
        MainActivity main = (MainActivity) TestUsers.signUp();

        TestUsers.click(main, R.id.bottom_navigation_bar_1);
        assertTrue(main.isChatPage());
        View autoPlay = TestUsers.icon(main.getWindow().getDecorView(), R.string.ic_play_circle_outline_black);
        autoPlay.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_setting_msg_auto_play_btn_apply).performClick();
        assertTrue(AutoPlayManager.getInstance().isAutoPlayEnabled() && autoPlay.isSelected());
        autoPlay.performClick();
        assertFalse(AutoPlayManager.getInstance().isAutoPlayEnabled() || autoPlay.isSelected());

        TestUsers.click(main, R.id.bottom_navigation_bar_3);
        assertTrue(main.isContactsPage());
        assertTrue(TestUsers.icon(main.getWindow().getDecorView(), R.string.ic_play_circle_outline_black) == null);
        TestUsers.click(main, R.id.bottom_navigation_bar_2);
        assertTrue(main.isBotPage());

        TestUsers.click(main, R.id.bottom_navigation_bar_4);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_page_dim).getVisibility());
    }

    @Test
    public void inviteLinksAddTheirUserAsFriend() throws Exception {
        TestUsers.signUp();
        JsonObject ann = TestUsers.otherUser("Ann");
        String link = backend("POST", "/shared_link?token=" + ann.get("token").getAsString(),
                "{\"nickname\":\"Ann\",\"photo\":\"default_bear.png\"}").get("url").getAsString();
        open(link);
        assertFriend(ann);

        JsonObject bo = TestUsers.otherUser("Bo");
        open("https://go.invite.example?id=" + bo.get("user_id").getAsString().replace("-", ""));
        assertFriend(bo);
    }

    /** A link tapped in the browser: MainActivity (single task) gets it; the user confirms. */
    private static void open(String link) throws Exception {
        Host.current().pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).resume();
        Host.follow(1500);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_user_info_btn_apply).performClick();
        Host.follow(1500);
    }

    private static void assertFriend(JsonObject user) {
        assertEquals(1, DatabaseHelper.getInstance().getUser(user.get("user_id").getAsString()).getNotifyLevel().intValue());
    }
}
