package com.fenlatra.spick.fragment;

import static com.fenlatra.spick.fragment.CalendarFixture.sets;
import static com.fenlatra.spick.fragment.CalendarFixture.waitFor;
import static com.fenlatra.spick.fragment.CalendarFixture.writeSet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import apiserver.ApiServer;

import app.model.ClosetOutfit;
import app.model.CoordiItem;
import app.model.CoordiSet;

import com.fenlatra.spick.App;
import com.fenlatra.spick.R;
import com.fenlatra.spick.activity.ClosetActivity;
import com.fenlatra.spick.activity.CoordiDetailActivity;
import com.fenlatra.spick.activity.CoordiEditActivity;
import com.fenlatra.spick.activity.LoginActivity;
import com.fenlatra.spick.activity.MainActivity;
import com.fenlatra.spick.service.ExportService;
import com.fenlatra.spick.service.PreviousExportService;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        CalendarFixture.member();
    }

    static String day(int day) {
        Calendar c = Calendar.getInstance();
        return String.format(Locale.US, "%d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, day);
    }

    /** Starts the app and opens the calendar tab once the closets have loaded. */
    private RecyclerView openCalendar() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.getSplashView() == null);
        ((LinearLayout) main.findViewById(R.id.bottom_nav)).getChildAt(1).performClick();
        RecyclerView list = main.findViewById(R.id.calendar_list);
        waitFor(() -> cell(list, 28) != null);
        return list;
    }

    static View cell(RecyclerView list, int day) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (String.valueOf(day).equals(((TextView) v.findViewById(R.id.day_text)).getText().toString())) return v;
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void calendarShowsTheMonthsSetsAndADaysDetail() throws Exception {
        writeSet(day(10), "sunny+%23ootd");
        RecyclerView list = openCalendar();
        Calendar now = Calendar.getInstance();
        assertEquals(String.format(Locale.US, "%d.%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1), text(R.id.calendar_text));
        assertEquals("+2", ((TextView) cell(list, 10).findViewById(R.id.count_text)).getText().toString());

        cell(list, 10).performClick();
        assertEquals("sunny #ootd", text(R.id.memo_text));
        assertTrue(cell(list, 10).isSelected());
        assertEquals(View.VISIBLE, main.findViewById(R.id.edit_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.lock_image).getVisibility());

        main.findViewById(R.id.next_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        now.add(Calendar.MONTH, 1);
        assertEquals(String.format(Locale.US, "%d.%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1), text(R.id.calendar_text));
        for (int i = 0; i < list.getChildCount(); i++) assertTrue(!list.getChildAt(i).isSelected());
    }

    @Test
    public void anEmptyDayMakesASetFromOutfitsPickedInTheCloset() throws Exception {
        RecyclerView list = openCalendar();
        cell(list, 12).performClick();
        Intent editIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        CoordiEditActivity edit = Robolectric.buildActivity(CoordiEditActivity.class, editIntent).setup().get();
        waitFor(() -> shadowOf(edit).peekNextStartedActivityForResult() != null);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(ClosetActivity.class.getName(), pick.getComponent().getClassName());

        ClosetActivity closet = Robolectric.buildActivity(ClosetActivity.class, pick).setup().get();
        RecyclerView outfits = closet.findViewById(R.id.list);
        waitFor(() -> outfits.getChildCount() == 2);
        outfits.getChildAt(0).performClick();
        outfits.getChildAt(1).performClick();
        shadowOf(closet).clickMenuItem(R.id.action_done);
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(closet).getResultIntent());

        FrameLayout canvas = edit.findViewById(R.id.content_layout);
        waitFor(() -> canvas.getChildCount() == 2 && edit.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        ((EditText) edit.findViewById(R.id.memo_edit)).setText("first #set");
        edit.findViewById(R.id.private_button).performClick();
        shadowOf(edit).clickMenuItem(R.id.action_save);
        waitFor(edit::isFinishing);

        JSONObject saved = sets().getJSONObject(0);
        assertEquals(day(12), saved.getString("sdate"));
        assertEquals("first #set", saved.getString("content"));
        assertEquals(0, saved.getInt("open"));
        assertEquals(2, saved.getJSONArray("coordi_items").length());

        shadowOf(main).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        waitFor(() -> "+2".equals(((TextView) cell(list, 12).findViewById(R.id.count_text)).getText().toString()));
    }

    @Test
    public void theEditButtonReloadsASetAndSavesItsChanges() throws Exception {
        writeSet(day(10), "old");
        RecyclerView list = openCalendar();
        cell(list, 10).performClick();
        main.findViewById(R.id.edit_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("update", intent.getStringExtra("mode"));
        CoordiDetailActivity detail = Robolectric.buildActivity(CoordiDetailActivity.class, intent).setup().get();
        FrameLayout canvas = detail.findViewById(R.id.content_layout);
        waitFor(() -> detail.getItemAdapter().getItemCount() == 2);
        assertEquals(2, canvas.getChildCount());
        assertEquals(5f, canvas.getChildAt(0).getTranslationX(), 0f);
        assertEquals(1.5f, canvas.getChildAt(0).getScaleX(), 0f);
        assertEquals(30f, canvas.getChildAt(0).getRotation(), 0f);
        assertEquals("old", ((EditText) detail.findViewById(R.id.memo_edit)).getText().toString());

        // Tapping an outfit in the strip takes it off the set.
        RecyclerView strip = detail.findViewById(R.id.item_list);
        waitFor(() -> strip.getChildCount() == 2);
        strip.getChildAt(0).performClick();
        assertEquals(1, canvas.getChildCount());
        // A drag moves the remaining outfit.
        View outfit = canvas.getChildAt(0);
        outfit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        outfit.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 30, 27, 0));
        outfit.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 30, 27, 0));
        ((EditText) detail.findViewById(R.id.memo_edit)).setText("new");
        shadowOf(detail).clickMenuItem(R.id.action_save);
        waitFor(detail::isFinishing);

        JSONObject saved = sets().getJSONObject(0);
        assertEquals("new", saved.getString("content"));
        assertEquals(1, saved.getJSONArray("coordi_items").length());
        JSONObject item = saved.getJSONArray("coordi_items").getJSONObject(0);
        assertEquals(CalendarFixture.outfits[1], item.getInt("outfit_id"));
        assertEquals(10, item.getDouble("x"), 0.01);
        assertEquals(7, item.getDouble("y"), 0.01);
        assertEquals("new", App.getInstance().getCoordiSets().get(day(10)).note);
    }

    @Test
    public void deleteAsksFirstThenEmptiesTheDay() throws Exception {
        writeSet(day(10), "gone");
        RecyclerView list = openCalendar();
        cell(list, 10).performClick();
        main.findViewById(R.id.delete_button).performClick();
        CalendarFragment fragment = (CalendarFragment) main.getSupportFragmentManager().findFragmentByTag("1");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("delete");
        confirm.requireView().findViewById(R.id.ok_button).performClick();
        waitFor(() -> !App.getInstance().getCoordiSets().containsKey(day(10)));
        assertEquals(0, sets().length());
        assertEquals(View.VISIBLE, main.findViewById(R.id.dont_have_clothes_text).getVisibility());
        waitFor(() -> ((TextView) cell(list, 10).findViewById(R.id.count_text)).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void aDeleteThatFailsAfterTheCalendarIsGoneTouchesNoView() throws Exception {
        writeSet(day(10), "kept");
        RecyclerView list = openCalendar();
        cell(list, 10).performClick();
        main.findViewById(R.id.delete_button).performClick();
        CalendarFragment fragment = (CalendarFragment) main.getSupportFragmentManager().findFragmentByTag("1");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("delete");
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        ApiServer.stop();
        confirm.requireView().findViewById(R.id.ok_button).performClick();
        main.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(300);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void exportWritesThePicturesAndTellsTheMainScreen() throws Exception {
        writeSet(day(10), "x");
        openCalendar();
        // As the settings screen starts it.
        Intent intent = new Intent(main, ExportService.class)
                .putParcelableArrayListExtra("categorys", App.getInstance().getCategories())
                .putParcelableArrayListExtra("coordis", new ArrayList<CoordiSet>(App.getInstance().getCoordiSets().values()));
        ExportService service = Robolectric.buildIntentService(ExportService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        waitFor(() -> main.getString(R.string.export_complete).equals(ShadowToast.getTextOfLatestToast()));
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "StylePick");
        assertEquals(3, dir.list().length);
    }

    @Test
    public void anUnreachablePictureIsSkippedAndTheExportStillFinishes() throws Exception {
        writeSet(day(10), "x");
        openCalendar();
        ClosetOutfit lost = new ClosetOutfit();
        lost.setImageUrl("http://127.0.0.1:1/lost.png");
        App.getInstance().getCategories().get(0).outfits.add(0, lost);
        Intent intent = new Intent(main, ExportService.class)
                .putParcelableArrayListExtra("categorys", App.getInstance().getCategories())
                .putParcelableArrayListExtra("coordis", new ArrayList<CoordiSet>(App.getInstance().getCoordiSets().values()));
        ExportService service = Robolectric.buildIntentService(ExportService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        waitFor(() -> main.getString(R.string.export_complete).equals(ShadowToast.getTextOfLatestToast()));
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "StylePick");
        assertEquals(3, dir.list().length);
    }

    @Test
    public void theGridStartsOnTheMonthsWeekdayAndHoldsSixWeeks() throws Exception {
        RecyclerView list = openCalendar();
        CalendarFragment fragment = (CalendarFragment) main.getSupportFragmentManager().findFragmentByTag("1");
        // February 2024 begins on a Thursday: four blanks, 29 days, nine blanks.
        fragment.showMonth(2024, 1);
        List<CalendarFragment.CalendarItem> items = ((CalendarFragment.CalendarAdapter) list.getAdapter()).getItems();
        assertEquals(42, items.size());
        assertEquals(0, items.get(3).getDay());
        assertEquals(1, items.get(4).getDay());
        assertEquals(Calendar.THURSDAY, items.get(4).getWeek());
        assertEquals(29, items.get(32).getDay());
        assertEquals(0, items.get(33).getDay());
        // September 2024 begins on a Sunday: no leading blank.
        fragment.showMonth(2024, 8);
        assertEquals(1, items.get(0).getDay());
        assertEquals(Calendar.SUNDAY, items.get(0).getWeek());
        assertEquals(42, items.size());
    }

    @Test
    public void aLoggedOutTapGoesToLogin() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit().remove("uuid").commit();
        RecyclerView list = openCalendar();
        cell(list, 12).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savingOnADateThatHoldsASetIsRefused() throws Exception {
        writeSet(day(12), "there");
        CoordiSet set = new CoordiSet();
        set.status = 1;
        set.tag = day(12);
        CoordiEditActivity edit = Robolectric.buildActivity(CoordiEditActivity.class,
                new Intent(App.getAppContext(), CoordiEditActivity.class).putExtra("item", set)).setup().get();
        waitFor(() -> shadowOf(edit).peekNextStartedActivityForResult() != null);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        ArrayList<CoordiItem> picked = new ArrayList<>();
        picked.add(new CoordiItem(0, CalendarFixture.outfits[0], CalendarFixture.base + "/img/outfit-0.png", 0f, 0f, 0f, 0f));
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("data", picked));
        waitFor(() -> ((FrameLayout) edit.findViewById(R.id.content_layout)).getChildCount() == 1);
        shadowOf(edit).clickMenuItem(R.id.action_save);
        waitFor(() -> edit.getString(R.string.error_code_409).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!edit.isFinishing());
        assertEquals("there", sets().getJSONObject(0).getString("content"));
    }

    @Test
    public void previousExportCopiesTheOldDatabasesPictures() throws Exception {
        File copy = previousExport("old-outfit.png", "old-coordi.png", true);
        waitFor(() -> copy.length() == "old-coordi.png".length());
    }

    @Test
    public void previousExportSkipsAPictureThatIsGone() throws Exception {
        File copy = previousExport("gone.png", "kept.png", false);
        waitFor(() -> copy.length() == "kept.png".length());
    }

    /** Runs the previous export over an old database listing the two pictures; gives the coordi's copy. */
    static File previousExport(String outfit, String coordi, boolean outfitKept) throws Exception {
        App app = App.getInstance();
        app.getDatabasePath("closet.db").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("closet.db"), null);
        db.execSQL("CREATE TABLE outfit (filename TEXT)");
        db.execSQL("CREATE TABLE coordi (filename TEXT)");
        db.execSQL("INSERT INTO outfit VALUES (?)", new Object[] {outfit});
        db.execSQL("INSERT INTO coordi VALUES (?)", new Object[] {coordi});
        db.close();
        for (String name : outfitKept ? new String[] {outfit, coordi} : new String[] {coordi})
            try (java.io.OutputStream out = app.openFileOutput(name, 0)) {
                out.write(name.getBytes());
            }
        Intent intent = new Intent(app, PreviousExportService.class);
        PreviousExportService service = Robolectric.buildIntentService(PreviousExportService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "StylePick"), coordi);
    }
}
