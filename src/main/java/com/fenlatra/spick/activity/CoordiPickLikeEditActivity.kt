/*
 * Shows a list of ProductDetail items passed in under "items" in a selectable grid, lets the user
 * select all or none and delete the selection, and returns the remaining list as the result when
 * the screen closes. onCreate fills the shared adapter from the intent and wires the spacing
 * decoration and both buttons. The delete flow sends the selected ids to the server on an IO
 * thread, then trims the adapter's lists on the main thread and reports each removed row. finish
 * reads adapter.items, so the caller receives the list as it stands after any deletions.
 */
package com.fenlatra.spick.activity

import android.app.Activity
import android.content.res.Resources
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.ui.BottomConfirmDialog
import app.api.ApiClient
import app.model.ProductDetail
import app.ui.loading.LoadingDialog
import com.fenlatra.spick.R
import java.util.Collections
import kotlinx.android.synthetic.main.activity_coordi_pick.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CoordiPickLikeEditActivity : AppCompatActivity() {
    /**
     * Uses the adapter type nested in CoordiPickActivity; its items and selectedItems lists are
     * the state that onCreate, the delete flow and finish all read and change.
     */
    private val adapter = CoordiPickActivity.CoordiPickAdapter()

    override fun finish() {
        // 변경된 내용값 반환
        val intent = Intent()
        // Sent back with RESULT_OK whenever the screen closes through finish, including via the up
        // button, so the caller gets the full remaining list rather than a list of deletions.
        intent.putParcelableArrayListExtra("items", adapter.items)
        setResult(Activity.RESULT_OK, intent)
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coordi_pick)
        setSupportActionBar(toolbar)

        supportActionBar?.run {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationIcon(R.drawable.ic_round_arrow_back_ios_new_24)

        adapter.selectMode = 1
        // Without an "items" extra, onCreate returns here and leaves the count, decoration,
        // adapter and buttons unset.
        intent.getParcelableArrayListExtra<ProductDetail>("items")?.also {
            adapter.items = it
        } ?: return

        count_text.text = getString(R.string.total_count_format, adapter.items.size)

        sort_button.visibility = View.GONE  // 정렬없음

        list.addItemDecoration(object : RecyclerView.ItemDecoration() {
            // 15 dp and 23 dp are converted to pixels with the system density; for example, 15 *
            // 3.0 gives 45 px on a density-3 screen.
            val spacing =
                (15 * Resources.getSystem().displayMetrics.density).toInt()
            val bottomSpacing =
                (23 * Resources.getSystem().displayMetrics.density).toInt()

            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Views that are being removed or are not yet bound have no adapter position, so
                // they get no offsets.
                if (parent.getChildAdapterPosition(view) == RecyclerView.NO_POSITION) {
                    return
                }

                // The cast assumes the list uses a GridLayoutManager, whose layout params supply
                // spanIndex.
                val lm = parent.layoutManager as GridLayoutManager
                (view.layoutParams as GridLayoutManager.LayoutParams).apply {
                    val column = spanIndex
                    val columnCount = lm.spanCount

                    // Splits the gap so every column ends up the same width: with spacing 45 and 3
                    // columns, column 0 gets 45 left and 15 right, column 1 gets 30 and 30, and
                    // column 2 gets 15 and 45. That leaves 45 px between neighbours and at both
                    // edges.
                    outRect.left = spacing - column * spacing / columnCount
                    outRect.right = (column + 1) * spacing / columnCount
                    outRect.bottom = bottomSpacing
                }
            }
        })
        list.adapter = adapter

        select_button.setOnClickListener {
            // Works as a toggle: any existing selection, even a partial one, is cleared, and only
            // an empty selection becomes select-all.
            if (adapter.selectedItems.isNotEmpty()) {
                adapter.selectedItems.clear()
            } else {
                adapter.selectedItems.addAll(adapter.items)
            }
            // Refreshes the whole list because the selection state of any row may have changed.
            adapter.notifyDataSetChanged()
        }
        delete_button.setOnClickListener {
            BottomConfirmDialog(object : BottomConfirmDialog.OnOkListener {
                override fun onOk() {
                    CoroutineScope(Dispatchers.Main).launch {
                        LoadingDialog.instance.show(this@CoordiPickLikeEditActivity)
                        // Records the positions of selected items still in the list while building
                        // the request body, then posts it with the authorized client off the main
                        // thread.
                        val removedIndexes = withContext(Dispatchers.IO) {
                            val removedIndexes = ArrayList<Int>()

                            // 서버에 삭제요청
                            val ids = StringBuilder()
                            for (item in adapter.selectedItems) {
                                // indexOf matches by equals, so when equal items appear more than
                                // once, only the first position is recorded.
                                val index = adapter.items.indexOf(item)
                                if (index != -1) {
                                    if (ids.isEmpty())
                                        // Builds a body with a repeated key; for example, ids 7
                                        // and 9 give coordipick_id[]=7&coordipick_id[]=9.
                                        ids.append("coordipick_id[]=")
                                    else
                                        ids.append("&coordipick_id[]=")
                                    ids.append(item.productId)
                                    removedIndexes.add(index)
                                }
                            }

                            // The response is not read, so the local list is trimmed as soon as
                            // this call returns.
                            ApiClient.instance.postBodyAuthorized(
                                "https://api.store.example/v1/home/coordipick-dislike",
                                ids.toString()
                            )

                            return@withContext removedIndexes
                        }
                        LoadingDialog.instance.dismiss()
                        // Back on the main thread, removeAll drops every item that is equal to a
                        // selected one.
                        adapter.items.removeAll(adapter.selectedItems)
                        adapter.selectedItems.clear()
                        count_text.text = getString(
                            R.string.total_count_format,
                            adapter.items.size
                        )

                        // Notifying in descending order keeps each pending index valid: indexes 2
                        // and 5 are reported as 5 and then 2, so removing 5 does not shift 2.
                        if (removedIndexes.size > 1)
                            Collections.sort(removedIndexes,
                                object : Comparator<Int> {
                                    override fun compare(o1: Int, o2: Int): Int = o2.compareTo(o1)
                                })
                        for (index in removedIndexes) {
                            adapter.notifyItemRemoved(index)
                        }
                    }
                }
            }, null).show(supportFragmentManager, "delete")
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up behaves like back, which ends in finish and so still returns the current items.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.empty, menu)
        return true
    }
}
