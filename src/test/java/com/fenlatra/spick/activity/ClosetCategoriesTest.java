/*
 * Tests category management in CategoryEditActivity against the Backend server. It covers adding
 * and renaming through a name sheet tagged "edit", keeping that sheet across recreation,
 * reordering through the adapter's onItemMove, and deleting only empty categories after a confirm
 * sheet tagged "delete". Each check reads both the on-screen list and the server's closet, and
 * some also read the app's cached categories.
 */
package com.fenlatra.spick.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.widget.EditText;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import testsupport.Backend;

/** Categories: add, rename, reorder, delete only empty ones (CategoryEditActivity, CategoryEditDialog, CategoryNameCallback). */
@RunWith(RobolectricTestRunner.class)
public class ClosetCategoriesTest {
    /**
     * Rebuilt in setUp for every test, so each test starts from the same six categories.
     */
    private CategoryEditActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        ClosetMember.logIn("ann");
        // One white outfit in the first server category makes row 0 non-empty, and the delete test
        // relies on this for its refusal case.
        ClosetMember.addOutfit(ClosetMember.serverCloset().get(0).outfitId, Color.WHITE, 1);
        ClosetMember.loadCloset();
        activity = Robolectric.buildActivity(CategoryEditActivity.class).setup().get();
        list = activity.findViewById(R.id.list);
    }

    /** Types the name into the open sheet and presses ok. */
    private DialogFragment enter(String name) throws Exception {
        // The pause lets the sheet's fragment transaction commit, so findFragmentByTag("edit")
        // finds it.
        Backend.waitFor(() -> true);
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("edit");
        ((EditText) sheet.requireView().findViewById(R.id.edit_text)).setText(name);
        sheet.requireView().findViewById(R.id.ok_button).performClick();
        return sheet;
    }

    /**
     * Toasts are compared with the resolved string resources, not with literal text.
     */
    private static String toast(int id) {
        return App.getAppContext().getString(id);
    }

    @Test
    public void aCategoryIsAddedAndRenamedButNeverWithAnEmptyName() throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        // A name of only spaces must be refused with the hint toast, and the sheet must stay open,
        // so its dialog is still non-null.
        DialogFragment sheet = enter("   ");
        assertEquals(toast(R.string.hint_category), ShadowToast.getTextOfLatestToast());
        assertNotNull(sheet.getDialog());
        sheet.requireView().findViewById(R.id.cancel_button).performClick();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        // With six categories present, "Hats" becomes the seventh: the list count reaches 7, and
        // the server holds it at index 6 with styleCount 7.
        enter("Hats");
        Backend.waitFor(() -> list.getAdapter().getItemCount() == 7);
        ArrayList<Outfit> server = ClosetMember.serverCloset();
        assertEquals("Hats", server.get(6).title);
        assertEquals(7, server.get(6).styleCount);

        // The edit button on row 1 reopens the same sheet for a rename. The rename is polled in
        // the app cache and then checked on the server.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.edit_button).performClick();
        enter("Skirts");
        Backend.waitFor(() -> "Skirts".equals(App.getInstance().getCategories().get(1).title));
        assertEquals("Skirts", ClosetMember.serverCloset().get(1).title);
    }

    @Test
    public void theNameSheetIsRestoredWhenTheScreenIsRecreated() throws Exception {
        // Uses its own controller, because recreate() is needed. The "edit" sheet opened before
        // recreation must be found again afterwards.
        ActivityController<CategoryEditActivity> controller = Robolectric.buildActivity(CategoryEditActivity.class).setup();
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        Backend.waitFor(() -> true);
        controller.recreate();
        Backend.waitFor(() -> true);
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("edit"));
    }

    @Test
    public void dragSwapsTheOrderOnTheServer() throws Exception {
        ArrayList<Outfit> before = ClosetMember.serverCloset();
        // Calls onItemMove directly, as a drag would, and waits for the server order of the first
        // two categories to swap.
        activity.getAdapter().onItemMove(0, 1);
        Backend.waitFor(() -> ClosetMember.serverCloset().get(0).outfitId == before.get(1).outfitId);
        assertEquals(before.get(0).outfitId, ClosetMember.serverCloset().get(1).outfitId);
    }

    @Test
    public void onlyEmptyCategoriesAreDeletedAfterAConfirm() throws Exception {
        // Delete with nothing selected only shows the select-a-category toast.
        activity.findViewById(R.id.delete_button).performClick();
        assertEquals(toast(R.string.do_select_category), ShadowToast.getTextOfLatestToast());

        // Rows 0 and 3 are selected, and row 0 holds an outfit, so delete is refused with
        // must_clear_category and no confirm sheet is shown.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        activity.findViewById(R.id.delete_button).performClick();
        assertEquals(toast(R.string.must_clear_category), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("delete"));

        // Clicking row 0 again deselects it, and row 2 is added, leaving rows 2 and 3, both empty.
        // After ok, four categories remain, with "Bags" and "Accessories" moving up to positions 2
        // and 3.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        activity.findViewById(R.id.delete_button).performClick();
        Backend.waitFor(() -> true);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("delete")).requireView().findViewById(R.id.ok_button).performClick();
        Backend.waitFor(() -> list.getAdapter().getItemCount() == 4);
        ArrayList<Outfit> server = ClosetMember.serverCloset();
        assertEquals(4, server.size());
        assertEquals("Bags", server.get(2).title);
        assertEquals("Accessories", server.get(3).title);
    }
}
