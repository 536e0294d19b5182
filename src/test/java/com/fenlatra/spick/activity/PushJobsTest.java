/*
 * Tests the push list screen against the backend and the messaging service's handling of data
 * messages. The list test builds real server state through FeedFixture: twenty-one looks, each
 * liked by a second member, plus one reply. It then checks paging, opening a row and swipe
 * deletion, and confirms the deletion by asking the server for pages 1 and 2. The service tests
 * call onMessageReceived with hand-built bundles and read the posted notifications and their
 * content intents through Robolectric shadows. Only the last test starts Backend, before it
 * launches MainActivity.
 */
package com.fenlatra.spick.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.api.SwipeCallbacks;

import com.fenlatra.spick.App;
import com.fenlatra.spick.R;
import com.fenlatra.spick.service.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import testsupport.Backend;

/** The push list with paging, opening and swipe-to-delete, and a received message made into a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    /**
     * Counts the pushes on page 1 of the server's list; the test below shows that a full page
     * holds 20.
     */
    private static int pushCount() {
        JSONObject o = ApiClient.instance.getAuthorized("https://api.app.example/v1/member/push-list", Map.of("page", 1));
        return o.optJSONArray("data").length();
    }

    @Test
    public void pushesAreListedPagedOpenedAndSwipedAway() throws Exception {
        FeedFixture.me("mina");
        String[] jun = FeedFixture.join("jun");
        int first = 0;
        // Twenty-one likes plus the reply make 22 pushes, two more than the first page of 20
        // holds.
        for (int day = 1; day <= 21; day++) {
            int id = FeedFixture.look(FeedFixture.myToken(), String.format("2024-05-%02d", day), "look", 1);
            // Keeps the id of the first look, because the reply goes to it and opening the top row
            // must lead back to it.
            if (day == 1) first = id;
            FeedFixture.call(jun[1], "feed/like", "id", id);
        }
        FeedFixture.call(jun[1], "feed/reply-add", "feed_id", first, "content", "nice");

        PushActivity activity = Robolectric.buildActivity(PushActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        // Waits for laid-out children as well as the adapter count, since getChildAt below needs
        // rows that exist.
        Backend.waitFor(() -> list.getAdapter().getItemCount() == 20 && list.getChildCount() > 0);
        // The reply was posted last, so it heads the list.
        assertEquals("jun replied to your look.", ((TextView) list.getChildAt(0).findViewById(R.id.title_text)).getText().toString());
        assertEquals("jun liked your look.", ((TextView) list.getChildAt(1).findViewById(R.id.title_text)).getText().toString());

        // Scrolling to the last row of the first page loads page two and brings the count from 20
        // to 22.
        list.scrollToPosition(19);
        Backend.waitFor(() -> list.getAdapter().getItemCount() == 22);

        list.scrollToPosition(0);
        Backend.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        // The top row is the reply on the first look, so the detail intent must carry that look's
        // id.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(first, detail.getIntExtra("feedId", 0));

        ((SwipeCallbacks) list.getAdapter()).onItemSwiped(0);
        assertEquals(21, list.getAdapter().getItemCount());
        Backend.waitFor(() -> pushCount() == 20 && ApiClient.instance.getAuthorized(
                "https://api.app.example/v1/member/push-list", Map.of("page", 2)).optJSONArray("data").length() == 1);
    }

    @Test
    public void aReceivedMessageBecomesANotificationUnlessItsKindIsTurnedOff() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle data = new Bundle();
        data.putString("type", "feed_reply");
        data.putString("content", "jun");
        data.putString("feed_id", "12");
        // type picks the text template, content supplies the name in it, and feed_id names the
        // look to open.
        service.onMessageReceived(new RemoteMessage(data));

        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("jun replied to your look.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The string "12" in the bundle comes out as the int extra 12.
        assertEquals(12, open.getIntExtra("feedId", 0));
        // The service also counts received pushes in the push_count preference.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).getInt("push_count", 0));

        // With pref_comments off, a second feed_reply posts nothing, and neither does the unknown
        // type; one notification remains.
        PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit().putBoolean("pref_comments", false).commit();
        service.onMessageReceived(new RemoteMessage(data));
        data.putString("type", "unknown");
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void eachNotificationOpensItsOwnLook() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        for (String feed : new String[] {"12", "13"}) {
            Bundle data = new Bundle();
            data.putString("type", "feed_like");
            data.putString("content", "jun");
            data.putString("feed_id", feed);
            service.onMessageReceived(new RemoteMessage(data));
            // Moves the clock on between the two messages so they do not arrive at the same
            // instant.
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        }
        Set<Integer> opened = new HashSet<>();
        // Gathers the feedId of every notification, so both 12 and 13 must be present; a second
        // notification replacing the first would leave only one.
        for (Notification n : shadowOf(manager).getAllNotifications())
            opened.add(shadowOf(n.contentIntent).getSavedIntent().getIntExtra("feedId", 0));
        assertEquals(Set.of(12, 13), opened);
    }

    @Test
    public void aNoticeNotificationOpensTheNotices() throws Exception {
        Backend.start();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle data = new Bundle();
        data.putString("type", "notice");
        // A notice carries its text under content_en and has no feed_id.
        data.putString("content_en", "New season");
        service.onMessageReceived(new RemoteMessage(data));
        Intent open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        boolean notices = false;
        // Drains every started activity, since MainActivity may start others before
        // NoticeActivity; only the name of the started component is compared.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; )
            notices |= next.getComponent() != null && NoticeActivity.class.getName().equals(next.getComponent().getClassName());
        assertTrue(notices);
    }
}
