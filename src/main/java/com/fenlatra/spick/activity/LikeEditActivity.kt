/*
 * Shows the saved "like" items in an edit grid where the user can select all or none of them and
 * delete the selection. onCreate fills the adapter from the App-level list and wires two buttons.
 * The select button toggles the whole selection. The delete button asks for confirmation first. It
 * then posts the selected items' URLs on an IO thread. Back on the main thread it drops the items
 * from the adapter and refreshes the total count.
 */
package com.fenlatra.spick.activity

import app.api.AppUtils
import android.content.res.Resources
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenlatra.spick.App
import com.fenlatra.spick.R
import app.account.ui.BottomConfirmDialog
import app.account.ui.LikeFragment
import app.api.ApiClient
import app.ui.loading.LoadingDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LikeEditActivity : AppCompatActivity() {

    /**
     * Spreads one spacing width across each grid row so that the gap between any two neighbouring
     * columns equals that width.
     */
    class GridSpacingDecoration : RecyclerView.ItemDecoration() {
        /**
         * The spacing is 15 dp converted to pixels using the system display density.
         */
        private val spacing: Int = (15 * Resources.getSystem().displayMetrics.density).toInt()

        override fun getItemOffsets(
            outRect: Rect, view: View,
            parent: RecyclerView, state: RecyclerView.State
        ) {
            val adapterPosition = parent.getChildAdapterPosition(view)
            // Views with no adapter position, such as ones being removed, keep zero offsets.
            if (adapterPosition == RecyclerView.NO_POSITION) return

            // Both casts throw unless the list uses a GridLayoutManager.
            val layoutManager = parent.layoutManager as GridLayoutManager
            val layoutParams = view.layoutParams as GridLayoutManager.LayoutParams
            val spanIndex = layoutParams.spanIndex
            val spanCount = layoutManager.spanCount

            // 열마다 좌우 간격을 고르게 나눔
            outRect.left = spacing - (spanIndex * spacing / spanCount)
            // With spacing 30 and 3 spans, the offsets (left, right) are (30, 10), (20, 20) and
            // (10, 30), so every item gives up 40 px. Each inner gap is 10 + 20 = 30.
            outRect.right = ((spanIndex + 1) * spacing / spanCount)
            // The row gap below each item is 27.8 dp, computed on each call.
            outRect.bottom = (27.8f * Resources.getSystem().displayMetrics.density).toInt()
        }
    }

    private val likeAdapter = LikeFragment.Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_like_edit)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ico_back1)

        // This is set before the adapter is attached to the list.
        likeAdapter.editMode = 1

        findViewById<RecyclerView>(R.id.list).apply {
            adapter = likeAdapter
        }
        findViewById<RecyclerView>(R.id.list).addItemDecoration(GridSpacingDecoration())

        // If anything is selected, the selection is cleared; otherwise every item is selected. The
        // whole list is then rebound so the marks update.
        findViewById<FrameLayout>(R.id.select_button).setOnClickListener {
            if (likeAdapter.selectedItems.isNotEmpty()) {
                likeAdapter.selectedItems.clear()
            } else {
                likeAdapter.selectedItems.addAll(likeAdapter.items)
            }
            likeAdapter.notifyDataSetChanged()
        }

        findViewById<FrameLayout>(R.id.delete_button).setOnClickListener {
            BottomConfirmDialog(object : BottomConfirmDialog.OnOkListener {
                override fun onOk() {
                    // 서버 삭제
                    CoroutineScope(Dispatchers.Main)
                        .launch {
                            LoadingDialog.instance.show(this@LikeEditActivity)

                            val indexList = ArrayList<Int>()

                            // 서버 삭제
                            withContext(Dispatchers.IO) {
                                // Builds a query-style body such as url[]=a&url[]=b from the
                                // encoded URL of each selected item.
                                val urlParams = StringBuilder()
                                val selectedItems = likeAdapter.selectedItems
                                for (item in selectedItems) {
                                    // Items no longer in the list are skipped, and the position of
                                    // each one that is found is recorded before the items are
                                    // removed.
                                    val index = likeAdapter.items.indexOf(item)
                                    if (index != -1) {
                                        if (urlParams.isEmpty()) {
                                            urlParams.append("url[]=").append(item.url?.let { AppUtils.urlEncode(it) })
                                        } else {
                                            urlParams.append("&url[]=").append(item.url?.let { AppUtils.urlEncode(it) })
                                        }
                                        indexList.add(index)
                                    }
                                }
                                val url = "https://api.app.example/v1/store/item-dislike"
                                ApiClient.instance.postBodyAuthorized(url, urlParams.toString())
                            }

                            // This runs on the main thread after the IO block returns, so the
                            // count text is read after removal.
                            likeAdapter.items.removeAll(likeAdapter.selectedItems)
                            likeAdapter.selectedItems.clear() // 선택된 아이템 비움
                            LoadingDialog.instance.dismiss()
                            findViewById<TextView>(R.id.count_text).text =
                                getString(R.string.total_count_format, likeAdapter.items.size)

                            // 뒤쪽 위치부터 처리되도록 내림차순 정렬
                            if (indexList.size > 1) {
                                // Sorting descending means removing a higher position never shifts
                                // a lower position that is still waiting.
                                indexList.sortWith { a, b -> compareValues(b, a) }
                            }

                            // 리스트 삭제
                            for (index in indexList) {
                                likeAdapter.removeItemAt(index)
                            }
                        }
                }
            }, null).show(supportFragmentManager, "delete")
        }

        // The adapter is filled only here, so reopening the screen is what picks up later changes
        // to this list.
        val likeList = App.getInstance().likeItems

        // 데이터 넣기
        likeAdapter.apply {
            items = likeList
        }

        findViewById<TextView>(R.id.count_text).text =
            getString(R.string.total_count_format, likeAdapter.items.size)
        likeAdapter.notifyDataSetChanged()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Finishes through the back path before returning the default result.
        onBackPressed()
        return super.onSupportNavigateUp()
    }
}
