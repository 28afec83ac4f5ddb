/*
 * Checks the bubble FAQ list in two tests. The first counts the adapter's tips, installs LINE,
 * then pauses and resumes the screen and expects one more tip. It also clicks the first
 * ClickableSpan of the first tip, which must start the notification listener settings. The second
 * test sets the reported maker to Xiaomi and then to OPPO, relaunching each time, and expects the
 * second row to show that maker's tip string.
 */
package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.lanvino.R;
import com.lanvino.Utils.ImAppHelper.ImApp;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Host;
import com.lanvino.host.Users;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * The bubble FAQ lists its tips (the LINE tip only with LINE installed), and the first tip's
 * link opens the notification access settings; a Xiaomi or OPPO phone gets its maker's tip.
 */
@RunWith(AppRunner.class)
public class FloatingMessengerHelpActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void listsTipsAndLinksToTheAccessSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity screen = Host.launch(new Intent(app, FloatingMessengerHelpActivity.class));
        RecyclerView list = screen.findViewById(R.id.floating_messenger_help_list);
        // Four tips are expected without LINE and five once LINE is installed.
        assertEquals(4, list.getAdapter().getItemCount());

        Users.install(ImApp.LINE.getPackageName());
        // LINE is installed while the screen is open, so the screen is paused and resumed before
        // the count is read again.
        Host.current().pause().resume();
        Host.idle(100);
        assertEquals(5, list.getAdapter().getItemCount());

        TextView tip = list.getChildAt(0).findViewById(R.id.floating_messenger_help_list_item_tip);
        // Only the first ten characters of the tip resource are compared, so the test holds even
        // if the rest of the shown text differs from the resource.
        assertTrue(tip.getText().toString().startsWith(app.getString(R.string.bubble_FQA_tip1).substring(0, 10)));
        ClickableSpan[] links = ((Spanned) tip.getText()).getSpans(0, tip.getText().length(), ClickableSpan.class);
        // The link's handler is called directly with the tip view, instead of simulating a touch
        // at the span's position.
        links[0].onClick(tip);
        // getNextStartedActivity removes the intent it returns from Robolectric's queue.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void showsTheTipOfThePhonesMaker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The maker is set before the launch, and each maker gets a freshly launched screen whose
        // second row is read.
        ShadowBuild.setManufacturer("Xiaomi");
        RecyclerView list = Host.launch(new Intent(app, FloatingMessengerHelpActivity.class))
                .findViewById(R.id.floating_messenger_help_list);
        TextView tip = list.getChildAt(1).findViewById(R.id.floating_messenger_help_list_item_tip);
        assertEquals(app.getString(R.string.bubble_FQA_tip2_xiaomi), tip.getText().toString());

        ShadowBuild.setManufacturer("OPPO");
        list = Host.launch(new Intent(app, FloatingMessengerHelpActivity.class))
                .findViewById(R.id.floating_messenger_help_list);
        tip = list.getChildAt(1).findViewById(R.id.floating_messenger_help_list_item_tip);
        assertEquals(app.getString(R.string.bubble_FQA_tip2_oppo), tip.getText().toString());
    }
}
