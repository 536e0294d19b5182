/*
 * Each read does a fresh findViewById in the current content view, without caching.
 */
package kotlinx.android.synthetic.main.activity_category_edit

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.fenlatra.spick.R

/**
 * The same name is declared in the other layout packages; the import decides which is used.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.list: RecyclerView get() = findViewById(R.id.list)
val Activity.delete_button: TextView get() = findViewById(R.id.delete_button)
