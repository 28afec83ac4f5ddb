/*
 * Launches the voice-limit dialog without signing anyone up and checks that its body equals the
 * string resource formatted with the recognize limit from AppPreferences. Applying must bring
 * SubGolden1Activity to the front.
 */
package com.lanvino.Controllers.Activities.Dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.lanvino.Controllers.Activities.SubGolden1Activity;
import com.lanvino.R;
import com.lanvino.Utils.preferences.AppPreferences;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The voice-limit dialog tells the daily limit and leads to the subscription screen
 * (action_launch_page_subscription through the main screen).
 */
@RunWith(AppRunner.class)
public class SubGolden1RecognizeUnavailableActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void applyLeadsToTheSubscriptionScreen() throws Exception {
        Activity dialog = Host.launch(new Intent(RuntimeEnvironment.getApplication(), SubGolden1RecognizeUnavailableActivity.class));
        // This is an exact match, not a contains check: both the wording and the number come from
        // the resource and the preference, so for example a stored limit of 3 must show formatted
        // as 3.
        assertEquals(dialog.getString(R.string.golden_limiteVoice_dialog_body, AppPreferences.getInstance().getLimitRecognizeCount()),
                ((TextView) dialog.findViewById(R.id.activity_dialog_sub_golden_1_recognize_unavailable_content)).getText().toString());

        dialog.findViewById(R.id.activity_dialog_sub_golden_1_recognize_unavailable_btn_apply).performClick();

        // Only the class of the resulting activity is asserted; the route it took through the main
        // screen is not checked here.
        assertEquals(SubGolden1Activity.class, Host.follow().getClass());
    }
}
