/*
 * Shows the driver account screen by adding a DriverRegisterFragment to R.id.container when the
 * activity is created.
 */
package com.zalleza.borneolink.act.driver;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalleza.borneolink.R;
import com.zalleza.borneolink.frg.driver.DriverRegisterFragment;

/**
 * The launcher: hosts the driver account screen under the toolbar title that it fills.
 */
public class DriverRegisterActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_register);

        // A new fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the existing one and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, DriverRegisterFragment.newInstance())
                    .commit();
        }
    }
}
