/*
 * Stand-in for Play Billing's purchase-flow parameters (com.android.billingclient.api.BillingFlowParams):
 * the product the flow is for.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    private String sku;

    String getSku() {
        return sku;
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
