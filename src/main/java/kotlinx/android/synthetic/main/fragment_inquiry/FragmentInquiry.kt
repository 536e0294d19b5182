/*
 * Fragment properties for the inquiry screen's views, each found through requireView on every
 * read. They throw IllegalStateException outside the span in which the fragment's view exists.
 * fab_button is typed only as View, so callers reach none of a subtype's methods through it.
 */
package kotlinx.android.synthetic.main.fragment_inquiry

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fenlatra.spick.R

val Fragment.refresh_layout: SwipeRefreshLayout get() = requireView().findViewById(R.id.refresh_layout)
val Fragment.list: RecyclerView get() = requireView().findViewById(R.id.list)
val Fragment.fab_button: View get() = requireView().findViewById(R.id.fab_button)
val Fragment.progress_bar: ProgressBar get() = requireView().findViewById(R.id.progress_bar)
val Fragment.search_none_text: TextView get() = requireView().findViewById(R.id.search_none_text)
