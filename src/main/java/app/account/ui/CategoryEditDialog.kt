/*
 * Shows a bottom-sheet dialog for typing a category name, titled for adding when no name is given
 * and for renaming when one is. The OK button trims the field, rejects blank input with a toast,
 * and otherwise passes the trimmed name to the listener and then dismisses. Cancel only dismisses.
 * When the sheet is shown, a shared show-listener forces it fully expanded.
 */
package app.account.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import app.api.AppUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.fenlatra.spick.R

/**
 * Both values live only in this instance. An instance built with the defaults has no listener, so
 * OK then only validates and dismisses.
 */
internal class CategoryEditDialog(
    private val listener: Listener? = null,
    private val categoryName: String? = null
) : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bottom_fragment_edit, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val titleText = requireView().findViewById<TextView>(R.id.title_text)
        // A null or empty name both count as adding, so the add title is used for either.
        if (categoryName.isNullOrEmpty()) {
            titleText.setText(R.string.add_category)
        } else {
            titleText.setText(R.string.change_category_name)
        }

        // A null name leaves the field empty, matching the add title.
        requireView().findViewById<EditText>(R.id.edit_text).setText(categoryName)
        requireView().findViewById<TextView>(R.id.cancel_button).setOnClickListener(ButtonClickListener(TYPE_CANCEL, this))
        requireView().findViewById<TextView>(R.id.ok_button).setOnClickListener(ButtonClickListener(TYPE_OK, this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set here, before onCreateDialog reads theme to build the
        // BottomSheetDialog.
        setStyle(STYLE_NORMAL, R.style.EditDialogStyle)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: Dialog = BottomSheetDialog(requireContext(), theme)
        dialog.setOnShowListener(ExpandOnShowListener)
        return dialog
    }

    internal interface Listener {
        fun onConfirm(categoryName: String)
    }

    /**
     * One class serves both buttons; type selects the action and must be TYPE_CANCEL or TYPE_OK,
     * since any other value does nothing.
     */
    private class ButtonClickListener(
        private val type: Int,
        private val dialog: CategoryEditDialog
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            when (type) {
                // Dismisses the fragment's own dialog; the safe call does nothing if no dialog
                // exists.
                TYPE_CANCEL -> dialog.dialog?.dismiss()

                TYPE_OK -> {
                    // Input made only of spaces trims to empty, so it is rejected the same as an
                    // empty field.
                    if (dialog.requireView().findViewById<EditText>(R.id.edit_text).text.toString().trim().isEmpty()) {
                        AppUtils.showToast(dialog.requireContext(), R.string.hint_category)
                        return
                    }

                    // The trimmed text is passed, so a name like "  Food " arrives as "Food".
                    dialog.listener?.onConfirm(dialog.requireView().findViewById<EditText>(R.id.edit_text).text.toString().trim())
                    dialog.dialog?.dismiss()
                }
            }
        }
    }

    // Opens the bottom sheet fully expanded
    private object ExpandOnShowListener : DialogInterface.OnShowListener {
        override fun onShow(dialog: DialogInterface) {
            // If the dialog is not a BottomSheetDialog, the cast yields null and the sheet is left
            // as it is.
            val bottomSheetDialog: BottomSheetDialog? = dialog as? BottomSheetDialog
            // design_bottom_sheet is the Material library's id for the sheet container that
            // carries the BottomSheetBehavior.
            val bottomSheet: FrameLayout? = bottomSheetDialog?.findViewById(R.id.design_bottom_sheet)

            if (bottomSheet != null) {
                val behavior = BottomSheetBehavior.from(bottomSheet)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    companion object {
        private const val TYPE_CANCEL = 0
        private const val TYPE_OK = 1
    }
}
