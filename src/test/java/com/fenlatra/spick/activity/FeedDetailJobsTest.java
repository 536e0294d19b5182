/*
 * Checks the look detail screen under Robolectric against the test backend. It covers the adapter
 * list of the look, its replies and recommended looks, the option sheet, friend and report
 * actions, and the owner's modify and delete. FeedFixture sets up the signed-in member and other
 * members and posts looks and replies. open starts the screen with a feedId and waits for the
 * first item, row scrolls and waits until a row is bound, and sheet reads the open option sheet,
 * clicks one label and waits for it to close. Server counts are read back to check each action.
 */
package com.fenlatra.spick.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.model.Contact;
import app.model.CoordiSet;
import app.model.Product;
import app.model.Title;

import com.fenlatra.spick.App;
import com.fenlatra.spick.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import testsupport.Backend;

/** A look's detail: replies, recommended looks, friend and report options, and the owner's modify and delete. */
@RunWith(RobolectricTestRunner.class)
public class FeedDetailJobsTest {
    private FeedDetailActivity activity;

    /**
     * Stores the activity in the field, which row and sheet then use.
     */
    private FeedDetailActivity open(int feedId) throws Exception {
        Intent intent = new Intent(App.getAppContext(), FeedDetailActivity.class).putExtra("feedId", feedId);
        activity = Robolectric.buildActivity(FeedDetailActivity.class, intent).setup().get();
        Backend.waitFor(() -> activity.getAdapter().getItems().size() >= 1);
        return activity;
    }

    private View row(int position) throws Exception {
        RecyclerView list = activity.findViewById(R.id.list);
        list.scrollToPosition(position);
        // Scrolling is asynchronous, so the holder at that position may not exist until later.
        Backend.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The labels of the open option sheet; clicks the one named, if any. */
    private List<String> sheet(String click) throws Exception {
        // Returns the labels in sheet order; each option is a child of the sheet's root view
        // holding an R.id.button text view. It waits for the sheet to close before returning.
        Backend.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("sheet") != null);
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sheet");
        ViewGroup options = (ViewGroup) sheet.requireView();
        List<String> labels = new ArrayList<>();
        TextView chosen = null;
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView button = options.getChildAt(i).findViewById(R.id.button);
            labels.add(button.getText().toString());
            if (button.getText().toString().equals(click)) chosen = button;
        }
        if (chosen != null) chosen.performClick();
        Backend.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("sheet") == null);
        return labels;
    }

    private static int replyCount(int feedId) throws Exception {
        // Reads reply_count from the server with the signed-in member's token, not from the
        // screen.
        return FeedFixture.feed(FeedFixture.myToken(), feedId).getInt("reply_count");
    }

    @Test
    public void aLookShowsItsRepliesAndRecommendationsAndTakesAndDeletesReplies() throws Exception {
        FeedFixture.me("mina");
        String[] jun = FeedFixture.join("jun");
        String[] sora = FeedFixture.join("sora");
        int id = FeedFixture.look(jun[1], "2024-05-01", "jun look", 1);
        FeedFixture.call(jun[1], "feed/reply-add", "feed_id", id, "content", "nice");
        FeedFixture.look(sora[1], "2024-05-02", "sora look", 1);

        open(id);
        // Items run look (Product), its reply, a Title, then recommended looks, so sora's look is
        // row 3.
        Backend.waitFor(() -> activity.getAdapter().getItems().size() >= 4);
        List<Object> items = activity.getAdapter().getItems();
        assertTrue(items.get(0) instanceof Product);
        assertTrue(items.get(2) instanceof Title);
        assertEquals("nice", ((TextView) row(1).findViewById(R.id.content_text)).getText().toString());
        assertEquals("jun", ((TextView) row(1).findViewById(R.id.nickname_text)).getText().toString());
        assertEquals("sora look", ((TextView) row(3).findViewById(R.id.content_text)).getText().toString());

        EditText edit = activity.findViewById(R.id.comment_edit);
        // Whitespace-only text is not sent, and the server count stays at 1.
        edit.setText("   ");
        activity.findViewById(R.id.ok_button).performClick();
        // An already-true condition only lets pending work run before the count is read.
        Backend.waitFor(() -> true);
        assertEquals(1, replyCount(id));

        edit.setText("great");
        activity.findViewById(R.id.ok_button).performClick();
        // The new reply is added at index 1, above "nice"; its text is held in the phone field of
        // the Contact item.
        Backend.waitFor(() -> items.get(1) instanceof Contact && "great".equals(((Contact) items.get(1)).phone));
        assertEquals(2, replyCount(id));
        assertEquals("Replies 2", ((TextView) row(0).findViewById(R.id.reply_count_text)).getText().toString());

        // My own reply offers only delete, which lowers the count.
        row(1).findViewById(R.id.more_button).performClick();
        assertEquals(List.of("Delete"), sheet("Delete"));
        // Deleting "great" moves "nice" back to index 1, so index 2 becomes the Title again, which
        // shows that the list has updated.
        Backend.waitFor(() -> items.size() >= 3 && !(items.get(2) instanceof Contact));
        assertEquals(1, replyCount(id));
        assertEquals("Replies 1", ((TextView) row(0).findViewById(R.id.reply_count_text)).getText().toString());
    }

    @Test
    public void aViewerAddsAndRemovesTheAuthorAsFriendAndReportsTheLook() throws Exception {
        FeedFixture.me("mina");
        String[] jun = FeedFixture.join("jun");
        int id = FeedFixture.look(jun[1], "2024-05-01", "jun look", 1);
        open(id);

        row(0).findViewById(R.id.more_button).performClick();
        // A viewer's sheet on someone else's look offers Add friend and Report; after adding, the
        // first label becomes Remove friend.
        assertEquals(List.of("Add friend", "Report"), sheet("Add friend"));
        String followCount = "https://api.app.example/v1/member/follow-count";
        // The follow count is polled from the server, since the request runs in the background.
        Backend.waitFor(() -> ApiClient.instance.getAuthorized(followCount, null).optInt("following_count") == 1);
        Backend.waitFor(() -> activity.getString(R.string.friend_registered).equals(ShadowToast.getTextOfLatestToast()));

        row(0).findViewById(R.id.more_button).performClick();
        assertEquals(List.of("Remove friend", "Report"), sheet("Remove friend"));
        Backend.waitFor(() -> ApiClient.instance.getAuthorized(followCount, null).optInt("following_count") == 0);
        Backend.waitFor(() -> activity.getString(R.string.friend_terminated).equals(ShadowToast.getTextOfLatestToast()));

        row(0).findViewById(R.id.more_button).performClick();
        sheet("Report");
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("report", report.getStringExtra("mode"));
        // The report screen receives mode report and the look's id.
        assertEquals(id, report.getIntExtra("id", 0));

        ReportActivity screen = Robolectric.buildActivity(ReportActivity.class, report).setup().get();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        // Done with empty text shows a toast and sends nothing.
        assertEquals("Please enter the content.", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.edit_text)).setText("not a look");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        Backend.waitFor(screen::isFinishing);
        assertEquals("Your report has been sent.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOptionSheetShownWhileTheScreenIsRecreatedDoesNotStopIt() throws Exception {
        FeedFixture.me("mina");
        int id = FeedFixture.look(FeedFixture.join("jun")[1], "2024-05-01", "jun look", 1);
        Intent intent = new Intent(App.getAppContext(), FeedDetailActivity.class).putExtra("feedId", id);
        ActivityController<FeedDetailActivity> controller = Robolectric.buildActivity(FeedDetailActivity.class, intent).setup();
        activity = controller.get();
        Backend.waitFor(() -> activity.getAdapter().getItems().size() >= 1);
        row(0).findViewById(R.id.more_button).performClick();
        Backend.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("sheet") != null);

        // Recreating with the sheet open must not stop the screen; the new activity loads the look
        // again.
        controller.recreate();
        activity = controller.get();
        Backend.waitFor(() -> activity.getAdapter().getItems().size() >= 1);
        assertEquals("jun look", ((TextView) row(0).findViewById(R.id.content_text)).getText().toString());
    }

    @Test
    public void theOwnerModifiesAndDeletesTheLook() throws Exception {
        FeedFixture.me("mina");
        int id = FeedFixture.look(FeedFixture.myToken(), "2024-05-01", "my look", 1);
        // Closets are loaded into App before opening, so the look's set, keyed by its date, is
        // present for the check after deletion.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> App.getInstance().loadClosets(c));
        open(id);

        row(0).findViewById(R.id.more_button).performClick();
        assertEquals(List.of("Delete", "Modify"), sheet("Modify"));
        // Modify starts the set editor for a result, with the look's CoordiSet as the item extra.
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CoordiDetailActivity.class.getName(), edit.getComponent().getClassName());
        CoordiSet set = edit.getParcelableExtra("item");
        assertEquals(id, set.setId);
        set.note = "my new words";
        // An edited set returned with RESULT_OK updates the note shown on the same screen.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("data", set));
        Backend.waitFor(() -> ((TextView) activity.findViewById(R.id.content_text)).getText().toString().equals("my new words"));

        row(0).findViewById(R.id.more_button).performClick();
        sheet("Delete");
        Backend.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("delete") != null);
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("delete");
        // Confirming finishes the screen, removes the date's set from App and makes the server
        // answer result false for that feed.
        confirm.requireView().findViewById(R.id.ok_button).performClick();
        Backend.waitFor(activity::isFinishing);
        assertFalse(App.getInstance().getCoordiSets().containsKey("2024-05-01"));
        JSONObject gone = ApiClient.instance.getAuthorized("https://api.app.example/v1/feed/feed", java.util.Map.of("feed_id", id));
        assertFalse(gone.getBoolean("result"));
    }
}
