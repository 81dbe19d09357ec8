// Stand-in for Google Play services location: the real client only talks to the Play services
// app, which this host does not have. Only the members that the app calls.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
