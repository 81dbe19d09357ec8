// Stand-in for the phone that runs the app, under Robolectric: it does the host's part and no
// more. It starts the backend stand-in, leaves the signed-in session that the app's sign-in
// (outside this project) would leave, gives the device a location fix and the permission for it,
// launches the launcher activity and prints what the screen shows.
//   mvn -q test -Dtest=Start -Duser=approved
// The tests use the same steps.
package device;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.textfield.TextInputLayout;
import com.zalleza.borneolink.act.driver.DriverRegisterActivity;
import com.zalleza.borneolink.hlp.PrefManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import backend.Backend;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static final double LAT = -1.2412;
    public static final double LNG = 116.8947;

    /** Starts (and seeds) the backend, signs the user in and gives the device its fix. */
    public static Backend device(String token, boolean locationAllowed) throws Exception {
        Backend backend = Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        JSONObject user = backend.user(token);
        app.getSharedPreferences(PrefManager.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(PrefManager.KEY_USER_TOKEN, token)
                .putString(PrefManager.KEY_BEARER_TOKEN, user == null ? "none" : user.getString("bearer"))
                .commit();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        if (locationAllowed) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        return backend;
    }

    public static ActivityController<DriverRegisterActivity> launch() {
        return Robolectric.buildActivity(DriverRegisterActivity.class).setup();
    }

    /** Runs the main looper, where network answers arrive, until done holds or the time is up. */
    public static boolean idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** What the screen shows: each visible text, field, spinner, check box, button and map. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        describe(activity.getWindow().getDecorView(), out);
        if (ShadowToast.getLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        if (activity.isFinishing()) {
            out.append("finished with result ").append(shadowOf(activity).getResultCode()).append('\n');
        }
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof MapView) {
            ((MapView) view).getMapAsync((GoogleMap map) -> {
                for (MarkerOptions marker : map.markers) {
                    out.append("map marker: ").append(marker.getTitle()).append(' ').append(marker.getPosition()).append('\n');
                }
            });
        } else if (view instanceof TextInputLayout) {
            TextInputLayout layout = (TextInputLayout) view;
            EditText text = layout.getEditText();
            out.append(layout.getHint()).append(": ").append(text.getText()).append(text.isEnabled() ? "" : " (locked)")
                    .append(layout.getError() == null ? "" : " error: " + layout.getError()).append('\n');
            return;
        } else if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
                out.append("vehicle: ").append(spinner.getAdapter().getItem(i)).append(i == spinner.getSelectedItemPosition() ? " (selected)\n" : "\n");
            }
            return;
        } else if (view instanceof CheckBox) {
            out.append(((CheckBox) view).isChecked() ? "[x] " : "[ ] ").append(((CheckBox) view).getText()).append('\n');
        } else if (view instanceof Button) {
            out.append("button: ").append(((Button) view).getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            describe(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void start() throws Exception {
        device(System.getProperty("user", "approved"), true);
        DriverRegisterActivity activity = launch().get();
        idleUntil(() -> false, 3000);
        System.out.println(screen(activity));
    }
}
