/*
 * Carries one order record read by Gson: a sku, an order id and two timestamps. status has no
 * Expose annotation, so it is left out when Gson is set to require that annotation, and it is set
 * only through setStatus.
 */
package com.lanvino.core.model.order;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OrderItem {

    @Expose
    @SerializedName("sku")
    private String sku;

    @Expose
    @SerializedName("order_id")
    private String orderId;

    /**
     * The setters take primitives but the fields are boxed, so each getter returns null until JSON
     * or a setter supplies a value.
     */
    @Expose
    @SerializedName("ctime")
    private Long ctime;

    @Expose
    @SerializedName("utime")
    private Long utime;

    private Integer status;

    public OrderItem() {
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return this.sku;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }

    public Long getCtime() {
        return this.ctime;
    }

    public void setUtime(long utime) {
        this.utime = utime;
    }

    public Long getUtime() {
        return this.utime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Integer getStatus() {
        return this.status;
    }

}
