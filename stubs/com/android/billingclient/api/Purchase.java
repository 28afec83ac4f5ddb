/*
 * Stand-in for Play Billing's purchase (com.android.billingclient.api.Purchase). The stand-in
 * store has none; only test code builds one (see BillingClient.testPurchases).
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Takes its SKU, order ID and state directly, while Play Billing's Purchase reads them from the
 * purchase's JSON and signature.
 */
public class Purchase {
    private final String sku;
    private final String orderId;
    private final int purchaseState;

    /**
     * @param purchaseState 0 purchased, 1 cancelled, 2 refunded
     */
    Purchase(String sku, String orderId, int purchaseState) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
