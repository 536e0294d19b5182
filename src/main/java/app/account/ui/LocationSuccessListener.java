package app.account.ui;

import android.content.Context;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * On success, registers the fragment's location callback only when fine location permission is
 * granted; otherwise nothing happens, including no settings request.
 */
public final class LocationSuccessListener<TResult> implements OnSuccessListener {
    public final HomeFragment fragment;

    @Override
    public void onSuccess(Object result) {
        Context context = this.fragment.requireContext();
        String[] permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION"};
        boolean denied = false;

        for (int index = 0; index < permissions.length; ++index) {
            // 0 is PackageManager.PERMISSION_GRANTED; any other result counts as denied.
            if (ContextCompat.checkSelfPermission(context, permissions[index]) != 0) {
                denied = true;
                break;
            }
        }

        if (!denied) {
            FusedLocationProviderClient client = HomeFragment.getFusedClient(this.fragment);
            HomeFragment target = this.fragment;
            LocationRequest request = target.locationRequest;
            LocationCallback callback = HomeFragment.getLocationCallback(target);
            // Updates are delivered on the calling thread's Looper.
            client.requestLocationUpdates(request, callback, Looper.myLooper());
            // Runs only after the updates are requested.
            this.fragment.requestLocationSettings();
        }
    }

    public LocationSuccessListener(HomeFragment fragment) {
        this.fragment = fragment;
    }
}
