/*
 * Finds a title row's text under the given view on each read.
 */
package kotlinx.android.synthetic.main.item_title.view

import android.view.View
import android.widget.TextView
import com.fenlatra.spick.R

val View.title_text: TextView get() = findViewById(R.id.title_text)
