/*
 * Exercises FriendsActivity and MemberActivity against the test backend. It covers the follower
 * and following pages with search and follow, a member's profile with follow, their public looks
 * and the download-to-editor path, and leaving a member page mid-load. Follows are set up through
 * FeedFixture.call on member/friend. Each follow change made in the app is checked both in the
 * row's selected state and in followingCount, which asks the server through the app's authorized
 * client. Rows are found by nickname among laid-out children, so checks come after a wait.
 */
package com.fenlatra.spick.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.account.ui.FeedFragment;
import app.account.ui.FriendsFragment;
import app.api.ApiClient;

import com.fenlatra.spick.App;
import com.fenlatra.spick.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import testsupport.Backend;

/** Followers and following with search and follow, and a member's page with follow and their looks. */
@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest {
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int followingCount() {
        // optInt gives 0 when following_count is missing from the answer.
        return ApiClient.instance.getAuthorized("https://api.app.example/v1/member/follow-count", null).optInt("following_count");
    }

    private static View rowOf(RecyclerView list, String nickname) throws Exception {
        // Only children the RecyclerView has laid out are searched, not all adapter items; a
        // missing nickname throws AssertionError.
        Backend.waitFor(() -> true);
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.nickname_text).equals(nickname)) return list.getChildAt(i);
        throw new AssertionError("no row " + nickname);
    }

    private static boolean followed(RecyclerView list, String nickname) {
        try {
            // Rewraps rowOf's checked exception as unchecked so this can sit inside the boolean
            // wait conditions.
            return rowOf(list, nickname).findViewById(R.id.follow_button).isSelected();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static FriendsFragment page(FriendsActivity activity, int position) throws Exception {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Selecting the page first makes the pager create its fragment; the mode argument is 0 for
        // the followers page and 1 for the following page, as used below.
        pager.setCurrentItem(position);
        Backend.waitFor(() -> true);
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof FriendsFragment && f.requireArguments().getInt("mode") == position) return (FriendsFragment) f;
        throw new AssertionError("no page " + position);
    }

    @Test
    public void followersAndFollowingAreListedSearchedAndFollowed() throws Exception {
        String me = FeedFixture.me("mina");
        String[] jun = FeedFixture.join("jun");
        String[] sora = FeedFixture.join("sora");
        FeedFixture.call(jun[1], "member/friend", "friend_uuid", me);
        FeedFixture.call(sora[1], "member/friend", "friend_uuid", me);
        FeedFixture.call(FeedFixture.myToken(), "member/friend", "friend_uuid", jun[0]);

        Intent intent = new Intent(App.getAppContext(), FriendsActivity.class).putExtra("post_uuid", me).putExtra("nickname", "mina");
        ActivityController<FriendsActivity> controller = Robolectric.buildActivity(FriendsActivity.class, intent).setup();
        FriendsActivity activity = controller.get();
        assertEquals("mina", text(activity.getWindow().getDecorView(), R.id.title_text));

        FriendsFragment followers = page(activity, 0);
        RecyclerView list = followers.requireView().findViewById(R.id.list);
        // Waits for both the item count and the laid-out child count, since rowOf only looks at
        // children.
        Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        // Followed back: jun; not yet: sora.
        assertTrue(rowOf(list, "jun").findViewById(R.id.follow_button).isSelected());
        assertFalse(rowOf(list, "sora").findViewById(R.id.follow_button).isSelected());
        assertEquals("hi from sora", text(rowOf(list, "sora"), R.id.intro_text));

        SearchView search = followers.requireView().findViewById(R.id.search_view);
        // Setting the query without submitting already filters: "so" leaves one row, "zz" leaves
        // none and shows search_none_text, and an empty query restores both.
        search.setQuery("so", false);
        assertEquals(1, list.getAdapter().getItemCount());
        search.setQuery("zz", false);
        assertEquals(View.VISIBLE, followers.requireView().findViewById(R.id.search_none_text).getVisibility());
        search.setQuery("", false);
        assertEquals(2, list.getAdapter().getItemCount());

        rowOf(list, "sora").findViewById(R.id.follow_button).performClick();
        // Following the not-yet-followed member raises my following count from 1 to 2 and selects
        // its button; a second click undoes both.
        Backend.waitFor(() -> followingCount() == 2 && followed(list, "sora"));
        rowOf(list, "sora").findViewById(R.id.follow_button).performClick();
        Backend.waitFor(() -> followingCount() == 1 && !followed(list, "sora"));

        // A reload replaces the rows instead of adding to them.
        followers.loadData();
        Backend.waitFor(() -> followers.requireView().findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // Still two rows after loadData, not four.
        assertEquals(2, list.getAdapter().getItemCount());

        FriendsFragment following = page(activity, 1);
        RecyclerView list2 = following.requireView().findViewById(R.id.list);
        Backend.waitFor(() -> list2.getAdapter() != null && list2.getChildCount() == 1);
        assertEquals("jun", text(list2.getChildAt(0), R.id.nickname_text));
        list2.getChildAt(0).performClick();
        Intent member = shadowOf(activity).getNextStartedActivity();
        assertEquals(MemberActivity.class.getName(), member.getComponent().getClassName());
        assertEquals(jun[0], member.getStringExtra("post_uuid"));

        activity.finish();
        // Finishing the activity sets RESULT_OK for whoever started it for a result.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aMembersPageShowsTheirProfileAndLooksAndFollows() throws Exception {
        FeedFixture.me("mina");
        String[] jun = FeedFixture.join("jun");
        FeedFixture.look(jun[1], "2024-05-01", "open look", 1);
        // One public and one private look; only the public one should reach the member's feed.
        FeedFixture.look(jun[1], "2024-05-02", "hidden look", 0);

        Intent intent = new Intent(App.getAppContext(), MemberActivity.class).putExtra("post_uuid", jun[0]);
        MemberActivity activity = Robolectric.buildActivity(MemberActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        Backend.waitFor(() -> text(root, R.id.nickname_text).equals("jun"));
        assertEquals("hi from jun", text(root, R.id.intro_text));
        // No one follows this member yet, so the count starts at 0 and the button offers Follow.
        assertEquals("0", text(root, R.id.follower_text));
        View follow = root.findViewById(R.id.follow_button);
        assertEquals(View.VISIBLE, follow.getVisibility());
        assertEquals("Follow", text(root, R.id.follow_button_text));

        follow.performClick();
        Backend.waitFor(() -> text(root, R.id.follower_text).equals("1"));
        assertEquals("Following", text(root, R.id.follow_button_text));
        // The same follow shows in the server's following count for me.
        assertEquals(1, followingCount());
        follow.performClick();
        Backend.waitFor(() -> text(root, R.id.follower_text).equals("0"));
        assertEquals(0, followingCount());

        ViewPager pager = root.findViewById(R.id.pager);
        assertEquals("Closet", pager.getAdapter().getPageTitle(1));
        FeedFragment looks = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof FeedFragment) looks = (FeedFragment) f;
        // looks is reassigned in the loop, so it is copied into an effectively final local for the
        // lambda below; the last FeedFragment found wins.
        FeedFragment feed = looks;
        Backend.waitFor(() -> feed.getAdapter().getItemCount() == 1);
        assertEquals("open look", feed.getAdapter().getItems().get(0).imageUrl);
        // The private look is left out of both the list and the total.
        assertEquals("Total 1", text(feed.requireView(), R.id.count_text));

        root.findViewById(R.id.follower_button).performClick();
        // The follower button starts the friends screen for a result, for this member's uuid and
        // with a nickname filled in.
        Intent friends = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(jun[0], friends.getStringExtra("post_uuid"));
        assertFalse(friends.getStringExtra("nickname").isEmpty());
        assertTrue(activity.findViewById(R.id.toolbar) != null);

        // a look of theirs to my closet: download, crop, then the outfit editor
        RecyclerView list = feed.requireView().findViewById(R.id.list);
        // Lays the list out so a holder exists for position 0.
        PickJobsTest.layOut(list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.down_button).performClick();
        Backend.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        // Feeding a crop result back to the activity makes it open the outfit editor with the
        // cropped file's URI.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", "file:///cropped.png"));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(OutfitEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("file:///cropped.png", edit.getStringExtra("data"));
    }

    @Test
    public void aMembersPageIsLeftWhileItStillLoads() throws Exception {
        FeedFixture.me("mina");
        String[] jun = FeedFixture.join("jun");
        Throwable[] crash = new Throwable[1];
        // Catches any crash on this thread from the first activity's load finishing after it is
        // destroyed.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> crash[0] = e);
        Intent intent = new Intent(App.getAppContext(), MemberActivity.class).putExtra("post_uuid", jun[0]);
        // create() then destroy() leaves the page before its data can arrive; the second activity
        // then loads fully, which shows the late answers did not crash it.
        Robolectric.buildActivity(MemberActivity.class, intent).create().destroy();
        View root = Robolectric.buildActivity(MemberActivity.class, intent).setup().get().getWindow().getDecorView();
        Backend.waitFor(() -> text(root, R.id.nickname_text).equals("jun"));
        // Cleared before the assertion so the capture does not outlive the test.
        Thread.currentThread().setUncaughtExceptionHandler(null);
        assertNull(crash[0]);
    }
}
