/*
 * Shows a two-page screen, FAQ and the user's inquiries, in a ViewPager bound to a TabLayout, and
 * opens on the page named by the "position" intent extra. The selected tab's label is kept bold in
 * three places: a tab-selected listener that bolds and unbolds labels as selection changes, an
 * adapter-change listener that bolds the start tab when the adapter is set, and a direct pass at
 * the end of onCreate. All three reach into the TabLayout's view tree in the same way. Its first
 * child is the tab strip, each tab view is a LinearLayout, and the label is that LinearLayout's
 * second child. The listeners are registered before the adapter and current item are set, so those
 * later calls reach them.
 */
package com.fenlatra.spick.activity

import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.account.ui.FaqFragment
import app.account.ui.InquiryFragment
import com.google.android.material.tabs.TabLayout
import com.fenlatra.spick.App
import com.fenlatra.spick.R

class CustomerServiceActivity : AppCompatActivity() {
    /**
     * The toolbar's up arrow takes the same path as the back button before the default up handling
     * runs.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_service)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.arrow_back_dark)


        // Index of the page to open first; 0, the FAQ page, when the caller passed no extra.
        val index = intent.getIntExtra("position", 0)

        // Binding the tabs to the pager builds one tab per adapter page from getPageTitle and
        // keeps tab selection and page selection in step.
        findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(findViewById(R.id.pager))
        // ViewPager가 변경되었을 때 선택된 탭을 강제로 적용
        findViewById<TabLayout>(R.id.tab_layout).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab == null) return
                // tab.position indexes straight into the tab strip, and the casts depend on each
                // tab view holding its TextView label at child index 1.
                val tabView =
                    (findViewById<TabLayout>(R.id.tab_layout).getChildAt(0) as ViewGroup).getChildAt(tab.position) as LinearLayout
                val tabTextView = tabView.getChildAt(1) as TextView
                tabTextView.setTypeface(tabTextView.typeface, Typeface.BOLD)
            }

            // Requests the normal style on the label of the tab being left, so the bold follows
            // the selection.
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                if (tab == null) return
                val tabView = (findViewById<TabLayout>(R.id.tab_layout).getChildAt(0) as ViewGroup).getChildAt(tab.position) as LinearLayout
                val tabTextView = tabView.getChildAt(1) as TextView
                tabTextView.setTypeface(tabTextView.typeface, Typeface.NORMAL)
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        findViewById<ViewPager>(R.id.pager).addOnAdapterChangeListener(object :
            ViewPager.OnAdapterChangeListener {
            override fun onAdapterChanged(
                viewPager: ViewPager,
                oldAdapter: PagerAdapter?,
                newAdapter: PagerAdapter?
            ) {
                // ViewPager의 새로운 어댑터가 설정될 때, 선택된 탭을 강제로 적용
                val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
                // Styling only runs once tabs exist, and it targets the start index because the
                // pager is about to be moved there.
                if (tabLayout.getTabAt(0) != null) {
                    val tabView =
                        (tabLayout.getChildAt(0) as ViewGroup).getChildAt(index) as LinearLayout
                    val tabTextView = tabView.getChildAt(1) as TextView
                    tabTextView.setTypeface(tabTextView.typeface, Typeface.BOLD)
                }
            }
        })
        // Setting the adapter fires the adapter-change listener above and gives the TabLayout its
        // two tabs.
        findViewById<ViewPager>(R.id.pager).adapter =
            TabPagerAdapter(supportFragmentManager)

        // For example, a "position" extra of 1 opens the inquiries page.
        findViewById<ViewPager>(R.id.pager).currentItem = index

        val layout = findViewById<TabLayout>(R.id.tab_layout)
        layout.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                findViewById<TabLayout>(R.id.tab_layout).viewTreeObserver.removeOnGlobalLayoutListener(
                    this
                )
            }
        })
        // Applies the same bold styling synchronously for the start tab, guarded by that tab
        // existing.
        if (layout.getTabAt(index) != null) {
            val tabView =
                (layout.getChildAt(0) as ViewGroup).getChildAt(index) as LinearLayout
            val tabTextView = tabView.getChildAt(1) as TextView
            tabTextView.setTypeface(tabTextView.typeface, Typeface.BOLD)
        }
    }

    /**
     * Fixed two-page adapter; with BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page's
     * fragment is resumed and the other stays started.
     */
    internal class TabPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount(): Int {
            return 2
        }

        /**
         * Position 0 has a literal title, and every other position uses a string resource fetched
         * through the app-wide context, since the adapter holds no Context of its own.
         */
        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                0 -> "FAQ"
                else -> App.getAppContext().getString(R.string.my_inquiries)
            }
        }

        /**
         * FragmentPagerAdapter only calls this when the manager has no fragment stored for the
         * position, so an existing instance is reused instead of a new one.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> FaqFragment()
                else -> InquiryFragment()
            }
        }
    }
}
