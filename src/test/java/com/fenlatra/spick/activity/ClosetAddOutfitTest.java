/*
 * Runs the add-outfit flow end to end under Robolectric with native graphics. A 30x20 photo
 * written to the cache is rotated and cropped by CropActivity, loaded into the ClearMaskView of
 * OutfitEditActivity, and saved through OutfitSaveActivity to the Backend test server. The stored
 * record and the app's cached categories are then compared. Helpers build the photo, the editor
 * intent and synthetic touch events. Some tests replace the canvas bitmap with a known two-colour
 * image so that pixel results can be checked exactly. Backend.waitFor is used wherever work
 * finishes off the main thread.
 */
package com.fenlatra.spick.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.drawing.ClearMaskView;
import app.model.ClosetOutfit;
import app.model.Outfit;

import com.fenlatra.spick.App;
import com.fenlatra.spick.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import testsupport.Backend;

/** Adding an outfit from a photo: crop, erase, save (CropActivity, OutfitEditActivity, ClearMaskView, OutfitSaveActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClosetAddOutfitTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test starts with Backend.start already called; the tests
        // need it for login, closet and save calls.
        Backend.start();
    }

    /** The editor once its photo has loaded into the canvas. */
    private static OutfitEditActivity editor(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume. The photo reaches the
        // canvas later, so the helper polls until the canvas has a bitmap; without this, the tests
        // would find a null bitmap.
        OutfitEditActivity activity = Robolectric.buildActivity(OutfitEditActivity.class, intent).setup().get();
        Backend.waitFor(() -> canvas(activity).bitmap != null);
        return activity;
    }

    private static String photo() throws Exception {
        // The 30x20 black PNG goes into the app cache dir and is returned as a file URI string.
        // This is the form used for the "uri" extra of CropActivity and the "data" extra of the
        // editor.
        File photo = new File(App.getAppContext().getCacheDir(), "photo.png");
        Bitmap source = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(photo).toString();
    }

    private static Intent newOutfit(String data) {
        // The item goes in the "item" extra, with type 1 set, and the image URI goes in "data". An
        // editor started without these opens nothing on save, as withoutAnOutfitSaveOpensNothing
        // checks.
        ClosetOutfit item = new ClosetOutfit();
        item.setType(1);
        return new Intent(App.getAppContext(), OutfitEditActivity.class).putExtra("item", item).putExtra("data", data);
    }

    private static ClearMaskView canvas(OutfitEditActivity activity) {
        // The canvas is taken as the first child of content_layout; the cast fails if anything
        // else comes first there.
        return (ClearMaskView) ((FrameLayout) activity.findViewById(R.id.content_layout)).getChildAt(0);
    }

    /** Left half red, right half blue, drawn at the canvas's top left. */
    private static ClearMaskView twoColourCanvas(OutfitEditActivity activity) {
        ClearMaskView view = canvas(activity);
        // Columns 0-19 are red and 20-39 are blue. Zero offsets and an identity matrix make a
        // touch at view x land on bitmap column x, so pixel 19 is the last red one and 40 is just
        // past the image.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        for (int x = 0; x < 20; x++) for (int y = 0; y < 20; y++) bitmap.setPixel(x, y, Color.RED);
        view.bitmap = bitmap;
        view.offsetX = 0;
        view.offsetY = 0;
        view.imageMatrix.reset();
        return view;
    }

    private static void touch(ClearMaskView view, int action, float x, float y) {
        // Down time and event time are both now. The event is handed straight to onTouchEvent, so
        // no parent's dispatch takes part.
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void aCroppedPhotoIsErasedSavedAndShownInTheCloset() throws Exception {
        // Logging in and loading the closet fills the app's category cache. Category 0 is the one
        // that the first category button on the save screen is expected to store.
        ClosetMember.logIn("ann");
        ClosetMember.loadCloset();
        Outfit tops = App.getInstance().getCategories().get(0);

        Intent cropIntent = new Intent(App.getAppContext(), CropActivity.class).putExtra("uri", photo());
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
        // One rotation before done turns the 30x20 source into a 20x30 crop, as the width and
        // height checks below assert.
        crop.onOptionsItemSelected(new RoboMenuItem(R.id.action_roate));
        crop.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        Backend.waitFor(crop::isFinishing);
        // The crop comes back as a URI string in "data". Its path is decoded to check the size and
        // is then passed on to the editor.
        String cropped = shadowOf(crop).getResultIntent().getStringExtra("data");
        Bitmap turned = BitmapFactory.decodeFile(Uri.parse(cropped).getPath());
        assertEquals(20, turned.getWidth());
        assertEquals(30, turned.getHeight());

        OutfitEditActivity edit = editor(newOutfit(cropped));
        // The eraser is chosen with no strokes drawn, and save then starts OutfitSaveActivity. The
        // captured intent builds that screen and later routes its result back.
        edit.findViewById(R.id.eraser_button).performClick();
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        Intent saveIntent = shadowOf(edit).getNextStartedActivity();
        OutfitSaveActivity save = Robolectric.buildActivity(OutfitSaveActivity.class, saveIntent).setup().get();
        save.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // A save with no category chosen must leave the screen open.
        assertFalse("a category must be chosen", save.isFinishing());
        ((LinearLayout) ((LinearLayout) save.findViewById(R.id.category_layout)).getChildAt(0)).getChildAt(0).performClick();
        ((ViewGroup) save.findViewById(R.id.color_layout)).getChildAt(10).performClick();
        ((EditText) save.findViewById(R.id.brand_edit)).setText("Acme");
        ((EditText) save.findViewById(R.id.cost_edit)).setText("25000");
        // The first category button, the swatch at index 10, the brand and the cost were filled in
        // just above. The swatch is expected to store #1E88E5, and open_button is expected to
        // store open as 1.
        save.findViewById(R.id.open_button).performClick();
        save.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());

        // receiveResult delivers the save screen's result to the editor, which then saves the
        // outfit and finishes. isFinishing is polled because this completes asynchronously.
        shadowOf(edit).receiveResult(saveIntent, Activity.RESULT_OK, shadowOf(save).getResultIntent());
        Backend.waitFor(edit::isFinishing);
        // The server record is the first outfit of the first category; the cost stays the string
        // "25000".
        ClosetOutfit stored = ClosetMember.serverCloset().get(0).outfits.get(0);
        assertEquals(tops.outfitId, stored.getCategoryId());
        assertEquals("Acme", stored.getBrand());
        assertEquals("25000", stored.getCost());
        assertEquals(Color.parseColor("#1E88E5"), stored.getColor());
        assertEquals(1, stored.getOpen());
        assertNotNull(stored.getImageUrl());
        // The cached category 0 must hold the same id and image URL, which shows that the app
        // cache was updated along with the server.
        ClosetOutfit shown = App.getInstance().getCategories().get(0).outfits.get(0);
        assertEquals(stored.getId(), shown.getId());
        assertEquals(stored.getImageUrl(), shown.getImageUrl());
    }

    @Test
    public void withoutAnOutfitSaveOpensNothing() {
        // Built with no intent, so there is no item; choosing save through the shadow menu must
        // start no activity.
        OutfitEditActivity edit = Robolectric.buildActivity(OutfitEditActivity.class).setup().get();
        shadowOf(edit).clickMenuItem(R.id.action_save);
        assertNull(shadowOf(edit).getNextStartedActivity());
    }

    /** An event on content_layout with one finger per id, all on one line. */
    private static void fingers(OutfitEditActivity activity, int action, int[] ids, float... xs) {
        // Builds one multi-pointer event with the given pointer ids. Every finger is at y 100, and
        // x comes from xs by position.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        long t = SystemClock.uptimeMillis();
        // Sent through dispatchTouchEvent on content_layout, unlike touch(), so the layout's own
        // gesture handling in zoom mode receives it.
        activity.findViewById(R.id.content_layout).dispatchTouchEvent(MotionEvent.obtain(t, t, action, ids.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void aFingerThatTouchesDownAfterTheFirstLiftsStillMovesThePhoto() throws Exception {
        OutfitEditActivity edit = editor(newOutfit(photo()));
        // Finger 0 goes down, finger 1 joins, finger 0 lifts, finger 2 joins, and fingers 1 and 2
        // move from 300 and 500 to 350 and 550. The midpoint moves from 400 to 450, so
        // translationX should be 50. The angle between the fingers is unchanged, so rotation stays
        // 0.
        edit.findViewById(R.id.zoom_button).performClick();
        fingers(edit, MotionEvent.ACTION_DOWN, new int[] {0}, 100);
        fingers(edit, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[] {0, 1}, 100, 300);
        // ACTION_POINTER_UP with no index shift refers to pointer index 0, which is finger 0.
        fingers(edit, MotionEvent.ACTION_POINTER_UP, new int[] {0, 1}, 100, 300);
        fingers(edit, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[] {1, 2}, 300, 500);
        fingers(edit, MotionEvent.ACTION_MOVE, new int[] {1, 2}, 350, 550);
        assertEquals(50, canvas(edit).getTranslationX(), 0.01);
        assertEquals(0, canvas(edit).getRotation(), 0.01);
    }

    @Test
    public void undoAndRedoMoveAnEraserStrokeBetweenTheStacks() throws Exception {
        OutfitEditActivity edit = editor(newOutfit(photo()));
        // A single eraser stroke from (5,200) to (30,220) must leave one entry on undoStack and
        // enable the undo button.
        ClearMaskView view = twoColourCanvas(edit);
        edit.findViewById(R.id.eraser_button).performClick();
        touch(view, MotionEvent.ACTION_DOWN, 5, 200);
        touch(view, MotionEvent.ACTION_MOVE, 30, 220);
        touch(view, MotionEvent.ACTION_UP, 30, 220);
        assertEquals(1, view.undoStack.size());
        assertTrue(edit.findViewById(R.id.undo_button).isEnabled());

        // Undo moves the stroke to redoStack and flips which button is enabled; redo below moves
        // it back.
        edit.findViewById(R.id.undo_button).performClick();
        assertEquals(0, view.undoStack.size());
        assertEquals(1, view.redoStack.size());
        assertFalse(edit.findViewById(R.id.undo_button).isEnabled());
        assertTrue(edit.findViewById(R.id.redo_button).isEnabled());

        edit.findViewById(R.id.redo_button).performClick();
        assertEquals(1, view.undoStack.size());
        assertEquals(0, view.redoStack.size());
        assertFalse(edit.findViewById(R.id.redo_button).isEnabled());
    }

    @Test
    public void theWandClearsTheTouchedColourOnlyAndUndoBringsItBack() throws Exception {
        OutfitEditActivity edit = editor(newOutfit(photo()));
        ClearMaskView view = twoColourCanvas(edit);
        Bitmap before = view.bitmap;
        // The wand touch is at (19, 19 + pointerOffset), so the brush lands on pixel (19,19), the
        // last red pixel.
        edit.findViewById(R.id.wand_button).performClick();
        // The brush works pointerOffset above the finger.
        touch(view, MotionEvent.ACTION_DOWN, 19, 19 + view.pointerOffset);
        touch(view, MotionEvent.ACTION_UP, 19, 19 + view.pointerOffset);
        // The wand is expected to swap in a new bitmap object rather than edit in place, so the
        // test waits for the reference to change.
        Backend.waitFor(() -> view.bitmap != before);
        // Both red corners become 0, meaning fully transparent, while both blue corners keep their
        // colour, so only the touched colour is cleared.
        assertEquals(0, view.bitmap.getPixel(0, 0));
        assertEquals(0, view.bitmap.getPixel(19, 19));
        assertEquals(Color.BLUE, view.bitmap.getPixel(20, 0));
        assertEquals(Color.BLUE, view.bitmap.getPixel(39, 19));

        edit.findViewById(R.id.undo_button).performClick();
        // Undo is expected to bring back the very same bitmap object, not a copy.
        assertSame(before, view.bitmap);

        // A touch just past the image's right edge clears nothing.
        Bitmap restored = view.bitmap;
        // Column 40 is one past the last column (0-39) of the 40-wide image.
        touch(view, MotionEvent.ACTION_DOWN, 40, 5 + view.pointerOffset);
        touch(view, MotionEvent.ACTION_UP, 40, 5 + view.pointerOffset);
        // A waitFor whose condition is already true acts as a pause before checking that no new
        // bitmap was swapped in.
        Backend.waitFor(() -> true);
        assertSame(restored, view.bitmap);
    }
}
