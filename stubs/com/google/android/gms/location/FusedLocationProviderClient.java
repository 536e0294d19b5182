// Stand-in for Play Services location (com.google.android.gms:play-services-location), whose fused provider needs the Play Services app, which the host lacks: locations come from the platform's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final Map<LocationCallback, LocationListener> LISTENERS = new HashMap<>();

    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known fix of the enabled providers, or null. */
    @SuppressWarnings("MissingPermission")
    public Task<Location> getLastLocation() {
        // The newest fix by time across providers comes back in an already finished Task, unlike
        // Play Services, which gives the fused provider's fix asynchronously.
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime()))
                best = location;
        }
        return Tasks.forResult(best);
    }

    /** Each fix of the enabled providers reaches the callback as a one-entry result, on the looper. */
    @SuppressWarnings("MissingPermission")
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        LISTENERS.put(callback, listener);
        for (String provider : manager.getProviders(true))
            manager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, looper);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = LISTENERS.remove(callback);
        if (listener != null)
            manager.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
