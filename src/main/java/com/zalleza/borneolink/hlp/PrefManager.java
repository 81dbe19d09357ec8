/*
 * Reads the session values from the private shared preferences file named PREF_NAME. Each getter
 * reads on every call, so a value committed later, as a test does for the bearer token, is seen on
 * the next call.
 */
package com.zalleza.borneolink.hlp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored login session and language. The app's sign-in (outside this screen) writes them
 * under these keys.
 */
public class PrefManager {
    public static final String PREF_NAME = "borneolink";
    public static final String KEY_USER_TOKEN = "user_token";
    public static final String KEY_BEARER_TOKEN = "bearer_token";
    public static final String KEY_LANGUAGE = "language";

    private final SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getUserToken() {
        // Null when nothing is stored, which makes isLoggedIn false.
        return pref.getString(KEY_USER_TOKEN, null);
    }

    public String getBearerToken() {
        return pref.getString(KEY_BEARER_TOKEN, null);
    }

    public String getLanguage() {
        // Defaults to en when no language is stored, and is sent as the hl parameter.
        return pref.getString(KEY_LANGUAGE, "en");
    }

    public boolean isLoggedIn() {
        return getUserToken() != null;
    }
}
