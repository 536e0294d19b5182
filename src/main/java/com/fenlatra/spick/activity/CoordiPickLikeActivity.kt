/*
 * Shows the user's liked coordi picks with the same layout and adapter class as
 * CoordiPickActivity, hiding the sort button and the controls. onCreate sets up the list, attaches
 * a click helper that opens the detail screen, and launches CoordiPickLikeLoad with this activity.
 * Both the detail screen and the edit screen are started with request code 1 and the current
 * items. When either returns RESULT_OK with an items list, onActivityResult puts that list into
 * the adapter, updates the count text and lets DiffUtil dispatch the changes.
 */
package com.fenlatra.spick.activity

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.graphics.Rect
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.RecyclerItemClicks
import app.coordi.task.CoordiDiffCallback
import app.coordi.task.CoordiPickLikeLoad
import app.model.ProductDetail
import com.fenlatra.spick.R
import kotlinx.android.synthetic.main.activity_coordi_pick.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CoordiPickLikeActivity : AppCompatActivity() {

    /**
     * Uses CoordiPickActivity's adapter class, and its selectMode is never changed here, so it
     * keeps its default of 0.
     */
    val adapter = CoordiPickActivity.CoordiPickAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coordi_pick)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationIcon(R.drawable.back_24)
        sort_button.visibility = View.GONE

        list.addItemDecoration(LikeSpacingDecoration())
        list.adapter = adapter
        RecyclerItemClicks(list, null)
            .setOnItemClickListener { position, _, _ ->
                val item = adapter.items[position]
                // 코디픽 상세페이지 이동
                startActivityForResult(
                    Intent(this@CoordiPickLikeActivity, CoordiPickDetailActivity::class.java).apply {
                        putExtra("coordipickId", item.productId)
                        // The whole current list is sent along. A RESULT_OK reply that carries an
                        // items extra replaces it in onActivityResult.
                        putParcelableArrayListExtra("items", adapter.items)
                    }, 1)
            }
        controls_layout.visibility = View.GONE

        CoroutineScope(Dispatchers.Main).launch {
            CoordiPickLikeLoad(this@CoordiPickLikeActivity).load()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.edit, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_edit -> {
                startActivityForResult(
                    Intent(this, CoordiPickLikeEditActivity::class.java).apply {
                        putParcelableArrayListExtra("items", adapter.items)
                    }, 1)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request code or result falls through to the default handling.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            data?.getParcelableArrayListExtra<ProductDetail>("items")?.let {
                count_text.text = getString(R.string.total_count_format, it.size)
                with(adapter) {
                    // The previous list is kept before the swap, so the callback receives the old
                    // list while adapter.items already holds the returned one.
                    val oldItems = items
                    items = it
                    DiffUtil.calculateDiff(CoordiDiffCallback(adapter, oldItems))
                        .dispatchUpdatesTo(this)
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Gives the same offsets as CoordiPickActivity's decoration. For example, with two spans and a
     * 30px gap, each outer edge gets 30px and the inner gap is 15+15.
     */
    private class LikeSpacingDecoration : RecyclerView.ItemDecoration() {

        private val horizontalSpacing =
            (15 * Resources.getSystem().displayMetrics.density).toInt()

        private val verticalSpacing =
            (23 * Resources.getSystem().displayMetrics.density).toInt()

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // A view with no adapter position keeps zero offsets.
            if (parent.getChildAdapterPosition(view) == RecyclerView.NO_POSITION) {
                return
            }
            val gridLayoutManager = parent.layoutManager as GridLayoutManager
            val layoutParams = view.layoutParams as GridLayoutManager.LayoutParams
            val column = layoutParams.spanIndex
            val spanCount = gridLayoutManager.spanCount
            outRect.left = horizontalSpacing - (column * horizontalSpacing / spanCount)
            outRect.right = (column + 1) * horizontalSpacing / spanCount
            outRect.bottom = verticalSpacing
        }
    }
}
