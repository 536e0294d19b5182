/*
 * The friends layout's toolbar, title, tabs and pager, found by id on every read.
 */
package kotlinx.android.synthetic.main.activity_friends

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.fenlatra.spick.R
import com.google.android.material.tabs.TabLayout

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.title_text: TextView get() = findViewById(R.id.title_text)
val Activity.tab_layout: TabLayout get() = findViewById(R.id.tab_layout)
/**
 * The pager uses the support ViewPager, not ViewPager2.
 */
val Activity.pager: ViewPager get() = findViewById(R.id.pager)
