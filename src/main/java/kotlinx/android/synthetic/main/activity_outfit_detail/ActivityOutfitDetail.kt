/*
 * Getters for the outfit detail layout, found by id on every read.
 */
package kotlinx.android.synthetic.main.activity_outfit_detail

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.fenlatra.spick.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
/**
 * The OK control is typed TextView, not Button.
 */
val Activity.ok_button: TextView get() = findViewById(R.id.ok_button)
val Activity.count_text: TextView get() = findViewById(R.id.count_text)
val Activity.image_view: ImageView get() = findViewById(R.id.image_view)
val Activity.price_text: TextView get() = findViewById(R.id.price_text)
val Activity.date_text: TextView get() = findViewById(R.id.date_text)
/**
 * color_view is a plain View, so only View members such as background are reachable without a
 * cast.
 */
val Activity.color_view: View get() = findViewById(R.id.color_view)
val Activity.size_text: TextView get() = findViewById(R.id.size_text)
val Activity.place_text: TextView get() = findViewById(R.id.place_text)
val Activity.brand_text: TextView get() = findViewById(R.id.brand_text)
val Activity.title_text: TextView get() = findViewById(R.id.title_text)
