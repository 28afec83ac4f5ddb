/*
 * Runs the subscription side of the in-app billing library: it fetches the subscription's price,
 * checks stored purchases against local and server order records, and starts a purchase. All
 * operations share one static BillingClient. Each public method connects first, which ends any
 * ready client and builds a new one, then continues in a BillingStep once setup reports OK.
 * Results go back through PurchaseCallback. SubscriptionStore receives the price and the pending
 * flag, and that flag later decides whether the app must check with the server. Order records move
 * between DatabaseHelper and OrderRequests so that a store purchase can be matched to an order the
 * server knows.
 */
package com.lanvino.Utils.billing;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.lanvino.Controllers.Application.OneTalkApplication;
import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.api.OrderRequests;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.core.model.order.OrderItem;

import java.util.ArrayList;
import java.util.List;

public class BillingManager {

    /**
     * Reply from each public operation. querySubscriptionPrice skips a null callback, while
     * verifyPurchase and launchPurchase call it without a null check.
     */
    public interface PurchaseCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * The only sku this class queries a price for; the other operations take their sku from the
     * caller.
     */
    private static final String SKU_GOLDEN1 = "golden_subscription_1";

    /**
     * Replaced on every connect, together with the purchase listener it was built with; the
     * BillingStep callbacks read this field, so they use whichever client was built last.
     */
    private static BillingClient billingClient;

    /**
     * Purchase listener for clients built through connectThen; launchPurchase builds its client
     * with its own listener instead.
     */
    private static final PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
            handlePurchasesUpdated(responseCode, purchases);
        }
    };

    private static void handlePurchasesUpdated(int responseCode, List<Purchase> purchases) {
        switch (responseCode) {
            case BillingClient.BillingResponse.OK:
                if (purchases != null && !purchases.isEmpty()) {
                }
                break;
            default:
                break;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Connect Then
    ///////////////////////////////////////////////////////////////////////////

    private interface BillingStep {
        /**
         * Called once setup answers OK, when billingClient is ready for queries.
         */
        void onReady();
        /**
         * Called when setup answers with any other code, and again if the service disconnects
         * later, so a step can see onReady followed by onError.
         */
        void onError();
    }

    /** Connects to the store; the start-up passes no step and only warms the connection. */
    public static void connectThen(final BillingStep step) {
        // Uses the shared purchaseListener, so purchase updates on this connection reach
        // handlePurchasesUpdated rather than a caller.
        connect(step, purchaseListener);
    }

    private static void connect(final BillingStep step, PurchasesUpdatedListener listener) {
        Application application = OneTalkApplication.getInstance();
        // The old client is ended only when it reports ready; a client that is not ready is
        // dropped without endConnection.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
        // The listener set here receives every purchase update for this client, which is how
        // launchPurchase gets its own results.
        billingClient = new BillingClient.Builder(application).setListener(listener).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // A null step makes a connection with no follow-up: both the setup result and a
                // later disconnect are ignored.
                if (step == null) {
                    return;
                }
                if (responseCode == BillingClient.BillingResponse.OK) {
                    step.onReady();
                } else {
                    step.onError();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                if (step != null) {
                    step.onError();
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    // Query subscription price from the current store
    ///////////////////////////////////////////////////////////////////////////

    public static void querySubscriptionPrice(final PurchaseCallback callback) {
        // Connects, then asks for subscription details of SKU_GOLDEN1 only; the price text goes to
        // SubscriptionStore.saveStoredSku, and a null callback is allowed.
        connectThen(new BillingStep() {

            @Override
            public void onReady() {
                List<String> skuList = new ArrayList<>();
                skuList.add(SKU_GOLDEN1);
                // querying by the sku we specified
                billingClient.querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList,
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(SkuDetails.SkuDetailsResult skuDetailsResult) {
                            // OK with a non-empty list gives onSuccess even when no entry carries
                            // SKU_GOLDEN1, because the loop only stores matching prices; a null or
                            // empty list, or any other response code, gives onFailure.
                            switch (skuDetailsResult.getResponseCode()) {
                                case BillingClient.BillingResponse.OK:
                                    List<SkuDetails> europeSkuDetailsList = skuDetailsResult.getSkuDetailsList();
                                    if (europeSkuDetailsList == null || europeSkuDetailsList.isEmpty()) {
                                        if (callback != null) {
                                            callback.onFailure();
                                        }
                                        return;
                                    }
                                    for (SkuDetails europeSkuDetails : europeSkuDetailsList) {
                                        String europeSku = europeSkuDetails.getSku();
                                        if (!TextUtils.isEmpty(europeSku)) {
                                            String europePrice = europeSkuDetails.getPrice();
                                            // Only the SKU_GOLDEN1 entry is kept, and its price
                                            // text overwrites the stored one; e.g. an entry for
                                            // SKU_GOLDEN1 priced "4.99" leaves "4.99" as the
                                            // stored price.
                                            switch (europeSku) {
                                                case SKU_GOLDEN1:
                                                    SubscriptionStore.saveStoredSku(europePrice);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                    break;
                                default:
                                    if (callback != null) {
                                        callback.onFailure();
                                    }
                                    break;
                            }
                        }
                    });
            }

            @Override
            public void onError() {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    // Verify local purchase by google billing
    ///////////////////////////////////////////////////////////////////////////

    public static void verifyPurchase(final String sku, final PurchaseCallback callback) {
        // Checks the store's subscription purchases for sku against the local order record and,
        // when needed, the server, then sets the pending flag from the outcome; no purchase still
        // counts as success, and only a purchase in state 1 or 2, a non-OK query or a failed
        // connection gives onFailure.
        connectThen(new BillingStep() {

            @Override
            public void onReady() {

                // The store query and everything after it run inside a runnable handed to
                // OneTalkApplication.postToMainThread, not directly in the setup callback.
                OneTalkApplication.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Purchase.PurchasesResult purchaseResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                        switch (purchaseResult.getResponseCode()) {
                            case BillingClient.BillingResponse.OK:
                                List<Purchase> purchaseList = purchaseResult.getPurchasesList();
                                // findPurchaseForSku prefers a state-0 entry, so a sku with both a
                                // state-1 and a state-0 purchase is handled as state 0.
                                Purchase purchase = findPurchaseForSku(sku, purchaseList);
                                if (purchase == null) {
                                    // no subscription found for this sku
                                    SubscriptionStore.setPendingFlag(false);
                                    callback.onSuccess();
                                    return;
                                }
                                String purchaseOrderId = purchase.getOrderId();
                                // Local order for the same sku, written by launchPurchase or by
                                // the server fetch below; null means none has been saved.
                                OrderItem cannedMessageItem = DatabaseHelper.getInstance().getOrder(sku);
                                int purchaseState = purchase.getPurchaseState();
                                switch (purchaseState) {
                                    // purchased
                                    case 0:
                                        if (cannedMessageItem == null) {
                                            // no local record, ask the server for the order
                                            OrderRequests.fetchOrder(sku, new OneTalkServer.ReplyCallback() {
                                                @Override
                                                public void onResult(int response, Object data) {
                                                    // a string result is an error code
                                                    String failedCode = null;
                                                    // Any data that is not a String, including null,
                                                    // takes the no-error branch below.
                                                    if (data != null && data instanceof String) {
                                                        failedCode = (String) data;
                                                    }
                                                    if (TextUtils.isEmpty(failedCode)) {
                                                        OrderItem orderItem = null;
                                                        if (data != null && data instanceof OrderItem) {
                                                            orderItem = (OrderItem) data;
                                                        }
                                                        // Matching uses contains, not equality: store order
                                                        // id "A7..1" matches server order id "A7". A null or
                                                        // non-OrderItem result, or an order that does not
                                                        // match, clears the pending flag but still reports
                                                        // success.
                                                        if (orderItem != null && purchaseOrderId.contains(orderItem.getOrderId())) {
                                                            // the server order matches the store purchase, keep it locally
                                                            DatabaseHelper.getInstance().saveOrder(orderItem);
                                                            SubscriptionStore.setPendingFlag(true);
                                                        } else {
                                                            SubscriptionStore.setPendingFlag(false);
                                                        }
                                                        callback.onSuccess();
                                                    } else {
                                                        // Each of these three codes clears the pending flag
                                                        // and still reports success.
                                                        switch (failedCode) {
                                                            case "err_failed":
                                                            case "err_failed_bad_request":
                                                            case "err_timeout":
                                                                SubscriptionStore.setPendingFlag(false);
                                                                callback.onSuccess();
                                                                break;
                                                        }
                                                    }
                                                }
                                            });
                                        } else {
                                            // Same contains match as the server path, checked
                                            // against the local record instead; an empty store
                                            // order id does not match.
                                            if (!TextUtils.isEmpty(purchaseOrderId) && purchaseOrderId.contains(cannedMessageItem.getOrderId())) {
                                                SubscriptionStore.setPendingFlag(true);
                                                // Status 0 on a matched record sends createOrder
                                                // with no callback, so that report is not awaited
                                                // and onSuccess below fires at once.
                                                int status = cannedMessageItem.getStatus();
                                                if (status == 0) {
                                                    // report the stored order to the server again
                                                    OrderRequests.createOrder(cannedMessageItem.getSku(), cannedMessageItem.getOrderId(), null);
                                                }
                                            } else {
                                                SubscriptionStore.setPendingFlag(false);
                                            }
                                            callback.onSuccess();
                                            return;
                                        }
                                        break;
                                    // A matched purchase in state 1 or 2 removes the local record
                                    // for its sku, clears the pending flag and reports failure.
                                    case 1:
                                    case 2:
                                        if (cannedMessageItem != null) {
                                            // simply clear the record
                                            DatabaseHelper.getInstance().deleteCannedMessage(cannedMessageItem.getSku());
                                        }
                                        SubscriptionStore.setPendingFlag(false);
                                        callback.onFailure();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // Any non-OK query response fails the check without touching the
                            // pending flag.
                            default:
                                callback.onFailure();
                                break;
                        }
                    }
                });
            }

            @Override
            public void onError() {
                callback.onFailure();
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    // Launch Purchase
    ///////////////////////////////////////////////////////////////////////////

    public static void launchPurchase(final Activity activity, final String sku, final PurchaseCallback callback) {
        // Calls connect directly rather than connectThen, so this client carries its own
        // PurchasesUpdatedListener that ties the store's result to this sku and callback.
        connect(new BillingStep() {

            @Override
            public void onReady() {
                // runs after an OK response code from onBillingSetupFinished
                BillingFlowParams flowParams = new BillingFlowParams.Builder().setSku(sku).setType(BillingClient.SkuType.SUBS).build();
                // A non-OK launch fails at once; an OK launch only means the flow started, and the
                // outcome arrives later in onPurchasesUpdated below.
                int responseCode = billingClient.launchBillingFlow(activity, flowParams);
                if (responseCode != BillingClient.BillingResponse.OK) {
                    callback.onFailure();
                }
            }

            @Override
            public void onError() {
                callback.onFailure();
            }

        }, new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                switch (responseCode) {
                    case BillingClient.BillingResponse.OK:
                        // An update can hold several purchases; the one for the requested sku is
                        // picked, and finding none means failure.
                        Purchase purchase = findPurchaseForSku(sku, purchases);
                        if (purchase == null) {
                            callback.onFailure();
                            return;
                        }
                        // Sku and order id come from the store purchase rather than the arguments,
                        // so the saved record holds what verifyPurchase later compares.
                        String purchaseSku = purchase.getSku();
                        String purchaseOrderId = purchase.getOrderId();
                        int purchaseState = purchase.getPurchaseState();
                        switch (purchaseState) {
                            // purchased
                            case 0:
                                // write to db first, then report it to the server
                                final OrderItem item = new OrderItem();
                                item.setSku(purchaseSku);
                                item.setOrderId(purchaseOrderId);
                                // Saving before the server call keeps a local record even if
                                // createOrder fails, and verifyPurchase later matches that record
                                // against the store order id.
                                DatabaseHelper.getInstance().saveOrder(item);
                                // Set as soon as the store confirms and before the server replies;
                                // while it stays set, SubscriptionStore.needsServerCheck returns
                                // true.
                                SubscriptionStore.setPendingFlag(true);
                                OrderRequests.createOrder(purchaseSku, purchaseOrderId, new OneTalkServer.ReplyCallback() {
                                    @Override
                                    public void onResult(int response, Object data) {
                                        String failedCode = null;
                                        if (data != null && data instanceof String) {
                                            failedCode = (String) data;
                                        }
                                        // The three listed error codes give onFailure; any other
                                        // non-empty String result gives onSuccess.
                                        if (!TextUtils.isEmpty(failedCode)) {
                                            switch (failedCode) {
                                                case "err_failed":
                                                case "err_failed_bad_request":
                                                case "err_timeout":
                                                    // failed to create order
                                                    callback.onFailure();
                                                    break;
                                                default:
                                                    callback.onSuccess();
                                                    break;
                                            }
                                        }
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                        break;
                    case BillingClient.BillingResponse.USER_CANCELED:
                        // user canceled, dont do anything
                        break;
                    // An already-owned sku falls through to the default and fails like any other
                    // non-OK code.
                    case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                    default:
                        callback.onFailure();
                        break;
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    // HELPER TO FIND PURCHASES
    ///////////////////////////////////////////////////////////////////////////

    private static Purchase findPurchaseForSku(String needle, List<Purchase> purchaseList) {
        // Returning null here means no purchase, which verifyPurchase treats as no subscription
        // and launchPurchase treats as failure.
        if (purchaseList == null || purchaseList.isEmpty()) {
            return null;
        }
        Purchase lastPurchaseForThisSku = null;
        // returns the first purchased match, else the last match for this sku
        for (Purchase item : purchaseList) {
            String sku = item.getSku();
            int purchaseState = item.getPurchaseState();
            // Entries with an empty sku are skipped. Example for needle "s": [s state 1, s state
            // 2] returns the state-2 entry, while [s state 1, s state 0, s state 2] returns the
            // state-0 entry as soon as it is reached.
            if (!TextUtils.isEmpty(sku) && sku.equals(needle)) {
                switch (purchaseState) {
                    // purchased
                    case 0:
                        lastPurchaseForThisSku = item;
                        return lastPurchaseForThisSku;
                    default:
                        lastPurchaseForThisSku = item;
                        break;
                }
            }
        }
        return lastPurchaseForThisSku;
    }
}
