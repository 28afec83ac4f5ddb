/*
 * Stand-in for Play Billing's purchase listener (com.android.billingclient.api.PurchasesUpdatedListener).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
