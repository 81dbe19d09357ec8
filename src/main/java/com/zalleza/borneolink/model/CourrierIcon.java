package com.zalleza.borneolink.model;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One vehicle type of the app's icon list.
 */
public class CourrierIcon {
    public String name;
    public int courrier_type;

    public CourrierIcon(JSONObject jsonObject) throws JSONException {
        // A missing or JSON-null name becomes null, not "".
        name = jsonObject.isNull("name") ? null : jsonObject.getString("name");
        // courrier_type is required: getInt throws without it, and that aborts the whole list.
        courrier_type = jsonObject.getInt("courrier_type");
    }

    /** A null entry stays null, in its place, so positions match the list. */
    public static ArrayList<CourrierIcon> fromJsonCourrierIcon(JSONArray jsonArray, Context context) throws JSONException {
        ArrayList<CourrierIcon> courrierIcons = new ArrayList<CourrierIcon>();
        for (int i = 0; i < jsonArray.length(); i++) {
            courrierIcons.add(jsonArray.isNull(i) ? null : new CourrierIcon(jsonArray.getJSONObject(i)));
        }
        return courrierIcons;
    }
}
