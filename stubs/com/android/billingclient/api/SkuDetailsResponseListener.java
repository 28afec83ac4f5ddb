/*
 * Stand-in for Play Billing's product-details listener
 * (com.android.billingclient.api.SkuDetailsResponseListener).
 */
package com.android.billingclient.api;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(SkuDetails.SkuDetailsResult result);
}
