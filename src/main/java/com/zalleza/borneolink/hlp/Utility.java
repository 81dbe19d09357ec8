/*
 * Collects the backend endpoints, the JSON and intent keys, and the request codes that the screens
 * share, plus helpers for a connectivity check and for button colours. Each endpoint is URL_BASE
 * followed by a path, fixed when the class is first loaded.
 */
package com.zalleza.borneolink.hlp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.zalleza.borneolink.R;

/**
 * Constants and small helpers shared by the screens.
 */
public class Utility {
    /** The backend's address: the setting borneolink.backend, else this machine. */
    public static final String URL_BASE = System.getProperty("borneolink.backend", "http://localhost:8080/");

    /**
     * Paths are appended with no separator, so URL_BASE must end with a slash.
     */
    public static final String URL_ACCOUNT_DRIVER_VIEW = URL_BASE + "account/driver/view";
    public static final String URL_ACCOUNT_DRIVER_UPDATE = URL_BASE + "account/driver/update";
    public static final String URL_ACCOUNT_DRIVER_UPDATE_ORDER = URL_BASE + "account/driver/update_order";
    public static final String URL_ACCOUNT_DRIVER_UPDATE_LOCATION = URL_BASE + "account/driver/update_location";
    /** The app uid is appended. */
    public static final String URL_APP_COURRIER_ICON_VIEW_ALL = URL_BASE + "api/app/courrier_icon/";
    public static final String URL_FORM_VIEW = URL_BASE + "form/view";
    public static final String URL_FORM_SAVE = URL_BASE + "form/save";
    public static final String URL_ORDER_VIEW = URL_BASE + "order/view";

    /**
     * error is a boolean that is false on success; error_msg carries the text the screens show in
     * a toast.
     */
    public static final String TAG_ERROR = "error";
    public static final String TAG_ERROR_MESSAGE = "error_msg";
    public static final String TAG_SUCCESS = "success";
    public static final String TAG_DATA = "data";
    public static final String TAG_MESSAGE = "message";
    public static final String TAG_TOKEN = "token";
    public static final String TAG_HL = "hl";
    public static final String TAG_APPUID = "app_uid";
    /**
     * These are log labels, not JSON keys; TAG_LOG_ERROR has the same text as TAG_ERROR.
     */
    public static final String TAG_LOG_RESPONSE = "response";
    public static final String TAG_LOG_ERROR = "error";

    /**
     * Intent extra keys that OrderDetailActivity reads for the flag and the order id.
     */
    public static final String EXTRA_DRIVER_FLAG = "extra_driver_flag";
    public static final String EXTRA_SELECTED_ORDER_ID = "extra_selected_order_id";

    public static final int REQUEST_DRIVER_REGISTER_DETAIL = 101;
    public static final int REQUEST_PERMISSION_LOCATION_ONMAPREADY = 201;

    /**
     * Returns true only when an active network exists and reports itself connected. A null active
     * network, as one test sets, gives false.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /** A filled button in the app's colour, grey while disabled. */
    public static void changeBackgroundColor(Context context, Button button) {
        button.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.button_background));
        button.setTextColor(ContextCompat.getColor(context, R.color.colorOnPrimary));
    }

    /** A text button in the app's colour. */
    public static void changeTextColor(Context context, Button button) {
        button.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }
}
