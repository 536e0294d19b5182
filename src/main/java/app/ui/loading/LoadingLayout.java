/*
 * Builds the content view for a LoadingDialog: a padded, vertical panel with a progress bar above
 * a message line. It records the message view on the manager so later shows and dismiss can reach
 * it. It picks the rounded background from the manager by mask type, and when not full screen it
 * moves the dialog window to the bottom of the screen.
 */
package app.ui.loading;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import kotlin.jvm.internal.Intrinsics;

public final class LoadingLayout {

    public final LoadingDialog manager;
    public final View.OnClickListener clickListener;
    public final boolean showProgress;
    public final String message;
    public final boolean fullScreen;

    /**
     * Holds the arguments from LoadingDialog.show until createView builds the panel from them.
     */
    public LoadingLayout(LoadingDialog loadingDialog, View.OnClickListener listener, boolean showProgress, String message, boolean fullScreen) {
        this.manager = loadingDialog; this.clickListener = listener; this.showProgress = showProgress; this.message = message;this.fullScreen = fullScreen;
    }

    public View createView(Context context, Dialog dialog, MaskType maskType) {
        if (context == null) {
            Intrinsics.checkNotNullParameter(context, "context");
            throw null;
        }
        if (maskType == null) {
            Intrinsics.checkNotNullParameter(maskType, "maskType");
            throw null;
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Making the panel clickable lets it consume taps and lets an optional click listener
        // fire.
        layout.setClickable(true);
        int padding = this.manager.dp(16);
        layout.setPadding(padding, padding, padding, padding);

        // The progress bar is always added and is hidden with GONE when not wanted, so the message
        // moves up into its place.
        ProgressBar progressView = new ProgressBar(context);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(this.manager.dp(48), this.manager.dp(48));
        progressParams.gravity = Gravity.CENTER;
        layout.addView(progressView, progressParams);

        TextView messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        TextViewCompat.setTextAppearance(messageView, android.R.style.TextAppearance_Small);
        messageView.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(messageView, messageParams);
        // Publishing the view here is what lets a repeated show reach the current message text.
        this.manager.messageView = messageView;

        if (this.clickListener != null) {
            layout.setOnClickListener(this.clickListener);
        }

        if (!this.showProgress) {
            progressView.setVisibility(View.GONE);
        }

        // BLACK gets lightMask, the lighter background, while NONE and CLEAR get darkMask.
        layout.setBackground(maskType != MaskType.BLACK ? this.manager.darkMask : this.manager.lightMask);
        if (this.manager.messageView != null) {
            this.manager.messageView.setText(this.message);
        }
        if (this.manager.messageView != null) {
            // A null or empty message hides the text line, leaving a spinner-only panel.
            this.manager.messageView.setVisibility((this.message == null || this.message.length() == 0) ? View.GONE : View.VISIBLE) ;
        }

        // In full screen mode the window keeps its default placement. Otherwise it sits at the
        // bottom, and with bottom gravity y lifts it 22 dp above the bottom edge.
        if (!this.fullScreen) {
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setGravity(Gravity.BOTTOM);
                WindowManager.LayoutParams windowParams = dialogWindow.getAttributes();
                windowParams.y = this.manager.dp(22);
                dialogWindow.setAttributes(windowParams);
            }
        }

        return layout;
    }
}
