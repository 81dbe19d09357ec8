/*
 * Downloads a form definition from the backend, builds one TextInputLayout per field, and lets the
 * hosting screen check and submit the answers. onCreateView reads the flag and view uid from the
 * arguments and requests the form when online. The response sets filled and calls loadForm, which
 * rebuilds the views and keeps fields and fieldLayouts as parallel lists, where entry i of one
 * matches entry i of the other. validate and saveOnline both walk those lists, so they see no
 * fields until the form response has arrived. saveOnline sends the answers as one JSON object
 * keyed by each field's uid.
 */
package com.zalleza.borneolink.frg.form;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zalleza.borneolink.R;
import com.zalleza.borneolink.hlp.AppController;
import com.zalleza.borneolink.hlp.Log;
import com.zalleza.borneolink.hlp.PrefManager;
import com.zalleza.borneolink.hlp.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A registration form of the backend's, shown under another screen: one text field per form
 * field. The host checks it with validate() and sends it with saveOnline().
 */
public class FormViewFragment extends Fragment {
    private static final String TAG = "FormViewFragment";
    /**
     * Log prefixes and request-queue tags for the two requests.
     */
    private static final String TAG_VIEW_FORM = "view_form";
    private static final String TAG_SAVE_FORM = "save_form";

    private final static String ARG_FLAG = "flag";
    private final static String ARG_VIEW_UID = "view_uid";

    /**
     * JSON keys of the form response and names of the POST parameters.
     */
    private final static String TAG_VIEW_UID = "view_uid";
    private final static String TAG_FORM = "form";
    private final static String TAG_FIELDS = "fields";
    private final static String TAG_UID = "uid";
    private final static String TAG_LABEL = "label";
    private final static String TAG_REQUIRED = "required";
    private final static String TAG_FILLED = "filled";
    private final static String TAG_ANSWERS = "answers";

    /** Whether this user has sent the form already. */
    public boolean filled;

    /**
     * Copied from the arguments in onCreateView; only the value 1 changes what a successful save
     * does.
     */
    private int flag;
    private String viewUid;
    private PrefManager prefManager;

    private ViewHolder viewHolder;
    /**
     * Field definitions in the order the backend lists them, kept so that required, label and uid
     * can be read later.
     */
    private final ArrayList<JSONObject> fields = new ArrayList<JSONObject>();
    /**
     * One input layout per entry of fields, at the same index.
     */
    private final ArrayList<TextInputLayout> fieldLayouts = new ArrayList<TextInputLayout>();

    /**
     * Holds the container that loadForm fills with generated fields.
     */
    public static class ViewHolder {
        public final LinearLayout fieldsLayout;

        public ViewHolder(View itemView) {
            fieldsLayout = itemView.findViewById(R.id.form_fields);
        }
    }

    /**
     * @param flag 1: the form belongs to the driver registration, so a saved form finishes the
     *             activity with RESULT_OK for it.
     */
    public static FormViewFragment newInstance(int flag, String formViewUid) {
        // Arguments go through the Bundle so they are still there when the system recreates the
        // fragment.
        FormViewFragment fragment = new FormViewFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_FLAG, flag);
        args.putString(ARG_VIEW_UID, formViewUid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_form_view, container, false);
        viewHolder = new ViewHolder(rootView);

        // Requires arguments set as newInstance sets them; getArguments is read without a null
        // check.
        flag = getArguments().getInt(ARG_FLAG);
        viewUid = getArguments().getString(ARG_VIEW_UID);
        prefManager = new PrefManager(getActivity());

        // When offline, only a toast is shown. The lists stay empty, so validate returns true
        // because there are no required fields to check.
        if (Utility.isOnline(getActivity())) {
            viewFormOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }

        return rootView;
    }

    private void viewFormOnline() {
        StringRequest strReq = new StringRequest(Request.Method.POST,
                Utility.URL_FORM_VIEW, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_FORM, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                        // filled is set before the fields are read, so it is updated even if the
                        // form or fields key is missing and loadForm is never reached.
                        filled = jObj.getBoolean(TAG_FILLED);
                        loadForm(jObj.getJSONObject(TAG_FORM).getJSONArray(TAG_FIELDS));
                    } else {
                        String message = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_FORM, Utility.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_FORM, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, viewUid);

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_FORM);
    }

    /**
     * Clears the container and both lists first, so a second response neither duplicates fields
     * nor shifts their indices. Each field's label becomes its hint. A field without a label
     * throws here, and the fields before it stay in place.
     */
    private void loadForm(JSONArray jsonFields) throws JSONException {
        viewHolder.fieldsLayout.removeAllViews();
        fields.clear();
        fieldLayouts.clear();

        for (int i = 0; i < jsonFields.length(); i++) {
            JSONObject field = jsonFields.getJSONObject(i);
            TextInputLayout layout = new TextInputLayout(getContext());
            layout.setHint(field.getString(TAG_LABEL));
            TextInputEditText text = new TextInputEditText(layout.getContext());
            // The edit text must be a child of the layout, because getEditText in validate and
            // saveOnline finds it this way.
            layout.addView(text);
            viewHolder.fieldsLayout.addView(layout);

            fields.add(field);
            fieldLayouts.add(layout);
        }
    }

    /**
     * Sets the empty-field error on each empty required field.
     *
     * @return whether every required field is filled in
     */
    public boolean validate() {
        // The format takes the field's label as its one argument.
        String errorEmpty = getString(R.string.form_error_empty);
        boolean validate = true;

        // Every field is checked rather than stopping at the first failure, so all errors show at
        // once. For example, with A required and empty and B optional, A gets the error, B's error
        // is cleared, and the result is false.
        for (int i = 0; i < fields.size(); i++) {
            TextInputLayout layout = fieldLayouts.get(i);
            // optBoolean treats a missing required key as false, so such a field is never flagged.
            if (fields.get(i).optBoolean(TAG_REQUIRED) && layout.getEditText().length() == 0) {
                layout.setError(String.format(errorEmpty, fields.get(i).optString(TAG_LABEL)));
                validate = false;
            } else {
                // Clears an error left by an earlier call once the field is filled or optional.
                layout.setErrorEnabled(false);
            }
        }

        return validate;
    }

    /** Sends the answers; a saved form ends the host activity when flag is 1. */
    public void saveOnline() {
        // The answers are collected when this method is called; text typed after the call is not
        // sent.
        final JSONObject answers = new JSONObject();
        try {
            // A field without a uid throws here and ends the loop. The answers before it are kept,
            // and the request is still sent.
            for (int i = 0; i < fields.size(); i++) {
                // The text is sent as entered, so an empty field gives an empty string. Two fields
                // with the same uid keep the later answer, because put overwrites.
                answers.put(fields.get(i).getString(TAG_UID), fieldLayouts.get(i).getEditText().getText().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringRequest strReq = new StringRequest(Request.Method.POST,
                Utility.URL_FORM_SAVE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_FORM, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                        // Lets the host see that the form was sent without requesting the form
                        // again.
                        filled = true;
                        // With flag 1, the host activity finishes with RESULT_OK; with any other
                        // flag, the screen stays open.
                        if (flag == 1) {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String message = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_FORM, Utility.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; filled stays unchanged and the screen stays open.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_FORM, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, viewUid);
                // All answers travel as one JSON text in a single parameter; a field with uid q1
                // answered yes gives {"q1":"yes"}.
                params.put(TAG_ANSWERS, answers.toString());

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_FORM);
    }
}
