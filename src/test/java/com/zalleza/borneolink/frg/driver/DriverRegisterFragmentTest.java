/*
 * Robolectric tests of the driver account screen. Each test sets up a user token and a
 * location-permission choice through device, then launches DriverRegisterActivity. They check how
 * the views follow the account status and what happens for a user with no driver account, an
 * unknown session, or no network. They also cover how the vehicle-type spinner is filled and
 * fetched again, apply's field checks and permission request, and how an approved driver's
 * location and order toggle reach the backend and the map. The static holder and toasted helpers
 * are shared with OrderDetailActivityTest.
 */
package com.zalleza.borneolink.frg.driver;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.zalleza.borneolink.R;
import com.zalleza.borneolink.act.driver.DriverRegisterActivity;
import com.zalleza.borneolink.hlp.PrefManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static device.Start.LAT;
import static device.Start.LNG;
import static device.Start.device;
import static device.Start.idleUntil;
import static device.Start.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DriverRegisterFragmentTest {

    /**
     * Reads the ViewHolder that the fragment stores as its root view's tag. The activity must be a
     * DriverRegisterActivity whose fragment is already in R.id.container.
     */
    public static DriverRegisterFragment.ViewHolder holder(Activity activity) {
        return (DriverRegisterFragment.ViewHolder) ((DriverRegisterActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.container).getView().getTag();
    }

    /**
     * Only the latest toast counts, so an earlier toast with the same text no longer matches once
     * another has shown.
     */
    public static boolean toasted(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the map only if getMapAsync calls back at once; otherwise the array slot stays null.
     */
    private static GoogleMap map(DriverRegisterFragment.ViewHolder holder) {
        GoogleMap[] map = new GoogleMap[1];
        holder.mapView.getMapAsync(googleMap -> map[0] = googleMap);
        return map[0];
    }

    /**
     * Backend of the latest open call; tests read it to check what the screen stored.
     */
    private Backend backend;

    /**
     * Waits until the type spinner has entries, which is the sign that the screen's first loads
     * have finished.
     */
    private DriverRegisterFragment.ViewHolder open(String token) throws Exception {
        backend = device(token, true);
        DriverRegisterFragment.ViewHolder holder = holder(launch().get());
        assertTrue(idleUntil(() -> holder.typeSpinner.getCount() > 0, 10000));
        return holder;
    }

    @Test
    public void openShowsTheAccountByItsStatus() throws Exception {
        // The new account has not applied yet, so apply is offered and the fields can be edited.
        DriverRegisterFragment.ViewHolder holder = open("new");
        assertEquals("Courier Driver", holder.toolbarText.getText().toString());
        assertEquals(View.VISIBLE, holder.applyButton.getVisibility());
        assertTrue(holder.licensePlateText.isEnabled());
        assertEquals(View.GONE, holder.updateButton.getVisibility());
        assertEquals(View.GONE, holder.mapView.getVisibility());

        // The approved account shows its stored values read-only, with the order toggle and the
        // update button.
        holder = open("approved");
        assertEquals("KT 4321 BA", holder.licensePlateText.getText().toString());
        assertEquals("Toyota Avanza", holder.modelText.getText().toString());
        assertTrue(holder.orderCheck.isChecked());
        assertEquals(View.VISIBLE, holder.orderCheck.getVisibility());
        assertEquals(View.VISIBLE, holder.updateButton.getVisibility());
        assertFalse(holder.licensePlateText.isEnabled());
        assertEquals(View.GONE, holder.applyButton.getVisibility());

        // The pending account is offered no action.
        holder = open("pending");
        assertEquals(View.GONE, holder.applyButton.getVisibility());
        assertEquals(View.GONE, holder.updateButton.getVisibility());
        assertEquals(View.GONE, holder.orderCheck.getVisibility());
    }

    @Test
    public void openWithoutAnAccountOrABackendEndsOrSaysWhy() throws Exception {
        // With the rider token, the screen finishes by itself with RESULT_OK.
        device("rider", true);
        Activity activity = launch().get();
        assertTrue(idleUntil(activity::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        device("stranger", true);
        launch();
        assertTrue(idleUntil(() -> toasted("Your session has ended, please sign in again"), 10000));

        // A null active network makes Utility.isOnline false, so the toast appears at once and is
        // asserted without waiting.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        assertTrue(toasted("No internet connection"));
    }

    @Test
    public void vehicleTypesFillTheSpinnerAndAreFetchedAgainOnResume() throws Exception {
        DriverRegisterFragment.ViewHolder holder = open("pending");
        assertEquals("Motorcycle", holder.typeSpinner.getItemAtPosition(0));
        assertEquals("Car", holder.typeSpinner.getItemAtPosition(1));
        // The pending account preselects position 2.
        assertEquals(2, holder.typeSpinner.getSelectedItemPosition());

        backend = device("new", true);
        // The expired bearer token makes the type fetch fail with "Unauthenticated.", leaving the
        // spinner empty.
        RuntimeEnvironment.getApplication().getSharedPreferences(PrefManager.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(PrefManager.KEY_BEARER_TOKEN, "expired").commit();
        ActivityController<DriverRegisterActivity> controller = launch();
        DriverRegisterFragment.ViewHolder refetched = holder(controller.get());
        assertTrue(idleUntil(() -> toasted("Unauthenticated."), 10000));
        assertEquals(0, refetched.typeSpinner.getCount());
        refetched.licensePlateText.setText("KT 7000 ZZ");
        refetched.modelText.setText("Suzuki Carry");
        // With no types loaded, apply sends nothing: the button stays enabled and driver_status
        // stays 0.
        refetched.applyButton.performClick();
        assertTrue(refetched.applyButton.isEnabled());
        assertEquals(0, backend.user("new").getJSONObject("account").getInt("driver_status"));

        // device is called again before a resume, after which the spinner fills with 3 entries,
        // showing that resuming fetches the types again.
        device("new", true);
        controller.pause().stop().start().resume();
        assertTrue(idleUntil(() -> refetched.typeSpinner.getCount() == 3, 10000));
    }

    @Test
    public void applySendsTheDriverOnlyWhenBothFieldsAreFilled() throws Exception {
        DriverRegisterFragment.ViewHolder holder = open("new");
        // One click sets both field errors, leaves the button enabled, and shows no toast within
        // 500.
        holder.applyButton.performClick();
        assertEquals("License plate cannot be empty", holder.licensePlateLayout.getError().toString());
        assertEquals("Vehicle model cannot be empty", holder.modelLayout.getError().toString());
        assertTrue(holder.applyButton.isEnabled());
        assertFalse(idleUntil(() -> ShadowToast.getLatestToast() != null, 500));

        holder.licensePlateText.setText("KT 7000 ZZ");
        holder.modelText.setText("Suzuki Carry");
        // Position 2 is stored as driver_type 5 below, so the spinner position is not itself the
        // type value.
        holder.typeSpinner.setSelection(2);
        holder.applyButton.performClick();
        Activity activity = (Activity) holder.applyButton.getContext();
        // A successful apply finishes with RESULT_OK and a toast. It stores the plate, the model,
        // status 1, the type and the device location.
        assertTrue(idleUntil(activity::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(toasted("Your driver application has been sent"));

        JSONObject account = backend.user("new").getJSONObject("account");
        assertEquals("KT 7000 ZZ", account.getString("driver_license_plate"));
        assertEquals("Suzuki Carry", account.getString("driver_model"));
        assertEquals(1, account.getInt("driver_status"));
        assertEquals(5, account.getInt("driver_type"));
        assertEquals(LAT, account.getDouble("driver_lat"), 1e-9);
        assertEquals(LNG, account.getDouble("driver_lng"), 1e-9);
    }

    @Test
    public void applyWithoutLocationPermissionAsksForIt() throws Exception {
        // With false, apply requests fine and coarse location, toasts the reason, and leaves
        // driver_status at 0.
        backend = device("new", false);
        DriverRegisterFragment.ViewHolder holder = holder(launch().get());
        assertTrue(idleUntil(() -> holder.typeSpinner.getCount() > 0, 10000));
        holder.licensePlateText.setText("KT 7000 ZZ");
        holder.modelText.setText("Suzuki Carry");
        holder.applyButton.performClick();

        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf((Activity) holder.applyButton.getContext()).getLastRequestedPermission().requestedPermissions);
        assertTrue(toasted("Location is needed: allow it and try again"));
        assertEquals(0, backend.user("new").getJSONObject("account").getInt("driver_status"));
    }

    @Test
    public void approvedDriverPushesLocationAndUpdatesTheOrderToggle() throws Exception {
        DriverRegisterFragment.ViewHolder holder = open("approved");
        // An approved account shows the map with one marker at the device location.
        assertTrue(idleUntil(() -> map(holder).markers.size() == 1, 10000));
        assertEquals(View.VISIBLE, holder.mapView.getVisibility());
        assertEquals(LAT, map(holder).cameraTarget.latitude, 1e-9);

        // Unchecking and updating stores driver_order 0 and the location. The map still has one
        // marker, now at LNG, so the marker is moved rather than a second one added.
        holder.orderCheck.setChecked(false);
        holder.updateButton.performClick();
        assertTrue(idleUntil(() -> toasted("You no longer take orders"), 10000));
        assertEquals(0, backend.user("approved").getJSONObject("account").getInt("driver_order"));
        assertEquals(LNG, backend.user("approved").getJSONObject("account").getDouble("driver_lng"), 1e-9);
        assertEquals(1, map(holder).markers.size());
        assertEquals(LNG, map(holder).markers.get(0).getPosition().longitude, 1e-9);
    }
}
