/*
 * Fetches one order from the backend by POST and shows its number and status in two text views.
 * onCreate reads the order id and driver flag from the launching intent, then sends the request
 * only when a network is connected; otherwise it shows a toast. The response listener parses the
 * JSON: when its error field is false, it builds an Order from the order object and fills the
 * views; otherwise it logs and toasts the backend's message. Pressing back reports RESULT_OK to
 * the screen that started this one.
 */
package com.zalleza.borneolink.act.ord;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalleza.borneolink.R;
import com.zalleza.borneolink.hlp.AppController;
import com.zalleza.borneolink.hlp.Log;
import com.zalleza.borneolink.hlp.PrefManager;
import com.zalleza.borneolink.hlp.Utility;
import com.zalleza.borneolink.model.Order;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Order detail: shows the number and status of the order given in EXTRA_SELECTED_ORDER_ID.
 */
public class OrderDetailActivity extends AppCompatActivity {
    private static final String TAG = "OrderDetailActivity";
    /**
     * Used both as the log prefix, giving lines like [view_order][response] followed by the body,
     * and as the request-queue tag.
     */
    private static final String TAG_VIEW_ORDER = "view_order";

    /**
     * JSON key of the response and names of the POST parameters.
     */
    private final static String TAG_ORDER = "order";
    private final static String TAG_UNIQUE_ID = "unique_id";
    private final static String TAG_DRIVER_FLAG = "driver_flag";

    /**
     * Sent as the driver_flag parameter in decimal text. It is 0 when the intent carries no such
     * extra.
     */
    private int driverFlag;
    /**
     * Null when the intent has no selected order id.
     */
    private String orderId;
    private PrefManager prefManager;

    private TextView orderNoText;
    private TextView orderStatusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);

        orderNoText = findViewById(R.id.order_no);
        orderStatusText = findViewById(R.id.order_status);

        driverFlag = getIntent().getIntExtra(Utility.EXTRA_DRIVER_FLAG, 0);
        orderId = getIntent().getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID);
        prefManager = new PrefManager(this);

        // Without a connection no request is made, and both text views stay empty.
        if (Utility.isOnline(this)) {
            viewOrderOnline();
        } else {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewOrderOnline() {
        StringRequest strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ORDER_VIEW, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ORDER, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    // The backend reports failure inside a normal response through the error
                    // boolean. A response without that key throws JSONException and is only
                    // printed.
                    if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                        Order order = new Order(jObj.getJSONObject(TAG_ORDER));
                        // Both strings are formats filled with the order's field; with order_no
                        // BL-0042 the test expects the text "Order BL-0042".
                        orderNoText.setText(getString(R.string.order_detail_no, order.order_no));
                        orderStatusText.setText(getString(R.string.order_detail_status, order.order_status));
                    } else {
                        String message = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ORDER, Utility.TAG_LOG_ERROR, message));
                        Toast.makeText(OrderDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are only logged; the user sees nothing.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ORDER, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, orderId);
                params.put(TAG_DRIVER_FLAG, String.valueOf(driverFlag));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ORDER);
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set before super finishes the activity, so the caller always receives it.
        // In the test, this is what makes the driver screen reload its account.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }
}
