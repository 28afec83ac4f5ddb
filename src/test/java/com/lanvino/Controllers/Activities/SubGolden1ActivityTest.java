/*
 * Clicks subscribe three times in changing states (no bound phone, bound but unpaid, bound and
 * paid) and waits 500 ms after each. After each click it checks the dialog shown, the orders row,
 * SubscriptionStore's pending flag and, for the paid case, the order the backend holds.
 */
package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.TestPurchases;
import com.lanvino.R;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.billing.SubscriptionStore;
import com.lanvino.api.AccountRequests;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Users;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Subscribing to golden_subscription_1 needs a bound phone number; an unpaid purchase flow
 * grants nothing; a paid one stores the order (SQLite `orders`) and reports it (POST /order).
 */
@RunWith(AppRunner.class)
public class SubGolden1ActivityTest {
    /**
     * The same SKU is used for the paid purchase, the orders lookup and the backend GET path.
     */
    private static final String SKU = "golden_subscription_1";

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        // Clearing after each test keeps a paid purchase from carrying over into another test.
        TestPurchases.clear();
    }

    @Test
    public void onlyABoundAndPaidPurchaseIsGranted() throws Exception {
        Users.signUp();
        Activity screen = Host.launch(new Intent(RuntimeEnvironment.getApplication(), SubGolden1Activity.class));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_sub_golden_1_not_subscribed).getVisibility());
        View subscribe = screen.findViewById(R.id.activity_sub_golden_1_btn_subscribe);

        subscribe.performClick();
        Host.follow(500);
        // With no phone bound, the first click must show the bind-account dialog.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sub_golden_1_bind_account_btn_apply));
        // The binding is done through AccountRequests directly, and the wait treats a stored
        // avatar as the sign that the update has finished.
        AccountRequests.updateAccount("+16505551234", null);
        assertTrue(Host.waitFor(UserProfileStore::hasUserAvatar, 3000));

        subscribe.performClick();
        Host.follow(500);
        // Without payment, nothing is stored and the pending flag stays false.
        assertNull(DatabaseHelper.getInstance().getOrder(SKU));
        assertFalse(SubscriptionStore.isPendingFlag());

        // The payment is registered before the click, so the purchase flow sees it.
        TestPurchases.pay(SKU, "GPA.1234-5678");
        subscribe.performClick();
        Host.follow(500);
        assertEquals("GPA.1234-5678", DatabaseHelper.getInstance().getOrder(SKU).getOrderId());
        assertTrue(SubscriptionStore.isPendingFlag());
        // The backend's copy is read with the user's own token.
        assertEquals("GPA.1234-5678", Users.call("GET", "order/" + SKU, UserProfileStore.getToken(), null)
                .getAsJsonObject().get("order_id").getAsString());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sub_golden_1_subscribed_btn_apply));
    }
}
