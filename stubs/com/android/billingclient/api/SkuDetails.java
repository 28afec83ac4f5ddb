/*
 * Stand-in for Play Billing's product details (com.android.billingclient.api.SkuDetails). The
 * stand-in store sells nothing, so no details are ever built; the type is here for the app's
 * reading of them.
 */
package com.android.billingclient.api;

import java.util.List;

public abstract class SkuDetails {
    public abstract String getSku();

    public abstract String getPrice();

    public static class SkuDetailsResult {
        private final int responseCode;
        private final List<SkuDetails> skuDetailsList;

        SkuDetailsResult(int responseCode, List<SkuDetails> skuDetailsList) {
            this.responseCode = responseCode;
            this.skuDetailsList = skuDetailsList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<SkuDetails> getSkuDetailsList() {
            return skuDetailsList;
        }
    }
}
