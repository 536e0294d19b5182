/*
 * Drives the coordi pick screens under Robolectric against the test backend that setUp starts
 * before each test. Each test builds an activity, then polls with waitFor until background loads
 * reach the adapter, and only then checks ids, texts and started intents. Likes and deletes are
 * checked twice: once on screen, and once on the server through likedOnServer, which reads the
 * member's like list with ApiClient. layOut gives the RecyclerView a size so
 * findViewHolderForAdapterPosition has rows to return.
 */
package com.fenlatra.spick.activity;

import static testsupport.Backend.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import apiserver.ApiServer;

import app.api.ApiClient;
import app.api.CoordiPickListFetcher;
import app.model.Filter;
import app.model.ProductDetail;

import com.fenlatra.spick.R;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import testsupport.Backend;

/** Coordi picks: the list and its sort, a pick's detail with like and dislike, the liked picks and their removal. */
@RunWith(RobolectricTestRunner.class)
public class PickJobsTest {
    @Before
    public void setUp() {
        // Runs before every test, so no test depends on another having started the backend; the
        // returned value is not used here.
        Backend.start();
    }

    /**
     * Sets an exact 1080 by 20000 pixel size and lays the view out, so the rows of these short
     * lists are bound; findViewHolderForAdapterPosition returns null for a row that has no holder.
     */
    static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 20000);
    }

    /**
     * Reads product ids in adapter order. Both the assertions and the waitFor conditions use it,
     * and the cast fails if the list holds any adapter other than CoordiPickAdapter.
     */
    private static List<Integer> ids(RecyclerView list) {
        List<Integer> ids = new ArrayList<>();
        for (ProductDetail pick : ((CoordiPickActivity.CoordiPickAdapter) list.getAdapter()).getItems())
            ids.add(pick.productId);
        return ids;
    }

    /**
     * Returns the "data" array of the logged-in member's liked picks; optJSONArray gives null, not
     * an empty array, when the key is missing.
     */
    private static JSONArray likedOnServer() {
        return ApiClient.instance.getAuthorized(ClosetMember.API + "home/coordipick-like-list", null).optJSONArray("data");
    }

    @Test
    public void listShowsNewestFirstTheSortTogglesPopularityAndAPickOpensItsDetail() throws Exception {
        // setup() runs create, start and resume, so the first page request is already under way
        // when the activity is returned.
        CoordiPickActivity activity = Robolectric.buildActivity(CoordiPickActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        // Six picks are seeded, and newest first means descending ids 6 down to 1.
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        assertEquals(Arrays.asList(6, 5, 4, 3, 2, 1), ids(list));

        Button sort = activity.findViewById(R.id.sort_button);
        // The wait keys on the second id because 6 comes first in both orders; 3 in second place
        // shows the popularity order 6, 3, 1, 5, 2, 4 has arrived.
        sort.performClick();
        waitFor(() -> ids(list).get(1) == 3);
        assertEquals(Arrays.asList(6, 3, 1, 5, 2, 4), ids(list));
        assertEquals("Popular", sort.getText().toString());
        sort.performClick();
        // Id 5 back in second place shows that the newest order 6, 5, 4, … is restored.
        waitFor(() -> ids(list).get(1) == 5);
        assertEquals("Newest", sort.getText().toString());

        layOut(list);
        // In newest order, position 2 holds id 4, so the detail intent must carry coordipickId 4.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(CoordiPickDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(4, detail.getIntExtra("coordipickId", 0));
    }

    @Test
    public void likedPicksNeedALogin() {
        CoordiPickActivity activity = Robolectric.buildActivity(CoordiPickActivity.class).setup().get();
        // No logIn call comes before this, so the like menu item must send the user to
        // LoginActivity.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_like));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listPagesFollowTheOrder() {
        // Calls the fetcher's suspend body directly with Unit. The page it returns holds ids 4 and
        // then 3, the third and fourth entries of the newest-first list 6, 5, 4, 3, 2, 1.
        @SuppressWarnings("unchecked")
        ArrayList<ProductDetail> page = (ArrayList<ProductDetail>) new CoordiPickListFetcher(2, 0, 2, null, null).invokeSuspend(Unit.INSTANCE);
        assertEquals(2, page.size());
        assertEquals(4, page.get(0).productId);
        assertEquals("Rainy Day", page.get(0).name);
        assertTrue(page.get(0).imageUrl.endsWith("/img/pick-4-0.png"));
        assertTrue(page.get(0).brand.startsWith("A trench coat"));
        assertEquals(3, page.get(1).productId);
    }

    @Test
    public void detailShowsThePickItsItemsAndTotalAndLikesAndDislikesIt() throws Exception {
        // Logs in first, so that the like calls made through the header are authorized.
        PickMember.logIn("picker");
        CoordiPickDetailActivity activity = Robolectric.buildActivity(CoordiPickDetailActivity.class,
                new Intent().putExtra("coordipickId", 1)).setup().get();
        CoordiPickDetailActivity.CoordiPickDetailAdapter adapter = activity.getAdapter();
        // Four entries means the pick itself at position 0 and three item rows at positions 1 to
        // 3.
        waitFor(() -> adapter.getItemCount() == 4);
        int total = 0;
        // Rebuilds the expected total from the item rows and counts negative minValues as zero;
        // for example, values 30000, -1 and 15000 give 45000.
        for (Object entry : adapter.getEntries().subList(1, 4))
            total += Math.max(0, ((Filter) entry).minValue);
        // Rules out a pass in which both the expected and the shown total are zero.
        assertTrue(total > 0);
        assertEquals(total, adapter.getTotalCost());

        RecyclerView list = activity.findViewById(R.id.list);
        layOut(list);
        View header = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Weekend Brunch", ((ProductDetail) adapter.getEntries().get(0)).name);
        // %,d adds the locale's grouping, so 45000 is expected as "Total 45,000 won".
        assertEquals(String.format("Total %,d won", total), ((TextView) header.findViewById(R.id.total_cost_text)).getText().toString());
        // The counter shows the first of three pictures; the next test shows that clearing
        // imageUrl drops it to two.
        assertEquals("1/3", ((TextView) header.findViewById(R.id.page_text)).getText().toString());
        TextView like = header.findViewById(R.id.like_button);
        assertEquals("Like 12", like.getText().toString());

        like.performClick();
        // The server must hold exactly one liked pick before the count on the button is checked.
        waitFor(() -> likedOnServer().length() == 1);
        // Lays out again on every poll, because rebinding after the like can swap the header
        // holder for a new one.
        waitFor(() -> {
            layOut(list);
            return "Like 13".equals(((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.like_button)).getText().toString());
        });
        // Fetches the button again, since the earlier reference may belong to a header holder that
        // has been replaced.
        like = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.like_button);
        assertTrue(like.isSelected());

        // A second click undoes the like, and the server list goes back to empty.
        like.performClick();
        waitFor(() -> likedOnServer().length() == 0);
        assertFalse(like.isSelected());
    }

    @Test
    public void aPickMissingItsFirstPictureSharesAndDownloadsThePageShown() throws Exception {
        PickMember.logIn("picker");
        CoordiPickDetailActivity activity = Robolectric.buildActivity(CoordiPickDetailActivity.class,
                new Intent().putExtra("coordipickId", 1)).setup().get();
        CoordiPickDetailActivity.CoordiPickDetailAdapter adapter = activity.getAdapter();
        waitFor(() -> adapter.getItemCount() == 4);
        ProductDetail pick = (ProductDetail) adapter.getEntries().get(0);
        // Keeps the thumbnail URL before the change; both sharing and downloading are expected to
        // use it.
        String shown = pick.thumbnailUrl;
        // Clearing imageUrl and notifying item 0 rebinds the header with one picture fewer, so the
        // counter reads "1/2".
        pick.imageUrl = null;
        adapter.notifyItemChanged(0);
        RecyclerView list = activity.findViewById(R.id.list);
        layOut(list);
        View header = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("1/2", ((TextView) header.findViewById(R.id.page_text)).getText().toString());

        header.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the real share intent in EXTRA_INTENT, and its text must be the URL
        // of the picture shown.
        assertEquals(shown, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // The chooser may stand in the list of starts for a result too.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) ;
        // The download starts an activity for result with a "uri" extra that names the saved file.
        header.findViewById(R.id.down_button).performClick();
        // Peeks instead of popping, so the next line can still take the intent off the queue.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        String uri = shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("uri");
        try (InputStream in = new URL(shown).openStream()) {
            // Treats the URI's path as a local file path and requires its bytes to match the
            // picture fetched from the shown URL.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(Paths.get(Uri.parse(uri).getPath())));
        }
    }

    @Test
    public void likedPicksAreListedAndTheEditorRemovesTheSelectedOnes() throws Exception {
        PickMember.logIn("liker");
        // Likes picks 1 and 3 straight through the API, without going through the UI.
        for (int id : new int[]{1, 3})
            ApiClient.instance.postAuthorized(ClosetMember.API + "home/coordipick-like", Collections.singletonMap("coordipick_id", id));
        CoordiPickLikeActivity likes = Robolectric.buildActivity(CoordiPickLikeActivity.class).setup().get();
        waitFor(() -> likes.getAdapter().getItemCount() == 2);
        assertEquals("Total 2", ((TextView) likes.findViewById(R.id.count_text)).getText().toString());

        CoordiPickLikeEditActivity edit = Robolectric.buildActivity(CoordiPickLikeEditActivity.class,
                new Intent().putParcelableArrayListExtra("items", likes.getAdapter().getItems())).setup().get();
        edit.findViewById(R.id.select_button).performClick();
        edit.findViewById(R.id.delete_button).performClick();
        // The condition is already true; the call is here only for the looper work waitFor does,
        // so that the "delete" dialog exists by the next line.
        waitFor(() -> true);
        DialogFragment dialog = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("delete");
        dialog.requireView().findViewById(R.id.ok_button).performClick();
        waitFor(() -> likedOnServer().length() == 0);
        waitFor(() -> "Total 0".equals(((TextView) edit.findViewById(R.id.count_text)).getText().toString()));

        // Finishing fixes the result the editor set, which must be RESULT_OK.
        edit.finish();
        Intent result = shadowOf(edit).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The like list did not start the editor here, so Robolectric does not route the result to
        // it; the result is delivered by hand.
        likes.onActivityResult(1, Activity.RESULT_OK, result);
        assertEquals(0, likes.getAdapter().getItemCount());
        assertEquals("Total 0", ((TextView) likes.findViewById(R.id.count_text)).getText().toString());
    }


    @Test
    public void theEditorKeepsItsListUntilTheDeleteIsAnswered() throws Exception {
        PickMember.logIn("liker");
        ApiClient.instance.postAuthorized(ClosetMember.API + "home/coordipick-like", Collections.singletonMap("coordipick_id", 1));
        CoordiPickLikeActivity likes = Robolectric.buildActivity(CoordiPickLikeActivity.class).setup().get();
        waitFor(() -> likes.getAdapter().getItemCount() == 1);
        CoordiPickLikeEditActivity edit = Robolectric.buildActivity(CoordiPickLikeEditActivity.class,
                new Intent().putParcelableArrayListExtra("items", likes.getAdapter().getItems())).setup().get();
        RecyclerView list = edit.findViewById(R.id.list);
        edit.findViewById(R.id.select_button).performClick();
        edit.findViewById(R.id.delete_button).performClick();
        waitFor(() -> true);
        DialogFragment dialog = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("delete");
        // Reads ApiServer's static LOCK through reflection; while this thread holds that monitor,
        // the delete request cannot get its answer.
        Field lock = ApiServer.class.getDeclaredField("LOCK");
        lock.setAccessible(true);
        // The server holds the request while the list lays out.
        synchronized (lock.get(null)) {
            dialog.requireView().findViewById(R.id.ok_button).performClick();
            waitFor(() -> true);
            // Gives the request time to reach the server and block there. With it blocked, the
            // list must still show its single row, proving that rows are removed only after the
            // answer.
            Thread.sleep(300);
            layOut(list);
            assertEquals(1, list.getAdapter().getItemCount());
        }
        // Once the monitor is released, the answer arrives, the row goes, and the server list is
        // empty.
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, likedOnServer().length());
    }
}
