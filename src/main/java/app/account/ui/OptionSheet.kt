/*
 * Shows a bottom sheet with one button for each label given to addOptions, so labels must be added
 * before the view is created. Any tap goes to the optional listener with the clicked view and then
 * closes the sheet. The dialog is built with a show listener that opens the sheet fully expanded.
 */
package app.account.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.fenlatra.spick.R

class OptionSheet(private val listener: OptionListener? = null) : com.google.android.material.bottomsheet.BottomSheetDialogFragment(), View.OnClickListener {

    private val options: ArrayList<String> = ArrayList()

    /**
     * Appends, so repeated calls add to the list and keep duplicates; returns the sheet so that
     * showing it can be chained.
     */
    fun addOptions(labels: Array<String>): com.google.android.material.bottomsheet.BottomSheetDialogFragment {
        options.addAll(labels.toList())
        return this
    }

    override fun onClick(view: View) {
        // No index is passed on, so the listener must tell options apart by the view itself; with
        // no listener the tap only closes the sheet.
        listener?.onClick(view)
        dialog?.dismiss()
    }

    interface OptionListener {
        fun onClick(view: View)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.bottom_fragment_sheet, container, false)
        // The sheet layout's root must be a LinearLayout, or this cast throws; rows are stacked in
        // label order, so with 3 labels only index 2 hides its divider.
        with(view as LinearLayout) {
            (0 until options.size).forEach { i ->
                val buttonLayout = View.inflate(context, R.layout.item_sheet, null)
                // The last option has no divider line below it
                if (i == options.size - 1) {
                    buttonLayout.findViewById<View>(R.id.line).visibility = View.GONE
                }
                val button = buttonLayout.findViewById<TextView>(R.id.button).apply {
                    text = options[i]
                }
                addView(buttonLayout)
                button.setOnClickListener(this@OptionSheet)
            }
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext(), theme)
        dialog.setOnShowListener(ExpandOnShowListener)
        return dialog
    }

    /**
     * Holds no state, so one instance serves every sheet; if the dialog is not a BottomSheetDialog
     * or its sheet container is not found, it does nothing, and otherwise tall option lists open
     * fully instead of stopping at the peek height.
     */
    object ExpandOnShowListener : DialogInterface.OnShowListener {
        override fun onShow(dialog: DialogInterface) {
            (dialog as? BottomSheetDialog)?.apply {
                val bottomSheet = findViewById<FrameLayout>(R.id.design_bottom_sheet)
                bottomSheet?.apply {
                    val behavior = BottomSheetBehavior.from(bottomSheet)
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
