/*
 * Stand-in for Play Billing's purchase-flow parameters (com.android.billingclient.api.BillingFlowParams).
 * The stand-in flow sells nothing, so it reads none of them.
 */
package com.android.billingclient.api;

public class BillingFlowParams {

    public static class Builder {
        public Builder setSku(String sku) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
