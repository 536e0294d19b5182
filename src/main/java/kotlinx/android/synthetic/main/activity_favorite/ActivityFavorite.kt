/*
 * Each read looks up the toolbar or list again.
 */
package kotlinx.android.synthetic.main.activity_favorite

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.fenlatra.spick.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.list: RecyclerView get() = findViewById(R.id.list)
