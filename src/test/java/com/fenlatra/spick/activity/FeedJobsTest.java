/*
 * Drives FeedFragment and MyPageFragment against the test backend, with members and looks made
 * beforehand through FeedFixture. Each test hosts a fragment in a bare activity through show,
 * which also keeps that activity for reading started intents. Each test then waits with
 * Backend.waitFor for server-driven state before asserting on views, adapter items and the
 * server's own view of a look. row scrolls before reading a holder because RecyclerView binds only
 * positions it has laid out.
 */
package com.fenlatra.spick.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.account.ui.FeedFragment;
import app.account.ui.MyPageFragment;
import app.ui.loading.LoadingDialog;

import com.fenlatra.spick.App;
import com.fenlatra.spick.R;

import java.io.File;
import java.time.Duration;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import testsupport.Backend;

/** My page and the feed: header, counts, tabs, list and grid, paging, like, share and download. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {
    /**
     * Set by show; shadowOf(activity) reads the intents the hosted fragment starts.
     */
    private AppCompatActivity activity;

    private <T extends Fragment> T show(T fragment) throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so requireView works as soon as show
        // returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        Backend.waitFor(() -> true);
        return fragment;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(Fragment f) {
        return f.requireView().findViewById(R.id.list);
    }

    private static View row(Fragment f, int position) throws Exception {
        // Scrolling first lets the list bind the position; the holder is null for rows it has not
        // laid out.
        list(f).scrollToPosition(position);
        Backend.waitFor(() -> list(f).findViewHolderForAdapterPosition(position) != null);
        return list(f).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void myPageShowsTheStoredProfileTheFollowCountsAndFourTabs() throws Exception {
        String me = FeedFixture.me("mina");
        // Written after me() so the header's intro comes from this stored preference, not from the
        // intro sent at join.
        PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit().putString("intro", "hello").commit();
        String[] jun = FeedFixture.join("jun");
        // The second member follows me, so my header should read one follower and zero following.
        FeedFixture.call(jun[1], "member/friend", "friend_uuid", me);

        MyPageFragment page = show(new MyPageFragment());
        View root = page.requireView();
        Backend.waitFor(() -> text(root, R.id.follower_text).equals("1"));
        assertEquals("0", text(root, R.id.following_text));
        assertEquals("mina", text(root, R.id.nickname_text));
        assertEquals("mina@mail.example", text(root, R.id.email_text));
        assertEquals("hello", text(root, R.id.intro_text));

        ViewPager pager = root.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Feed", pager.getAdapter().getPageTitle(0));
        assertEquals("Recently viewed", pager.getAdapter().getPageTitle(3));

        root.findViewById(R.id.follower_button).performClick();
        Intent friends = shadowOf(activity).getNextStartedActivity();
        assertEquals(FriendsActivity.class.getName(), friends.getComponent().getClassName());
        // The friends screen is opened for my own uuid.
        assertEquals(me, friends.getStringExtra("post_uuid"));

        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void myFeedShowsGridAndListAndLikesAndUnlikes() throws Exception {
        FeedFixture.me("mina");
        FeedFixture.look(FeedFixture.myToken(), "2024-05-01", "white tee", 1);
        FeedFixture.look(FeedFixture.myToken(), "2024-05-02", "just mine", 0);
        // runBlocking runs the app's suspend loadClosets to completion from Java; the lambda
        // passes the continuation c through.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> App.getInstance().loadClosets(c));

        FeedFragment feed = show(new FeedFragment());
        Backend.waitFor(() -> list(feed).getAdapter().getItemCount() == 2);
        // Both looks are listed, the one posted with open 0 included.
        assertEquals("Total 2", text(feed.requireView(), R.id.count_text));
        // Grid: the private look (newest) carries the lock.
        assertEquals(View.VISIBLE, row(feed, 0).findViewById(R.id.lock_image).getVisibility());
        assertEquals(View.GONE, row(feed, 1).findViewById(R.id.lock_image).getVisibility());

        // type_button2 switches the rows to the list layout; the wait re-scrolls on each pass
        // until a bound row shows list_layout.
        feed.requireView().findViewById(R.id.type_button2).performClick();
        Backend.waitFor(() -> {
            list(feed).scrollToPosition(1);
            RecyclerView.ViewHolder h = list(feed).findViewHolderForAdapterPosition(1);
            return h != null && h.itemView.findViewById(R.id.list_layout).getVisibility() == View.VISIBLE;
        });
        View look = row(feed, 1);
        assertEquals("white tee", text(look, R.id.content_text));
        assertEquals("mina", text(look, R.id.nickname_text));

        TextView like = look.findViewById(R.id.like_button);
        like.performClick();
        Backend.waitFor(() -> like.getText().toString().equals("Like 1"));
        assertTrue(like.isSelected());
        // The adapter item's productId is used as the look's id when asking the server.
        JSONObject server = FeedFixture.feed(FeedFixture.myToken(), feed.getAdapter().getItems().get(1).productId);
        assertEquals(1, server.getInt("like_count"));

        like.performClick();
        Backend.waitFor(() -> like.getText().toString().equals("Like 0"));
        assertFalse(like.isSelected());
        // After unliking, the server's view of the look has no like_id.
        assertTrue(FeedFixture.feed(FeedFixture.myToken(), feed.getAdapter().getItems().get(1).productId).isNull("like_id"));
    }

    @Test
    public void feedPagesInTheNextTwentyAndRefreshStartsOver() throws Exception {
        FeedFixture.me("mina");
        // 21 looks make a full first page of 20 and a second page of one.
        for (int day = 1; day <= 21; day++) FeedFixture.look(FeedFixture.myToken(), String.format("2024-05-%02d", day), "look " + day, 1);

        FeedFragment feed = show(new FeedFragment());
        Backend.waitFor(() -> list(feed).getAdapter().getItemCount() == 21);
        // Newest first: index 20 holds the oldest look, whose content text the test finds in
        // imageUrl.
        assertEquals("look 1", feed.getAdapter().getItems().get(20).imageUrl);
        // The list lays out the last page and asks for the (empty) one after before the refresh.
        for (int i = 0; i < 2; i++) {
            // Advancing the main looper clock and sleeping lets the scroll and the request for the
            // empty page finish before load(1).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(300);
        }

        // load(1) starts over from the first page: the count stays 21 rather than growing to 42,
        // and the newest look is first again.
        feed.load(1);
        Backend.waitFor(() -> list(feed).getAdapter().getItemCount() == 21);
        assertEquals("look 21", feed.getAdapter().getItems().get(0).imageUrl);
    }

    @Test
    public void myFeedPagesOnAfterItsTabIsBuiltAgain() throws Exception {
        FeedFixture.me("mina");
        // The day-of-month stays in 1..28 and the month moves on after day 28, so all 41 sdate
        // strings are distinct valid days.
        for (int day = 1; day <= 41; day++) FeedFixture.look(FeedFixture.myToken(), String.format("2024-%02d-%02d", 5 + day / 29, day % 28 + 1), "look " + day, 1);

        MyPageFragment page = show(new MyPageFragment());
        ViewPager pager = page.requireView().findViewById(R.id.pager);
        FeedFragment feed = (FeedFragment) page.getChildFragmentManager().getFragments().get(0);
        // The tab's FeedFragment is the pager's first child fragment; it loads a first page of 20.
        Backend.waitFor(() -> feed.getAdapter().getItemCount() == 20);
        // Scrolling to the last row asks for the next page, which brings the count to 40.
        list(feed).scrollToPosition(19);
        Backend.waitFor(() -> feed.getAdapter().getItemCount() == 40);
        // Two tabs away the feed's view goes; back on it, a new list pages on from its own end.
        pager.setCurrentItem(2, false);
        pager.setCurrentItem(0, false);
        // Waits for the rebuilt view's progress bar to be gone before scrolling the new list.
        Backend.waitFor(() -> feed.requireView().findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        list(feed).scrollToPosition(19);
        // The count is expected to stay at 40 here, with no page added a second time.
        Backend.waitFor(() -> feed.getAdapter().getItemCount() == 40);
        list(feed).scrollToPosition(39);
        // Only the end of the 40 rows asks for the third page, which holds the last look.
        Backend.waitFor(() -> feed.getAdapter().getItemCount() == 41);
    }

    @Test
    public void theFeedIsLeftWhileAPageIsStillLoading() throws Exception {
        FeedFixture.me("mina");
        FeedFixture.look(FeedFixture.myToken(), "2024-05-01", "white tee", 1);

        Throwable[] crash = new Throwable[1];
        // The handler records any uncaught exception on this thread instead of letting it end the
        // test, so a crash from the late response can be asserted on.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> crash[0] = e);
        FeedFragment feed = show(new FeedFragment());
        feed.load(1);
        // The fragment is removed while its load(1) may still be waiting for the server.
        activity.getSupportFragmentManager().beginTransaction().remove(feed).commitNow();
        FeedFragment again = show(new FeedFragment());
        Backend.waitFor(() -> list(again).getAdapter().getItemCount() == 1);
        // The handler is cleared before asserting so later tests run without it.
        Thread.currentThread().setUncaughtExceptionHandler(null);
        assertNull(crash[0]);
    }

    @Test
    public void aLookIsSharedAsItsPictureAndDownloadedIntoTheCropScreen() throws Exception {
        FeedFixture.me("mina");
        int id = FeedFixture.look(FeedFixture.myToken(), "2024-05-01", "white tee", 1);
        // The pic URL the server keeps for the look; sharing should send exactly this text.
        String pic = FeedFixture.feed(FeedFixture.myToken(), id).getString("pic");

        FeedFragment feed = show(new FeedFragment());
        feed.requireView().findViewById(R.id.type_button2).performClick();
        Backend.waitFor(() -> list(feed).getAdapter().getItemCount() == 1);
        View look = row(feed, 0);

        look.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(pic, send.getStringExtra(Intent.EXTRA_TEXT));

        look.findViewById(R.id.down_button).performClick();
        Intent[] started = new Intent[1];
        // Results started without a component, such as the chooser, are skipped until one naming a
        // screen appears.
        Backend.waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) started[0] = next.intent;
            return started[0] != null;
        });
        Intent crop = started[0];
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        File file = new File(android.net.Uri.parse(crop.getStringExtra("uri")).getPath());
        // The downloaded picture was written to the file whose path is in the uri extra.
        assertTrue(file.length() > 0);

        // A picture the server no longer has, then a server that does not answer: no crop screen.
        for (String url : new String[]{pic.replace("/pic/", "/pic/gone-"), "http://127.0.0.1:1/pic/gone.png"}) {
            // Setting the item's brand field changes what the next download click fetches.
            feed.getAdapter().getItems().get(0).brand = url;
            look.findViewById(R.id.down_button).performClick();
            Backend.waitFor(() -> activity.getString(R.string.try_again).equals(ShadowToast.getTextOfLatestToast()));
            // Resetting the toast keeps the next round's wait from passing on this round's toast.
            ShadowToast.reset();
            assertNull(LoadingDialog.instance.dialog);
            // The share's chooser may stand in this list too; no screen is started.
            for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; )
                assertNull(next.intent.getComponent());
        }
    }
}
