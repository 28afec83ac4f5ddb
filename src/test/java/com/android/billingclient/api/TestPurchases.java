package com.android.billingclient.api;

/**
 * The test-only hook of the billing stand-in: tests make a product paid, and the store unpaid
 * again afterwards.
 */
public final class TestPurchases {
    private TestPurchases() {
    }

    /** The product counts as bought, under the store's order id. */
    public static void pay(String sku, String orderId) {
        BillingClient.testPurchases.add(new Purchase(sku, orderId, 0));
    }

    /** Nothing is paid. */
    public static void clear() {
        BillingClient.testPurchases.clear();
    }
}
