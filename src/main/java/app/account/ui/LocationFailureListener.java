/*
 * Handles a failed location-settings check on behalf of HomeFragment. A resolvable failure starts
 * the system resolution dialog, and status 8502 shows a long toast. After any failure it still
 * asks the fragment for the last known location.
 */
package app.account.ui;

import android.content.IntentSender;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnFailureListener;

public final class LocationFailureListener implements OnFailureListener {
    public final HomeFragment fragment;

    @Override
    public final void onFailure(Exception e) {
        // Every exception is cast to ApiException to read its status code.
        int statusCode = ((ApiException) e).getStatusCode();
        switch (statusCode) {
            // This status carries a resolution intent, started with request code 1; a missing
            // intent or failed send is skipped.
            case CommonStatusCodes.RESOLUTION_REQUIRED:
                try {
                    ((ResolvableApiException) e).startResolutionForResult(this.fragment.requireActivity(), 1);
                } catch (IntentSender.SendIntentException ignored) {
                }
                break;
            // For status 8502 a long toast tells the user to change the setting in Settings.
            case 8502:
                Toast.makeText(this.fragment.requireContext(), "Location settings are inadequate, and cannot be fixed here. Fix in Settings.", Toast.LENGTH_LONG).show();
        }

        // Runs after every failure, whatever the status code.
        this.fragment.requestLastLocation();
    }

    public LocationFailureListener(HomeFragment fragment) {
        this.fragment = fragment;
    }
}
