/*
 * Tests MainActivity through intents and taps, and checks the results at the backend through Users
 * calls. Shared text, a web image address or a gallery content stream opens a chooser dialog;
 * picking Ann and applying must deliver the text, or an uploaded image with the same bytes. A song
 * from the player can go to Ann as the encoded video list, or to an outside messenger app
 * registered with the package manager. The chat menu broadcasts a home-screen shortcut that later
 * reopens Ann's chat in the same activity. The other two tests cover the bottom tabs with the
 * auto-play toggle, and the invite links.
 */
package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanvino.R;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.Youtube.YouTubeHelper;
import com.lanvino.Utils.Youtube.YouTubeVideo;
import com.lanvino.Utils.autoplay.AutoPlayManager;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;
import com.lanvino.host.Steps;
import com.lanvino.host.Users;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.awt.image.BufferedImage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The main screen's tabs switch the pages, the chat page's auto-play toggle and the "More"
 * menu. The invite links (https://get…?id=link, https://go…?id=user id) add their user as a
 * friend once confirmed. Sharing into a chat from another app and from the player,
 * and the home-screen chat shortcut.
 */
@RunWith(AppRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application, used to build intents and, in shortcuts, to read the broadcasts
     * sent so far.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void sharedTextAndImageGoToTheChosenChat() throws Exception {
        Users.signUp();
        JsonObject ann = Users.friend("Ann");

        Host.launch(new Intent(Intent.ACTION_SEND).setClass(app, MainActivity.class)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"));
        list(R.id.dialog_share_chooser_content, "Ann").findViewById(R.id.dialog_share_chooser_item_select).performClick();
        apply();
        // Messages are read back from the backend for Ann, with up to ten seconds allowed for the
        // send.
        assertTrue(Host.waitFor(() -> Users.messages(ann).size() == 1, 10000));
        JsonObject message = Users.messages(ann).get(0).getAsJsonObject();
        assertEquals("look at this", message.get("text").getAsString());
        assertEquals(UserProfileStore.getUserId(), message.get("sender").getAsString());
        // After the send, the main screen must be focused on Ann's chat page.
        assertTrue(((MainActivity) Host.current().get()).isShowingFocus(MainActivity.Page.PAGE_CHAT, ann.get("user_id").getAsString()));

        // An image on the web, shared by its address, and one from a gallery app, shared as a
        // content:// stream: each is downloaded or read, put on S3 and sent.
        byte[] photo = "a photo".getBytes(StandardCharsets.UTF_8);
        // The photo bytes are written straight into the bucket directory under a web/ key named by
        // Ann's id, so the shared address already serves them.
        String key = "web/" + ann.get("user_id").getAsString() + ".jpg";
        Files.write(bucketFile(key), photo);
        Uri gallery = Uri.parse("content://com.example.gallery/images/1");
        // The content resolver returns the same bytes for the gallery URI, so both share paths
        // expect one payload.
        shadowOf(app.getContentResolver()).registerInputStream(gallery, new ByteArrayInputStream(photo));
        Intent share = new Intent(Intent.ACTION_SEND).setClass(app, MainActivity.class).setType("image/jpeg");
        for (Intent image : new Intent[] {new Intent(share).putExtra(Intent.EXTRA_TEXT,
                System.getProperty("lanvino.backend.url") + "/s3/YOUR_S3_BUCKET_NAME/" + key),
                new Intent(share).putExtra(Intent.EXTRA_STREAM, gallery)}) {
            // The expected message count after this share, which is also the index plus one of the
            // new message; Ann already has the text message, so it is 2 for the web share and 3
            // for the gallery share.
            int sent = Users.messages(ann).size() + 1;
            Host.launch(image);
            list(R.id.dialog_share_chooser_content, "Ann").findViewById(R.id.dialog_share_chooser_item_select).performClick();
            apply();
            assertTrue(Host.waitFor(() -> Users.messages(ann).size() == sent, 15000));
            // Downloading the message's image URL and comparing the bytes proves the upload
            // happened, not just that a message was sent.
            try (InputStream in = new URL(Users.messages(ann).get(sent - 1).getAsJsonObject().get("image").getAsString()).openStream()) {
                assertArrayEquals(photo, in.readAllBytes());
            }
        }
    }

    @Test
    public void songFromThePlayerGoesToAChatOrAnotherApp() throws Exception {
        Users.signUp();
        JsonObject ann = Users.friend("Ann");
        // An outside activity with an ACTION_SEND text/plain filter is registered, so the chooser
        // has an app to list.
        ComponentName messenger = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(messenger);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(messenger, filter);
        YouTubeVideo video = new YouTubeVideo();
        video.setVideoId("dQw4w9WgXcQ");
        video.setTitle("A song");
        Intent share = new Intent("action_launch_chat_page_share_song").setClass(app, MainActivity.class)
                .putExtra("youtube_videos_list", YouTubeHelper.encodeVideoList(Collections.singletonList(video)));

        Host.launch(share);
        list(R.id.dialog_share_chooser_content, "Ann").findViewById(R.id.dialog_share_chooser_item_select).performClick();
        apply();
        assertTrue(Host.waitFor(() -> Users.messages(ann).size() == 1, 10000));
        assertEquals(share.getStringExtra("youtube_videos_list"), Users.messages(ann).get(0).getAsJsonObject().get("text").getAsString());

        Host.launch(share);
        // A null name picks the first row of the app list, expected to be the messenger registered
        // above.
        list(R.id.dialog_share_chooser_app_list, null).performClick();
        Intent sent = shadowOf(Host.current().get()).peekNextStartedActivity();
        assertEquals(messenger, sent.getComponent());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The outside app gets an https link that contains the video id, not the encoded list.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://"));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("dQw4w9WgXcQ"));
    }

    @Test
    public void chatShortcutOnTheHomeScreenOpensTheChat() throws Exception {
        MainActivity main = Users.signUp();
        JsonObject ann = Users.create("Ann");
        String annId = ann.get("user_id").getAsString();
        // Ann's own photo, uploaded from her device.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", bucketFile("web/" + annId + ".png").toFile());
        Users.call("PATCH", "user", ann.get("token").getAsString(), "{\"photo\":\"web/" + annId + ".png\"}");
        Users.befriend(ann);
        JsonObject ben = Users.friend("Ben");

        main.openChatPage(annId);
        Host.follow(1000);
        Steps.clickIcon(main.getWindow().getDecorView(), R.string.ic_more_vert_black);
        Host.follow(500);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.contact_friend_menu_shortcut));
        // The shortcut arrives as an INSTALL_SHORTCUT broadcast; the wait allows up to ten seconds
        // for it.
        assertTrue(Host.waitFor(() -> !shortcuts().isEmpty(), 10000));
        Intent shortcut = shortcuts().get(0);
        assertEquals("Ann", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertTrue(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) instanceof Bitmap);

        // Later, on another chat and then another page, the user taps the icon on the home screen.
        main.openChatPage(ben.get("user_id").getAsString());
        Host.follow(500);
        assertTrue(main.isShowingFocus(MainActivity.Page.PAGE_CHAT, ben.get("user_id").getAsString()));
        main.findViewById(R.id.bottom_navigation_bar_3).performClick();
        Host.follow(500);
        assertTrue(main.isContactsPage());
        // assertSame shows that the shortcut's intent reaches the existing MainActivity rather
        // than a new one, and moves it from the contacts page back to Ann's chat.
        assertSame(main, Host.launch(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)));
        assertTrue(main.isShowingFocus(MainActivity.Page.PAGE_CHAT, annId));
    }

    /** Where the S3 stand-in keeps the file of that key, as another device uploaded it. */
    private static Path bucketFile(String key) throws Exception {
        // The file is resolved like the upload directory: the configured property, or lanvino-s3
        // under java.io.tmpdir, then the bucket folder and the key.
        Path file = Paths.get(System.getProperty("lanvino.s3.dir", Paths.get(System.getProperty("java.io.tmpdir"), "lanvino-s3").toString()),
                "YOUR_S3_BUCKET_NAME", key);
        // Parent folders are created so that nested keys such as web/ followed by an id can be
        // written.
        Files.createDirectories(file.getParent());
        return file;
    }

    private List<Intent> shortcuts() {
        // Every broadcast with the launcher's INSTALL_SHORTCUT action is collected in sending
        // order; the list is empty until the menu item has run.
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The row of the open dialog's list that shows the name (null: the first row). */
    private static View list(int id, String name) {
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(id);
        // The list is measured and laid out at 480x800 so that the RecyclerView creates its rows
        // as children; without a layout pass there would be none to search.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.dialog_share_chooser_item_name);
            if (name == null || name.equals(row.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // Fails with the missing name when no row matches.
        throw new AssertionError("no " + name);
    }

    private static void apply() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicks apply on the most recent dialog, then follows for the result.
        dialog.findViewById(R.id.dialog_share_chooser_btn_apply).performClick();
        Host.follow(1000);
    }


    @Test
    public void tabsSwitchPagesToggleAutoPlayAndOpenMore() throws Exception {
        MainActivity main = Users.signUp();

        Steps.click(main, R.id.bottom_navigation_bar_1);
        assertTrue(main.isChatPage());
        View autoPlay = Steps.icon(main.getWindow().getDecorView(), R.string.ic_play_circle_outline_black);
        autoPlay.performClick();
        // Turning auto-play on from the chat page goes through the confirm dialog; the next click
        // turns it off with no dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_setting_msg_auto_play_btn_apply).performClick();
        assertTrue(AutoPlayManager.getInstance().isAutoPlayEnabled() && autoPlay.isSelected());
        autoPlay.performClick();
        // The manager's state and the icon's selected state must both be off together.
        assertFalse(AutoPlayManager.getInstance().isAutoPlayEnabled() || autoPlay.isSelected());

        Steps.click(main, R.id.bottom_navigation_bar_3);
        assertTrue(main.isContactsPage());
        // The auto-play icon is expected only on the chat page; on the contacts page Steps.icon
        // finds none.
        assertTrue(Steps.icon(main.getWindow().getDecorView(), R.string.ic_play_circle_outline_black) == null);
        Steps.click(main, R.id.bottom_navigation_bar_2);
        assertTrue(main.isBotPage());

        Steps.click(main, R.id.bottom_navigation_bar_4);
        // The fourth tab does not switch pages: it shows a popup window and makes the page dim
        // visible.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_page_dim).getVisibility());
    }

    @Test
    public void inviteLinksAddTheirUserAsFriend() throws Exception {
        Users.signUp();
        JsonObject ann = Users.create("Ann");
        String link = Users.call("POST", "shared_link", ann.get("token").getAsString(),
                "{\"nickname\":\"Ann\",\"photo\":\"default_bear.png\"}").getAsJsonObject().get("url").getAsString();
        open(link);
        assertFriend(ann);

        JsonObject bo = Users.create("Bo");
        // The "go" form carries the user id with its dashes removed.
        open("https://go.invite.example?id=" + bo.get("user_id").getAsString().replace("-", ""));
        assertFriend(bo);

        // A "go" link whose id is shorter than a user id is ignored: the main screen stays, no dialog.
        MainActivity main = (MainActivity) Host.current().get();
        // The latest dialog is kept, so the test can show that the short link opened no new one.
        Dialog last = ShadowDialog.getLatestDialog();
        Host.current().pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://go.invite.example?id=1234"))).resume();
        Host.follow(1500);
        assertSame(main, Host.current().get());
        assertFalse(main.isFinishing());
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    /** A link tapped in the browser: MainActivity (single task) gets it; the user confirms. */
    private static void open(String link) throws Exception {
        // Pausing, delivering the link with newIntent and resuming is how a single-task activity
        // receives it; the user-info dialog's apply then confirms the friend.
        Host.current().pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).resume();
        Host.follow(1500);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_user_info_btn_apply).performClick();
        Host.follow(1500);
    }

    private static void assertFriend(JsonObject user) {
        // The notify level is read from the local database, not the backend, and must equal 1
        // after the confirm.
        assertEquals(1, DatabaseHelper.getInstance().getUser(user.get("user_id").getAsString()).getNotifyLevel().intValue());
    }
}
