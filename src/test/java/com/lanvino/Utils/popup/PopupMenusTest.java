package com.lanvino.Utils.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.Services.Users;
import com.lanvino.R;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * J16: the chat page's menu: for a friend, clear the history, block and delete the friend; for a
 * group, rename it and leave it. Each choice is confirmed in its dialog and reaches the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupMenusTest {
    private MainActivity main;
    private String me;
    private String token;
    private JsonObject bea;

    @Before
    public void setUp() throws Exception {
        Host.start();
        main = (MainActivity) Users.signUp();
        me = UserProfileStore.getUserRegion();
        token = UserProfileStore.getUserLanguage();
        bea = Users.other("Bea", "device-bea");
    }

    @Test
    public void friendMenuClearsBlocksAndDeletes() throws Exception {
        String beaId = friend(bea, "bea-1");
        String calId = friend(Users.other("Cal", "device-cal"), "cal-1");
        open(beaId);
        choose(R.id.contact_friend_menu_clear, R.id.dialog_message_clear_btn_apply);
        assertNull(DatabaseHelper.getInstance().getMessage("bea-1"));
        assertNotNull(DatabaseHelper.getInstance().getMessage("cal-1"));

        choose(R.id.contact_friend_menu_block, R.id.dialog_contact_list_block_btn_apply);
        assertTrue(Users.call("GET", "/block", token, null).toString().contains(beaId));

        open(calId);
        choose(R.id.contact_friend_menu_delete, R.id.dialog_delete_friend_btn_apply);
        assertFalse(Users.call("GET", "/friend", token, null).toString().contains(calId));
    }

    @Test
    public void groupMenuRenamesAndLeaves() throws Exception {
        String roomId = Users.call("POST", "/room", bea.get("token").getAsString(),
                "{\"name\":\"Band\",\"photo\":\"default_group.png\",\"members\":[\"" + me + "\"]}")
                .getAsJsonObject().get("room_id").getAsString();
        assertTrue(Host.waitFor(() -> DatabaseHelper.getInstance().getRoom(roomId) != null, 5000));
        open(roomId);

        menu().getMenu().performIdentifierAction(R.id.contact_group_menu_edit_name, 0);
        Host.idle(200);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit_room_name_input)).setText("Garage band");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit_room_name_btn_apply).performClick();
        Host.follow(1000);
        assertEquals("Garage band", Users.call("GET", "/room/" + roomId, token, null).getAsJsonObject().get("name").getAsString());

        choose(R.id.contact_group_menu_leave, R.id.dialog_leave_room_btn_apply);
        assertFalse(Users.call("GET", "/room/" + roomId, token, null).getAsJsonObject().get("members").toString().contains(me));
        assertNull(DatabaseHelper.getInstance().getRoom(roomId));
    }

    /** The other user, made a friend both ways, with a message of theirs here; their id. */
    private String friend(JsonObject other, String uuid) throws Exception {
        String id = other.get("user_id").getAsString();
        String otherToken = other.get("token").getAsString();
        Users.call("PUT", "/friend/" + id, token, null);
        Users.call("PUT", "/friend/" + me, otherToken, null);
        Users.call("POST", "/msg/" + me, otherToken, "{\"uuid\":\"" + uuid + "\",\"text\":\"Hi\"}");
        assertTrue(Host.waitFor(() -> DatabaseHelper.getInstance().getMessage(uuid) != null, 5000));
        return id;
    }

    /** Opens the chat with the friend or group on the chat page. */
    private void open(String id) {
        main.openChatPage(id);
        assertTrue(Host.waitFor(() -> main.isShowingFocus(MainActivity.Page.PAGE_CHAT, id), 5000));
    }

    /** Taps the chat page's menu icon (a glyph of the icon font); the menu it shows. */
    private android.widget.PopupMenu menu() {
        String glyph = String.valueOf((char) Integer.parseInt(main.getString(R.string.ic_more_vert_black), 16));
        find(main.getWindow().getDecorView(), glyph).performClick();
        Host.idle(500);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** Chooses the menu item and confirms its dialog. */
    private void choose(int item, int apply) throws Exception {
        menu().getMenu().performIdentifierAction(item, 0);
        Host.idle(200);
        ShadowDialog.getLatestDialog().findViewById(apply).performClick();
        Host.follow(1000);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
