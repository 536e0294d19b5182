/*
 * Tests ClosetEditActivity, which shows the outfits of one category and lets the user select them
 * to move them to another category or delete them. setUp puts two outfits in the first server
 * category and loads the closet. A move goes through CategorySelectActivity, whose result is fed
 * back with receiveResult. Each result is checked on screen, on the server and in the app's cached
 * categories, including a delete that the server refuses once the access token is removed.
 */
package com.fenlatra.spick.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Outfit;

import com.fenlatra.spick.App;
import com.fenlatra.spick.R;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import testsupport.Backend;

/** Closet edit: select outfits of a category, move them to another or delete them (ClosetEditActivity, CategorySelectActivity). */
@RunWith(RobolectricTestRunner.class)
public class ClosetEditTest {
    /**
     * Ids of the first two server categories; outfits are added to tops, and bottoms is where the
     * move sends them.
     */
    private int tops;
    private int bottoms;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        ClosetMember.logIn("ann");
        ArrayList<Outfit> closet = ClosetMember.serverCloset();
        tops = closet.get(0).outfitId;
        bottoms = closet.get(1).outfitId;
        // Two outfits are added so that a move of everything and a delete of one can both be told
        // apart by their counts.
        ClosetMember.addOutfit(tops, Color.WHITE, 1);
        ClosetMember.addOutfit(tops, Color.BLACK, 1);
        ClosetMember.loadCloset();
    }

    /**
     * Opens the editor for one category through the "categoryId" extra; shown() counts the
     * adapter's rows.
     */
    private static ClosetEditActivity edit(int categoryId) {
        Intent intent = new Intent(App.getAppContext(), ClosetEditActivity.class).putExtra("categoryId", categoryId);
        return Robolectric.buildActivity(ClosetEditActivity.class, intent).setup().get();
    }

    private static int shown(ClosetEditActivity a) {
        return ((RecyclerView) a.findViewById(R.id.list)).getAdapter().getItemCount();
    }

    @Test
    public void selectedOutfitsMoveToTheCategoryPicked() throws Exception {
        ClosetEditActivity edit = edit(tops);
        assertEquals(2, shown(edit));
        // Move with nothing selected shows the select-an-item toast. select_button then selects
        // both outfits, which both arrive in bottoms below.
        edit.findViewById(R.id.move_button).performClick();
        assertEquals(App.getAppContext().getString(R.string.do_select_item), ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.select_button).performClick();
        edit.findViewById(R.id.move_button).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();

        CategorySelectActivity select = Robolectric.buildActivity(CategorySelectActivity.class, pick).setup().get();
        RecyclerView rows = select.findViewById(R.id.list);
        // Row 0 is the outfits' own category, so done must keep the picker open; row 1 is accepted
        // and finishes it.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        select.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertTrue("the same category is refused", !select.isFinishing());
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        select.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertTrue(select.isFinishing());

        // Feeding the picker's result back makes the editor move the outfits. The list empties,
        // the server has 0 and 2 outfits in the two categories, and the cache matches.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        Backend.waitFor(() -> shown(edit) == 0);
        ArrayList<Outfit> server = ClosetMember.serverCloset();
        assertEquals(0, server.get(0).outfits.size());
        assertEquals(2, server.get(1).outfits.size());
        assertEquals(2, App.getInstance().getCategories().get(1).outfits.size());
        assertEquals(0, App.getInstance().getCategories().get(0).outfits.size());
    }

    @Test
    public void selectedOutfitsAreDeletedOnlyAfterTheServerAgrees() throws Exception {
        ClosetEditActivity edit = edit(tops);
        RecyclerView list = edit.findViewById(R.id.list);
        // One outfit is selected and deleted after the "delete" confirm sheet. Both the server and
        // the cache drop to one outfit.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        edit.findViewById(R.id.delete_button).performClick();
        Backend.waitFor(() -> true);
        DialogFragment confirm = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("delete");
        confirm.requireView().findViewById(R.id.ok_button).performClick();
        Backend.waitFor(() -> shown(edit) == 1);
        assertEquals(1, ClosetMember.serverCloset().get(0).outfits.size());
        assertEquals(1, App.getInstance().getCategories().get(0).outfits.size());

        // Logged out: the server refuses, and nothing is removed here.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit().remove("access_token").commit();
        // With access_token removed just above, the second delete fails with the try_again toast.
        // The list and the cache must both still show one outfit.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        edit.findViewById(R.id.delete_button).performClick();
        Backend.waitFor(() -> true);
        ((DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("delete")).requireView().findViewById(R.id.ok_button).performClick();
        Backend.waitFor(() -> App.getAppContext().getString(R.string.try_again).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, shown(edit));
        assertEquals(1, App.getInstance().getCategories().get(0).outfits.size());
    }
}
