package app.account.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.OnSuccessListener;

import d.h.b.c.d.m.k.l0;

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
            d.h.b.c.h.a client = HomeFragment.getFusedClient(this.fragment);
            HomeFragment target = this.fragment;
            LocationRequest request = target.locationRequest;
            LocationCallback callback = HomeFragment.getLocationCallback(target);
            // Updates are delivered on the calling thread's Looper; on a thread without one the
            // condition checked below is false.
            Looper looper = Looper.myLooper();
            d.h.b.c.g.g.t requestWrapper = new d.h.b.c.g.g.t(request, d.h.b.c.g.g.t.l, null, false, false, false, null);
            if (looper == null) {
                d.h.b.c.a.o.v.l(Looper.myLooper() != null, "Can't create handler inside thread that has not called Looper.prepare()");
                looper = Looper.myLooper();
            }

            String listenerType = LocationCallback.class.getSimpleName();
            d.h.b.c.a.o.v.j(callback, "Listener must not be null");
            d.h.b.c.a.o.v.j(looper, "Looper must not be null");
            d.h.b.c.a.o.v.j(listenerType, "Listener type must not be null");
            // One holder built from callback, looper and type name backs both registration and
            // unregistration; the check below requires that they share it.
            d.h.b.c.d.m.k.i holder = new d.h.b.c.d.m.k.i<>(looper, callback, listenerType);
            d.h.b.c.d.m.k.j_2 registration = new d.h.b.c.h.w(holder, requestWrapper, holder);
            d.h.b.c.d.m.k.i.a listenerKey;
            d.h.b.c.d.m.k.l_2 unregistration = new d.h.b.c.h.x(client, listenerKey = holder.c);
            d.h.b.c.a.o.v.j(listenerKey, "Listener has already been released.");
            d.h.b.c.a.o.v.j(unregistration.a, "Listener has already been released.");
            d.h.b.c.a.o.v.c(registration.a.c.equals(unregistration.a),
                    "Listener registration and unregistration methods must be constructed with the same ListenerHolder.");
            d.h.b.c.d.m.k.e manager = client.i;
            d.h.b.c.m.i<Void> completion = new d.h.b.c.m.i<>();
            l0 registerTask = new l0(new d.h.b.c.d.m.k.a0(registration, unregistration), completion);
            Handler handler = manager.j;
            handler.sendMessage(handler.obtainMessage(8, new d.h.b.c.d.m.k.z(registerTask, manager.f.get(), client)));
            // Runs only after the registration message is posted.
            this.fragment.requestLocationSettings();
        }
    }

    public LocationSuccessListener(HomeFragment fragment) {
        this.fragment = fragment;
    }
}
