/*
 * Lets the user select and delete entries from a list of LikeItem passed in under "items", shown
 * in a grid, and hands the remaining list back when the screen closes. onCreate reads the intent,
 * puts the adapter into edit mode, and wires a select-all toggle and a delete button. Deleting
 * asks for confirmation, posts the selected ids to the server on the IO dispatcher, then updates
 * the list and count on the main thread. finish always sets RESULT_OK with adapter.items, so the
 * caller sees the list after any deletions.
 */
package com.fenlatra.spick.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.ui.BottomConfirmDialog
import app.account.ui.LikeFragment
import app.api.ApiClient
import app.ui.loading.LoadingDialog
import app.model.LikeItem
import com.fenlatra.spick.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ViewedEditActivity : AppCompatActivity() {

    /**
     * Shared by onCreate's handlers and by finish; its items list is what the caller gets back.
     */
    private val adapter = LikeFragment.Adapter()

    override fun finish() {
        // Setting the result in finish means it is set whichever way the screen closes, including
        // the toolbar up arrow.
        setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra("items", adapter.items))
        super.finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Sends the up arrow through back handling, which ends in finish and so returns the list.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_like_edit)

        findViewById<Toolbar>(R.id.toolbar).apply {
            setSupportActionBar(this)
            supportActionBar?.apply {
                setDisplayShowTitleEnabled(false)
                setDisplayHomeAsUpEnabled(true)
            }
            setNavigationIcon(R.drawable.back_24)
        }
        findViewById<TextView>(R.id.title_text).setText(R.string.viewed_list)

        // Without an "items" extra, the count and the list are never filled and neither button
        // gets a listener.
        intent.getParcelableArrayListExtra<LikeItem>("items")?.let { items ->
            adapter.items = items
            findViewById<TextView>(R.id.count_text).text = getString(R.string.total_count_format, adapter.items.size)
            adapter.editMode = 1
            findViewById<RecyclerView>(R.id.list).apply {
                adapter = this@ViewedEditActivity.adapter
                addItemDecoration(GridSpacingDecoration())
            }
            findViewById<FrameLayout>(R.id.select_button).setOnClickListener {
                // Acts as a toggle: any current selection is cleared, otherwise every item becomes
                // selected.
                if (adapter.selectedItems.isNotEmpty()) adapter.selectedItems.clear()
                else adapter.selectedItems.addAll(adapter.items)
                adapter.notifyDataSetChanged()
            }
            findViewById<FrameLayout>(R.id.delete_button).setOnClickListener {
                BottomConfirmDialog(object : BottomConfirmDialog.OnOkListener {
                    override fun onOk() {
                        CoroutineScope(Dispatchers.Main).launch {
                            LoadingDialog.instance.show(this@ViewedEditActivity)
                            val indices = ArrayList<Int>()
                            withContext(Dispatchers.IO) {
                                val ids = StringBuilder()
                                // Only selected items still present in items count; their ids are
                                // joined as form pairs, e.g. ids 4 and 9 give "id[]=4&id[]=9", and
                                // each position is kept for the removals below.
                                adapter.selectedItems.forEach { item ->
                                    val index = adapter.items.indexOf(item)
                                    if (index != -1) {
                                        ids.append(if (ids.isEmpty()) "id[]=${item.id}" else "&id[]=${item.id}")
                                        indices.add(index)
                                    }
                                }
                                // Runs on the IO dispatcher so the request does not block the UI;
                                // the coroutine then resumes on Main for the updates that follow.
                                ApiClient.instance.postBodyAuthorized("https://api.shop.example/v1/store/history-delete", ids.toString())
                            }
                            adapter.items.removeAll(adapter.selectedItems)
                            adapter.selectedItems.clear()
                            LoadingDialog.instance.dismiss()
                            findViewById<TextView>(R.id.count_text).text = getString(R.string.total_count_format, adapter.items.size)
                            // Remove from the highest position down so earlier positions stay valid
                            if (indices.size > 1) indices.sortWith(ReverseIntComparator())
                            indices.forEach { index -> adapter.removeItemAt(index) }
                        }
                    }
                }, null).show(supportFragmentManager, "delete")
            }
        }
    }

    /**
     * Splits a 15dp gap across the columns so the inner gaps and outer edges all match.
     */
    class GridSpacingDecoration : RecyclerView.ItemDecoration() {
        private val spacing = (15 * Resources.getSystem().displayMetrics.density).toInt()

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Views without an adapter position, such as ones being removed, get no offset.
            if (parent.getChildAdapterPosition(view) == RecyclerView.NO_POSITION) return
            // Requires a GridLayoutManager; both casts throw otherwise.
            val spanCount = (parent.layoutManager as GridLayoutManager).spanCount
            val spanIndex = (view.layoutParams as GridLayoutManager.LayoutParams).spanIndex
            outRect.apply {
                // With spacing 30px and 3 spans: span 0 gets left 30, right 10; span 1 gets 20 and
                // 20; span 2 gets 10 and 30, so each inner gap sums to 30.
                left = spacing - spanIndex * spacing / spanCount
                right = (spanIndex + 1) * spacing / spanCount
                bottom = (27.8f * Resources.getSystem().displayMetrics.density).toInt()
            }
        }
    }
}
