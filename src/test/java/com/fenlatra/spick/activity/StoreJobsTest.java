/*
 * Drives each store job end to end under Robolectric: a screen is built from a fragment or
 * activity, the test acts on its views, then waits until both the API server's lists and the
 * on-screen rows reflect the action. Before every test the fixture's member() prepares the
 * server-side member the screens talk to. Results arrive from a background request and are applied
 * on the main looper, so checks wait on a condition rather than asserting at once. The helpers
 * list, pageLoaded, browse and confirmDelete are also used by StoreRulesTest.
 */
package com.fenlatra.spick.activity;

import static com.fenlatra.spick.activity.StoreFixture.base;
import static com.fenlatra.spick.activity.StoreFixture.call;
import static com.fenlatra.spick.activity.StoreFixture.host;
import static com.fenlatra.spick.activity.StoreFixture.idleWithoutCrash;
import static com.fenlatra.spick.activity.StoreFixture.ids;
import static com.fenlatra.spick.activity.StoreFixture.row;
import static com.fenlatra.spick.activity.StoreFixture.text;
import static com.fenlatra.spick.activity.StoreFixture.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.account.ui.LikeFragment;
import app.account.ui.StoreFragment;
import app.account.ui.ViewedFragment;
import app.api.HttpRequest;
import app.ui.loading.LoadingDialog;

import com.fenlatra.spick.App;
import com.fenlatra.spick.R;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.lang.reflect.Method;
import java.util.Arrays;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** One test a store job, through the app's screens against the API server. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

    /**
     * Runs before every test, so each one starts from the state member() builds rather than from
     * what an earlier test liked, viewed or deleted.
     */
    @Before
    public void setUp() throws Exception {
        StoreFixture.member();
    }

    /**
     * requireView throws when the fragment has no view, so this may be called only once the
     * fragment is hosted and its view created, and again after a detach and attach, because the
     * old RecyclerView is then gone.
     */
    static RecyclerView list(androidx.fragment.app.Fragment fragment) {
        return fragment.requireView().findViewById(R.id.list);
    }

    /** What a shop page's own script does on load: hands its HTML to the app's bridge. */
    static void pageLoaded(WebViewActivity activity) throws Exception {
        WebView web = activity.findViewById(R.id.webView);
        // Robolectric's WebView loads nothing itself, so the page is fetched here over HTTP from
        // the URL the activity last asked the WebView to load.
        String html = new HttpRequest().get(shadowOf(web).getLastLoadedUrl());
        // This is the object the activity registered under the name "androidInterface"; if nothing
        // were registered this would be null and the next line would throw.
        Object bridge = shadowOf(web).getJavascriptInterface("androidInterface");
        // The method is looked up by reflection, so the test needs only the name getHtml and its
        // single String parameter; setAccessible lets the call work even when the bridge's class
        // is not public.
        Method getHtml = bridge.getClass().getMethod("getHtml", String.class);
        getHtml.setAccessible(true);
        getHtml.invoke(bridge, html);
    }

    /**
     * Opens the browser the way a product link does, for example browse("linenhouse", hosting, 1,
     * 101) loads base + "/shop/linenhouse/product/101" with the pattern
     * "/shop/linenhouse/product/". setup() runs create, start and resume, so the WebView and its
     * clients exist by the time this returns.
     */
    static WebViewActivity browse(String mall, String hosting, int affiliateId, int item) {
        Intent intent = new Intent(App.getAppContext(), WebViewActivity.class)
                .putExtra("url", base + "/shop/" + mall + "/product/" + item)
                .putExtra("pattern", "/shop/" + mall + "/product/")
                .putExtra("hosting", hosting)
                .putExtra("affiliate_id", affiliateId);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void storeTabListsMallsUnderTheCampaignsLikesOneAndOpensIt() throws Exception {
        StoreFragment store = new StoreFragment();
        AppCompatActivity activity = host(store);
        RecyclerView list = list(store);
        // Eight rows, with the banner in row 0 reading "1/3", means both the list and the campaign
        // banner have arrived; mall rows start at index 2.
        waitUntil(() -> list.getAdapter().getItemCount() == 8 && "1/3".equals(text(row(list, 0), R.id.page_text)));
        View mall = row(list, 2);
        assertEquals("Linen House", text(mall, R.id.name_text));

        // The like is checked on the server's list, with mall id 1, not only on the button.
        mall.findViewById(R.id.like_button).performClick();
        waitUntil(() -> ids("mall-like-list", "id").contains(1));

        mall.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(base + "/shop/linenhouse/", opened.getStringExtra("url"));
        // The opened page carries the mall's like id, 1, which the like made a moment earlier.
        assertEquals(1, opened.getIntExtra("affiliate_like_id", 0));

        shadowOf(activity).clickMenuItem(R.id.action_like);
        assertEquals(FavoriteActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_search);
        assertEquals(StoreSearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFilterReloadsTheListWithTheChosenMasks() throws Exception {
        StoreFragment store = new StoreFragment();
        AppCompatActivity activity = host(store);
        RecyclerView list = list(store);
        waitUntil(() -> list.getAdapter().getItemCount() == 8);

        store.requireView().findViewById(R.id.fab_button).performClick();
        // The filter is built from the very intent the fab started, so it opens with the masks the
        // list is currently using.
        Intent toFilter = shadowOf(activity).getNextStartedActivityForResult().intent;
        MallFilterActivity filter = Robolectric.buildActivity(MallFilterActivity.class, toFilter).setup().get();
        ((CheckBox) ((LinearLayout) filter.findViewById(R.id.style_group)).getChildAt(9)).performClick();
        filter.findViewById(R.id.apply_button).performClick();
        ShadowActivity shadowFilter = shadowOf(filter);
        // Feeding the filter's result code and intent back to the host is what makes the store tab
        // reload with the new masks.
        shadowOf(activity).receiveResult(toFilter, shadowFilter.getResultCode(), shadowFilter.getResultIntent());

        waitUntil(() -> list.getAdapter().getItemCount() == 3 && "Urban Rack".equals(text(row(list, 2), R.id.name_text)));
        // A mall row holds its own nested list of tag chips; with this filter it shows a single
        // "#street" chip.
        RecyclerView chips = row(list, 1).findViewById(R.id.list);
        assertEquals(1, chips.getAdapter().getItemCount());
        assertEquals("#street", text(row(chips, 0), R.id.text_view));
    }

    @Test
    public void searchShowsMatchingMallsAndKeepsTheQuery() throws Exception {
        StoreSearchActivity search = Robolectric.buildActivity(StoreSearchActivity.class).setup().get();
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("linen", true);
        StoreFragment results = (StoreFragment) search.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        RecyclerView list = list(results);
        waitUntil(() -> list.getAdapter().getItemCount() == 1 && "Linen House".equals(text(row(list, 0), R.id.name_text)));

        // A fresh activity has no in-memory state, so the chip it shows here can only come from
        // the stored search.
        StoreSearchActivity again = Robolectric.buildActivity(StoreSearchActivity.class).setup().get();
        ChipGroup saved = again.findViewById(R.id.chip_group);
        assertEquals(View.VISIBLE, again.findViewById(R.id.search_layout).getVisibility());
        assertEquals(1, saved.getChildCount());
        assertEquals("linen", ((Chip) saved.getChildAt(0)).getText().toString());
    }

    @Test
    public void theBrowserRecordsTheViewedItemAndLikesItAndTheMall() throws Exception {
        WebViewActivity browser = browse("linenhouse", "cafe24", 1, 101);
        pageLoaded(browser);
        View like = browser.findViewById(R.id.like_button);
        // The like button is enabled only once the page's HTML has been read and recorded, so
        // waiting on it also waits for the history entry.
        waitUntil(like::isEnabled);
        JSONObject viewed = call("history-list").getJSONArray("data").getJSONObject(0);
        assertEquals(base + "/shop/linenhouse/product/101", viewed.getString("url"));
        // Both prices come from the product page's own markup: 49000 as the price and 39000 as the
        // sale price.
        assertEquals(49000, viewed.getInt("price"));
        assertEquals(39000, viewed.getInt("sale_price"));
        assertTrue(viewed.getString("image").endsWith("/img/item-101.png"));

        like.performClick();
        // Waits on the app's cached like list as well as the server's, since the button's selected
        // state follows from the like having come back.
        waitUntil(() -> App.getInstance().getLikeItems().size() == 1);
        assertEquals(Arrays.asList(base + "/shop/linenhouse/product/101"), ids("item-like-list", "url"));
        assertTrue(like.isSelected());

        // Tapping the title likes the mall the page belongs to, id 1 from the affiliate_id extra.
        browser.findViewById(R.id.title_text).performClick();
        waitUntil(() -> ids("mall-like-list", "id").contains(1));
    }

    @Test
    public void favouriteMallsAreListedOpenedAndUnliked() throws Exception {
        // Mall 4 is liked after mall 2, and the list shows it first: the later like comes first.
        call("mall-like", "id", 2);
        call("mall-like", "id", 4);
        FavoriteActivity favorites = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        RecyclerView list = favorites.findViewById(R.id.list);
        // Waiting for row 1 to exist, not just for the count, makes sure both rows are laid out
        // before they are tapped.
        waitUntil(() -> list.getAdapter().getItemCount() == 2 && row(list, 1) != null);
        assertEquals(favorites.getString(R.string.total_count_format, 2), ((TextView) favorites.findViewById(R.id.count_text)).getText().toString());
        assertEquals("Bag Craft", text(row(list, 0), R.id.name_text));

        row(list, 1).performClick();
        assertEquals(2, shadowOf(favorites).getNextStartedActivity().getIntExtra("affiliate_id", 0));
        // Unliking row 0, mall 4, must leave only mall 2 on the server.
        row(list, 0).findViewById(R.id.like_button).performClick();
        waitUntil(() -> ids("mall-like-list", "id").equals(Arrays.asList(2)));
    }

    @Test
    public void likedItemsAreListedOpenedAndDeleted() throws Exception {
        call("item-like", "affiliate_id", 3, "title", "item303", "url", base + "/x/303");
        for (int item : new int[] {101, 202}) {
            // Item 101 gets affiliate id 1 and a 25000 sale price; item 202 gets affiliate id 2
            // and a sale price of 0, which means no sale.
            call("item-like", "affiliate_id", item / 100, "title", "item" + item, "url", base + "/x/" + item, "price", 30000, "sale_price", item == 101 ? 25000 : 0);
        }
        // Blocks until loadClosets has filled the app's cached likes, which the fragment reads
        // when it builds its list.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, done) -> App.getInstance().loadClosets(done));
        LikeFragment likes = new LikeFragment();
        host(likes);
        RecyclerView list = list(likes);
        waitUntil(() -> row(list, 2) != null);
        assertEquals("Total 3", ((TextView) likes.requireView().findViewById(R.id.count_text)).getText().toString());
        // Row 0 is item 202, the last liked: with a sale price of 0 its list price, 30000, is
        // shown.
        assertEquals("30,000 won", text(row(list, 0), R.id.price_text));
        assertEquals("25,000 won", text(row(list, 1), R.id.price_text));
        // Item 303 was liked with no price at all, so its price text stays empty.
        assertEquals("", text(row(list, 2), R.id.price_text));
        row(list, 0).performClick();
        // The row tap starts the browser from the application context, so the started intent is
        // read from the application's shadow, not from the host activity's.
        assertEquals(base + "/x/202", shadowOf(App.getInstance()).getNextStartedActivity().getStringExtra("url"));

        likes.requireView().findViewById(R.id.edit_button).performClick();
        // The edit screen is built from the intent the edit button started; the select button then
        // picks every row.
        LikeEditActivity edit = Robolectric.buildActivity(LikeEditActivity.class, shadowOf(App.getInstance()).getNextStartedActivity()).setup().get();
        edit.findViewById(R.id.select_button).performClick();
        confirmDelete(edit);
        waitUntil(() -> ids("item-like-list", "url").isEmpty());
        waitUntil(() -> ((TextView) edit.findViewById(R.id.count_text)).getText().toString().equals("Total 0"));
        assertTrue(App.getInstance().getLikeItems().isEmpty());
    }

    @Test
    public void deletedLikesLeaveTheListOnlyWithTheirRowsNotice() throws Exception {
        // Two likes on the same mall, loaded into the app's cache before the edit screen opens.
        for (int item : new int[] {101, 202}) call("item-like", "affiliate_id", 1, "title", "item" + item, "url", base + "/x/" + item);
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, done) -> App.getInstance().loadClosets(done));
        LikeEditActivity edit = Robolectric.buildActivity(LikeEditActivity.class).setup().get();
        RecyclerView list = edit.findViewById(R.id.list);
        edit.findViewById(R.id.select_button).performClick();
        confirmDelete(edit);
        // Runs main-looper tasks one by one, at most 100, only until the loading dialog is up: the
        // delete request has been sent, but nothing after it has been run on the main thread.
        for (int i = 0; i < 100 && LoadingDialog.instance.dialog == null; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        // Polls only the server, for up to 500 × 20 ms, about 10 seconds, without running the main
        // looper, so the deletion's answer cannot yet reach the list.
        for (int i = 0; i < 500 && !ids("item-like-list", "url").isEmpty(); i++) Thread.sleep(20);
        // The server is done, but the main thread has not yet taken the result: the rows stand.
        assertEquals(2, list.getAdapter().getItemCount());
        // Once the main thread runs again, the rows and the app's cache must both empty together.
        waitUntil(() -> list.getAdapter().getItemCount() == 0 && App.getInstance().getLikeItems().isEmpty());
    }

    /**
     * Taps delete, waits for the sheet tagged "delete" to be added, then presses its OK button;
     * the sheet's dialog exists only after that wait, which is why the lookup comes second.
     */
    static void confirmDelete(AppCompatActivity activity) throws InterruptedException {
        activity.findViewById(R.id.delete_button).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("delete") != null);
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("delete");
        sheet.getDialog().findViewById(R.id.ok_button).performClick();
    }

    @Test
    public void viewedItemsPageInAndAreDeletedByTheirIds() throws Exception {
        // 25 entries, so the list needs two pages: 20 first, then the last 5.
        for (int i = 0; i < 25; i++) call("history-add", "affiliate_id", 1, "title", "seen" + i, "url", base + "/seen/" + i, "price", 1000);
        ViewedFragment viewed = new ViewedFragment();
        AppCompatActivity activity = host(viewed);
        RecyclerView list = list(viewed);
        waitUntil(() -> list.getAdapter().getItemCount() == 20);
        // Scrolling to row 19, the last one loaded, is what asks for the next page.
        list.scrollToPosition(19);
        waitUntil(() -> list.getAdapter().getItemCount() == 25);

        viewed.requireView().findViewById(R.id.edit_button).performClick();
        Intent toEdit = shadowOf(activity).getNextStartedActivityForResult().intent;
        ViewedEditActivity edit = Robolectric.buildActivity(ViewedEditActivity.class, toEdit).setup().get();
        RecyclerView editList = edit.findViewById(R.id.list);
        waitUntil(() -> row(editList, 0) != null);
        // The first idx the server returns, the newest, is the one the first edit row must delete.
        Object newest = ids("history-list", "idx").get(0);
        row(editList, 0).performClick();
        confirmDelete(edit);
        // The server's list still answers 20 after the delete, because 24 entries remain, but the
        // deleted idx must be gone from it.
        waitUntil(() -> ids("history-list", "idx").size() == 20 && !ids("history-list", "idx").contains(newest));
        waitUntil(() -> editList.getAdapter().getItemCount() == 24);
        edit.finish();
        // The edit screen's result alone brings the viewed list down to 24, with no wait for a
        // reload.
        shadowOf(activity).receiveResult(toEdit, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals(24, list.getAdapter().getItemCount());
    }

    @Test
    public void viewedItemsLeftBeforeTheyArriveStillPageInOnReturn() throws Exception {
        for (int i = 0; i < 25; i++) call("history-add", "affiliate_id", 1, "title", "seen" + i, "url", base + "/seen/" + i, "price", 1000);
        ViewedFragment viewed = new ViewedFragment();
        AppCompatActivity activity = host(viewed);
        // The fragment is detached while its first page is still on its way, and any late answer
        // is left to run before the fragment is attached again.
        activity.getSupportFragmentManager().beginTransaction().detach(viewed).commitNow();
        idleWithoutCrash();

        activity.getSupportFragmentManager().beginTransaction().attach(viewed).commitNow();
        // The list is looked up only after reattaching, since attach builds a new view.
        RecyclerView list = list(viewed);
        waitUntil(() -> list.getAdapter().getItemCount() == 20);
        list.scrollToPosition(19);
        waitUntil(() -> list.getAdapter().getItemCount() == 25);
    }
}
