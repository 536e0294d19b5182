// Stand-in for Play Services location (com.google.android.gms:play-services-location), whose fused provider needs the Play Services app, which the host lacks: the entry points, backed by the platform's LocationManager.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
