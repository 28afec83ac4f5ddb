/*
 * Registers store purchases with the server and reads orders back, writing confirmed orders into
 * the local database. createOrder posts a receipt wrapped as an OrderItem, fetchOrder reads one
 * order and fetchOrders reads the whole list. Each parsed order gets status 1 before it is saved
 * or returned, and fetchOrders also hands each order's SKU to BillingManager.verifyPurchase.
 * Replies use 1301 for create, 1302 for a single order and 1303 for the list, and
 * err_failed_bad_request is reported as err_failed in all three.
 */
package com.lanvino.api;

import android.os.Bundle;

import com.lanvino.Controllers.Services.OneTalkServer.OneTalkServer;
import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.billing.BillingManager;
import com.lanvino.Utils.http.HttpClient;
import com.lanvino.Utils.http.HttpRequestTask;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.core.model.order.OrderItem;
import com.lanvino.core.model.order.OrderList;

import java.util.List;

public class OrderRequests {

    /**
     * The path segment here is the platform for createOrder, while orderItemUrl below puts an
     * order id in the same position.
     */
    private static String orderUrl(String platform) { return ApiConfig.baseUrl() + "/order/" + platform + "?token=" + UserProfileStore.getToken(); }
    /**
     * The receipt is stored as the order id, and no other OrderItem field is set before
     * serialization.
     */
    private static String toOrderJson(String receipt) {
        OrderItem item = new OrderItem();
        item.setOrderId(receipt);
        return GsonHelper.toJson(item);
    }

    public static void createOrder(String platform, String receipt, OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().post(orderUrl(platform), toOrderJson(receipt), new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                // The order saved locally is the server's version, not the item that was posted.
                OrderItem orderItem = GsonHelper.fromJson(result.getString("http_result"), OrderItem.class);
                if (orderItem != null) {
                    // Status 1 is applied to every order this class saves or returns, in all three
                    // calls.
                    orderItem.setStatus(1);
                    DatabaseHelper.getInstance().saveOrder(orderItem);
                }

                if (callback != null) {
                    // The payload is the receipt that was passed in, not the parsed order, and it
                    // is sent even when parsing failed and nothing was saved.
                    callback.onResult(1301, receipt);
                }
            }

            @Override
            public void onError(String error) {
                switch (error) {
                    case "err_timeout":
                        if (callback != null) {
                            callback.onResult(1301, "err_timeout");
                        }
                        break;
                    case "err_failed_bad_request":
                    case "err_failed":
                        if (callback != null) {
                            callback.onResult(1301, "err_failed");
                        }
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(1301, "err_api_invalid");
                        }
                        break;
                }
            }
        });
    }

    private static String orderItemUrl(String orderId) { return ApiConfig.baseUrl() + "/order/" + orderId + "?token=" + UserProfileStore.getToken(); }

    public static void fetchOrder(String orderId, OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().get(orderItemUrl(orderId), false, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                OrderItem orderItem = GsonHelper.fromJson(result.getString("http_result"), OrderItem.class);
                if (orderItem != null) {
                    // Unlike in createOrder, the fetched order is not saved.
                    orderItem.setStatus(1);
                }

                if (callback != null) {
                    // The payload is the OrderItem, or null if the body did not parse; on error
                    // the same code carries a String, so callers have to check the payload's type.
                    callback.onResult(1302, orderItem);
                }
            }

            @Override
            public void onError(String error) {
                switch (error) {
                    case "err_timeout":
                        if (callback != null) {
                            callback.onResult(1302, "err_timeout");
                        }
                        break;
                    case "err_failed_bad_request":
                    case "err_failed":
                        if (callback != null) {
                            callback.onResult(1302, "err_failed");
                        }
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(1302, "err_api_invalid");
                        }
                        break;
                }
            }
        });
    }

    private static String ordersUrl() { return ApiConfig.baseUrl() + "/order?token=" + UserProfileStore.getToken(); }

    public static void fetchOrders(OneTalkServer.ReplyCallback callback) {
        HttpClient.getInstance().get(ordersUrl(), false, new HttpRequestTask.HttpCallback() {
            @Override
            public void onResult(Bundle result) {
                // Orders are handled one at a time, and each is saved before its purchase check is
                // started.
                OrderList orderList = GsonHelper.fromJson(result.getString("http_result"), OrderList.class);
                if (orderList != null) {
                    List<OrderItem> orders = orderList.getOrders();
                    if (orders != null) {
                        for (OrderItem orderItem : orders) {
                            orderItem.setStatus(1);
                            DatabaseHelper.getInstance().saveOrder(orderItem);

                            // Runs once per order, using the SKU from the parsed order.
                            BillingManager.verifyPurchase(orderItem.getSku(), new BillingManager.PurchaseCallback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onFailure() {
                                }
                            });
                        }
                    }
                }

                if (callback != null) {
                    // Sent once the loop has called verifyPurchase for every order, with a null
                    // payload.
                    callback.onResult(1303, null);
                }
            }

            @Override
            public void onError(String error) {
                switch (error) {
                    case "err_timeout":
                        if (callback != null) {
                            callback.onResult(1303, "err_timeout");
                        }
                        break;
                    // A bad request is reported as plain err_failed.
                    case "err_failed_bad_request":
                    case "err_failed":
                        if (callback != null) {
                            callback.onResult(1303, "err_failed");
                        }
                        break;
                    case "err_api_invalid":
                        if (callback != null) {
                            callback.onResult(1303, "err_api_invalid");
                        }
                        break;
                }
            }
        });
    }
}
