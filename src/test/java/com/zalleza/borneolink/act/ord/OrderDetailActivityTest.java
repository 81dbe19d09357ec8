/*
 * Drives the order screen under Robolectric against the Backend object returned by device. The
 * first test opens the active order from the driver screen and checks the number and status shown.
 * It then changes the order's status in the backend data and returns the result to the driver
 * screen, expecting the active-order button to hide. The second test asks for an order the backend
 * cannot find and expects its error text as a toast.
 */
package com.zalleza.borneolink.act.ord;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalleza.borneolink.R;
import com.zalleza.borneolink.act.driver.DriverRegisterActivity;
import com.zalleza.borneolink.frg.driver.DriverRegisterFragment;
import com.zalleza.borneolink.hlp.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

import static com.zalleza.borneolink.frg.driver.DriverRegisterFragmentTest.holder;
import static com.zalleza.borneolink.frg.driver.DriverRegisterFragmentTest.toasted;
import static device.Start.device;
import static device.Start.idleUntil;
import static device.Start.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailActivityTest {

    @Test
    public void theActiveOrderOpensAndTheDriverScreenReloadsOnReturn() throws Exception {
        Backend backend = device("busy", true);
        DriverRegisterActivity driver = launch().get();
        DriverRegisterFragment.ViewHolder holder = holder(driver);
        // Replies arrive through Volley's queue, so each check waits with idleUntil under a 10000
        // limit instead of asserting at once.
        assertTrue(idleUntil(() -> holder.orderActiveButton.getVisibility() == View.VISIBLE, 10000));
        assertEquals("Active order BL-0042", holder.orderActiveButton.getText().toString());

        holder.orderActiveButton.performClick();
        // The intent the driver screen started for result is reused to build the order screen, so
        // its extras are the ones the driver screen really sends.
        Intent intent = shadowOf(driver).getNextStartedActivityForResult().intent;
        OrderDetailActivity order = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
        TextView orderNo = order.findViewById(R.id.order_no);
        assertTrue(idleUntil(() -> orderNo.length() > 0, 10000));
        assertEquals("Order BL-0042", orderNo.getText().toString());
        assertEquals("Status: Picked up", ((TextView) order.findViewById(R.id.order_status)).getText().toString());

        order.onBackPressed();
        // The status changes after back but before the result is delivered, so only a reload
        // triggered by that result can hide the button.
        backend.data.getJSONObject("orders").getJSONObject("ord-7f3a").put("order_status", "Delivered");
        // Passes on the code that OrderDetailActivity set in onBackPressed.
        shadowOf(driver).receiveResult(intent, shadowOf(order).getResultCode(), null);
        assertTrue(idleUntil(() -> holder.orderActiveButton.getVisibility() == View.GONE, 10000));
    }

    @Test
    public void aBackendErrorShowsOnTheOrderScreen() throws Exception {
        device("busy", true);
        // With this id, the backend answers with an error whose message the screen toasts.
        Intent intent = new Intent().putExtra(Utility.EXTRA_DRIVER_FLAG, 1).putExtra(Utility.EXTRA_SELECTED_ORDER_ID, "ord-0000");
        Robolectric.buildActivity(OrderDetailActivity.class, intent).setup();
        assertTrue(idleUntil(() -> toasted("Order not found"), 10000));
    }
}
