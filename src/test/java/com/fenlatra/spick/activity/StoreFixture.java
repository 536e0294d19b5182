/*
 * Shared helpers for the store tests. member starts the backend, drops AppDatabaseHelper's
 * instance, joins a fixed member over raw HTTP and writes the session into default preferences the
 * way a logged-in app keeps it. call and ids then reach store endpoints through ApiClient with
 * that session, so member must run first. waitUntil, idleWithoutCrash, host, row and text drive
 * and inspect the UI on Robolectric's main looper.
 */
package com.fenlatra.spick.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.api.AppUtils2;
import app.api.HttpRequest;
import app.database.AppDatabaseHelper;

import com.fenlatra.spick.App;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import testsupport.Backend;

/** A member joined through the API server's HTTP API and logged in as the app keeps a session; waits and lookups. */
final class StoreFixture {
    /**
     * Set by member from the Backend.start result.
     */
    static String base;

    private StoreFixture() {
    }

    static void member() throws Exception {
        base = Backend.start();
        // Drops any helper instance left over from an earlier test.
        AppDatabaseHelper.instance = null;
        Map<String, Object> join = new HashMap<>();
        join.put("id", "shopper@mail.example");
        join.put("pw", "secret12");
        join.put("nickname", "shopper");
        // The join reply holds the token at the top level and the uuid under "data".
        JSONObject session = new JSONObject(new HttpRequest().postWithParams("https://api.closetapp.example/v1/member/join", join));
        PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit()
                .putString("uuid", session.getJSONObject("data").getString("uuid"))
                .putString("access_token", session.getString("token"))
                .putString("id", "shopper@mail.example").putString("pw", AppUtils2.INSTANCE.encryptPassword("secret12")).putString("sns", "email").commit();
    }

    /**
     * pairs alternates key and value, so call("x", "a", 1, "b", 2) sends {a=1, b=2}. An odd count
     * throws ArrayIndexOutOfBoundsException, and a key that is not a String throws
     * ClassCastException. Paths ending in "list" go by GET and all others by POST.
     */
    static JSONObject call(String path, Object... pairs) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) params.put((String) pairs[i], pairs[i + 1]);
        String url = "https://api.shop.example/v1/store/" + path;
        return path.endsWith("list") ? ApiClient.instance.getAuthorized(url, params) : ApiClient.instance.postAuthorized(url, params);
    }

    /**
     * Collects the given key from every object in "data", in server order; a JSONException becomes
     * an AssertionError so callers need not declare it.
     */
    static List<Object> ids(String listPath, String key) {
        try {
            JSONArray data = call(listPath).getJSONArray("data");
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) out.add(data.getJSONObject(i).get(key));
            return out;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is 20 seconds of wall-clock time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round runs 20 ms of main-looper time, checks the condition, then sleeps 20 ms
            // of real time so that background threads can move on; past the deadline, fail throws
            // AssertionError.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for three seconds; a crash of the app's code there fails the test, as it ends the app. */
    static void idleWithoutCrash() throws InterruptedException {
        Thread main = Thread.currentThread();
        // Keeps the old handler so that finally can put it back even when waitUntil fails.
        Thread.UncaughtExceptionHandler was = main.getUncaughtExceptionHandler();
        // A one-element array gives the lambda somewhere it can store the crash.
        Throwable[] crash = new Throwable[1];
        main.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        long end = System.currentTimeMillis() + 3000;
        try {
            waitUntil(() -> System.currentTimeMillis() > end);
        } finally {
            main.setUncaughtExceptionHandler(was);
        }
        // Rethrows only after the handler is restored, wrapping the crash as the cause.
        if (crash[0] != null) throw new AssertionError("crashed", crash[0]);
    }

    /**
     * Puts the fragment into a bare AppCompatActivity's content view; commitNow runs the
     * transaction at once, so the fragment is attached when this returns.
     */
    static AppCompatActivity host(Fragment fragment) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    /**
     * Returns null when the position has no holder, for example before layout or off screen.
     */
    static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Passes null through, so text(row(list, i), id) returns null for a missing row; a view that
     * is not a TextView throws ClassCastException.
     */
    static String text(View view, int id) {
        return view == null ? null : ((TextView) view.findViewById(id)).getText().toString();
    }
}
