/*
 * View properties that search the given view and its descendants for a category row's name text
 * and move button.
 */
package kotlinx.android.synthetic.main.item_category.view

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.fenlatra.spick.R

val View.name_text: TextView get() = findViewById(R.id.name_text)
val View.move_button: ImageButton get() = findViewById(R.id.move_button)
