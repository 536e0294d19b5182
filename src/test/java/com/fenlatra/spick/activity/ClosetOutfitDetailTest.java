/*
 * Drives the outfit detail screen under Robolectric against the test backend. It checks the
 * screen's text, an edit that runs through the editor and save screens, and deletion behind a
 * confirm dialog. setUp starts the backend, logs in, adds one white open outfit and loads the
 * closet into App, so every test begins with that single outfit, taken from App's first category.
 * Results between screens are passed by hand with receiveResult, and Backend.waitFor lets
 * background work finish before server or App state is checked.
 */
package com.fenlatra.spick.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.model.ClosetOutfit;

import com.fenlatra.spick.App;
import com.fenlatra.spick.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import testsupport.Backend;

/** Outfit detail: view, edit through the editor, delete (OutfitDetailActivity). */
@RunWith(RobolectricTestRunner.class)
public class ClosetOutfitDetailTest {
    private ClosetOutfit outfit;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        ClosetMember.logIn("ann");
        // The first entry's outfitId is passed as the category id, so the new outfit lands in the
        // first category, where the tests look for it.
        ClosetMember.addOutfit(ClosetMember.serverCloset().get(0).outfitId, Color.WHITE, 1);
        ClosetMember.loadCloset();
        // Taken from App rather than the server, so it is the object the screens would receive.
        outfit = App.getInstance().getCategories().get(0).outfits.get(0);
    }

    private OutfitDetailActivity detail() {
        // The outfit travels to the screen as the item extra.
        Intent intent = new Intent(App.getAppContext(), OutfitDetailActivity.class).putExtra("item", outfit);
        return Robolectric.buildActivity(OutfitDetailActivity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theDetailShowsTheOutfitAndEditsItThroughTheEditor() throws Exception {
        OutfitDetailActivity detail = detail();
        assertEquals("Tops", text(detail, R.id.title_text));
        assertEquals("Acme", text(detail, R.id.brand_text));
        // The cost string 1234 is shown with a thousands separator and unit, and the date
        // 2024-05-06 is shown with dots.
        assertEquals("1,234 won", text(detail, R.id.price_text));
        assertEquals("2024.05.06", text(detail, R.id.date_text));

        // The OK button opens the editor in outfit-update mode rather than closing the screen.
        detail.findViewById(R.id.ok_button).performClick();
        Intent editIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals("outfit-update", editIntent.getStringExtra("mode"));
        OutfitEditActivity edit = Robolectric.buildActivity(OutfitEditActivity.class, editIntent).setup().get();
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        Intent saveIntent = shadowOf(edit).getNextStartedActivity();
        OutfitSaveActivity save = Robolectric.buildActivity(OutfitSaveActivity.class, saveIntent).setup().get();
        assertEquals("Acme", ((EditText) save.findViewById(R.id.brand_edit)).getText().toString());
        ((EditText) save.findViewById(R.id.size_edit)).setText("M");
        ((EditText) save.findViewById(R.id.place_edit)).setText("Mall");
        save.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // Activities built one by one do not pass results to each other, so the save screen's
        // result intent is handed to the editor here. The editor then updates the server and
        // finishes.
        shadowOf(edit).receiveResult(saveIntent, Activity.RESULT_OK, shadowOf(save).getResultIntent());
        Backend.waitFor(edit::isFinishing);

        ClosetOutfit stored = ClosetMember.serverCloset().get(0).outfits.get(0);
        assertEquals("M", stored.getSize());
        assertEquals("Mall", stored.getPurchasePlace());
        // Size and place change while the date stays as it was first sent.
        assertEquals("2024-05-06", stored.getPurchaseDate());
        assertEquals("an unedited picture is not sent again", outfit.getImageUrl(), stored.getImageUrl());
        // The editor's OK result makes the detail screen finish.
        shadowOf(detail).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void deletingAsksFirstThenRemovesTheOutfitEverywhere() throws Exception {
        OutfitDetailActivity detail = detail();
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        // A condition that is already true only lets pending main-thread work run, so the confirm
        // dialog gets attached under its tag.
        Backend.waitFor(() -> true);
        DialogFragment confirm = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("delete");
        confirm.requireView().findViewById(R.id.ok_button).performClick();
        Backend.waitFor(detail::isFinishing);
        assertEquals(0, ClosetMember.serverCloset().get(0).outfits.size());
        // Deletion is checked both on the server and in App's cached categories.
        assertEquals(0, App.getInstance().getCategories().get(0).outfits.size());
    }

    @Test
    public void aConfirmShownWhileTheScreenIsRecreatedClosesAndDeletingAsksAgain() throws Exception {
        Intent intent = new Intent(App.getAppContext(), OutfitDetailActivity.class).putExtra("item", outfit);
        ActivityController<OutfitDetailActivity> controller = Robolectric.buildActivity(OutfitDetailActivity.class, intent).setup();
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        Backend.waitFor(() -> true);
        // After recreation the old confirm dialog goes away and nothing is deleted. A second
        // delete then shows a new confirm that still works.
        controller.recreate();
        OutfitDetailActivity detail = controller.get();
        Backend.waitFor(() -> detail.getSupportFragmentManager().findFragmentByTag("delete") == null);
        assertEquals(1, ClosetMember.serverCloset().get(0).outfits.size());

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        Backend.waitFor(() -> true);
        ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("delete")).requireView().findViewById(R.id.ok_button).performClick();
        Backend.waitFor(detail::isFinishing);
        assertEquals(0, ClosetMember.serverCloset().get(0).outfits.size());
    }
}
