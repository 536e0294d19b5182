/*
 * View properties that look up a pick row's image, text and check mark under the given item view
 * on every read.
 */
package kotlinx.android.synthetic.main.item_coordi_pick.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.fenlatra.spick.R

val View.image_view: ImageView get() = findViewById(R.id.image_view)
val View.content_text: TextView get() = findViewById(R.id.content_text)
val View.check_image: ImageView get() = findViewById(R.id.check_image)
