/*
 * Fully expands a bottom sheet as soon as its dialog appears. One stateless shared instance serves
 * every dialog that uses it. A dialog that is not a BottomSheetDialog, or that has no sheet
 * container, is left unchanged.
 */
package app.account.ui;

import android.content.DialogInterface;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.fenlatra.spick.R;

public final class DialogShowListener implements DialogInterface.OnShowListener {

    public static final DialogShowListener INSTANCE;

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        BottomSheetDialog dialog = dialogInterface instanceof BottomSheetDialog ? (BottomSheetDialog) dialogInterface : null;
        FrameLayout bottomSheet = null;
        if (dialog != null) {

            // design_bottom_sheet is the Material library's id for the sheet's container frame.
            bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);

        }

        if (bottomSheet != null) {
            BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(bottomSheet);
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    static {
        INSTANCE = new DialogShowListener();
    }
}
