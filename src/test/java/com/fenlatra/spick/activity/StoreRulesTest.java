/*
 * Pins down the rules the store jobs rely on: which taps start what, how the filter's bit masks
 * travel both ways, how searches are stored and replayed, how page prices are read per shop
 * platform, which links leave the browser, and how like state holds across screens and races. Each
 * test sets up one case through the shared helpers in StoreFixture and StoreJobsTest, then asserts
 * either at once or after waiting on the main looper. Several tests deliberately interleave a user
 * action with a request still in flight and require only that nothing crashes and the right data
 * remains.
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
import static com.fenlatra.spick.activity.StoreJobsTest.browse;
import static com.fenlatra.spick.activity.StoreJobsTest.list;
import static com.fenlatra.spick.activity.StoreJobsTest.pageLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.account.ui.StoreFragment;
import app.database.AppDatabaseHelper;

import com.fenlatra.spick.App;
import com.fenlatra.spick.R;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the store jobs rest on: taps, the filter masks, search history, page data, links and like state. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {

    /**
     * Every test starts from the member state the fixture builds; the logged-out case removes the
     * stored session itself.
     */
    @Before
    public void setUp() throws Exception {
        StoreFixture.member();
    }

    /**
     * Waits until all eight rows have arrived and row 2, the first mall, is laid out, so a test
     * can tap it straight away.
     */
    static RecyclerView loadedStore(StoreFragment store) throws InterruptedException {
        RecyclerView list = list(store);
        waitUntil(() -> list.getAdapter().getItemCount() == 8 && row(list, 2) != null);
        return list;
    }

    @Test
    public void headerRowsOpenNothingAndALoggedOutTapAsksForALogin() throws Exception {
        StoreFragment store = new StoreFragment();
        AppCompatActivity activity = host(store);
        RecyclerView list = loadedStore(store);
        // Row 0 is the banner and row 1 a header; neither may start an activity.
        row(list, 0).performClick();
        row(list, 1).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // commit writes synchronously, so the very next tap already sees no uuid and goes to the
        // login screen instead of sending a like.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("uuid").commit();
        row(list, 2).findViewById(R.id.like_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ids("mall-like-list", "id").isEmpty());
    }

    @Test
    public void theCampaignBannerSlidesAndItsTapGoesThroughTheClickLink() throws Exception {
        StoreFragment store = new StoreFragment();
        AppCompatActivity activity = host(store);
        View banner = row(loadedStore(store), 0);
        waitUntil(() -> "1/3".equals(text(banner, R.id.page_text)));
        // Advancing the main looper clock by five seconds must slide the banner once, from page 1
        // to page 2 of 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("2/3", text(banner, R.id.page_text));

        ViewPager pager = banner.findViewById(R.id.pager);
        // Going back to the first page without animation leaves the pager still before its image
        // is tapped.
        pager.setCurrentItem(0, false);
        pager.getChildAt(0).findViewById(R.id.image_view).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The tap does not open the mall page directly but a click-tracking link carrying the
        // campaign id and the destination url as query parameters.
        Uri link = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("/v1/store/campaign-clk", link.getPath());
        assertEquals("1", link.getQueryParameter("campaign_id"));
        assertEquals(base + "/shop/linenhouse/", link.getQueryParameter("url"));
    }

    @Test
    public void aClosedStoreTabNeitherTakesItsListNorSlidesItsBanner() throws Exception {
        StoreFragment early = new StoreFragment();
        AppCompatActivity first = host(early);
        // This tab is removed before its list or banner arrives, so any late answer finds no view
        // to fill.
        first.getSupportFragmentManager().beginTransaction().remove(early).commitNow();
        idleWithoutCrash();

        StoreFragment store = new StoreFragment();
        AppCompatActivity activity = host(store);
        View banner = row(loadedStore(store), 0);
        waitUntil(() -> "1/3".equals(text(banner, R.id.page_text)));
        activity.getSupportFragmentManager().beginTransaction().remove(store).commitNow();
        // After removal, five seconds that would otherwise slide the banner leave it on "1/3".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("1/3", text(banner, R.id.page_text));
    }

    @Test
    public void theFilterOpensWithTheMasksItWasGivenAndReturnsTheBoxesTicked() {
        // The masks are bit fields: gender 2 ticks box 1 (bit 1), and style 0x5 ticks boxes 0 and
        // 2.
        Intent intent = new Intent(App.getAppContext(), MallFilterActivity.class).putExtra("gender", 2).putExtra("style", 0x5);
        MallFilterActivity filter = Robolectric.buildActivity(MallFilterActivity.class, intent).setup().get();
        LinearLayout gender = filter.findViewById(R.id.gender_group);
        LinearLayout style = filter.findViewById(R.id.style_group);
        assertFalse(((CheckBox) gender.getChildAt(0)).isChecked());
        assertTrue(((CheckBox) gender.getChildAt(1)).isChecked());
        assertTrue(((CheckBox) style.getChildAt(2)).isChecked());

        // Unticking gender box 1 clears gender to 0; ticking age box 5 sets age to 1 << 5 = 0x20.
        gender.getChildAt(1).performClick();
        ((LinearLayout) filter.findViewById(R.id.age_group)).getChildAt(5).performClick();
        filter.findViewById(R.id.apply_button).performClick();
        Intent result = shadowOf(filter).getResultIntent();
        assertEquals(0, result.getIntExtra("gender", -1));
        assertEquals(0x20, result.getIntExtra("age", -1));
        // Category was given nothing and touched nothing, so it returns 0; style comes back
        // unchanged at 0x5.
        assertEquals(0, result.getIntExtra("category", -1));
        assertEquals(0x5, result.getIntExtra("style", -1));
    }

    static long savedSearches() {
        // Counts the rows of the store_search table directly, the only place the search screen's
        // chips can be stored.
        return DatabaseUtils.queryNumEntries(AppDatabaseHelper.getInstance(App.getAppContext()).getDatabase(), "store_search");
    }

    @Test
    public void savedSearchesReplayWithoutBeingStoredAgainAndCanBeDeleted() throws Exception {
        StoreSearchActivity first = Robolectric.buildActivity(StoreSearchActivity.class).setup().get();
        SearchView query = first.findViewById(R.id.search_view);
        StoreFragment results = (StoreFragment) first.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        query.setQuery("linen", true);
        waitUntil(() -> list(results).getAdapter().getItemCount() == 1);
        query.setQuery("nothing-like-this", true);
        waitUntil(() -> results.requireView().findViewById(R.id.search_none_text).getVisibility() == View.VISIBLE);

        StoreSearchActivity search = Robolectric.buildActivity(StoreSearchActivity.class).setup().get();
        ChipGroup chips = search.findViewById(R.id.chip_group);
        // The newest search is shown first, so "nothing-like-this" is chip 0 and "linen" chip 1.
        assertEquals("nothing-like-this", ((Chip) chips.getChildAt(0)).getText().toString());
        chips.getChildAt(1).performClick();
        RecyclerView list = list((StoreFragment) search.getSupportFragmentManager().findFragmentById(R.id.content_layout));
        waitUntil(() -> "Linen House".equals(text(row(list, 0), R.id.name_text)));
        // Replaying a saved search through its chip must not add a row, so the count stays at the
        // two typed queries.
        assertEquals(2, savedSearches());

        ((Chip) chips.getChildAt(0)).performCloseIconClick();
        assertEquals(1, chips.getChildCount());
        assertEquals(1, savedSearches());
        search.findViewById(R.id.delete_all_button).performClick();
        assertEquals(0, savedSearches());
        // With nothing left, the saved-search area is hidden.
        assertEquals(View.GONE, search.findViewById(R.id.search_layout).getVisibility());
    }

    @Test
    public void eachShopPlatformsPricesAreReadFromItsOwnMarkup() throws Exception {
        // The four pages use different hosting values, and each value selects how the price and
        // sale price are read from the HTML.
        pageLoaded(browse("urbanrack", "wisa", 2, 201));
        pageLoaded(browse("softstep", "makeshop", 3, 301));
        pageLoaded(browse("bagcraft", "godomall", 4, 401));
        pageLoaded(browse("plainwear", "unknown", 6, 601));
        waitUntil(() -> ids("history-list", "idx").size() == 4);
        JSONArray rows = call("history-list").getJSONArray("data");
        Map<String, JSONObject> byItem = new HashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            String url = rows.getJSONObject(i).getString("url");
            // Keys each row by the last path segment, so ".../product/201" becomes "201".
            byItem.put(url.substring(url.lastIndexOf('/') + 1), rows.getJSONObject(i));
        }
        assertEquals("69000/59000", byItem.get("201").opt("price") + "/" + byItem.get("201").opt("sale_price"));
        assertEquals("89000/79000", byItem.get("301").opt("price") + "/" + byItem.get("301").opt("sale_price"));
        // opt yields a null or JSON null for a price the page did not give, and both print as
        // "null": item 401 has only a price, and item 601, on an unknown hosting, has neither.
        assertEquals("25000/null", byItem.get("401").opt("price") + "/" + byItem.get("401").opt("sale_price"));
        assertEquals("null/null", byItem.get("601").opt("price") + "/" + byItem.get("601").opt("sale_price"));
        assertEquals("wisa", byItem.get("201").getString("hosting"));
    }

    @Test
    public void linksLeaveTheBrowserByTheirSchemeAndAnyOtherPageDropsTheItem() throws Exception {
        WebViewActivity browser = browse("linenhouse", "cafe24", 1, 101);
        pageLoaded(browser);
        View like = browser.findViewById(R.id.like_button);
        waitUntil(like::isEnabled);
        WebView web = browser.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        ShadowActivity shadow = shadowOf(browser);

        // Non-web schemes are consumed, returning true, and handed to other apps: market as
        // ACTION_VIEW, tel as ACTION_DIAL, mailto with its subject query as EXTRA_SUBJECT.
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=shop.app"));
        assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0212345678"));
        assertEquals(Intent.ACTION_DIAL, shadow.getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@shop.example?subject=Size"));
        assertEquals("Size", shadow.getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));

        // A web link returns false so the WebView loads it, and leaving the product page disables
        // the like button and drops the item; a later tap then likes nothing.
        assertFalse(client.shouldOverrideUrlLoading(web, base + "/shop/linenhouse/"));
        assertFalse(like.isEnabled());
        like.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ids("item-like-list", "url").isEmpty());
    }

    @Test
    public void aLinkTappedWhileALikeIsOnItsWayKeepsTheLikedItem() throws Exception {
        WebViewActivity browser = browse("linenhouse", "cafe24", 1, 101);
        pageLoaded(browser);
        View like = browser.findViewById(R.id.like_button);
        waitUntil(like::isEnabled);
        WebView web = browser.findViewById(R.id.webView);
        // The like is sent before the navigation drops the item, so the request in flight must
        // still store the product page it started on.
        like.performClick();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "/shop/linenhouse/");
        idleWithoutCrash();
        assertEquals(1, ids("item-like-list", "url").size());
        assertEquals(base + "/shop/linenhouse/product/101", App.getInstance().getLikeItems().get(0).getUrl());
    }

    @Test
    public void aLinkTappedWhileThePageIsRecordedCrashesNothing() throws Exception {
        WebViewActivity browser = browse("linenhouse", "cafe24", 1, 101);
        WebView web = browser.findViewById(R.id.webView);
        Throwable[] crash = new Throwable[1];
        // Uncaught exceptions on any thread land in crash[0] instead of passing unnoticed on a
        // background thread.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            pageLoaded(browser);
            // The record's answer waits for the main looper, which runs again only after the tap.
            Thread.sleep(2000);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "/shop/linenhouse/");
            idleWithoutCrash();
        } finally {
            // Restored in finally so a failing assertion cannot leave the handler in place for
            // later tests.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        assertNull(crash[0]);
    }

    @Test
    public void aLinkNoInstalledAppTakesIsDroppedQuietly() {
        WebViewActivity browser = browse("linenhouse", "cafe24", 1, 101);
        WebView web = browser.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // With checkActivities on, starting an intent no installed activity resolves throws, so
        // each link below exercises that failure.
        shadowOf(browser.getApplication()).checkActivities(true);
        // Every unresolvable link is still reported as handled, and no exception escapes.
        assertTrue(client.shouldOverrideUrlLoading(web, "magnet:?xt=urn:btih:c12fe1c06bba254a9dc9f519b335aa7c1367a88a"));
        assertTrue(client.shouldOverrideUrlLoading(web, "open:shopapp://item/101"));
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0212345678"));
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@shop.example"));
    }

    @Test
    public void thePagesPromptsAnswerThePageAsTapped() {
        WebViewActivity browser = browse("linenhouse", "cafe24", 1, 101);
        WebView web = browser.findViewById(R.id.webView);
        JsResult answer = new JsResult(null);
        // A page's confirm prompt becomes an AlertDialog; its negative button must cancel the
        // JsResult.
        shadowOf(web).getWebChromeClient().onJsConfirm(web, web.getUrl(), "Leave this page?", answer);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(answer).wasCancelled());

        String[] sent = new String[2];
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                sent[0] = username;
                sent[1] = password;
            }
        }, "shop.example", "members");
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        // The login dialog's custom view holds one layout with two fields, user name first and
        // password second.
        ViewGroup fields = (ViewGroup) ((ViewGroup) login.findViewById(R.id.custom)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText(" ann ");
        ((EditText) fields.getChildAt(1)).setText("pw1 ");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both values are trimmed before proceed gets them: " ann " and "pw1 " arrive as "ann" and
        // "pw1".
        assertEquals("ann/pw1", sent[0] + "/" + sent[1]);
    }

    @Test
    public void aMallLikedInTheBrowserShowsLikedInTheStoreList() throws Exception {
        StoreFragment store = new StoreFragment();
        host(store);
        RecyclerView list = loadedStore(store);
        assertFalse(row(list, 2).findViewById(R.id.like_button).isSelected());

        WebViewActivity browser = browse("linenhouse", "cafe24", 1, 101);
        // Liking mall 1 from the browser must update the store tab's row for mall 1 without the
        // list being reloaded.
        browser.findViewById(R.id.title_text).performClick();
        waitUntil(() -> row(list, 2).findViewById(R.id.like_button).isSelected());
        assertEquals(1, ids("mall-like-list", "id").size());
    }

    @Test
    public void aLikeTheServerRefusesShowsItsError() throws Exception {
        // The server knows no mall 99, so the like is refused and its 404 error text is shown as a
        // toast.
        WebViewActivity browser = browse("linenhouse", "cafe24", 99, 101);
        browser.findViewById(R.id.title_text).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(browser.getString(R.string.error_code_404), ShadowToast.getTextOfLatestToast());
    }
}
