/*
 * Exercises the customer service screens under Robolectric against the test API server: the FAQ
 * tab, sending and listing one's own inquiries, paging, answered inquiries and notices. setUp
 * starts the backend and records its base address in AccountJobsTest.base. It then joins a member
 * and signs in, keeping the token for direct calls that seed inquiries or answer them through the
 * admin path. The static helpers find a pager page by its fragment tag, lay a list out so its rows
 * are bound, and open the inquiry tab and wait for a given row count. Expanding a row inserts its
 * answer or body as the next row.
 */
package com.fenlatra.spick.activity;

import static com.fenlatra.spick.activity.AccountJobsTest.call;
import static com.fenlatra.spick.activity.AccountJobsTest.join;
import static com.fenlatra.spick.activity.AccountJobsTest.nextStarted;
import static testsupport.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlatra.spick.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import app.account.ui.FaqFragment;
import app.account.ui.InquiryFragment;
import testsupport.Backend;

/** Customer service (issue 11): FAQ, my inquiries and notices, against the API server. */
@RunWith(RobolectricTestRunner.class)
public class CsJobsTest {
    SharedPreferences prefs;
    /**
     * Token from join, sent with direct calls so the seeded inquiries belong to this member.
     */
    String token;

    @Before
    public void setUp() throws Exception {
        AccountJobsTest.base = Backend.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        token = join("ann@test.example", "secret1", "ann");
        AccountJobsTest.signIn(prefs, "ann@test.example", "secret1");
    }

    /** Lays the list out tall enough for every row and returns the row at pos. */
    static View row(RecyclerView list, int pos) {
        // The list is laid out 480 by 20000 pixels so rows far down are bound.
        // findViewHolderForAdapterPosition returns null for rows that were not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static Fragment page(CustomerServiceActivity c, int position) {
        // FragmentPagerAdapter tags each page with android:switcher, the pager's view id and the
        // position, so this finds tab 0 or 1 without going through the adapter.
        return c.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    static RecyclerView myInquiries(int count) {
        // The position extra 1 opens the screen on the inquiry tab.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CustomerServiceActivity.class).putExtra("position", 1);
        CustomerServiceActivity c = Robolectric.buildActivity(CustomerServiceActivity.class, i).setup().get();
        RecyclerView list = ((InquiryFragment) page(c, 1)).requireView().findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == count);
        return list;
    }

    @Test
    public void faqTabListsQuestionsThatOpenToTheirAnswers() {
        CustomerServiceActivity c = Robolectric.buildActivity(CustomerServiceActivity.class).setup().get();
        RecyclerView list = ((FaqFragment) page(c, 0)).requireView().findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("I forgot my password.", text(row(list, 0), R.id.title_text));

        row(list, 0).performClick();
        // Expanding the first question inserts its answer as row 1, so four rows become five.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Use \"Forgot password\" on the login screen; a temporary password is mailed to you.", text(row(list, 1), R.id.content_text));
    }

    @Test
    public void inquiryIsSentAndListedAsWaiting() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CustomerServiceActivity.class).putExtra("position", 1);
        ActivityController<CustomerServiceActivity> cs = Robolectric.buildActivity(CustomerServiceActivity.class, i).setup();
        InquiryFragment f = (InquiryFragment) page(cs.get(), 1);
        View none = f.requireView().findViewById(R.id.search_none_text);
        waitFor(() -> none.getVisibility() == View.VISIBLE);
        f.requireView().findViewById(R.id.fab_button).performClick();

        InquiryActivity q = Robolectric.buildActivity(InquiryActivity.class, nextStarted(InquiryActivity.class)).setup().get();
        RoboMenuItem done = new RoboMenuItem(R.id.action_done);
        q.onOptionsItemSelected(done);
        // Sending with no type chosen only shows a toast and keeps the screen open.
        assertEquals(q.getString(R.string.select_inquiry), ShadowToast.getTextOfLatestToast());
        GridLayout types = q.findViewById(R.id.type_layout);
        types.getChildAt(0).performClick();
        types.getChildAt(2).performClick();
        // Choosing the third type clears the first, so only one type is selected at a time.
        assertFalse(types.getChildAt(0).isSelected());
        q.onOptionsItemSelected(done);
        assertEquals(q.getString(R.string.enter_inquiry), ShadowToast.getTextOfLatestToast());
        ((EditText) q.findViewById(R.id.edit_text)).setText("Where is my closet?");
        // The counter shows the text's length: "Where is my closet?" has 19 characters.
        assertEquals("19", ((TextView) q.findViewById(R.id.count_text)).getText().toString());
        // Clearing toasts makes the next check see only the toast from this send.
        ShadowToast.reset();
        q.onOptionsItemSelected(done);
        waitFor(q::isFinishing);
        assertEquals(q.getString(R.string.registered), ShadowToast.getTextOfLatestToast());

        // back on the list, it loads again
        cs.pause().resume();
        RecyclerView list = f.requireView().findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        View row = row(list, 0);
        assertEquals("Where is my closet?", text(row, R.id.title_text));
        assertEquals(q.getString(R.string.wait), text(row, R.id.state_text));
        // A waiting inquiry shows a disabled state label. Tapping it adds no answer row, so the
        // count stays 1.
        assertFalse(row.findViewById(R.id.state_text).isEnabled());
        assertEquals(View.GONE, none.getVisibility());
        row.performClick();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void answeredInquiryShowsDoneAndOpensToTheAnswer() throws Exception {
        int id = call("/v1/board/inquiry-add", "type=1&question=How do I share?", token).getInt("id");
        call("/v1/board/inquiry-add", "type=2&question=Still open", token);
        call("/admin/inquiry-answer", "id=" + id + "&answer=Mark the set open.", null);
        RecyclerView list = myInquiries(2);

        // The list runs newest first, so the first inquiry added sits at row 1, below "Still
        // open".
        View answered = row(list, 1);
        assertEquals("How do I share?", text(answered, R.id.title_text));
        assertEquals(answered.getContext().getString(R.string.done), text(answered, R.id.state_text));
        assertTrue(answered.findViewById(R.id.state_text).isEnabled());
        answered.performClick();
        // Expanding an answered inquiry inserts its answer right after it, as row 2.
        assertEquals(3, list.getAdapter().getItemCount());
        View answer = row(list, 2);
        assertEquals("Mark the set open.", text(answer, R.id.content_text));
        assertFalse(text(answer, R.id.date_text).isEmpty());
    }

    @Test
    public void myInquiriesLoadTheNextPageAtTheEnd() throws Exception {
        for (int n = 1; n <= 25; n++) call("/v1/board/inquiry-add", "type=1&question=q" + n, token);
        // A page holds 20 inquiries, newest first, so q25 leads and q1 is not loaded yet.
        RecyclerView list = myInquiries(20);
        assertEquals("q25", text(row(list, 0), R.id.title_text));
        list.scrollToPosition(19);
        // Binding the last loaded row asks for the next page, which brings the count to 25.
        row(list, 19);
        waitFor(() -> list.getAdapter().getItemCount() == 25);
        assertEquals("q1", text(row(list, 24), R.id.title_text));
    }

    @Test
    public void theNextPageComesAfterAnOpenAnswer() throws Exception {
        int id = 0;
        for (int n = 1; n <= 25; n++) id = call("/v1/board/inquiry-add", "type=1&question=q" + n, token).getInt("id");
        call("/admin/inquiry-answer", "id=" + id + "&answer=Yes.", null);
        RecyclerView list = myInquiries(20);
        // The answered q25 expands at row 1 and pushes the rest down, so row p now holds q(26 −
        // p). The last loaded row, 20, is therefore q6, and binding it loads q5 to q1 into rows 21
        // to 25.
        row(list, 0).performClick();
        list.scrollToPosition(20);
        row(list, 20);
        waitFor(() -> list.getAdapter().getItemCount() == 26);
        assertEquals("q6", text(row(list, 20), R.id.title_text));
        assertEquals("q1", text(row(list, 25), R.id.title_text));
    }

    @Test
    public void myInquiriesAreLeftWhileStillLoading() throws Exception {
        call("/v1/board/inquiry-add", "type=1&question=q1", token);
        Throwable[] crash = new Throwable[1];
        // A handler on the test thread catches anything thrown when work for the destroyed screen
        // completes.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> crash[0] = e);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CustomerServiceActivity.class).putExtra("position", 1);
        // The first screen is destroyed right after setup while its inquiry request is still
        // pending. The second screen's wait lets that request finish.
        Robolectric.buildActivity(CustomerServiceActivity.class, i).setup().pause().stop().destroy();
        myInquiries(1);
        Thread.currentThread().setUncaughtExceptionHandler(null);
        assertNull(crash[0]);
    }

    @Test
    public void noticesOpenToTheirTextAndLink() {
        NoticeActivity n = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        RecyclerView list = n.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Service maintenance", text(row(list, 0), R.id.title_text));
        assertEquals("2024-05-15 09:00:00", text(row(list, 0), R.id.date_text));

        // Expanding notice 1 inserts its body as row 2.
        row(list, 1).performClick();
        View body = row(list, 2);
        assertEquals("Browse outfits put together by our stylists on the Home tab.", text(body, R.id.content_text));
        // The detail button opens the notice's image address on the backend with a view intent.
        body.findViewById(R.id.detail_button).performClick();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(AccountJobsTest.base + "/img/notice-2.png"), view.getData());
    }
}
