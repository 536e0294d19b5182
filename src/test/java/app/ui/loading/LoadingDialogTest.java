/*
 * Shows LoadingDialog on a plain Robolectric activity and checks how its timeout, mask type,
 * message and tap listener behave when passed through the static show.
 */
package app.ui.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The loading dialog's arguments and its timeout, on a manager of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {
    Activity activity;
    LoadingDialog loading;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        loading = new LoadingDialog();
    }

    @After
    public void tearDown() {
        // The dialog is dismissed after each test so none stays open on the activity.
        loading.dismiss();
    }

    @Test
    public void anEarlierTimeoutDoesNotCloseTheNextDialog() {
        // The first show sets a 1000 ms timeout. After a dismiss and a fresh show, 1500 ms of
        // looper time pass, and the earlier timer must not close the second dialog.
        LoadingDialog.show(loading, activity, null, false, null, 1000, false, null, null, 4 | 8 | 32);
        loading.dismiss();
        loading.show(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNotNull(loading.dialog);
        assertTrue(loading.dialog.isShowing());
    }

    @Test
    public void aGivenMaskTypeIsUsed() {
        // With MaskType.NONE the window carries FLAG_NOT_TOUCH_MODAL, so touches outside it reach
        // the activity behind.
        LoadingDialog.show(loading, activity, null, false, MaskType.NONE, 0, false, null, null, 4 | 16 | 32);
        int flags = loading.dialog.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0);
    }

    @Test
    public void theMessageShowsAndTheListenerHearsTaps() {
        boolean[] tapped = {false};
        // The message is shown, and a click on its parent reaches the listener passed in.
        LoadingDialog.show(loading, activity, "Saving", false, null, 0, false, v -> tapped[0] = true, null, 4 | 8 | 16 | 32);
        assertEquals("Saving", loading.messageView.getText().toString());
        assertEquals(View.VISIBLE, loading.messageView.getVisibility());
        ((View) loading.messageView.getParent()).performClick();
        assertTrue(tapped[0]);
    }
}
