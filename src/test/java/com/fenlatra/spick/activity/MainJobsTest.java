/*
 * Runs MainActivity against the test backend: the start screen and bottom tabs, adding an outfit
 * through the image picker and crop screen, and recreating the screen while closets load. It also
 * covers push intents, the toolbar's alert count, and leaving the app. Tabs are reached as
 * children of bottom_nav by index, and started screens are read and drained through the activity's
 * shadow. Some tests log a member in first with PickMember or FeedFixture; without a login, tabs 2
 * and 4 and the alert button lead to LoginActivity instead.
 */
package com.fenlatra.spick.activity;

import static testsupport.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.ui.HomeFragment;
import app.model.ClosetOutfit;

import com.fenlatra.spick.R;
import com.fenlatra.spick.fragment.CalendarFragment;
import com.fenlatra.spick.service.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import testsupport.Backend;
import unnamed.MarketLinkClickListener;

/** The start: splash, toolbar and bottom navigation, the image picker, pushes and leaving (MainActivity). */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
    /**
     * The default shared preferences the activity reads; tests seed push_count and
     * pref_renewal_first here before building it.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Backend.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static ViewGroup nav(MainActivity activity) {
        return activity.findViewById(R.id.bottom_nav);
    }

    @Test
    public void startShowsHomeAndTheTabsNavigateOrAskForALogin() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> true);
        // root_layout holds a single child once the start has settled.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.root_layout)).getChildCount());
        assertTrue(nav(activity).getChildAt(0).isSelected());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("0") instanceof HomeFragment);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Each notification channel is created in the group of the same name.
        assertEquals("news", notifications.getNotificationChannel("news").getGroup());
        assertEquals("spick", notifications.getNotificationChannel("spick").getGroup());

        nav(activity).getChildAt(1).performClick();
        assertTrue(activity.getSupportFragmentManager().getPrimaryNavigationFragment() instanceof CalendarFragment);
        // Switching tabs hides the home fragment rather than removing it, and the calendar becomes
        // the primary navigation fragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("0").isHidden());
        assertEquals("Calendar", activity.getSupportActionBar().getTitle().toString());
        assertFalse(nav(activity).getChildAt(0).isSelected());

        nav(activity).getChildAt(2).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        nav(activity).getChildAt(4).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // No fragment is added for tab 4 when it leads to the login.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("4"));

        // A local export-finished broadcast shows its result extra as a toast.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("spick.intent.action.EXPORT_FINISHED").putExtra("result", "Saved"));
        waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aMemberAddsAnOutfitThroughThePickerAndTheCropper() throws Exception {
        PickMember.logIn("adder");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.root_layout)).getChildCount() == 1);
        // The categories are loaded by the time root_layout has settled.
        assertFalse(((com.fenlatra.spick.App) activity.getApplication()).getCategories().isEmpty());

        nav(activity).getChildAt(2).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("picker") != null);
        // Calls the picker's callback directly with a content URI, skipping the system picker.
        activity.onSingleImageSelected(Uri.parse("content://media/1"), null);
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals("content://media/1", crop.getStringExtra("uri"));

        // Feeds the crop result back with the request code the test uses; the editor opens with
        // the cropped URI and an outfit item whose type is 1.
        activity.onActivityResult(7, Activity.RESULT_OK, new Intent().putExtra("data", "file:///cropped.png"));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(OutfitEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("file:///cropped.png", edit.getStringExtra("data"));
        assertEquals(1, ((ClosetOutfit) edit.getParcelableExtra("item")).getType());
    }

    @Test
    public void aScreenRecreatedWhileTheClosetsLoadShowsHomeOnlyOnceItHasLoadedThem() throws Exception {
        PickMember.logIn("adder");
        String api = System.getProperty("spick.api");
        // Port 0 picks a free port on loopback, and the socket is never accepted from, so a
        // request to it waits with no answer; try-with-resources closes it at the end.
        try (ServerSocket stalled = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("spick.api", "http://127.0.0.1:" + stalled.getLocalPort());
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            System.setProperty("spick.api", api); // the first load still waits on the stalled server
            // The recreated activity must show home only once its closets have loaded, while the
            // first load is still stuck on the stalled socket.
            controller.recreate();
            waitFor(() -> ((ViewGroup) controller.get().findViewById(R.id.root_layout)).getChildCount() == 1);
            assertFalse(((com.fenlatra.spick.App) controller.get().getApplication()).getCategories().isEmpty());
        }
    }

    @Test
    public void aPushThatOpenedTheAppIsHandledOnceThoughTheScreenIsRecreated() {
        // push_count starts at 2 so that a handled push shows as a drop to 1.
        prefs.edit().putBoolean("pref_renewal_first", false).putInt("push_count", 2).commit();
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction("spick.intent.action.PUSH_NOTIFICATION").putExtra("type", "feed_reply").putExtra("feedId", 7);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, push).setup();
        // Recreating keeps the same launch intent for the new activity, which must not open the
        // detail screen a second time.
        controller.recreate();
        int details = 0;
        // Drains the started intents and counts those for FeedDetailActivity.
        for (Intent next; (next = shadowOf(controller.get()).getNextStartedActivity()) != null; )
            if (next.getComponent() != null && FeedDetailActivity.class.getName().equals(next.getComponent().getClassName())) details++;
        assertEquals(1, details);
        assertEquals(1, prefs.getInt("push_count", -1));
    }

    @Test
    public void pushesOpenTheirScreensAndCountDown() {
        prefs.edit().putBoolean("pref_renewal_first", false).putInt("push_count", 2).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(activity).getNextStartedActivity() != null) ; // the home tab's location permission request
        Intent push = new Intent("spick.intent.action.PUSH_NOTIFICATION");

        // The same push intent is reused: each putExtra replaces type, while feedId 7 stays.
        activity.handlePushIntent(push.putExtra("type", "feed_reply").putExtra("feedId", 7));
        Intent feed = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedDetailActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals(7, feed.getIntExtra("feedId", 0));
        // A feed_reply push opens the feed detail with its feedId and lowers push_count by one.
        assertEquals(1, prefs.getInt("push_count", -1));

        activity.handlePushIntent(push.putExtra("type", "notice"));
        assertEquals(NoticeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A notice push opens NoticeActivity and leaves push_count unchanged.
        assertEquals(1, prefs.getInt("push_count", -1));

        activity.handlePushIntent(push.putExtra("type", "report"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A report push starts nothing and lowers push_count to 0.
        assertEquals(0, prefs.getInt("push_count", -1));
    }

    @Test
    public void theHomeToolbarCountsThePushesAndOpensThemOrTheLogin() throws Exception {
        FeedFixture.me("mina");
        prefs.edit().putBoolean("pref_renewal_first", false).commit();
        String[] jun = FeedFixture.join("jun");
        int look = FeedFixture.look(FeedFixture.myToken(), "2024-05-01", "look", 1);
        // The second member likes and replies to my look through the API before the app starts.
        FeedFixture.call(jun[1], "feed/like", "id", look);
        FeedFixture.call(jun[1], "feed/reply-add", "feed_id", look, "content", "nice");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        waitFor(() -> menu.findItem(R.id.action_push) != null);
        MenuItem item = menu.findItem(R.id.action_push);
        // The alert button's title carries the count, 0 before any push message arrives.
        assertEquals("Alerts 0", item.getTitle().toString());

        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        for (String type : new String[] {"feed_like", "feed_reply"}) {
            Bundle data = new Bundle();
            data.putString("type", type);
            data.putString("content", "jun");
            data.putString("feed_id", String.valueOf(look));
            // Each message goes through the messaging service's own handler, and the toolbar count
            // is expected to rise by one per message.
            service.onMessageReceived(new RemoteMessage(data));
        }
        waitFor(() -> "Alerts 2".equals(item.getTitle().toString()));
        while (shadowOf(activity).getNextStartedActivity() != null) ; // the home tab's location permission request
        menu.performIdentifierAction(R.id.action_push, 0);
        Intent pushes = shadowOf(activity).getNextStartedActivity();
        assertEquals(PushActivity.class.getName(), pushes.getComponent().getClassName());
        PushActivity list = Robolectric.buildActivity(PushActivity.class, pushes).setup().get();
        RecyclerView rows = list.findViewById(R.id.list);
        waitFor(() -> rows.getAdapter().getItemCount() == 2 && rows.getChildCount() > 0);
        rows.getChildAt(0).performClick();
        // The first push row opens the look it is about.
        assertEquals(look, shadowOf(list).getNextStartedActivity().getIntExtra("feedId", 0));

        // Without a stored uuid the alert button leads to the login instead.
        prefs.edit().remove("uuid").commit();
        menu.performIdentifierAction(R.id.action_push, 0);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTakesTwoBackPressesAndTheUpdateDialogEndsTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onBackPressed();
        // The first back press only shows exit_msg; the second finishes.
        assertEquals(activity.getString(R.string.exit_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The update dialog's click listener finishes the activity and starts the market intent
        // asserted below.
        new MarketLinkClickListener(0, other).onClick(null, 0);
        assertTrue(other.isFinishing());
        Intent market = shadowOf(other).getNextStartedActivity();
        assertNotNull(market);
        assertEquals("market://details?id=com.fenlatra.spick", market.getDataString());
    }
}
