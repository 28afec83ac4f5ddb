/*
 * Clicks the canned-reply screen's add, edit and delete controls, and after each step compares the
 * canned_msg table, read straight from SQLite, with an expected list kept in step. The expected
 * list starts from whatever rows exist when the screen opens, so the test does not depend on
 * seeded content. The adapter count and the first row's text show that the screen refreshed, and
 * enter and rows carry the dialog input and the database read.
 */
package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.R;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Canned replies are added, edited and deleted in SQLite canned_msg and listed.
 */
@RunWith(AppRunner.class)
public class SettingBubbleCannedMsgActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void addEditAndDelete() throws Exception {
        Activity screen = Host.launch(new Intent(RuntimeEnvironment.getApplication(), SettingBubbleCannedMsgActivity.class));
        RecyclerView list = screen.findViewById(R.id.setting_bubble_canned_msg_list);
        // The baseline is taken after launch, so any rows present before the test are part of it.
        List<String> expected = rows();

        screen.findViewById(R.id.setting_bubble_canned_msg_icon_add).performClick();
        enter(R.id.dialog_add_bubble_canned_msg_input, "On my way", R.id.dialog_add_bubble_canned_msg_btn_apply);
        // Rows are read ordered by _order, so a new reply is expected at the end of the list.
        expected.add("On my way");
        assertEquals(expected, rows());
        assertEquals(expected.size(), list.getAdapter().getItemCount());

        // Child 0 is the first laid-out row and is matched to expected index 0; this holds only
        // while the list sits at its top.
        list.getChildAt(0).findViewById(R.id.bubble_canned_msg_list_item_btn_edit).performClick();
        enter(R.id.dialog_edit_bubble_canned_msg_input, "Be there soon", R.id.dialog_edit_bubble_canned_msg_btn_apply);
        expected.set(0, "Be there soon");
        assertEquals(expected, rows());
        assertEquals("Be there soon", ((TextView) list.getChildAt(0).findViewById(R.id.bubble_canned_msg_list_item_msg_content)).getText().toString());

        list.getChildAt(0).findViewById(R.id.bubble_canned_msg_list_item_btn_delete).performClick();
        // Delete opens no dialog; the 500 ms wait lets the removal reach the database before rows
        // is read.
        Host.follow(500);
        expected.remove(0);
        assertEquals(expected, rows());
        assertEquals(expected.size(), list.getAdapter().getItemCount());
    }

    private static void enter(int input, String text, int apply) throws Exception {
        // Takes the dialog opened by the preceding click, fills its input and applies; the 500 ms
        // wait covers the database write.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(input)).setText(text);
        dialog.findViewById(apply).performClick();
        Host.follow(500);
    }

    private static List<String> rows() {
        List<String> texts = new ArrayList<>();
        // The cursor is closed by try-with-resources; an empty table yields an empty list.
        try (Cursor c = DatabaseHelper.getInstance().getReadableDatabase().rawQuery("SELECT text FROM canned_msg ORDER BY _order", null)) {
            while (c.moveToNext()) {
                texts.add(c.getString(0));
            }
        }
        return texts;
    }
}
