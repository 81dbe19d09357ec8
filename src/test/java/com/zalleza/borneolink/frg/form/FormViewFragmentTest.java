/*
 * Robolectric tests of the form embedded in the driver register screen, run against the in-memory
 * backend: each test signs a user in through open, fills the vehicle fields, presses apply and
 * then reads the stored account and answers straight from the backend's data.
 */
package com.zalleza.borneolink.frg.form;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.zalleza.borneolink.R;
import com.zalleza.borneolink.act.driver.DriverRegisterActivity;
import com.zalleza.borneolink.frg.driver.DriverRegisterFragment;
import com.zalleza.borneolink.hlp.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static com.zalleza.borneolink.frg.driver.DriverRegisterFragmentTest.holder;
import static device.Start.device;
import static device.Start.idleUntil;
import static device.Start.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FormViewFragmentTest {
    private Backend backend;
    private DriverRegisterActivity activity;
    private DriverRegisterFragment.ViewHolder holder;

    /**
     * Null while form_fields is missing or has too few children (index 1 needs two), so it works
     * as a readiness probe inside idleUntil.
     */
    private TextInputLayout field(int index) {
        ViewGroup fields = activity.findViewById(R.id.form_fields);
        return fields == null || fields.getChildCount() <= index ? null : (TextInputLayout) fields.getChildAt(index);
    }

    /** Opens the driver screen of the user and waits for the form. */
    private void open(String token) throws Exception {
        // device reseeds the backend on every call, so each open starts from the seeded users.
        backend = device(token, true);
        activity = launch().get();
        holder = holder(activity);
        // Both the fields and the spinner items arrive from backend answers on the main looper.
        assertTrue(idleUntil(() -> field(1) != null && holder.typeSpinner.getCount() > 0, 10000));
    }

    private void apply() {
        holder.licensePlateText.setText("KT 8080 EF");
        holder.modelText.setText("Daihatsu Gran Max");
        holder.applyButton.performClick();
    }

    private String answer(String token) throws Exception {
        return backend.user(token).getJSONObject("answers").getJSONObject("form-driver").getString("licence");
    }

    @Test
    public void theFormIsSentAfterTheDriverUnlessItWasFilledBefore() throws Exception {
        open("form");
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment first = fragments.findFragmentById(R.id.container_form);
        // Hands the driver fragment an OK result from the detail screen directly.
        fragments.findFragmentById(R.id.container).onActivityResult(Utility.REQUEST_DRIVER_REGISTER_DETAIL, Activity.RESULT_OK, null);
        ViewGroup container = activity.findViewById(R.id.container_form);
        // The form fragment must be a new instance, not the first one still in place.
        assertTrue(idleUntil(() -> fragments.findFragmentById(R.id.container_form) != first && container.getChildCount() == 1 && field(1) != null, 10000));

        field(0).getEditText().setText("SIM 2231 0098");
        apply();
        assertTrue(idleUntil(activity::isFinishing, 10000));
        // Checked before the second open, which reseeds the backend and would drop this user's
        // saved state.
        assertEquals(1, backend.user("form").getJSONObject("account").getInt("driver_status"));
        assertEquals("SIM 2231 0098", answer("form"));

        open("filled");
        // No form input is set; the saved answer must stay the one this user already had.
        apply();
        assertTrue(idleUntil(activity::isFinishing, 10000));
        assertEquals(1, backend.user("filled").getJSONObject("account").getInt("driver_status"));
        assertEquals("SIM 0412 8870", answer("filled"));
    }

    @Test
    public void anEmptyRequiredFieldStopsTheApplication() throws Exception {
        open("form");
        apply();

        assertEquals("Driving licence number cannot be empty", field(0).getError().toString());
        assertNull(field(1).getError());
        // Half a second with neither a finish nor a toast counts as stopped.
        assertFalse(idleUntil(() -> activity.isFinishing() || ShadowToast.getLatestToast() != null, 500));
        assertEquals(0, backend.user("form").getJSONObject("account").getInt("driver_status"));
    }
}
