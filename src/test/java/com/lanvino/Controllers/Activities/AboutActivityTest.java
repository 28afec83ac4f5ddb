/*
 * Opens the About screen and clicks its two links one after the other. For each link it checks
 * that the next started intent is ACTION_VIEW, with the link's URL string resource as its data.
 */
package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.lanvino.R;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Steps;
import org.robolectric.RuntimeEnvironment;

/**
 * The About screen's links open the terms and the privacy policy in a viewer (ACTION_VIEW).
 */
@RunWith(AppRunner.class)
public class AboutActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void linksOpenTheirPages() throws Exception {
        Activity screen = Host.launch(new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));

        screen.findViewById(R.id.about_details_1).performClick();
        // Each click is checked before the next, so the second assertion sees only the privacy
        // link's intent.
        Intent terms = Steps.nextScreen();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(screen.getString(R.string.about_details_1Url), terms.getDataString());

        screen.findViewById(R.id.about_details_2).performClick();
        Intent privacy = Steps.nextScreen();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(screen.getString(R.string.about_details_2Url), privacy.getDataString());
    }
}
