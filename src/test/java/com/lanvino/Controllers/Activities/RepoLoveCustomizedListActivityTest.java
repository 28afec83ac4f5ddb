/*
 * Opens the customized list through the love list's menu, which also signs up and starts the host.
 * A sentence is added through the add-icon dialog and must show up both in the locally kept list
 * and, by its uuid, in the backend's sentence list. It is then edited through the row's edit
 * dialog and deleted from the row. After the delete, the local list is empty, the uuid is gone
 * from the backend and the empty view shows. `enter` fills the shown dialog's input and taps its
 * apply button.
 */
package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.lanvino.host.Steps;
import com.lanvino.R;
import com.lanvino.Utils.RemoteConfigSync;
import com.lanvino.core.model.term.TermSentence;
import com.lanvino.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.host.Users;

import java.util.List;

/**
 * Wombat's own sentences, opened from the love list's menu: added (POST /sweetsentence),
 * edited (PATCH) and deleted (DELETE) on the backend and in the list kept on the device.
 */
@RunWith(AppRunner.class)
public class RepoLoveCustomizedListActivityTest {

    @Test
    public void customSentencesAreAddedEditedAndDeleted() throws Exception {
        // No @Before here, because open() itself calls Host.start.
        RepoLoveListActivityTest.menu(RepoLoveListActivityTest.open(), R.id.repo_love_list_menu_customize);
        // Host.current().get() returns the activity now in front, which the menu pick opened.
        RepoLoveCustomizedListActivity screen = (RepoLoveCustomizedListActivity) Host.current().get();
        RecyclerView list = screen.findViewById(R.id.repo_love_customized_list);

        Steps.clickIcon(screen.getWindow().getDecorView(), R.string.ic_add_black);
        enter(R.id.dialog_add_term_love_customized_input, R.id.dialog_add_term_love_customized_btn_apply, "You are my sunshine.");
        // This first result is kept, so its uuid can later prove the delete reached the backend.
        List<TermSentence> kept = RemoteConfigSync.loadLoveCustomized().getSentences();
        assertEquals(1, kept.size());
        assertEquals("You are my sunshine.", kept.get(0).getSentence());
        assertTrue(Users.call("GET", "sweetsentence", UserProfileStore.getToken(), null).toString().contains(kept.get(0).getUuid()));
        // One laid-out row for the one sentence.
        assertEquals(1, list.getChildCount());

        list.getChildAt(0).findViewById(R.id.repo_love_customized_list_item_btn_edit).performClick();
        enter(R.id.dialog_edit_term_love_customized_input, R.id.dialog_edit_term_love_customized_btn_apply, "You are my moonlight.");
        assertEquals("You are my moonlight.", RemoteConfigSync.loadLoveCustomized().getSentences().get(0).getSentence());
        assertTrue(Users.call("GET", "sweetsentence", UserProfileStore.getToken(), null).toString().contains("You are my moonlight."));

        list.getChildAt(0).findViewById(R.id.repo_love_customized_list_item_btn_delete).performClick();
        // Delete opens no dialog, so the app is only run long enough for the request to finish.
        Host.follow(1500);
        assertTrue(RemoteConfigSync.loadLoveCustomized().getSentences().isEmpty());
        assertFalse(Users.call("GET", "sweetsentence", UserProfileStore.getToken(), null).toString().contains(kept.get(0).getUuid()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.repo_love_customized_list_empty).getVisibility());
    }

    /**
     * Steps.dialog is taken as the dialog the last tap opened; the 1500 ms follow lets its request
     * finish before the caller checks.
     */
    private static void enter(int input, int apply, String text) throws Exception {
        Dialog dialog = Steps.dialog();
        ((EditText) dialog.findViewById(input)).setText(text);
        dialog.findViewById(apply).performClick();
        Host.follow(1500);
    }
}
