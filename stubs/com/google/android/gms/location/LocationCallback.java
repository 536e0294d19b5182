// Stand-in for Play Services location (com.google.android.gms:play-services-location), whose fused provider needs the Play Services app, which the host lacks: the callback that receives location results.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
