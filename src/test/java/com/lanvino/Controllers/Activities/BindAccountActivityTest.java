/*
 * Binds a phone number twice through the Account Kit login screen. It fills the login form's
 * field, submits it and returns the result to the bind screen. It then checks the stored account,
 * the account on the server, the reset button's visibility and the masked number shown. The second
 * binding uses a number without the international prefix and expects it to be shown in local
 * format.
 */
package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.accountkit.ui.AccountKitActivity;
import com.lanvino.R;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Steps;
import com.lanvino.host.Users;
import org.robolectric.RuntimeEnvironment;

/**
 * The user binds a phone number: the phone login (Account Kit) hands the number to the
 * screen, which posts it (what 601, POST /account) and then shows the bound, masked number.
 */
@RunWith(AppRunner.class)
public class BindAccountActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void boundPhoneNumberIsPostedAndShown() throws Exception {
        Users.signUp();
        Activity screen = Host.launch(new Intent(RuntimeEnvironment.getApplication(), BindAccountActivity.class));
        // Before any binding, only the set button is offered.
        assertEquals(View.GONE, screen.findViewById(R.id.bind_account_btn_reset).getVisibility());

        screen.findViewById(R.id.bind_account_btn_set).performClick();
        Activity login = Host.follow(500);
        assertEquals(AccountKitActivity.class, login.getClass());
        // The login form's first child is the number field and its second is the submit button.
        ViewGroup form = (ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("+1 650 555 1234");
        form.getChildAt(1).performClick();
        // Hands the login result back to the bind screen, as the phone login would on returning.
        Steps.returnResult(screen);
        // Waits up to five seconds for hasUserAvatar, then idles another 500 ms before checking
        // the screen.
        Host.waitFor(() -> UserProfileStore.hasUserAvatar(), 5000);
        Host.idle(500);

        assertEquals("+1 650 555 1234", UserProfileStore.getAccount());
        assertEquals("+1 650 555 1234", Users.call("GET", "account", UserProfileStore.getToken(), null)
                .getAsJsonObject().get("account").getAsString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bind_account_btn_reset).getVisibility());
        // The middle group of the number is masked: "+1 650 555 1234" is shown as "+1 650 ***
        // 1234".
        assertTrue(((TextView) screen.findViewById(R.id.bind_account_phone)).getText().toString().contains("+1 650 *** 1234"));

        // Bound again with a number typed without the international prefix: shown in the local format.
        screen.findViewById(R.id.bind_account_btn_reset).performClick();
        form = (ViewGroup) ((ViewGroup) Host.follow(500).findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("650 555 1234");
        form.getChildAt(1).performClick();
        Steps.returnResult(screen);
        Host.waitFor(() -> "650 555 1234".equals(UserProfileStore.getAccount()), 5000);
        Host.idle(500);
        // Without the international prefix, "650 555 1234" is shown as "(650) *** 1234", after the
        // label.
        assertEquals("Phone number: (650) *** 1234", ((TextView) screen.findViewById(R.id.bind_account_phone)).getText().toString());
    }
}
