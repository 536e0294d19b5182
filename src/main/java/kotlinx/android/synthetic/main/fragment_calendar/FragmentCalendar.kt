/*
 * Fragment properties that fetch the calendar screen's two lists through requireView, which throws
 * while the fragment has no view.
 */
package kotlinx.android.synthetic.main.fragment_calendar

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.fenlatra.spick.R

val Fragment.calendar_list: RecyclerView get() = requireView().findViewById(R.id.calendar_list)
val Fragment.coordi_list: RecyclerView get() = requireView().findViewById(R.id.coordi_list)
