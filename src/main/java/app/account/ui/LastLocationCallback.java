/*
 * Passes the last location of each update batch to HomeFragment, or null when the batch is empty
 * or missing.
 */
package app.account.ui;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

public final class LastLocationCallback extends LocationCallback {
    public final HomeFragment fragment;

    @Override
    public void onLocationResult(LocationResult locationResult) {
        // The list's last entry is the newest fix; a null result or an empty list gives null.
        Location location = locationResult != null && !locationResult.getLocations().isEmpty() ? (Location) locationResult.getLocations().get(locationResult.getLocations().size() - 1) : null;
        HomeFragment.updateLocation(this.fragment, location);
    }

    public LastLocationCallback(HomeFragment fragment) {
        super();
        this.fragment = fragment;
    }
}
