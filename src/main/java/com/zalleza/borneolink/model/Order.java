package com.zalleza.borneolink.model;

import org.json.JSONObject;

/**
 * An order, as the account and order views give it.
 */
public class Order {
    public String unique_id;
    public String order_no;
    public String order_status;

    /**
     * Missing keys become "", so callers can pass these straight to setText.
     */
    public Order(JSONObject jsonObject) {
        unique_id = jsonObject.optString("unique_id");
        order_no = jsonObject.optString("order_no");
        order_status = jsonObject.optString("order_status");
    }
}
