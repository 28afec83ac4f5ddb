/*
 * Creates an account on the backend for a phone number under another device id, then taps sign-in,
 * fills Account Kit's form and follows the app for 1500 ms to the main screen. The checks show
 * that the app took over the existing user id instead of making a new one, opened the bot page and
 * added the DJ bot's chat.
 */
package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.accountkit.ui.AccountKitActivity;
import com.google.gson.JsonObject;
import com.lanvino.R;
import com.lanvino.Utils.Bots.BotType;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Steps;
import com.lanvino.host.Users;
import org.robolectric.RuntimeEnvironment;

/**
 * Signing in by phone number (Account Kit) to the account made on another phone: the app
 * takes over that user, syncs and opens the DJ bot's page with its chat added.
 */
@RunWith(AppRunner.class)
public class SignInUpActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void signsInByPhoneToTheExistingAccount() throws Exception {
        JsonObject account = Users.call("POST", "user", null,
                "{\"nickname\":\"Bo\",\"device_id\":\"old-phone\",\"account\":\"+15550100\"}").getAsJsonObject();
        Activity screen = Host.launch(new Intent(RuntimeEnvironment.getApplication(), SignInUpActivity.class));

        screen = Steps.click(screen, R.id.activity_sign_in_up_btn_sign_in);
        assertEquals(AccountKitActivity.class, screen.getClass());
        // The Account Kit form is read by position, with child 0 as the number input and child 1
        // as the submit view, so any change to its layout breaks these lookups.
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("+15550100");
        form.getChildAt(1).performClick();
        // follow returns the screen shown once the 1500 ms have passed.
        screen = Host.follow(1500);

        assertEquals(MainActivity.class, screen.getClass());
        // The stored id must equal the one the backend gave the account made on the other device.
        assertEquals(account.get("user_id").getAsString(), UserProfileStore.getUserId());
        assertTrue(((MainActivity) screen).isBotPage());
        // The DJ bot's chat must exist with one unread message.
        assertEquals(1, DatabaseHelper.getInstance().getUser(BotType.BOT_DJ.getCode()).getUnreadCount().intValue());
    }
}
