/*
 * Getters for the member profile layout: app bar, collapsing toolbar, profile image, texts, follow
 * controls, tabs and pager. Every access repeats findViewById, so holding the result avoids
 * repeated lookups.
 */
package kotlinx.android.synthetic.main.activity_member

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.fenlatra.spick.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.appbar: AppBarLayout get() = findViewById(R.id.appbar)
val Activity.collapsing_toolbar: CollapsingToolbarLayout get() = findViewById(R.id.collapsing_toolbar)
val Activity.profile_image: ImageView get() = findViewById(R.id.profile_image)
val Activity.nickname_text: TextView get() = findViewById(R.id.nickname_text)
val Activity.intro_text: TextView get() = findViewById(R.id.intro_text)
/**
 * follower_button, following_button and follow_button are typed as View, so only View members are
 * reachable without a cast. Their counts and labels are the separate TextViews beside them.
 */
val Activity.follower_button: View get() = findViewById(R.id.follower_button)
val Activity.follower_text: TextView get() = findViewById(R.id.follower_text)
val Activity.following_button: View get() = findViewById(R.id.following_button)
val Activity.following_text: TextView get() = findViewById(R.id.following_text)
val Activity.follow_button: View get() = findViewById(R.id.follow_button)
val Activity.follow_button_text: TextView get() = findViewById(R.id.follow_button_text)
/**
 * tab_layout and pager come from the same layout.
 */
val Activity.tab_layout: TabLayout get() = findViewById(R.id.tab_layout)
val Activity.pager: ViewPager get() = findViewById(R.id.pager)
