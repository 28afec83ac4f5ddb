package com.lanvino.Utils.popup;

import static org.junit.Assert.assertEquals;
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
import com.lanvino.Controllers.Activities.Users;
import com.lanvino.R;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J11: the "More" menu of the main screen's fourth tab: the profile (nickname stored by the
 * backend, avatar picker) and the screens it opens.
 */
@RunWith(AppRunner.class)
public class PopupMenusTest {

    @Test
    public void moreMenuEditsTheProfileAndOpensItsScreens() throws Exception {
        MainActivity main = Users.signUp();
        JsonObject ann = Users.create("Ann");
        String me = UserProfileStore.getUserRegion();
        String nickname = Users.call("GET", "user/" + me, ann.get("token").getAsString(), null)
                .getAsJsonObject().get("nickname").getAsString();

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
        dialog.findViewById(R.id.dialog_edit_nickname_btn_apply).performClick();
        assertEquals(main.getString(R.string.naming_error), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        input.setText("Neo");
        dialog.findViewById(R.id.dialog_edit_nickname_btn_apply).performClick();
        assertTrue(Host.waitFor(() -> "Neo".equals(nickname(ann, me)), 10000));
        assertEquals("Neo", ((TextView) open(main).findViewById(R.id.popup_menu_more_nickname)).getText().toString());

        // The avatar opens the picker (J28) once the camera may be used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        open(main).findViewById(R.id.popup_menu_more_avatar).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        assertEquals(SearchUserIdActivity.class, item(main, 0).getClass());
        assertEquals(BindAccountActivity.class, item(main, 1).getClass());
        assertEquals(SettingBubbleActivity.class, item(main, 2).getClass());
        assertEquals(SettingsActivity.class, item(main, 3).getClass());
    }

    /** Taps the fourth tab; returns the menu's view. */
    private static View open(MainActivity main) throws Exception {
        main.findViewById(R.id.bottom_navigation_bar_4).performClick();
        Host.follow(500);
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return window.getContentView();
    }

    /** Taps the menu's row; returns the screen it opened. */
    private static Activity item(MainActivity main, int row) throws Exception {
        RecyclerView list = open(main).findViewById(R.id.popup_menu_more_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(row).performClick();
        return Host.follow(500);
    }

    private static String nickname(JsonObject viewer, String id) {
        try {
            return Users.call("GET", "user/" + id, viewer.get("token").getAsString(), null).getAsJsonObject().get("nickname").getAsString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
