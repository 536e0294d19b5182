/*
 * Controls of the outfit pick layout, looked up on every read.
 */
package kotlinx.android.synthetic.main.activity_coordi_pick

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.fenlatra.spick.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.sort_button: Button get() = findViewById(R.id.sort_button)
val Activity.list: RecyclerView get() = findViewById(R.id.list)
/**
 * controls_layout, select_button and delete_button are typed only as View, so they expose View
 * members without a cast.
 */
val Activity.controls_layout: View get() = findViewById(R.id.controls_layout)
val Activity.count_text: TextView get() = findViewById(R.id.count_text)
val Activity.select_button: View get() = findViewById(R.id.select_button)
val Activity.delete_button: View get() = findViewById(R.id.delete_button)
