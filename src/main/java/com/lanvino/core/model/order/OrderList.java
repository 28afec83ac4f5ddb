/*
 * Wraps the orders array of a JSON response. getOrders returns the held list itself, which is null
 * when the key was absent.
 */
package com.lanvino.core.model.order;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderList {

    @Expose
    @SerializedName("orders")
    private List<OrderItem> orders;

    public OrderList() {
    }

    public List<OrderItem> getOrders() {
        return this.orders;
    }

}
