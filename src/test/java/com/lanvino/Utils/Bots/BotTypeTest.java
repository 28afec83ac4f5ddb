/*
 * One Robolectric test opens the Otter's chat and sends seven messages through the send-text
 * dialog. After each send it compares, in order, everything the Otter has said with the expected
 * list of tips. otterSaid filters the room's stored messages down to those sent under the Otter's
 * code, so the user's own messages are left out.
 */
package com.lanvino.Utils.Bots;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;

import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.host.Steps;
import com.lanvino.R;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.Host;
import com.lanvino.model.Message2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Users;

import java.util.ArrayList;
import java.util.List;

/**
 * The Otter's one-time tips in its chat: the first on opening it, the next two after the
 * user's first messages, and the rating card once the user has sent seven messages.
 */
@RunWith(AppRunner.class)
public class BotTypeTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void otterGivesEachTipOnceAndTheRatingCardAfterSevenMessages() throws Exception {
        MainActivity main = Users.signUp();
        // After opening the chat, the Otter must have said exactly the first tip.
        main.findViewById(R.id.bottom_navigation_bar_1).performClick();
        Host.follow(1500);
        List<String> tips = new ArrayList<>();
        tips.add(main.getString(R.string.defaultMsg_bot1));
        assertEquals(tips, otterSaid());

        for (int sent = 1; sent <= 7; sent++) {
            Steps.clickIcon(main.getWindow().getDecorView(), R.string.ic_keyboard_black);
            Dialog dialog = Steps.dialog();
            ((EditText) dialog.findViewById(R.id.dialog_black_message_send_text_input)).setText("message " + sent);
            dialog.findViewById(R.id.dialog_black_message_send_text_btn_apply).performClick();
            Host.follow(1500);
            // Tips 2 and 3 follow messages 1 and 2; messages 3 to 6 add nothing, so a repeated tip
            // would fail the equality check.
            if (sent <= 2) {
                tips.add(main.getString(sent == 1 ? R.string.defaultMsg_bot2 : R.string.defaultMsg_bot3));
            }
            if (sent == 7) {
                // After message 7 the card's title joins the list, and the last stored message
                // must carry the ad type checked below.
                tips.add(main.getString(R.string.ad_dialog_title));
            }
            assertEquals(tips, otterSaid());
        }
        List<Message2> chat = DatabaseHelper.getInstance().getMessagesForRoom(BotType.BOT_OTTER.getTag());
        assertEquals("ad_type_google_play", chat.get(chat.size() - 1).getExtraOne());
    }

    private static List<String> otterSaid() {
        List<String> texts = new ArrayList<>();
        for (Message2 message : DatabaseHelper.getInstance().getMessagesForRoom(BotType.BOT_OTTER.getTag())) {
            // Only messages whose sender equals the Otter's code are kept, in stored order.
            if (BotType.BOT_OTTER.getCode().equals(message.getSender())) {
                texts.add(message.getText());
            }
        }
        return texts;
    }
}
