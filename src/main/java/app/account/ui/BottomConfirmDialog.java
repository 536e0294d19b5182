/*
 * Shows a bottom-sheet confirmation with an optional message, a cancel button and an OK button. OK
 * runs the caller's listener and then dismisses; cancel only dismisses. onCreateDialog builds a
 * BottomSheetDialog whose shared show listener opens the sheet fully. Views are reached through
 * findCachedView, which remembers each findViewById result by id until onDestroyView empties the
 * cache.
 */
package app.account.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fenlatra.spick.R;

import java.util.HashMap;

public final class BottomConfirmDialog extends BottomSheetDialogFragment {

    /**
     * Id-to-view map filled lazily by findCachedView. It is emptied in onDestroyView so that a new
     * view hierarchy is never served views from an old one.
     */
    public HashMap viewCache;
    public final OnOkListener onOkListener;
    public String message;

    /**
     * The fragment manager re-creates a shown sheet with this one; having no listener, that sheet
     * closes (onViewCreated).
     */
    public BottomConfirmDialog() {
        this(null, null);
    }

    public BottomConfirmDialog(OnOkListener listener, String message) {
        super();
        this.onOkListener = listener;
        this.message = message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_fragment_confirm, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The OK handler calls onOkListener without a check, so a sheet with no listener is closed
        // before any handler is wired.
        if (this.onOkListener == null) {
            dismiss();
            return;
        }
        // A null or empty message leaves whatever text the layout already gives msg_text.
        if (this.message != null && message.length() != 0) {
            TextView textView = (TextView) this.findCachedView(R.id.msg_text);
            textView.setText(message);
        }

        this.findCachedView(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View button) {
                Dialog dialog = getDialog();
                if (dialog != null) {
                    dialog.dismiss();
                }

            }
        });
        this.findCachedView(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View button) {
                // The listener runs before the dismiss, so it is called while the sheet is still
                // showing.
                onOkListener.onOk();
                Dialog dialog = getDialog();
                if (dialog != null) {
                    dialog.dismiss();
                }

            }
        });
    }

    /**
     * On a miss, it calls findViewById on the fragment's root and stores the result under the
     * boxed id. It returns null when the fragment has no view, which happens before onCreateView
     * returns or after the view is destroyed. A null result is stored too, but a null entry counts
     * as a miss and is looked up again.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            View rootView = this.getView();
            if (rootView == null) {
                return null;
            }

            view = rootView.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireContext throws if the fragment is not attached; getTheme supplies the fragment's
        // dialog theme.
        Dialog dialog = new BottomSheetDialog(this.requireContext(), this.getTheme());
        dialog.setOnShowListener(DialogShowListener.INSTANCE);
        return dialog;
    }

    public interface OnOkListener {
        void onOk();
    }
}
