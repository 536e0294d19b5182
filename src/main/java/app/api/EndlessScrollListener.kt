/*
 * Requests further pages as a RecyclerView nears its end. Each scroll event finds the last visible
 * position. Once the previous load has finished and fewer than the threshold number of items
 * remain past that position, it calls onLoadMore with the next page number. It then waits until
 * the item count grows before asking again, and reset() restores the starting state.
 */
package app.api

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

abstract class EndlessScrollListener(private val layoutManager: RecyclerView.LayoutManager) : RecyclerView.OnScrollListener() {
    private var visibleThreshold = 5
    private var pageCount = 0
    private var previousTotal = 0
    private var loading = true

    /**
     * Grid rows hold several items, so the threshold is scaled by the span count: a 3-span grid
     * waits for 15 remaining items instead of 5.
     */
    init {
        when (layoutManager) {
            is GridLayoutManager -> visibleThreshold *= layoutManager.getSpanCount()
            is StaggeredGridLayoutManager -> visibleThreshold *= layoutManager.getSpanCount()
        }
    }

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val totalItemCount = layoutManager.getItemCount()
        val lastVisibleItem = when (layoutManager) {
            is StaggeredGridLayoutManager -> {
                val lastVisibleItemPositions = layoutManager.findLastVisibleItemPositions(null)
                lastVisibleItemPositions.max() ?: 0
            }
            is LinearLayoutManager -> layoutManager.findLastVisibleItemPosition()
            else -> 0
        }
        // A smaller total means the list was replaced, so page numbering restarts from the new
        // size.
        if (totalItemCount < previousTotal) {
            pageCount = 0
            previousTotal = totalItemCount
            if (totalItemCount == 0) loading = true
        }

        // Loading ends only once new items have actually arrived, which blocks repeated requests
        // while a page is still pending.
        if (loading && totalItemCount > previousTotal) {
            loading = false
            previousTotal = totalItemCount
        }

        // With threshold 5, last visible 96 and total 100, 101 > 100 requests the next page.
        if (!loading && lastVisibleItem + visibleThreshold > totalItemCount) {
            pageCount++
            onLoadMore(pageCount, totalItemCount, view)
            loading = true
        }
    }

    abstract fun onLoadMore(page: Int, totalItemCount: Int, view: RecyclerView?)

    fun reset() {
        this.pageCount = 0
        this.previousTotal = 0
        this.loading = true
    }
}
