/*
 * Manages one loading Dialog at a time through the shared dialog and messageView fields. The
 * static show builds the window only while dialog is null, asking LoadingLayout for its content
 * view. It also applies the dimming and touch flags for the mask type, and can post a DismissTask
 * for the timeout. A later show while one is up only empties the message text. dismiss clears
 * pending timeouts and the dialog field so the next show starts fresh.
 */
package app.ui.loading;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

/**
 * 加载对话框
 * 调用 {@link LoadingDialog#show(LoadingDialog, Context, String, boolean, MaskType, long, boolean, View.OnClickListener, DialogInterface.OnCancelListener, int)} 显示加载对话框
 * 调用 {@link LoadingDialog#dismiss()} 取消显示对话框
 */
public final class LoadingDialog {
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object and throws
     * if that thread has none, so instance must first be touched on a looper thread.
     */
    public final Handler handler = new Handler();

    /**
     * Both backgrounds are solid rounded rectangles, built once and shared with every view
     * LoadingLayout creates.
     */
    public final GradientDrawable lightMask;
    public final GradientDrawable darkMask;

    public Dialog dialog;
    public TextView messageView;

    /**
     * Scales by the system display density and truncates. For example, at density 2.75, dp(22) is
     * 60.5, which becomes 60.
     */
    public final int dp(int value) {
        Resources res = Resources.getSystem();
        Intrinsics.checkNotNullExpressionValue(res, "Resources.getSystem()");
        DisplayMetrics metrics = res.getDisplayMetrics();
        return (int) (value * metrics.density);
    }

    public LoadingDialog() {
        // Both gradient stops use the same colour, so the drawable paints one flat
        // semi-transparent black.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#80000000"),Color.parseColor("#80000000")});
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(dp(16));
        this.lightMask = gd;

        gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#CC000000"), Color.parseColor("#CC000000")});
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(dp(16));
        this.darkMask = gd;
    }

    // mask bits mark the arguments left at their defaults; the cancel listener is not used
    public static void show(LoadingDialog manager, Context context, String message, boolean showProgress, MaskType maskType, long timeOut, boolean fullScreen, View.OnClickListener clickListener, DialogInterface.OnCancelListener onCancelListener, int mask) {
        MaskType shownMaskType;
        // Bit 4 forces the progress bar visible. Bits 16 and 32 set no timeout and full screen.
        // message and clickListener have no bit and are taken as passed.
        if ((mask & 4) != 0)
            showProgress = true;
        // Bit 8 defaults the mask type to BLACK; without it a null mask type throws below.
        if ((mask & 8) != 0)
            shownMaskType = MaskType.BLACK;
        else
            shownMaskType = maskType;
        if ((mask & 16) != 0)
            timeOut = 0;
        if ((mask & 32) != 0)
            fullScreen = true;
        // A null context fails here with a NullPointerException before any window is created.
        if (context == null) {
            Intrinsics.checkNotNullParameter(context, "context");
            throw null;
        }
        if (shownMaskType == null) {
            Intrinsics.checkNotNullParameter(shownMaskType, "maskType");
            throw null;
        }
        // A dialog is built only when none is showing, so the arguments of a repeated show do not
        // change the open window.
        if (manager.dialog == null) {
            LoadingLayout loadingLayout = new LoadingLayout(manager, clickListener, showProgress, message, fullScreen);
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (dialog.getWindow() != null) {
                // Only BLACK keeps the system dim behind the dialog; NONE and CLEAR clear it.
                if (shownMaskType != MaskType.BLACK) {
                    Window window = dialog.getWindow();
                    if (window == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
                // NONE makes the window non-touch-modal, so touches outside the panel reach the
                // windows beneath it.
                if (shownMaskType == MaskType.NONE) {
                    Window window = dialog.getWindow();
                    if (window == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                }
                Window window = dialog.getWindow();
                if (window == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                // A transparent window background leaves only the layout's rounded mask drawable
                // visible.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            // createView also stores the new message view in manager.messageView, which the
            // repeated-show branch and dismiss rely on.
            dialog.setContentView(loadingLayout.createView(context, dialog, shownMaskType));
            // A non-cancelable dialog ignores the back key and outside taps, so it closes only
            // through dismiss or the timeout.
            dialog.setCancelable(false);
            dialog.show();
            manager.dialog = dialog;
            // The timeout is in milliseconds, and zero or a negative value leaves the dialog up
            // until dismiss is called.
            if (timeOut > 0)
                manager.handler.postDelayed(new DismissTask(manager), timeOut);
        }
        else {
            // On a repeated show the window stays as built and its message text is emptied.
            TextView messageView = manager.messageView;
            if (messageView != null) {
                messageView.setText(null);
            }
        }
    }

    /**
     * This shared manager holds the Dialog, and through it the showing Context, until dismiss sets
     * the field back to null.
     */
    @SuppressLint("StaticFieldLeak")
    public static final LoadingDialog instance = new LoadingDialog();

    /** Shows this manager's dialog with every other argument at its default. */
    public final void show(Context context) {
        // The bits select a visible progress bar, the BLACK mask, no timeout and full screen. With
        // a null message, the text view is hidden.
        show(this, context, null, false, null, 0, false, null, null, 4 | 8 | 16 | 32);
    }

    /**
     * With no dialog showing this only clears the field; clearing it lets the next show build a
     * new window. A pending timeout is dropped with the dialog it was for.
     */
    public final void dismiss() {
        handler.removeCallbacksAndMessages(null);
        Dialog dialog = this.dialog;
        if (dialog != null) {
            dialog.hide();
            dialog.dismiss();
            messageView = null;
        }
        this.dialog = null;
    }

    public static final LoadingDialog nullInstance = null;
}
