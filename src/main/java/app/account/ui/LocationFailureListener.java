package app.account.ui;

import android.content.Context;
import android.content.IntentSender;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnFailureListener;

public final class LocationFailureListener implements OnFailureListener {
    public final HomeFragment fragment;

    @Override
    public final void onFailure(Exception it) {
        // Only failures of the cast exception type are expected; any other type throws
        // ClassCastException here.
        int statusCode = ((ApiException) it).getStatusCode();
        switch (statusCode) {
            // Status 6 carries a resolution intent, started with request code 1; a missing intent
            // or failed send is skipped.
            case 6:
                try {
                    ResolvableApiException resolvable = (ResolvableApiException) it;
                    FragmentActivity activity = this.fragment.requireActivity();
                    resolvable.startResolutionForResult(activity, 1);
                } catch (IntentSender.SendIntentException ignored) {
                }
                break;
            case 8502:
                Context context = this.fragment.requireContext();
                Toast.makeText(context, "Location settings are inadequate, and cannot be fixed here. Fix in Settings.", Toast.LENGTH_LONG).show();
        }

        // Runs for every status, unhandled ones included.
        this.fragment.requestLocationSettings();
    }

    public LocationFailureListener(HomeFragment fragment) {
        this.fragment = fragment;
    }
}
