/*
 * Shows a two-tab follower/following pager for a post, titled with the nickname passed in the
 * intent. The pager is built only when post_uuid is present, and each tab gets a FriendsFragment
 * whose mode is the tab position. A tab listener bolds the selected tab's label and resets the one
 * left, and tab 0 is bolded by hand at start. finish reports RESULT_OK only when resultOk is true.
 */
package com.fenlatra.spick.activity

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.account.ui.FriendsFragment
import com.google.android.material.tabs.TabLayout
import com.fenlatra.spick.App
import com.fenlatra.spick.R
import kotlinx.android.synthetic.main.activity_friends.*

class FriendsActivity : AppCompatActivity() {
    // Starts false, so by default finish sets no result and the caller sees RESULT_CANCELED.
    var resultOk = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friends)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }

        toolbar.setNavigationIcon(R.drawable.back_24)
        title_text.text = intent.getStringExtra("nickname")
        val postUUID = intent.getStringExtra("post_uuid")
        if (postUUID != null) {
            // Linking before the adapter is set is enough, since TabLayout listens for the pager's
            // adapter change and fills its tabs then.
            tab_layout.setupWithViewPager(pager)
            pager.adapter = FriendsPagerAdapter(supportFragmentManager, postUUID)
            tab_layout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    tab?.let {
                        // Reaches into the tab strip: its first child holds one view per tab, and
                        // the label is taken as that view's second child. Any other tab layout
                        // would break the casts.
                        val vg = tab_layout.getChildAt(0) as ViewGroup
                        val tabChildView = vg.getChildAt(it.position) as LinearLayout
                        val text = tabChildView.getChildAt(1) as TextView
                        // Typeface.create with NORMAL strips the bold style set on selection.
                        text.setTypeface(Typeface.create(text.typeface, Typeface.NORMAL))
                    }
                }

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    tab?.let {
                        val vg = tab_layout.getChildAt(0) as ViewGroup
                        val tabChildView = vg.getChildAt(it.position) as LinearLayout
                        val text = tabChildView.getChildAt(1) as TextView
                        text.setTypeface(text.typeface, Typeface.BOLD)
                    }
                }
            })

            // The listener is added after setupWithViewPager has already selected tab 0, so its
            // label is bolded here directly.
            tab_layout.getTabAt(0)?.let {
                val vg = tab_layout.getChildAt(0) as ViewGroup
                val tabChildView = vg.getChildAt(it.position) as LinearLayout
                val text = tabChildView.getChildAt(1) as TextView
                text.setTypeface(text.typeface, Typeface.BOLD)
            }
        }

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun finish() {
        if (resultOk) setResult(Activity.RESULT_OK)
        super.finish()
    }

    class FriendsPagerAdapter(fm: FragmentManager, val uuid: String) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int = 2

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                0 -> App.getAppContext().getString(R.string.follower)
                else -> App.getAppContext().getString(R.string.following)
            }
        }

        override fun getItem(position: Int): Fragment {
            val fragment = FriendsFragment()
            Bundle().apply {
                // mode is 0 for the follower page and 1 for following, matching getPageTitle.
                putInt("mode", position)
                putString("post_uuid", uuid)
                fragment.arguments = this
            }

            return fragment
        }
    }
}
