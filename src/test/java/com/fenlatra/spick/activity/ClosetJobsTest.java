/*
 * Tests ClosetFragment for the member's own closet and for another member's closet, and
 * ClosetActivity as an outfit picker. Each fragment test hosts the fragment in a bare
 * AppCompatActivity, and the "post_uuid" argument decides whose closet is shown. Reloads are
 * driven by posting a MessageEvent to EventBus. Two tests use timing: one holds the private
 * ApiServer lock so the response arrives after the fragment is gone, and one posts while the view
 * is on the back stack. The picker's result is sent through a Parcel to check that CoordiItem
 * survives it.
 */
package com.fenlatra.spick.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import apiserver.ApiServer;

import app.account.ui.ClosetFragment;
import app.model.CoordiItem;
import app.model.MessageEvent;
import app.model.Outfit;

import com.fenlatra.spick.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import testsupport.Backend;

/** My closet, another member's closet, and picking outfits from it (ClosetFragment, ClosetLoadJob, ClosetActivity). */
@RunWith(RobolectricTestRunner.class)
public class ClosetJobsTest {
    /**
     * Set by twoOutfits to the first two server category ids of whoever is logged in.
     */
    private int tops;
    private int bottoms;

    @Before
    public void setUp() {
        Backend.start();
    }

    /**
     * Adds a white outfit to tops with 1 and a black outfit to bottoms with 0 as the last
     * argument. Another member sees only one of them, the one with 1.
     */
    private void twoOutfits() throws Exception {
        ArrayList<Outfit> closet = ClosetMember.serverCloset();
        tops = closet.get(0).outfitId;
        bottoms = closet.get(1).outfitId;
        ClosetMember.addOutfit(tops, Color.WHITE, 1);
        ClosetMember.addOutfit(bottoms, Color.BLACK, 0);
    }

    /**
     * With null args the fragment shows the logged-in member's closet; a "post_uuid" argument
     * shows that member's closet instead.
     */
    private static ClosetFragment show(Bundle args) throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ClosetFragment fragment = new ClosetFragment();
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        Backend.waitFor(() -> true);
        return fragment;
    }

    private static String text(ClosetFragment f, int id) {
        return ((TextView) f.requireView().findViewById(id)).getText().toString();
    }

    private static RecyclerView list(ClosetFragment f) {
        return f.requireView().findViewById(R.id.list);
    }

    private static void click(ClosetFragment f, int id) throws Exception {
        f.requireView().findViewById(id).performClick();
        Backend.waitFor(() -> true);
    }

    @Test
    public void myClosetShowsAllOutfitsOrGroupsThemByCategoryOrColour() throws Exception {
        ClosetMember.logIn("ann");
        ClosetMember.loadCloset();
        // An empty closet shows msg_layout and "Total 0".
        ClosetFragment f = show(null);
        assertEquals(View.VISIBLE, f.requireView().findViewById(R.id.msg_layout).getVisibility());
        assertEquals("Total 0", text(f, R.id.count_text));

        twoOutfits();
        ClosetMember.loadCloset();
        // After the server gains two outfits and the closet is reloaded, posting MessageEvent(1,
        // null) makes the fragment refresh to two rows.
        EventBus.getDefault().post(new MessageEvent(1, null));
        Backend.waitFor(() -> list(f).getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, f.requireView().findViewById(R.id.msg_layout).getVisibility());
        assertEquals("Total 2", text(f, R.id.count_text));

        // By category: one header per category, collapsed; opening Tops shows its outfit and a divider.
        click(f, R.id.type_button2);
        // type_button2 switches to CategoryAdapter, with six collapsed headers. Opening header 0
        // gives 8 rows: the six headers, the outfit at view type 1 and a divider at view type 2.
        RecyclerView list = list(f);
        assertTrue(list.getAdapter() instanceof ClosetFragment.CategoryAdapter);
        assertEquals(6, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Backend.waitFor(() -> list.getAdapter().getItemCount() == 8);
        assertEquals(1, list.getAdapter().getItemViewType(1));
        assertEquals(2, list.getAdapter().getItemViewType(2));
        View header = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, header.findViewById(R.id.edit_button).getVisibility());

        // By colour: one group per palette colour; white holds one outfit.
        click(f, R.id.type_button3);
        // type_button3 switches to ColorAdapter with 13 colour groups. Group 0 is white and holds
        // the white outfit, group 1 holds one outfit, and group 2 is empty.
        ClosetFragment.ColorAdapter colors = (ClosetFragment.ColorAdapter) list.getAdapter();
        assertEquals(13, colors.getGroupCount());
        assertEquals(Color.WHITE, colors.getColorGroups().get(0).getColor());
        assertEquals(1, colors.getColorGroups().get(0).getOutfits().size());
        assertEquals(1, colors.getColorGroups().get(1).getOutfits().size());
        assertEquals(0, colors.getChildCount(2));
    }

    @Test
    public void anotherMembersClosetShowsOnlyOpenOutfitsAndOpensNothing() throws Exception {
        // The value returned by logIn is passed as "post_uuid". The outfits are added while that
        // member is logged in, and then the first member logs back in to view them.
        String bob = ClosetMember.logIn("bob");
        twoOutfits();
        ClosetMember.logIn("ann");
        Bundle args = new Bundle();
        args.putString("post_uuid", bob);
        ClosetFragment f = show(args);
        // The adapter can still be null before the closet loads, so both conditions are polled.
        Backend.waitFor(() -> list(f).getAdapter() != null && list(f).getAdapter().getItemCount() == 1);
        assertEquals("Total 1", text(f, R.id.count_text));
        // The view-type and edit buttons are hidden for another member's closet, and tapping an
        // outfit starts no activity.
        assertEquals(View.GONE, f.requireView().findViewById(R.id.type_button1).getVisibility());
        assertEquals(View.GONE, f.requireView().findViewById(R.id.edit_button).getVisibility());
        list(f).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertNull(shadowOf(f.requireActivity()).getNextStartedActivity());
    }

    @Test
    public void leavingAnotherMembersClosetBeforeItLoadsCrashesNothing() throws Exception {
        String bob = ClosetMember.logIn("bob");
        ClosetMember.logIn("ann");
        Bundle args = new Bundle();
        args.putString("post_uuid", bob);
        // Exceptions thrown on any thread are collected through the default handler, and the
        // previous handler is put back before the assert.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        // LOCK is private and static on ApiServer, so reflection is used. Holding its monitor
        // while the fragment is shown and removed keeps the load from completing until the
        // fragment is gone.
        Field lock = ApiServer.class.getDeclaredField("LOCK");
        lock.setAccessible(true);
        // The server holds the closet until the fragment is gone.
        synchronized (lock.get(null)) {
            ClosetFragment f = show(args);
            f.requireFragmentManager().beginTransaction().remove(f).commitNow();
        }
        // The 300 ms sleep and the pause give the released response time to arrive. Any crash it
        // causes would then appear in crashes.
        Thread.sleep(300);
        Backend.waitFor(() -> true);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void anUpdateWhileTheClosetIsOnTheBackStackWaitsForItsView() throws Exception {
        ClosetMember.logIn("ann");
        twoOutfits();
        ClosetMember.loadCloset();
        ClosetFragment f = show(null);
        // Replacing the closet with a blank fragment on the back stack destroys the closet's view
        // but keeps the fragment, so the event arrives while getView() is null.
        f.requireFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        Backend.waitFor(() -> f.getView() == null);
        ShadowLog.clear();
        // Any entry under the EventBus log tag fails the test. After popping, the list must show
        // both outfits, so the update was kept until the view returned.
        EventBus.getDefault().post(new MessageEvent(1, null));
        assertEquals(0, ShadowLog.getLogsForTag("EventBus").size());
        f.requireFragmentManager().popBackStackImmediate();
        assertEquals(2, list(f).getAdapter().getItemCount());
    }

    @Test
    public void pickingOutfitsReturnsThemAsCoordiItems() throws Exception {
        ClosetMember.logIn("ann");
        twoOutfits();
        ClosetMember.loadCloset();
        // ClosetActivity hosts the fragment in content_layout; the cell at position 1 is tapped
        // and must show as selected.
        ClosetActivity activity = Robolectric.buildActivity(ClosetActivity.class).setup().get();
        ClosetFragment f = (ClosetFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        Backend.waitFor(() -> list(f).getAdapter().getItemCount() == 2);
        View cell = list(f).findViewHolderForAdapterPosition(1).itemView;
        cell.performClick();
        assertTrue(cell.isSelected());

        // Done finishes the picker with RESULT_OK.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result crosses processes as a parcel.
        Parcel parcel = Parcel.obtain();
        // Writing the result intent to a Parcel and reading it back makes the CoordiItem list go
        // through real parcelling. The class loader must be set before the extras are read.
        shadowOf(activity).getResultIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent back = Intent.CREATOR.createFromParcel(parcel);
        back.setExtrasClassLoader(CoordiItem.class.getClassLoader());
        ArrayList<CoordiItem> items = back.getParcelableArrayListExtra("data");
        assertEquals(1, items.size());
        // Each returned CoordiItem carries the selected outfit's id in its quantity field.
        assertEquals(f.getSelectedOutfits().get(0).getId(), items.get(0).quantity);
    }
}
