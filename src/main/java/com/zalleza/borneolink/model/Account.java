package com.zalleza.borneolink.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's driver account, with the active order it carries, if any.
 */
public class Account {
    public int driver_type;
    public String driver_license_plate;
    public String driver_model;
    public int driver_order;
    public int driver_status;
    public Order order;

    /**
     * @param type the view the object comes from; 2 is the driver account view, the only one
     *             read here.
     */
    public Account(JSONObject jsonObject, int type) throws JSONException {
        // opt* reads give 0 or "" for missing keys instead of throwing.
        driver_type = jsonObject.optInt("driver_type");
        driver_license_plate = jsonObject.optString("driver_license_plate");
        driver_model = jsonObject.optString("driver_model");
        driver_order = jsonObject.optInt("driver_order");
        driver_status = jsonObject.optInt("driver_status");
        // isNull is true both for a missing key and for JSON null, so either way order is null.
        order = jsonObject.isNull("order") ? null : new Order(jsonObject.getJSONObject("order"));
    }
}
