/*
 * Shows a paged grid of viewed items loaded from the history-list endpoint. onViewCreated wires
 * pull-to-refresh, a scroll listener that requests further pages, and grid spacing, and then loads
 * page 1. loadPage fetches and parses items on the IO dispatcher; back on the main thread it
 * either replaces the adapter's list for page 1 or appends to it. The edit button sends the
 * current list to ViewedEditActivity, and a successful result replaces the adapter's list, with
 * the changes dispatched through DiffUtil. All of these paths read or change adapter.items, so
 * that list is their shared state.
 */
package app.account.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.api.ApiClient
import app.model.LikeItem
import com.fenlatra.spick.R
import com.fenlatra.spick.activity.ViewedEditActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Collections

internal class ViewedFragment : Fragment() {
    /**
     * Its items list is what the grid shows. The edit result replaces it, and loadPage clears or
     * appends to it in place.
     */
    internal val adapter = LikeFragment.Adapter()
    /**
     * Made in onViewCreated for each new view, because it needs that view's list and its layout
     * manager.
     */
    private lateinit var scrollHelper: FeedLoadMoreListener

    /**
     * Only request code 6 with RESULT_OK is handled here; a cancelled request 6 and all other
     * codes go to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 6 is the request code used for ViewedEditActivity
        if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // If the extra is missing, the list stays unchanged but the result is still
                // consumed.
                val items = data.getParcelableArrayListExtra<LikeItem>("items")

                if (items != null) {
                    // The old list is taken before the new one is assigned, so the diff can be
                    // computed between the two.
                    val oldItems = adapter.items
                    adapter.items = items
                    DiffUtil.calculateDiff(FriendDiffCallback(adapter, oldItems))
                        .dispatchUpdatesTo(adapter)
                }
            }
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_like, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.edit_button).setOnClickListener {
            val intent = Intent(requireContext(), ViewedEditActivity::class.java)
            intent.putExtra("items", adapter.items)
            startActivityForResult(intent, 6)
        }

        // Pulling to refresh reloads from the first page, which also resets paging.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener { loadPage(START_PAGE) }

        val list = requireView().findViewById<RecyclerView>(R.id.list)
        list.adapter = adapter
        // The list must have a layout manager from its layout, or this throws.
        scrollHelper = FeedLoadMoreListener(this, list.layoutManager!!)
        list.addOnScrollListener(scrollHelper)

        requireView().findViewById<RecyclerView>(R.id.list).addItemDecoration(GridSpacingDecoration())

        // Runs each time a view is created, so a re-created view starts again from page 1.
        loadPage(START_PAGE)
    }

    fun loadPage(page: Int) {
        // Only a first-page load resets the paging helper and shows the full-screen progress bar;
        // later pages load without it.
        if (page == START_PAGE) {
            scrollHelper.reset()

            requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        }

        // Tied to the view's lifecycle, so the request is cancelled if the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            val items = withContext(Dispatchers.IO) {
                val result = ArrayList<LikeItem>()
                val params: MutableMap<String, Any> = Collections.singletonMap("page", page)
                val res = ApiClient.instance.getAuthorized("https://api.shop.example/v1/store/history-list", params)

                // With a null response, or one without data, items stays empty. For the first page
                // this clears the grid.
                if (res != null && !res.isNull("data")) {
                    val jsonArray = res.getJSONArray("data")

                    for (i in 0 until jsonArray.length()) {
                        // Each entry is parsed in its own try, so one malformed entry is skipped
                        // and the rest are kept.
                        try {
                            val jsonObject = jsonArray.getJSONObject(i)
                            val item = LikeItem()

                            // Fields that are absent or null keep the LikeItem defaults instead of
                            // failing the entry.
                            if (!jsonObject.isNull("idx")) {
                                item.id = jsonObject.getInt("idx")
                            }

                            if (!jsonObject.isNull("affiliate_id")) {
                                item.affiliateId = jsonObject.getInt("affiliate_id")
                            }

                            if (!jsonObject.isNull("title")) {
                                item.title = jsonObject.getString("title")
                            }

                            if (!jsonObject.isNull("url")) {
                                item.url = jsonObject.getString("url")
                            }

                            if (!jsonObject.isNull("image")) {
                                item.image = jsonObject.getString("image")
                            }

                            if (!jsonObject.isNull("width")) {
                                item.width = jsonObject.getInt("width")
                            }

                            if (!jsonObject.isNull("height")) {
                                item.height = jsonObject.getInt("height")
                            }

                            if (!jsonObject.isNull("price")) {
                                item.price = jsonObject.getInt("price")
                            }

                            if (!jsonObject.isNull("sale_price")) {
                                item.salePrice = jsonObject.getInt("sale_price")
                            }

                            if (!jsonObject.isNull("pattern")) {
                                item.pattern = jsonObject.getString("pattern")
                            }

                            if (!jsonObject.isNull("hosting")) {
                                item.hosting = jsonObject.getString("hosting")
                            }

                            if (!jsonObject.isNull("sitename")) {
                                item.sitename = jsonObject.getString("sitename")
                            }

                            if (!jsonObject.isNull("thumbnail")) {
                                item.thumbnail = jsonObject.getString("thumbnail")
                            }

                            result.add(item)
                        } catch (e: Exception) {
                            continue
                        }
                    }
                }

                result
            }

            // The refresh spinner and progress bar are cleared after every load, whether it
            // succeeded or not.
            val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
            if (refreshLayout.isRefreshing) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
            }

            val progressBar = requireView().findViewById<ProgressBar>(R.id.progress_bar)
            if (progressBar.isShown) {
                requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            }

            if (page == START_PAGE) {
                adapter.items.clear()
                adapter.items.addAll(items)

                adapter.notifyDataSetChanged()
            } else {
                // New items are added after the current end; with 20 items shown and 10 loaded, 10
                // inserts are reported starting at position 20.
                val positionStart = adapter.items.size

                adapter.items.addAll(items)
                adapter.notifyItemRangeInserted(positionStart, items.size)
            }
        }
    }

    private class GridSpacingDecoration : RecyclerView.ItemDecoration() {
        /**
         * Converts dp to pixels with the system density; at density 2.0 this is 30 px.
         */
        private val spacing: Int = (GRID_SPACING_DP * Resources.getSystem().displayMetrics.density).toInt()

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)

            // Views that have no adapter position yet, such as items being removed, get no
            // offsets.
            if (position == RecyclerView.NO_POSITION) {
                return
            }

            // Both casts throw unless the list uses a GridLayoutManager.
            val layoutManager = parent.layoutManager as GridLayoutManager
            val layoutParams = view.layoutParams as GridLayoutManager.LayoutParams
            val spanIndex = layoutParams.spanIndex
            val spanCount = layoutManager.spanCount

            // These formulas spread the spacing evenly; with 2 spans and 30 px, span 0 gets left
            // 30 and right 15 while span 1 gets left 15 and right 30, so every gap, inner or
            // outer, is 30 px.
            outRect.left = spacing - spanIndex * spacing / spanCount
            outRect.right = (spanIndex + 1) * spacing / spanCount

            // Only adapter positions below spanCount get a top offset, which is the first row when
            // each item takes one span.
            if (position < spanCount) {
                outRect.top = (GRID_SPACING_TOP_DP * Resources.getSystem().displayMetrics.density).toInt()
            }

            // Every item gets the same bottom offset, which sets the gap between rows.
            outRect.bottom = (GRID_SPACING_BOTTOM_DP * Resources.getSystem().displayMetrics.density).toInt()
        }
    }

    companion object {
        /**
         * Page numbering starts at 1; loading this page replaces the list instead of appending to
         * it.
         */
        private const val START_PAGE = 1
        private const val GRID_SPACING_DP = 15
        private const val GRID_SPACING_TOP_DP = 17.5f
        private const val GRID_SPACING_BOTTOM_DP = 27.8f
    }
}
