/*
 * Two Robolectric tests drive the chat page of a newly signed-up user. The first has a friend post
 * while the contacts page is showing, then swipes the room pager to that chat and checks that the
 * unread count falls to zero and the rows appear. The second sends a text, a gallery image and a
 * text while offline, checking the backend's stored messages and the local timeline each time.
 * Both poll the database or backend with timeouts instead of assuming a fixed delay. assertShown
 * lays out the timeline by hand so that its rows exist to be searched.
 */
package com.lanvino.Controllers.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.host.Users;
import com.lanvino.Controllers.adapters.EmotionPagerAdapter;
import com.lanvino.R;
import com.lanvino.Utils.RoomUtils;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Views.EdgeEffectViewPager;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.Message2;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Gallery;
import com.lanvino.host.Host;
import com.lanvino.host.Steps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * The chat page: browsing a conversation (rooms, timeline from SQLite, marked read) and
 * sending text and images to it.
 */
@RunWith(AppRunner.class)
public class ChatFragmentTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void swipingToAChatShowsItsTimelineAndMarksItRead() throws Exception {
        MainActivity main = Users.signUp();
        JsonObject ann = Users.friend("Ann");
        String annId = ann.get("user_id").getAsString();
        JsonObject ben = Users.friend("Ben");
        String benId = ben.get("user_id").getAsString();
        // Ben's chat is opened first so that the later swipe moves focus from Ben to Ann.
        main.openChatPage(benId);
        Host.follow(500);

        // Ann writes while the user is on the contacts page.
        main.findViewById(R.id.bottom_navigation_bar_3).performClick();
        // Unread counts and the timeline are keyed by this room name, derived from Ann's id.
        String room = RoomUtils.getRoomDisplayName(annId);
        // Each uuid joins room, sender and text length: "hi" ends in 2 and "how are you?" in 12,
        // and the third post uses 3, so all three uuids differ.
        for (String text : new String[]{"hi", "how are you?"}) {
            Users.call("POST", "msg/" + UserProfileStore.getUserId(), ann.get("token").getAsString(),
                    "{\"uuid\":\"" + room + "_" + annId + "_" + text.length() + "\",\"text\":\"" + text + "\"}");
        }
        // Both posts must arrive as unread while the chat page is not showing.
        assertTrue(Host.waitFor(() -> DatabaseHelper.getInstance().countUnreadInRoom(room) == 2, 10000));

        main.findViewById(R.id.bottom_navigation_bar_1).performClick();
        Host.follow(500);
        EdgeEffectViewPager rooms = main.findViewById(R.id.chat_room_and_user_list);
        assertTrue(main.isShowingFocus(MainActivity.Page.PAGE_CHAT, benId));
        // The swipe is made by setting the pager to the index the adapter gives for Ann's id.
        rooms.setCurrentItem(((EmotionPagerAdapter) rooms.getAdapter()).indexOfName(annId));
        Host.follow(500);

        assertTrue(main.isShowingFocus(MainActivity.Page.PAGE_CHAT, annId));
        // Showing Ann's chat must have marked both earlier messages read.
        assertEquals(0, DatabaseHelper.getInstance().countUnreadInRoom(room));
        RecyclerView timeline = main.findViewById(R.id.chat_text_list);
        assertShown(timeline, "hi", "how are you?");

        // A message that arrives while the chat is open joins the timeline and is read at once.
        Users.call("POST", "msg/" + UserProfileStore.getUserId(), ann.get("token").getAsString(),
                "{\"uuid\":\"" + room + "_" + annId + "_3\",\"text\":\"still there?\"}");
        // A timeline size of 3 shows the third post was stored before the test checks that it was
        // read at once.
        assertTrue(Host.waitFor(() -> DatabaseHelper.getInstance().getRoomTimeline(room).size() == 3, 10000));
        Host.follow(500);
        assertEquals(0, DatabaseHelper.getInstance().countUnreadInRoom(room));
        assertShown(timeline, "hi", "how are you?", "still there?");
    }

    private static void assertShown(RecyclerView timeline, String... texts) {
        // The exact 480x2000 measure and layout make the RecyclerView bind rows; without them it
        // has no children and findViewsWithText finds nothing.
        timeline.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        timeline.layout(0, 0, 480, 2000);
        for (String text : texts) {
            ArrayList<View> shown = new ArrayList<>();
            timeline.findViewsWithText(shown, text, View.FIND_VIEWS_WITH_TEXT);
            // findViewsWithText matches case-insensitive substrings, so a text that appeared
            // inside another shown text would push the count above 1.
            assertEquals(text, 1, shown.size());
        }
    }

    @Test
    public void textAndImageSentInAChatAreStoredByTheBackend() throws Exception {
        MainActivity main = Users.signUp();
        JsonObject ann = Users.friend("Ann");
        main.openChatPage(ann.get("user_id").getAsString());
        Host.follow(500);

        // The keyboard icon opens the send-text dialog.
        Steps.clickIcon(main.getWindow().getDecorView(), R.string.ic_keyboard_black);
        Host.follow(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_black_message_send_text_input)).setText("hello Ann");
        dialog.findViewById(R.id.dialog_black_message_send_text_btn_apply).performClick();
        // Users.messages(ann) is what the backend holds for Ann; the first send must give exactly
        // one message, with msg_id 1.
        assertTrue(Host.waitFor(() -> Users.messages(ann).size() == 1, 10000));
        JsonObject text = Users.messages(ann).get(0).getAsJsonObject();
        assertEquals("hello Ann", text.get("text").getAsString());
        assertEquals(UserProfileStore.getUserId(), text.get("sender").getAsString());
        assertEquals(1, text.get("msg_id").getAsInt());
        // The backend's reply takes the place of the message kept while sending.
        String room = RoomUtils.getRoomDisplayName(ann.get("user_id").getAsString());
        // End offset 1 marks the row as confirmed; the size check after it rules out a second row
        // for the same message.
        assertTrue(Host.waitFor(() -> ((Message2) DatabaseHelper.getInstance().getRoomTimeline(room).get(0)).getEndOffset() == 1, 5000));
        assertEquals(1, DatabaseHelper.getInstance().getRoomTimeline(room).size());

        // A picture from the gallery: picked, then sent with the slide's send icon.
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/picture.png");
        // Creates DCIM under external storage; ImageIO then writes an all-black 600x300 PNG there.
        picture.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
        // Registers the file so that the slide picker lists it as its first item.
        Gallery.add(picture);
        Steps.clickIcon(main.getWindow().getDecorView(), R.string.ic_add_circle_outline_white);
        Host.follow(500);
        RecyclerView slides = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image_slide_picker_container);
        // Tapping the image selects it; the send icon on the same slide is tapped afterwards.
        slides.getChildAt(0).findViewById(R.id.dialog_image_slide_picker_item_img).performClick();
        Host.follow(200);
        Steps.tap(slides.getChildAt(0).findViewById(R.id.dialog_image_slide_picker_item_dim_icon_send));
        // The image upload gets a longer 15 s wait than the texts.
        assertTrue(Host.waitFor(() -> Users.messages(ann).size() == 2, 15000));
        JsonObject image = Users.messages(ann).get(1).getAsJsonObject();
        // The image must be the second stored message, and reading it back from its URL must give
        // the picked file's width of 600.
        assertEquals(2, image.get("msg_id").getAsInt());
        try (InputStream in = new URL(image.get("image").getAsString()).openStream()) {
            assertEquals(600, ImageIO.read(in).getWidth());
        }

        // Without a connection the message stays in the chat, marked as not sent.
        String backend = System.getProperty("lanvino.backend.url");
        System.setProperty("lanvino.backend.url", "http://127.0.0.1:1");
        try {
            Steps.clickIcon(main.getWindow().getDecorView(), R.string.ic_keyboard_black);
            Host.follow(500);
            dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.dialog_black_message_send_text_input)).setText("offline");
            dialog.findViewById(R.id.dialog_black_message_send_text_btn_apply).performClick();
            // The offline text still becomes the third timeline row.
            assertTrue(Host.waitFor(() -> DatabaseHelper.getInstance().getRoomTimeline(room).size() == 3, 5000));
            Message2 unsent = (Message2) DatabaseHelper.getInstance().getRoomTimeline(room).get(2);
            assertEquals("offline", unsent.getText());
            // Polled because the failed send settles later; the row must end at offset 0.
            assertTrue(Host.waitFor(() -> ((Message2) DatabaseHelper.getInstance().getRoomTimeline(room).get(2)).getEndOffset() == 0, 10000));
        } finally {
            System.setProperty("lanvino.backend.url", backend);
        }
        // With the address restored, the backend still holds only two messages, so the offline
        // text never reached it.
        assertEquals(2, Users.messages(ann).size());
    }
}
