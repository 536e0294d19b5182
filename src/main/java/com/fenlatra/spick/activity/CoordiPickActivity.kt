/*
 * Shows a grid of coordi-pick products that loads in pages and can be re-sorted between newest and
 * popularity order. onCreate wires up the sort button, the paging scroll listener, the spacing
 * decoration and the adapter, then requests page 1. load fetches one page on the IO dispatcher and
 * then, on the main thread, replaces the adapter's list for page 1 or appends to it for later
 * pages. The nested adapter is also used by CoordiPickLikeActivity. Its selectMode decides whether
 * a tap on an item opens the detail screen or toggles the item in selectedItems.
 */
package com.fenlatra.spick.activity

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.CoordiPickListFetcher
import app.coordi.task.CoordiPickPaging
import app.model.ProductDetail
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.fenlatra.spick.R
import kotlinx.android.synthetic.main.activity_coordi_pick.*
import kotlinx.android.synthetic.main.item_coordi_pick.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CoordiPickActivity : AppCompatActivity() {

    /**
     * Sort order sent with every fetch. 0 is newest and 1 is popularity, matching the sort
     * button's unselected and selected states.
     */
    private var sortMode = DEFAULT_SORT

    private val adapter = CoordiPickAdapter()

    /**
     * Created lazily because it needs list.layoutManager, which exists only after setContentView
     * in onCreate. The !! assumes the layout gives the list a layout manager.
     */
    private val scrollListener: CoordiPickPaging by lazy {
        CoordiPickPaging(this, list.layoutManager!!)
    }

    private val prefs: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coordi_pick)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationIcon(R.drawable.back_24)

        // Each tap flips the button between the two sorts and reloads from page 1. For example, a
        // first tap selects it, shows the popularity label, sets sortMode to 1 and replaces the
        // whole list.
        sort_button.setOnClickListener { view: View ->
            view.isSelected = !view.isSelected
            val button = view as Button
            button.setText(if (button.isSelected) R.string.sort_popularity else R.string.sort_newest)
            sortMode = if (button.isSelected) 1 else 0
            load(1)
        }

        list.addOnScrollListener(scrollListener)
        list.addItemDecoration(GridSpacingDecoration())
        list.adapter = adapter
        controls_layout.visibility = View.GONE

        load(1)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.coordi_pick, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_like -> {
                // A missing or empty stored uuid sends the user to the login screen instead of the
                // liked list.
                val uuid = prefs.getString("uuid", null)
                val intent = if (uuid.isNullOrEmpty())
                    Intent(this, LoginActivity::class.java)
                else
                    Intent(this, CoordiPickLikeActivity::class.java)
                startActivity(intent)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    /**
     * Fetches one page of 30 items using the current sortMode. Page 1 resets the paging listener
     * and replaces the list, and any later page appends to it. For example, with 30 items shown,
     * page 2 inserts its items from position 30 onward.
     */
    fun load(pageNo: Int) {
        // the first page starts the paging over
        if (pageNo == 1) {
            scrollListener.reset()
        }
        CoroutineScope(Dispatchers.Main).launch {
            val items = withContext(Dispatchers.IO) {
                CoordiPickListFetcher(pageNo, sortMode, 30, null, null).invokeSuspend(Unit) as ArrayList<ProductDetail>
            }
            if (pageNo == 1) {
                adapter.items.clear()
                adapter.items.addAll(items)
                adapter.notifyDataSetChanged()
            } else {
                // Captured before addAll, so it marks where the inserted range starts.
                val lastPosition = adapter.items.size
                adapter.items.addAll(items)
                adapter.notifyItemRangeInserted(lastPosition, items.size)
            }
        }
    }

    /**
     * Spreads one horizontal gap across the columns so the outer edges and inner gaps come out
     * equal. With 15dp at density 2 (30px) and two spans, column 0 gets left 30 and right 15, and
     * column 1 gets left 15 and right 30. That leaves 30px at each edge and 15+15 between the
     * columns.
     */
    private class GridSpacingDecoration : RecyclerView.ItemDecoration() {

        /**
         * Converted from dp using the system display density, not the activity's resources.
         */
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
            // A view with no adapter position, such as one being removed, keeps zero offsets.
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

    class CoordiPickAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Backing list. This activity changes it in place while paging, whereas
         * CoordiPickLikeActivity assigns a new list to it.
         */
        var items: ArrayList<ProductDetail> = arrayListOf()

        /**
         * Items chosen while selectMode is 1. Membership is checked with indexOf, so it depends on
         * ProductDetail equality.
         */
        val selectedItems = arrayListOf<ProductDetail>()

        /**
         * With 0, a tap opens the detail screen. With 1, check marks are shown and a tap toggles
         * the item's selection.
         */
        var selectMode = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_coordi_pick, parent, false)
            return ItemViewHolder(view, this)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as ItemViewHolder
            val item = items[position]
            holder.item = item
            Glide.with(holder.itemView.image_view)
                .load(item.imageUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.itemView.image_view)
            holder.itemView.content_text.text = item.name

            // Selection state is set again on every bind because a recycled view may have shown a
            // different item.
            if (holder.adapter.selectMode == 1) {
                holder.itemView.check_image.visibility = View.VISIBLE
                holder.itemView.isSelected = (holder.adapter.selectedItems.indexOf(item) != -1)
            } else {
                holder.itemView.check_image.visibility = View.GONE
            }
        }

        class ItemViewHolder(
            itemView: View,
            val adapter: CoordiPickAdapter
        ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

            init {
                itemView.setOnClickListener(this)
            }

            /**
             * Assigned on every bind, so onClick acts on the item currently shown.
             */
            var item: ProductDetail? = null

            override fun onClick(view: View) {
                val context = itemView.context
                if (adapter.selectMode == 0) {
                    context.startActivity(
                        Intent(
                            context,
                            CoordiPickDetailActivity::class.java
                        ).apply { putExtra("coordipickId", item?.productId) }
                    )
                } else {
                    // The view becomes selected when the item was not yet in selectedItems, and
                    // the list is then updated to match.
                    itemView.isSelected = adapter.selectedItems.indexOf(item) == -1
                    if (itemView.isSelected) {
                        adapter.selectedItems.add(item!!)
                    } else {
                        adapter.selectedItems.remove(item!!)
                    }
                }
            }
        }
    }

    companion object {
        const val DEFAULT_SORT = 0
    }
}
