/*
 * Three tests drive MainActivity's popup menus and confirm their effects against the backend, read
 * with Users.call using a token, and against the local DatabaseHelper. The more-menu test edits
 * the nickname, opens the avatar picker and opens each list row. The friend and group tests open a
 * chat with openChatPage, pick menu items by id through the shadow PopupMenu, and press the apply
 * button of the dialog each one opens. Each helper acts, then waits with Host.idle, Host.follow or
 * Host.waitFor before reading state.
 */
package com.lanvino.Utils.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanvino.Controllers.Activities.BindAccountActivity;
import com.lanvino.Controllers.Activities.MainActivity;
import com.lanvino.Controllers.Activities.SearchUserIdActivity;
import com.lanvino.Controllers.Activities.SettingBubbleActivity;
import com.lanvino.Controllers.Activities.SettingsActivity;
import com.lanvino.host.Users;
import com.lanvino.R;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;
import com.lanvino.host.Steps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The "More" menu of the main screen's fourth tab: the profile (nickname stored by the
 * backend, avatar picker) and the screens it opens. The chat page's menu: for a friend,
 * clear the history, block and delete the friend; for a group, rename it and leave it, each
 * confirmed in its dialog and carried to the backend.
 */
@RunWith(AppRunner.class)
public class PopupMenusTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void moreMenuEditsTheProfileAndOpensItsScreens() throws Exception {
        MainActivity main = Users.signUp();
        // Ann exists only to read this user's profile as another user; her token is what the GET
        // sends.
        JsonObject ann = Users.create("Ann");
        String me = UserProfileStore.getUserId();
        String nickname = Users.call("GET", "user/" + me, ann.get("token").getAsString(), null)
                .getAsJsonObject().get("nickname").getAsString();

        // The menu's nickname must equal the backend's, while the id line need only contain the
        // user id.
        View menu = open(main);
        assertEquals(nickname, ((TextView) menu.findViewById(R.id.popup_menu_more_nickname)).getText().toString());
        assertTrue(((TextView) menu.findViewById(R.id.popup_menu_more_user_id)).getText().toString().contains(me));
        menu.findViewById(R.id.popup_menu_more_info_area).performClick();
        Host.follow(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.dialog_edit_nickname_input);
        assertEquals(nickname, input.getText().toString());
        // A name the app does not allow keeps the dialog open and is not sent.
        input.setText("OneTalk fan");
        // The first apply uses a disallowed name: the error toast must show and the dialog must
        // stay open.
        dialog.findViewById(R.id.dialog_edit_nickname_btn_apply).performClick();
        assertEquals(main.getString(R.string.naming_error), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        input.setText("Neo");
        dialog.findViewById(R.id.dialog_edit_nickname_btn_apply).performClick();
        // The new nickname is read back as Ann, polled for up to 10000 ms because it reaches the
        // backend only after the click.
        assertTrue(Host.waitFor(() -> "Neo".equals(nickname(ann, me)), 10000));
        // A fresh open of the menu must already show the new nickname.
        assertEquals("Neo", ((TextView) open(main).findViewById(R.id.popup_menu_more_nickname)).getText().toString());

        // The avatar opens the picker once the camera may be used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With camera permission granted beforehand, the avatar click must start a chooser for
        // result that wraps a GET_CONTENT intent.
        open(main).findViewById(R.id.popup_menu_more_avatar).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // Rows 0 to 3 must open the search, bind-account, bubble and settings screens in that
        // order; exact class equality means a subclass would fail.
        assertEquals(SearchUserIdActivity.class, item(main, 0).getClass());
        assertEquals(BindAccountActivity.class, item(main, 1).getClass());
        assertEquals(SettingBubbleActivity.class, item(main, 2).getClass());
        assertEquals(SettingsActivity.class, item(main, 3).getClass());
    }

    @Test
    public void friendMenuClearsBlocksAndDeletes() throws Exception {
        MainActivity main = Users.signUp();
        String token = UserProfileStore.getToken();
        // Two friends each leave one message, so clearing Bea's chat must remove bea-1 while cal-1
        // stays, showing the clear is per chat.
        String bea = friend("Bea", "bea-1");
        String cal = friend("Cal", "cal-1");
        open(main, bea);
        choose(main, R.id.contact_friend_menu_clear, R.id.dialog_message_clear_btn_apply);
        assertNull(DatabaseHelper.getInstance().getMessage("bea-1"));
        assertNotNull(DatabaseHelper.getInstance().getMessage("cal-1"));

        // Blocking still acts on Bea's chat; the block list fetched with this user's own token is
        // matched as whole JSON text against her id.
        choose(main, R.id.contact_friend_menu_block, R.id.dialog_contact_list_block_btn_apply);
        assertTrue(Users.call("GET", "block", token, null).toString().contains(bea));

        // Deleting is done from Cal's chat, so focus is switched first.
        open(main, cal);
        choose(main, R.id.contact_friend_menu_delete, R.id.dialog_delete_friend_btn_apply);
        assertFalse(Users.call("GET", "friend", token, null).toString().contains(cal));
    }

    @Test
    public void groupMenuRenamesAndLeaves() throws Exception {
        MainActivity main = Users.signUp();
        String me = UserProfileStore.getUserId();
        String token = UserProfileStore.getToken();
        // Bea creates the group with this user as a member, and the room id is read from the
        // response; the room must exist locally before its chat can be opened.
        String roomId = Users.call("POST", "room", Users.create("Bea").get("token").getAsString(),
                "{\"name\":\"Band\",\"photo\":\"default_group.png\",\"members\":[\"" + me + "\"]}")
                .getAsJsonObject().get("room_id").getAsString();
        assertTrue(Host.waitFor(() -> DatabaseHelper.getInstance().getRoom(roomId) != null, 5000));
        open(main, roomId);

        // Renaming does not go through choose because the dialog's input needs text before apply
        // is pressed.
        chatMenu(main).getMenu().performIdentifierAction(R.id.contact_group_menu_edit_name, 0);
        Host.idle(200);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit_room_name_input)).setText("Garage band");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit_room_name_btn_apply).performClick();
        Host.follow(1000);
        assertEquals("Garage band", Users.call("GET", "room/" + roomId, token, null).getAsJsonObject().get("name").getAsString());

        choose(main, R.id.contact_group_menu_leave, R.id.dialog_leave_room_btn_apply);
        // After leaving, the backend's member list must no longer hold this user and the local
        // room must be gone.
        assertFalse(Users.call("GET", "room/" + roomId, token, null).getAsJsonObject().get("members").toString().contains(me));
        assertNull(DatabaseHelper.getInstance().getRoom(roomId));
    }

    /** Another user, a friend both ways, with a message of theirs here; their id. */
    private static String friend(String nickname, String uuid) throws Exception {
        // Each friend helper waits until its message is in the database, so a later check for its
        // removal means something.
        JsonObject other = Users.friend(nickname);
        Users.call("POST", "msg/" + UserProfileStore.getUserId(), other.get("token").getAsString(),
                "{\"uuid\":\"" + uuid + "\",\"text\":\"Hi\"}");
        assertTrue(Host.waitFor(() -> DatabaseHelper.getInstance().getMessage(uuid) != null, 5000));
        return other.get("user_id").getAsString();
    }

    /** Opens the chat with the friend or group on the chat page. */
    private static void open(MainActivity main, String id) {
        main.openChatPage(id);
        // openChatPage is followed by polling isShowingFocus for up to 5000 ms before the menu is
        // used.
        assertTrue(Host.waitFor(() -> main.isShowingFocus(MainActivity.Page.PAGE_CHAT, id), 5000));
    }

    /** Taps the chat page's menu icon; the menu it shows. */
    private static android.widget.PopupMenu chatMenu(MainActivity main) {
        Steps.clickIcon(main.getWindow().getDecorView(), R.string.ic_more_vert_black);
        Host.idle(500);
        // The latest shadow PopupMenu is taken as the menu that the icon click showed.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** Chooses the chat menu's item and confirms its dialog. */
    private static void choose(MainActivity main, int item, int apply) throws Exception {
        // The item is invoked by id without a tap; the short idle lets its dialog appear before
        // getLatestDialog reads it.
        chatMenu(main).getMenu().performIdentifierAction(item, 0);
        Host.idle(200);
        ShadowDialog.getLatestDialog().findViewById(apply).performClick();
        Host.follow(1000);
    }

    /** Taps the fourth tab; returns the menu's view. */
    private static View open(MainActivity main) throws Exception {
        // Taps the fourth navigation button and asserts that the latest PopupWindow is showing
        // before its content is returned.
        main.findViewById(R.id.bottom_navigation_bar_4).performClick();
        Host.follow(500);
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return window.getContentView();
    }

    /** Taps the menu's row; returns the screen it opened. */
    private static Activity item(MainActivity main, int row) throws Exception {
        RecyclerView list = open(main).findViewById(R.id.popup_menu_more_list);
        // Measuring and laying out at 480 by 800 makes the RecyclerView create its rows; without a
        // layout pass getChildAt(row) would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(row).performClick();
        // The Activity returned by Host.follow is the one item compares by class.
        return Host.follow(500);
    }

    private static String nickname(JsonObject viewer, String id) {
        try {
            return Users.call("GET", "user/" + id, viewer.get("token").getAsString(), null).getAsJsonObject().get("nickname").getAsString();
        } catch (Exception e) {
            // Any failure of the call is rethrown as an unchecked AssertionError, so nickname
            // declares no checked exception and can be called inside the lambda given to
            // Host.waitFor.
            throw new AssertionError(e);
        }
    }
}
