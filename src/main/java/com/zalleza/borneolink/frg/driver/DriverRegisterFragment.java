/*
 * Shows and edits the user's driver registration. It posts for the driver account, fills the
 * plate, model, vehicle type and order fields from it, and then fetches the courier icon list that
 * feeds the vehicle-type spinner. The account's driver_status picks the mode. At 0 the fields are
 * editable and the apply button submits the registration with status 1. At 2 the fields are
 * locked, the order checkbox and update button send the order switch, and the last device location
 * is posted at once. Every submission first reads the last known location, and every request reads
 * token and language from prefManager, which viewDriver creates.
 */
package com.zalleza.borneolink.frg.driver;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputLayout;
import com.zalleza.borneolink.R;
import com.zalleza.borneolink.act.ord.OrderDetailActivity;
import com.zalleza.borneolink.frg.form.FormViewFragment;
import com.zalleza.borneolink.hlp.AppController;
import com.zalleza.borneolink.hlp.Log;
import com.zalleza.borneolink.hlp.PrefManager;
import com.zalleza.borneolink.hlp.Utility;
import com.zalleza.borneolink.model.Account;
import com.zalleza.borneolink.model.CourrierIcon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted in an activity that has R.id.toolbar_title and whose result it sets. The activity
 * finishes with RESULT_OK after a successful save, and also when the server returns no account or
 * no icon data.
 */
public class DriverRegisterFragment extends Fragment {
    private static final String TAG = "DriverRegisterFragment";
    /**
     * These strings serve as log labels and as Volley queue tags. onDestroy cancels by these five
     * names, so a new request type needs its tag added to that list.
     */
    private static final String TAG_VIEW_ACCOUNT_DRIVER = "view_account_driver";

    private static final String TAG_VIEW_APP_DRIVER_ICON = "view_app_driver_icon";
    private static final String TAG_SAVE_ACCOUNT_DRIVER_ICON = "save_account_driver_photo";

    private static final String TAG_UPDATE_ACCOUNT_DRIVER = "update_account_driver";
    private static final String TAG_UPDATE_ACCOUNT_DRIVER_ORDER = "update_account_driver_order";
    private static final String TAG_UPDATE_ACCOUNT_DRIVER_LOCATION = "update_account_driver_location";

    private final static String TAG_RESULT = "result";
    private final static String TAG_VIEW_UID = "view_uid";
    private final static String TAG_UNIQUE_ID = "unique_id";

    private final static String TAG_IMAGE = "image";
    private final static String TAG_IMAGE_TYPE = "image_type";
    private final static String TAG_MESSAGE = "message";

    /**
     * Keys of the driver account JSON and of the POST parameters. The same lat and lng keys name
     * both the location sent and the coordinates read back from responses.
     */
    private final static String TAG_ACCOUNT = "account";
    private final static String TAG_DRIVER_TYPE = "driver_type";
    private final static String TAG_DRIVER_LICENSE_PLATE = "driver_license_plate";
    private final static String TAG_DRIVER_MODEL = "driver_model";
    private final static String TAG_DRIVER_STATUS = "driver_status";
    private final static String TAG_DRIVER_ORDER = "driver_order";
    private final static String TAG_DRIVER_LAT = "driver_lat";
    private final static String TAG_DRIVER_LNG = "driver_lng";

    /**
     * Read from the top level of the account view response, beside the account object rather than
     * inside it.
     */
    private final static String TAG_DRIVER_REGISTER_FORM_FLAG = "driver_register_form_flag";
    private final static String TAG_DRIVER_REGISTER_FORM_VIEW_UID = "driver_register_form_view_uid";

    private View rootView;

    /**
     * Stays 0 unless the view response gives a value. loadDriver and saveDriverOnline test it for
     * 1; saveDriver tests it for any non-zero value.
     */
    private int driver_register_form_flag;
    /**
     * Null when the response lacks it. loadDriver treats an empty string the same as null and
     * attaches no form.
     */
    private String driver_register_form_view_uid;

    /**
     * Null until the first successful view response. loadDriver, the icon handler and saveDriver
     * read its fields, and onResume uses a non-null account as the sign that the icons may need
     * fetching.
     */
    private Account account;
    /**
     * Server courier types in spinner order. It is null until the icon request succeeds, and
     * saveDriver refetches it rather than submit without it.
     */
    private ArrayList<CourrierIcon> courrierIcons;
    private Boolean isFirst = true;

    /**
     * Takes no arguments; all data comes from the server once the view is created.
     */
    public static DriverRegisterFragment newInstance(){

        return new DriverRegisterFragment();
    }

    /**
     * Any return from the order detail screen, whatever its result code, reloads the account. The
     * active-order button and the fields then reflect changes made there.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == Utility.REQUEST_DRIVER_REGISTER_DETAIL){
            viewDriver();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Requested at construction, before the fragment is attached, so that it takes part in the
     * host's options menu.
     */
    public DriverRegisterFragment(){
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        isFirst = true;
        super.onCreate(savedInstanceState);
    }

    /**
     * The holder must exist before init and viewDriver run, because both reach every view through
     * it. The account request starts on each view creation, so a recreated view fetches the
     * account again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_driver_register, container, false);
        // ViewHolder reads the toolbar title from the activity, so the activity's content view
        // must already contain it when this fragment's view is created.
        viewHolder = new ViewHolder(rootView, getActivity());

        rootView.setTag(viewHolder);

        init();

        viewDriver();

        return rootView;
    }

    private PrefManager prefManager;

    private ViewHolder viewHolder;
    /**
     * Views are looked up once per created view. toolbarText comes from the host activity; every
     * other view comes from the inflated fragment layout.
     */
    public static class ViewHolder {
        public final TextView toolbarText;

        public final AppCompatEditText licensePlateText;
        public final TextInputLayout licensePlateLayout;
        public final AppCompatEditText modelText;
        public final TextInputLayout modelLayout;

        public final Button applyButton;
        public final CheckBox orderCheck;
        public final Button updateButton;
        public final Button orderActiveButton;

        public final Spinner typeSpinner;
        public final MapView mapView;

        public ViewHolder(View itemView, Activity activity) {
            toolbarText    = activity.findViewById(R.id.toolbar_title);

            licensePlateText    = itemView.findViewById(R.id.driver_license_plate);
            licensePlateLayout  = itemView.findViewById(R.id.driver_license_plate_layout);
            modelText           = itemView.findViewById(R.id.driver_model);
            modelLayout         = itemView.findViewById(R.id.driver_model_layout);

            applyButton         = itemView.findViewById(R.id.button_apply);

            orderCheck          = itemView.findViewById(R.id.driver_order);
            updateButton        = itemView.findViewById(R.id.button_update);
            orderActiveButton   = itemView.findViewById(R.id.driver_order_active);
            typeSpinner         = itemView.findViewById(R.id.type_spinner);
            mapView             = itemView.findViewById(R.id.map_view);
        }
    }

    FusedLocationProviderClient mFusedLocationClient;
    private FormViewFragment formViewFragment;

    private void init(){
        // One client serves all three last-location lookups: saveDriver, updateDriver and
        // updateDriverLocation.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        // The app_type resource selects the title. A value of 1 shows the app name; any other
        // value shows the driver update title.
        if (getResources().getInteger(R.integer.app_type) == 1){
            viewHolder.toolbarText.setText(getString(R.string.app_name));
        } else {
            viewHolder.toolbarText.setText(getString(R.string.account_driver_update_toolbar_title));
        }

        // Disabling the error on any edit removes the message validateDriver set. The message
        // therefore shows only until the user types in that field.
        viewHolder.licensePlateText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.licensePlateLayout.setErrorEnabled(false);
            }
        });
        viewHolder.modelText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.modelLayout.setErrorEnabled(false);
            }
        });


    }

    /**
     * prefManager is created only on the online path, before any request is built. Offline, the
     * user gets a toast and nothing loads, so loadDriver and every later request never run without
     * it.
     */
    private void viewDriver(){
        if (Utility.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            viewDriverOnline();
        }else{
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds only the latest request, because each builder below overwrites it. onStop therefore
     * cancels just the most recent one; earlier requests still in flight go on until onDestroy
     * cancels them by tag.
     */
    private StringRequest strReq;
    private void viewDriverOnline() {

        // Succeeds only when the error flag in the response is false. Token, language and the app
        // view uid go in the form body.
        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ACCOUNT_DRIVER_VIEW, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG,String.format("[%s][%s] %s",TAG_VIEW_ACCOUNT_DRIVER,Utility.TAG_LOG_RESPONSE,response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {

                        // A response without an account ends the screen with RESULT_OK instead of
                        // showing an empty form.
                        if(!jObj.isNull(TAG_ACCOUNT)) {
                            JSONObject jsonObject = jObj.getJSONObject(TAG_ACCOUNT);
                            account = new Account(jsonObject,2);

                            // The form settings are read only when an account exists. A missing or
                            // null key leaves the flag at 0 and the id null, so no extra form is
                            // attached. Example: flag 1 with a non-empty id, and status 0 or 1,
                            // makes loadDriver attach the form.
                            driver_register_form_flag = !jObj.isNull(TAG_DRIVER_REGISTER_FORM_FLAG) ? jObj.getInt(TAG_DRIVER_REGISTER_FORM_FLAG) : 0;
                            driver_register_form_view_uid = !jObj.isNull(TAG_DRIVER_REGISTER_FORM_VIEW_UID) ? jObj.getString(TAG_DRIVER_REGISTER_FORM_VIEW_UID) : null;

                            // loadDriver starts the icon request at its end. The icon request
                            // therefore begins only after account is set, because the spinner
                            // selection is matched against account.driver_type.
                            loadDriver();
                        }else{
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }

                    } else {
                        // Server errors carry their text under the error-message key. The text is
                        // logged and shown as a toast, and the screen stays as it was.
                        String message = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG,String.format("[%s][%s] %s",TAG_VIEW_ACCOUNT_DRIVER,Utility.TAG_LOG_ERROR,message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    // Malformed JSON is only printed. No toast appears, and the fields stay as
                    // they were.
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged. error.getMessage() may be null, and
                // String.format then prints it as null.
                Log.e(TAG,String.format("[%s][%s] %s",TAG_VIEW_ACCOUNT_DRIVER,Utility.TAG_LOG_ERROR,error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // getParams runs later, when Volley builds the body, so prefManager must be set by
                // then; viewDriver sets it just before this request is built.
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }

        };

        // The tag lets onDestroy cancel this request even after strReq has moved on to a newer
        // one.
        AppController.getInstance().addToRequestQueue(strReq,TAG_VIEW_ACCOUNT_DRIVER);
    }

    /**
     * Offline, the spinner keeps whatever adapter it had, and courrierIcons stays as it was.
     */
    private void viewAppDriverIcon(){
        if (Utility.isOnline(getActivity())) {
            viewAppDriverIconOnline();
        }else{
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewAppDriverIconOnline(){

        // Hidden while loading and made visible again on every outcome. This includes JSON errors,
        // because the reset comes after the try block and also sits in the error listener.
        viewHolder.typeSpinner.setVisibility(View.INVISIBLE);

        // A GET with the app view uid appended straight to the URL. Auth travels in the Bearer
        // header rather than in form parameters, unlike the POST requests in this class.
        strReq = new StringRequest(Request.Method.GET,
                Utility.URL_APP_COURRIER_ICON_VIEW_ALL+getString(R.string.app_view_uid), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG,String.format("[%s][%s] %s",TAG_VIEW_APP_DRIVER_ICON,Utility.TAG_LOG_RESPONSE,response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // This endpoint signals success with a success flag and puts failures under
                    // the message key. The account endpoints instead use an error flag and an
                    // error-message key.
                    boolean success = jObj.getBoolean(Utility.TAG_SUCCESS);

                    if (success) {
                        if (!jObj.isNull(Utility.TAG_DATA)){
                            // Parsed before the context check. getContext() is null once the
                            // fragment is detached, so the adapters are built only while it is
                            // attached.
                            courrierIcons = CourrierIcon.fromJsonCourrierIcon(jObj.getJSONArray(Utility.TAG_DATA),getContext());

                            if (getContext() != null) {
                                // The default vehicle types go in first, so the spinner has
                                // entries even when the parsed icon list is null.
                                String[] courriers = getResources().getStringArray(R.array.vehicle_type);
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.simple_spinner_item, courriers);
                                adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                                viewHolder.typeSpinner.setAdapter(adapter);
                            }

                            if (getContext() != null && courrierIcons != null) {
                                // Icon names, falling back to the default vehicle types
                                String[] defaultCourriers = getResources().getStringArray(R.array.vehicle_type);
                                ArrayList<String> names = new ArrayList<String>();
                                int size = courrierIcons.size();

                                // Starts as the raw driver_type, so with no matching icon the type
                                // value itself is tried as a position. Example: icons of types 3,
                                // 5 and 7 with driver_type 5 select position 1. Driver_type 1
                                // matches nothing and selects position 1, since 1 < 3. Driver_type
                                // 9 selects nothing, since 9 >= 3.
                                int selectedPosition = account.driver_type;
                                // Example of the fallback: icons [named "Car", null, unnamed] with
                                // two default types give the names "Car", the second default, and
                                // "". Index 2 has no default entry to borrow.
                                for (int i = 0; i < size; i++) {
                                    CourrierIcon courrierIcon = courrierIcons.get(i);
                                    if (courrierIcon != null && courrierIcon.name != null) {
                                        names.add(courrierIcon.name);
                                    } else if (i < defaultCourriers.length) {
                                        names.add(defaultCourriers[i]);
                                    } else {
                                        names.add("");
                                    }

                                    // A later icon with the same courrier_type overwrites an
                                    // earlier match, so the last match wins.
                                    if (courrierIcon != null) {
                                        if (courrierIcon.courrier_type == account.driver_type) {
                                            selectedPosition = i;
                                        }
                                    }
                                }

                                // Replaces the default adapter. Its entries line up one to one
                                // with courrierIcons, which saveDriver relies on to map the
                                // selection back to a type.
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.simple_spinner_item, names);
                                adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                                viewHolder.typeSpinner.setAdapter(adapter);

                                // Skips the selection when selectedPosition is still the raw
                                // driver_type and lies past the end of the list. The spinner then
                                // keeps its default selection.
                                if (selectedPosition < names.size()) {
                                    viewHolder.typeSpinner.setSelection(selectedPosition);
                                }
                            }

                        }else{
                            // A success response without a data list ends the screen with
                            // RESULT_OK, as the account view does when no account comes back.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String message = jObj.getString(Utility.TAG_MESSAGE);
                        Log.e(TAG,String.format("[%s][%s] %s",TAG_VIEW_APP_DRIVER_ICON,Utility.TAG_LOG_ERROR,message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                viewHolder.typeSpinner.setVisibility(View.VISIBLE);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the raw body of an HTTP error is logged. courrierIcons keeps its previous
                // value, so if it was null, onResume or the next save retries the request.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);

                    Log.i(TAG,jsonError);
                }

                viewHolder.typeSpinner.setVisibility(View.VISIBLE);
            }
        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                // The headers are built when the request is sent, so they carry the bearer token
                // and language stored at that moment.
                headers.put("Authorization", String.format("Bearer %s",prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq,TAG_VIEW_APP_DRIVER_ICON);
    }

    /**
     * Sets all three action views to GONE first, so a repeat call after onActivityResult shows
     * only those the current status needs. Status 0 means an editable registration and 2 means
     * locked fields with order switching. Any other value, such as 1, leaves every action button
     * hidden and the fields in their last enabled state.
     */
    private void loadDriver(){
        viewHolder.licensePlateText.setText(account.driver_license_plate);
        viewHolder.modelText.setText(account.driver_model);

        // Only a driver_order of 1 checks the box; any other value leaves it unchecked.
        viewHolder.orderCheck.setChecked(account.driver_order==1);

        viewHolder.applyButton.setVisibility(View.GONE);
        viewHolder.orderCheck.setVisibility(View.GONE);
        viewHolder.updateButton.setVisibility(View.GONE);

        if (account.driver_status==0){
            viewHolder.applyButton.setVisibility(View.VISIBLE);

            Utility.changeBackgroundColor(getContext(), viewHolder.applyButton);
            viewHolder.applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Submits the registration with driver_status 1.
                    saveDriver(viewHolder.applyButton,1);
                }
            });

            // No position is shown before registration; the map appears only when a response with
            // coordinates arrives.
            viewHolder.mapView.setVisibility(View.GONE);

            viewHolder.modelText.setEnabled(true);
            viewHolder.licensePlateText.setEnabled(true);
            viewHolder.typeSpinner.setEnabled(true);
        } else if (account.driver_status == 2){
            viewHolder.orderCheck.setVisibility(View.VISIBLE);
            viewHolder.updateButton.setVisibility(View.VISIBLE);

            Utility.changeBackgroundColor(getContext(), viewHolder.updateButton);
            viewHolder.updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDriver(viewHolder.updateButton);
                }
            });

            // In status 2 the registration fields are read-only. updateDriver sends only the order
            // switch and the location, although it still runs validateDriver on these fields.
            viewHolder.modelText.setEnabled(false);
            viewHolder.licensePlateText.setEnabled(false);
            viewHolder.typeSpinner.setEnabled(false);

            // Posts the current location each time the account loads in status 2. The map is drawn
            // from the coordinates the server sends back.
            updateDriverLocation();

        }

        // The extra registration form is only attached for pending or unapproved statuses (0 or
        // 1), with the flag at 1 and a non-empty form id. It replaces the form of an earlier
        // loadDriver call, so one form shows.
        if ((account.driver_status == 0 || account.driver_status == 1) && (driver_register_form_flag == 1) && (driver_register_form_view_uid != null && driver_register_form_view_uid.length() > 0)) {
            // The new instance is kept in formViewFragment so that the save path can validate it,
            // read its filled flag and call saveOnline on it.
            formViewFragment = FormViewFragment.newInstance(1, driver_register_form_view_uid);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.container_form, formViewFragment);
            transaction.commit();
        }

        // The active-order button appears only while the account carries an order. Its text puts
        // the order number into a format string resource.
        if(account.order != null){
            viewHolder.orderActiveButton.setVisibility(View.VISIBLE);

            Utility.changeTextColor(getContext(), viewHolder.orderActiveButton);

            viewHolder.orderActiveButton.setText(String.format(Locale.getDefault(),getString(R.string.account_driver_order_active),account.order.order_no));
            viewHolder.orderActiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                    // Flag 1 and the order's unique_id open the detail screen for this driver's
                    // order. Its return reaches onActivityResult through this request code, and
                    // the account is then reloaded.
                    intent.putExtra(Utility.EXTRA_DRIVER_FLAG, 1);
                    intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, account.order.unique_id);
                    startActivityForResult(intent,Utility.REQUEST_DRIVER_REGISTER_DETAIL);
                }
            });
        }else{
            viewHolder.orderActiveButton.setVisibility(View.GONE);
        }

        // Icons are fetched on every load, after the status-specific layout has been applied.
        viewAppDriverIcon();
    }

    /**
     * Disables the button first so a second press cannot start a parallel save. Every early return
     * re-enables it; on the network path, the response or error listener does. The checks run in
     * this order: fields, extra form, connection, login, icon list, permission, then location.
     */
    private void saveDriver(final Button button,final int status){
        button.setEnabled(false);

        if (!validateDriver()) {
            button.setEnabled(true);
            return;
        }

        // With the extra form shown, saving is blocked unless it validates or is already filled.
        if (driver_register_form_flag != 0 && formViewFragment != null && !(formViewFragment.validate() || formViewFragment.filled)) {
            button.setEnabled(true);
            return;
        }

        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                // The field values are captured before the location lookup, so the values sent are
                // the ones present at the press.
                final String license_plate = viewHolder.licensePlateText.getText().toString();
                final String model = viewHolder.modelText.getText().toString();
                // The spinner position is mapped back through courrierIcons to the server's
                // courrier_type; when the icon at that position is null, the raw position itself
                // is sent as the type. Without the list (its request failed or was cancelled) no
                // type can be sent: it is fetched again and the user presses once more.
                if (courrierIcons == null) {
                    viewAppDriverIcon();
                    button.setEnabled(true);
                    return;
                }
                // Example: icons with types 4, null and 6. A spinner at position 1 sends type 1;
                // at position 2 it sends type 6.
                final int type = courrierIcons.get(viewHolder.typeSpinner.getSelectedItemPosition())!=null ? courrierIcons.get(viewHolder.typeSpinner.getSelectedItemPosition()).courrier_type : viewHolder.typeSpinner.getSelectedItemPosition() ;
                // Permission is checked before the location lookup. If neither fine nor coarse
                // location is granted, both are requested and this save stops, so the user has to
                // press again after granting.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                            Utility.REQUEST_PERMISSION_LOCATION_ONMAPREADY);

                    Toast.makeText(getContext(),getString(R.string.permission_location_error),Toast.LENGTH_LONG).show();

                    button.setEnabled(true);
                    return;
                }
                // Only the last known location is used; no fresh fix is requested. The listener is
                // bound to the activity, so Play services drops it when the activity stops.
                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // Got last known location. In some rare situations this can be null.
                                if (location != null){
                                    saveDriverOnline(button,license_plate, model,status,location,type);
                                }else{
                                    Toast.makeText(getContext(),getString(R.string.permission_location_error),Toast.LENGTH_LONG).show();
                                    button.setEnabled(true);
                                }
                            }
                        });
            }else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                button.setEnabled(true);
            }
        }else{
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            button.setEnabled(true);
        }
    }

    /**
     * Every call from saveDriver passes a non-null location, so latitude and longitude go out with
     * each registration.
     */
    private void saveDriverOnline(final Button button,final String license_plate,final String model,final int status,final Location location,final int type){

        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ACCOUNT_DRIVER_UPDATE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG,String.format("[%s][%s] %s",TAG_UPDATE_ACCOUNT_DRIVER,Utility.TAG_LOG_RESPONSE,response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {

                        // An optional success message is shown as a long toast before the screen
                        // closes or the form save starts.
                        if(!jObj.isNull(TAG_MESSAGE)) {
                            String message = jObj.getString(TAG_MESSAGE);

                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        }

                        // With an unfilled extra form, the save continues in the form fragment and
                        // this screen stays open. Otherwise the account save ends the screen with
                        // RESULT_OK.
                        if (driver_register_form_flag == 1 && formViewFragment != null && !formViewFragment.filled){
                            formViewFragment.saveOnline();
                        }else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }

                    } else {
                        String message = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG,String.format("[%s][%s] %s",TAG_UPDATE_ACCOUNT_DRIVER,Utility.TAG_LOG_ERROR,message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

                        // Only failures re-enable the button. On success it stays disabled while
                        // the screen closes or the form saves.
                        button.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    button.setEnabled(true);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG,String.format("[%s][%s] %s",TAG_UPDATE_ACCOUNT_DRIVER,Utility.TAG_LOG_ERROR,error.getMessage()));

                button.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_DRIVER_LICENSE_PLATE, license_plate);
                params.put(TAG_DRIVER_MODEL, model);
                // status is the value chosen by the caller; the apply button passes 1.
                params.put(TAG_DRIVER_STATUS, String.valueOf(status));
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                if(location != null) {
                    params.put(TAG_DRIVER_LAT, String.valueOf(location.getLatitude()));
                    params.put(TAG_DRIVER_LNG, String.valueOf(location.getLongitude()));
                }
                // type is the courrier_type mapped in saveDriver, or the raw spinner position when
                // the icon there is null; it is never the spinner text.
                params.put(TAG_DRIVER_TYPE, String.valueOf(type));

                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq,TAG_UPDATE_ACCOUNT_DRIVER);
    }

    /**
     * Uses the same gatekeeping as saveDriver, without the extra form or the icon list. Validation
     * still requires plate and model, which loadDriver filled from the account.
     */
    private void updateDriver(final Button button){
        button.setEnabled(false);

        if (!validateDriver()) {
            button.setEnabled(true);
            return;
        }
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                // Sent as "1" or "0", which matches loadDriver treating the order flag as on only
                // when it is 1.
                final String orderCheck;
                if (viewHolder.orderCheck.isChecked()){
                    orderCheck = "1";
                }else{
                    orderCheck = "0";
                }

                // Without permission, both permissions are requested and the button is re-enabled.
                // The press is not replayed after the grant.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                            Utility.REQUEST_PERMISSION_LOCATION_ONMAPREADY);

                    Toast.makeText(getContext(),getString(R.string.permission_location_error),Toast.LENGTH_LONG).show();
                    button.setEnabled(true);
                }else {
                    mFusedLocationClient.getLastLocation()
                            .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    // Got last known location. In some rare situations this can be null.
                                    if (location != null) {
                                        updateDriverOnline(button,orderCheck, location);
                                    } else {
                                        Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                                        button.setEnabled(true);
                                    }
                                }
                            });
                }
            }else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                button.setEnabled(true);
            }
        }else{
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            button.setEnabled(true);
        }
    }

    /**
     * Posts the order switch with the location from the press. The response may carry the stored
     * coordinates under result.account, and those redraw the map.
     */
    private void updateDriverOnline(final Button button,final String orderCheck,final Location location){

        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ACCOUNT_DRIVER_UPDATE_ORDER, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG,String.format("[%s][%s] %s",TAG_UPDATE_ACCOUNT_DRIVER_ORDER,Utility.TAG_LOG_RESPONSE,response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {

                        if(!jObj.isNull(TAG_MESSAGE)) {
                            String message = jObj.getString(TAG_MESSAGE);

                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        }

                        // Coordinates are read only when result, account, lat and lng are all
                        // present. Any missing level skips the map update without a message.
                        if(!jObj.isNull(TAG_RESULT)) {
                            JSONObject result = jObj.getJSONObject(TAG_RESULT);

                            if(!result.isNull(TAG_ACCOUNT)) {
                                JSONObject account = result.getJSONObject(TAG_ACCOUNT);
                                if(!account.isNull(TAG_DRIVER_LAT) && !account.isNull(TAG_DRIVER_LNG)) {

                                    String driver_lat = account.getString(TAG_DRIVER_LAT);
                                    String driver_lng = account.getString(TAG_DRIVER_LNG);

                                    loadDriverMap(driver_lat,driver_lng);
                                }
                            }
                        }
                    } else {
                        String message = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG,String.format("[%s][%s] %s",TAG_UPDATE_ACCOUNT_DRIVER_ORDER,Utility.TAG_LOG_ERROR,message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

                    }


                    // Runs after both success and a server error, so the button comes back 800 ms
                    // after the response is handled. If the wait is interrupted, the button stays
                    // disabled and the interrupt flag is restored.
                    try {
                        Thread.sleep(800);
                        button.setEnabled(true);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                } catch (JSONException e) {
                    // A JSON error skips the wait and re-enables the button at once.
                    e.printStackTrace();
                    button.setEnabled(true);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG,String.format("[%s][%s] %s",TAG_UPDATE_ACCOUNT_DRIVER_ORDER,Utility.TAG_LOG_ERROR,error.getMessage()));

                button.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_DRIVER_ORDER, orderCheck);
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                if(location != null) {
                    params.put(TAG_DRIVER_LAT, String.valueOf(location.getLatitude()));
                    params.put(TAG_DRIVER_LNG, String.valueOf(location.getLongitude()));
                }

                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq,TAG_UPDATE_ACCOUNT_DRIVER_ORDER);
    }

    /**
     * Does nothing when offline or logged out. Unlike the save paths, it has no button to
     * re-enable; a missing permission is requested together with a toast.
     */
    private void updateDriverLocation(){
        if (Utility.isOnline(getActivity()) && prefManager.isLoggedIn()) {

            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        Utility.REQUEST_PERMISSION_LOCATION_ONMAPREADY);

                Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
            }else{
                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // Got last known location. In some rare situations this can be null.
                                if (location != null){
                                    updateDriverLocationOnline(location);
                                }else{
                                    Toast.makeText(getContext(),getString(R.string.permission_location_error),Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            }
        }
    }

    /**
     * The response is read without checking an error flag. Only coordinates under result.account
     * matter, and anything else leaves the map untouched.
     */
    private void updateDriverLocationOnline(final Location location){

        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ACCOUNT_DRIVER_UPDATE_LOCATION, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG,String.format("[%s][%s] %s",TAG_UPDATE_ACCOUNT_DRIVER_LOCATION,Utility.TAG_LOG_RESPONSE,response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    // An empty or errored response without result simply skips the map.
                    if(!jObj.isNull(TAG_RESULT)) {
                        JSONObject result = jObj.getJSONObject(TAG_RESULT);

                        if(!result.isNull(TAG_ACCOUNT)) {
                            JSONObject account = result.getJSONObject(TAG_ACCOUNT);
                            if(!account.isNull(TAG_DRIVER_LAT) && !account.isNull(TAG_DRIVER_LNG)) {

                                String driver_lat = account.getString(TAG_DRIVER_LAT);
                                String driver_lng = account.getString(TAG_DRIVER_LNG);

                                loadDriverMap(driver_lat,driver_lng);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG,String.format("[%s][%s] %s",TAG_UPDATE_ACCOUNT_DRIVER_LOCATION,Utility.TAG_LOG_ERROR,error.getMessage()));

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                if(location != null) {
                    params.put(TAG_DRIVER_LAT, String.valueOf(location.getLatitude()));
                    params.put(TAG_DRIVER_LNG, String.valueOf(location.getLongitude()));
                }

                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq,TAG_UPDATE_ACCOUNT_DRIVER_LOCATION);
    }

    /**
     * MapView is driven by hand: onCreate and onResume are forwarded only once coordinates arrive.
     * Each call clears the map, so it shows one marker, at the latest position.
     */
    private void loadDriverMap(final String latStr, final String lngStr){
        // Both strings must be non-null here; they are parsed later, inside onMapReady.
        if (latStr != null && lngStr != null) {
            viewHolder.mapView.setVisibility(View.VISIBLE);
            // A fresh empty Bundle is passed on each call, so no saved map state is restored.
            Bundle mapViewBundle = new Bundle();
            viewHolder.mapView.onCreate(mapViewBundle);
            viewHolder.mapView.onResume();

            viewHolder.mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Example: the strings "-1.25" and "116.8" become a LatLng of (-1.25, 116.8),
                    // which then gets the marker and the camera.
                    Double lat = Double.parseDouble(latStr);
                    Double lng = Double.parseDouble(lngStr);
                    LatLng latLng = new LatLng(lat, lng);
                    googleMap.clear();
                    googleMap.addMarker(new MarkerOptions().position(latLng).title(getString(R.string.account_driver_map_marker)));
                    // The zoom level comes from an integer resource. getContext() is read here, so
                    // the fragment has to be attached when the map becomes ready.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, getContext().getResources().getInteger(R.integer.account_driver_default_zoom_map)));

                    // The my-location layer needs a granted location permission
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    googleMap.setMyLocationEnabled(true);
                }
            });
        }
    }

    /**
     * Checks both fields without stopping at the first failure, so an empty plate and an empty
     * model show both errors at once. Each message is errorEmpty formatted with that field's hint.
     * Only emptiness is tested, so a single space passes.
     */
    private Boolean validateDriver() {
        String errorEmpty               = getString(R.string.form_error_empty);

        Boolean validate = true;

        String licensePlateHint         = getString(R.string.account_driver_form_license_plate);
        if (viewHolder.licensePlateText.length() ==0){
            viewHolder.licensePlateLayout.setError(String.format(errorEmpty,licensePlateHint));
            validate = false;
        }

        String modelHint         = getString(R.string.account_driver_form_model);
        if (viewHolder.modelText.length() ==0){
            viewHolder.modelLayout.setError(String.format(errorEmpty,modelHint));
            validate = false;
        }

        return validate;
    }

    @Override
    public void onResume() {
        // Fetches the icons again when the account is known but the list is missing, for example
        // after onStop cancelled the icon request or it failed. Before the first account load this
        // does nothing, and onCreateView does the loading.
        super.onResume();

        System.out.println("MASUK");
        if (account != null && courrierIcons == null) {
            System.out.println("MASUK DAH");
            viewAppDriverIcon();
        }
    }

    @Override
    public void onStop() {
        // Cancels only the request now held in strReq. A cancelled Volley request delivers neither
        // a response nor an error, so its listeners do not run.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Every request of this screen still in flight is cancelled, so none answers a detached
        // fragment.
        for (String tag : new String[]{TAG_VIEW_ACCOUNT_DRIVER, TAG_VIEW_APP_DRIVER_ICON, TAG_UPDATE_ACCOUNT_DRIVER, TAG_UPDATE_ACCOUNT_DRIVER_ORDER, TAG_UPDATE_ACCOUNT_DRIVER_LOCATION}) {
            // Cancelling by tag reaches requests that strReq no longer refers to.
            AppController.getInstance().cancelPendingRequests(tag);
        }
        super.onDestroy();
        isFirst = true;
    }
}
