/*
 * Runs after a location-settings check succeeds. If fine location permission is granted, it
 * subscribes the fragment's location callback to updates built from the fragment's
 * locationRequest. It then asks for the last known location. The task result itself is not read.
 * Without the permission, it does nothing.
 */
package app.account.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;

public final class LocationSuccessListener<TResult> implements OnSuccessListener {
    public final HomeFragment fragment;

    @Override
    public void onSuccess(Object result) {
        Context context = this.fragment.requireContext();
        // Only fine location is required; the loop marks denied on the first missing permission.
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        boolean denied = false;

        for (int index = 0; index < permissions.length; ++index) {
            // Any result other than granted counts as denied.
            if (ContextCompat.checkSelfPermission(context, permissions[index]) != PackageManager.PERMISSION_GRANTED) {
                denied = true;
                break;
            }
        }

        // When denied, neither the updates nor the last-location request are made.
        if (!denied) {
            // Updates are delivered on the calling thread's Looper.
            HomeFragment.getFusedClient(this.fragment).requestLocationUpdates(this.fragment.locationRequest, HomeFragment.getLocationCallback(this.fragment), Looper.myLooper());
            // Runs only after the updates are requested.
            this.fragment.requestLastLocation();
        }
    }

    public LocationSuccessListener(HomeFragment fragment) {
        this.fragment = fragment;
    }
}
