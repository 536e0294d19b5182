package app.account.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.IntentSender;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.OnFailureListener;

import app.account.util.Utils;

public final class LocationFailureListener implements OnFailureListener {
    public final HomeFragment fragment;

    @Override
    public final void onFailure(Exception it) {
        // Only failures of the cast exception type are expected; any other type throws
        // ClassCastException here.
        int statusCode = ((d.h.b.c.d.m.b) it).e.f;
        switch (statusCode) {
            // Status 6 carries a resolution intent, started with request code 1; a missing intent
            // or failed send is skipped.
            case 6:
                try {
                    d.h.b.c.d.m.b resolvable = (d.h.b.c.d.m.g) it;
                    FragmentActivity activity = this.fragment.requireActivity();
                    PendingIntent resolution = resolvable.e.h;
                    if (resolution != null) {
                        activity.startIntentSenderForResult(resolution.getIntentSender(), 1, null, 0, 0, 0);
                    }
                } catch (IntentSender.SendIntentException ignored) {
                }
                break;
            case 8502:
                Context context = this.fragment.requireContext();
                Utils.toast(context, "Location settings are inadequate, and cannot be fixed here. Fix in Settings.");
        }

        // Runs for every status, unhandled ones included.
        this.fragment.requestLocationSettings();
    }

    public LocationFailureListener(HomeFragment fragment) {
        this.fragment = fragment;
    }
}
