/*
 * Checks HomeFragment's weather, items and coordi picks against the test backend, with
 * Robolectric's shadow location manager standing in for the device's location. setUp starts
 * Backend, grants fine location and turns location and the GPS provider on. Each test then sets or
 * withdraws a location, hosts the fragment in a bare activity and waits for the list. Row 0
 * carries the weather text, row 1 the items with their more button, and later rows the picks.
 */
package com.fenlatra.spick.activity;

import static testsupport.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.account.ui.HomeFragment;

import com.fenlatra.spick.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import testsupport.Backend;

/** The home tab: the weather where the user is, the items for it, and the coordi picks (HomeFragment). */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Shared with the tests so each can set the last known location, simulate updates or switch
     * providers off.
     */
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        Backend.start();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static AppCompatActivity host(HomeFragment fragment) throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    private static String weather(RecyclerView list) {
        // Returns null when row 0 is not bound yet; the wait conditions below put the expected
        // string first so that null simply reads as not yet.
        PickJobsTest.layOut(list);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        return row == null ? null : ((TextView) row.itemView.findViewById(R.id.weather_text)).getText().toString();
    }

    @Test
    public void homeShowsTheWeatherWhereTheUserIsItsItemsAndThePicks() throws Exception {
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(37.56, 126.97));
        HomeFragment home = new HomeFragment();
        AppCompatActivity activity = host(home);
        RecyclerView list = home.requireView().findViewById(R.id.list);
        // The first weather comes from the last known location set above.
        waitFor(() -> "Seoul 19°C, Clear".equals(weather(list)));
        assertEquals(8, list.getAdapter().getItemCount());
        RecyclerView items = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.weather_list);
        assertEquals(3, items.getAdapter().getItemCount());

        // a location update, through the registered callback
        locations.simulateLocation(at(35.18, 129.07));
        // The row must change to the second location's weather.
        waitFor(() -> "Busan 22°C, Clear".equals(weather(list)));

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(CoordiPickDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Row 2 is the first pick; its click passes that pick's id as coordipickId.
        assertEquals(6, detail.getIntExtra("coordipickId", 0));
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.more_button).performClick();
        assertEquals(CoordiPickActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withLocationOffTheHomeSaysSoAndShowsPicksWithoutWeather() throws Exception {
        // With both the GPS and network providers off, no location can be found.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        HomeFragment home = new HomeFragment();
        host(home);
        RecyclerView list = home.requireView().findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == 8);
        // The fragment still loads all rows and shows a settings toast, and the weather row falls
        // back to weather_none.
        assertEquals("Location settings are inadequate, and cannot be fixed here. Fix in Settings.", ShadowToast.getTextOfLatestToast());
        assertEquals(home.getString(R.string.weather_none), weather(list));
    }

    @Test
    public void anEmptyPageEndsThePaging() throws Exception {
        HomeFragment home = new HomeFragment();
        host(home);
        // The first page brings six feeds and leaves hasMore set.
        waitFor(() -> home.feedAdapter.getFeeds().size() == 6);
        assertTrue(home.feedAdapter.hasMore);
        // Page 2 comes back empty: hasMore turns false and the six feeds stay as they were.
        home.loadPage(2);
        waitFor(() -> !home.feedAdapter.hasMore);
        assertEquals(6, home.feedAdapter.getFeeds().size());
        assertFalse(home.feedAdapter.hasMore);
    }
}
