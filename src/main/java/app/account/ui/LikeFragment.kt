/*
 * Shows the liked items from the app-wide list in a grid, with a total count, pull-to-refresh and
 * an edit button that opens LikeEditActivity. reloadItems takes the list from App whenever the
 * fragment turns visible or the user pulls to refresh, updates the count, stops the spinner and
 * redraws every row. The nested Adapter binds each row with its image, title and price; in edit
 * mode 1 it shows check marks and keeps a selection that its view holders toggle on tap, while in
 * mode 0 a tap opens the item in WebViewActivity. SpacingDecoration adds the gaps between the grid
 * cells.
 */
package app.account.ui

import android.content.Intent
import android.content.res.Resources
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.base.BaseFragment
import app.model.LikeItem
import com.bumptech.glide.Glide
import com.fenlatra.spick.App
import com.fenlatra.spick.R
import com.fenlatra.spick.activity.LikeEditActivity
import com.fenlatra.spick.activity.WebViewActivity
import java.text.DecimalFormat

class LikeFragment : BaseFragment() {

    companion object {
        const val defaultIndex: Int = 0
    }

    /**
     * Created once with the fragment, so the same adapter and its selection outlive a recreated
     * view.
     */
    private val adapter: Adapter = Adapter()

    /**
     * Needs the view to exist, since it looks up views with requireView; the whole list is
     * replaced, which is why every row is redrawn rather than single changes.
     */
    fun reloadItems() {
        adapter.items = App.getInstance().likeItems
        requireView().findViewById<TextView>(R.id.count_text).text = getString(R.string.total_count_format, adapter.items.size)

        // Covers the pull-to-refresh path, whose spinner would otherwise keep turning after the
        // reload.
        if (requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
        }

        adapter.notifyDataSetChanged()
    }

    // Reload the list each time the fragment becomes visible
    override fun onVisibilityChanged(visible: Boolean) {
        if (visible) {
            reloadItems()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_like, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.edit_button).setOnClickListener {
            startActivity(Intent(requireContext(), LikeEditActivity::class.java))
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).run {
            setOnRefreshListener {
                reloadItems()
            }
        }

        requireView().findViewById<RecyclerView>(R.id.list).run {
            adapter = this@LikeFragment.adapter
        }

        requireView().findViewById<RecyclerView>(R.id.list).addItemDecoration(SpacingDecoration())
    }

    class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Replaced wholesale by reloadItems with App's list, not a copy made here.
         */
        var items: ArrayList<LikeItem> = ArrayList()
        var editMode: Int = 0
        /**
         * Kept outside the rows so that a recycled row gets its selected state back in
         * onBindViewHolder.
         */
        var selectedItems: ArrayList<LikeItem> = ArrayList()

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ItemViewHolder).run {
                val item = items[position].also { this.item = it }
                Glide.with(imageView).load(item.image).into(imageView)
                titleText.text = item.title
                // A missing or non-positive sale price falls back to the regular price; for
                // example salePrice 0 with price 1234567 shows 1,234,567 in the won format.
                var price = item.salePrice
                if (price == null || price <= 0) {
                    price = item.price
                }
                val formatter = DecimalFormat("#,###,###")
                // An item with no price at all leaves the price line empty.
                priceText.text = price?.let { itemView.context.getString(R.string.won_format, formatter.format(it)) }
                // Only mode 1 shows check marks, while any non-zero mode makes a tap toggle
                // selection rather than open the item.
                when (editMode) {
                    1 -> {
                        checkImage.visibility = View.VISIBLE
                        // Membership is tested by indexOf, so it follows LikeItem's equals.
                        itemView.isSelected = selectedItems.indexOf(item) != -1
                    }

                    else -> {
                        checkImage.visibility = View.GONE
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ItemViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_store_item, parent, false),
                this
            )
        }

        override fun getItemCount(): Int = items.size

        /** The item is already out of items; this only tells the list that its row went. */
        fun removeItemAt(index: Int) = notifyItemRemoved(index)

        class ItemViewHolder(view: View, private val adapter: Adapter) : RecyclerView.ViewHolder(view), View.OnClickListener {
            val imageView = itemView.findViewById<ImageView>(R.id.image_view)
            val checkImage: ImageView = itemView.findViewById(R.id.check_image)
            val titleText = itemView.findViewById<TextView>(R.id.title_text)
            val priceText = itemView.findViewById<TextView>(R.id.price_text)

            // Set in onBindViewHolder; onClick relies on the row having been bound before it is
            // tapped.
            var item : LikeItem? = null

            init {
                itemView.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                itemView.context.run {
                    when (adapter.editMode) {
                        0 -> {
                            Intent(this, WebViewActivity::class.java).apply {
                                putExtra("title", item!!.title)
                                putExtra("url", item!!.url)
                                putExtra("thumbnail", item!!.thumbnail)
                                putExtra("pattern", item!!.pattern)
                                putExtra("hosting", item!!.hosting)
                                putExtra("affiliate_id", item!!.affiliateId)
                                startActivity(this)
                            }
                        }
                        else -> {
                            // The new state is the reverse of membership, so an item that is not
                            // yet selected gets added and one that is already selected gets
                            // removed.
                            itemView.isSelected = (adapter.selectedItems.indexOf(item) == -1)
                            if (itemView.isSelected) {
                                adapter.selectedItems.add(item!!)
                            } else {
                                adapter.selectedItems.remove(item!!)
                            }
                        }
                    }
                }
            }
        }
    }

    // Spreads the horizontal spacing evenly over the grid columns
    class SpacingDecoration : RecyclerView.ItemDecoration() {
        /**
         * Fifteen density-independent pixels converted to pixels; with density 2 this is 30.
         */
        private val spacing: Int = (15 * Resources.getSystem().displayMetrics.density).toInt()

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val itemPosition = parent.getChildAdapterPosition(view)
            if (itemPosition == RecyclerView.NO_POSITION) {
                return
            }
            // The list must use a GridLayoutManager with grid layout params, or these casts throw.
            val layoutManager = parent.layoutManager as GridLayoutManager
            val layoutParams = view.layoutParams as GridLayoutManager.LayoutParams
            val spanIndex = layoutParams.spanIndex
            val columnCount = layoutManager.spanCount
            // With 2 columns and spacing 30, column 0 gets left 30 and right 15 and column 1 gets
            // left 15 and right 30, so both outer edges and the inner gap are each 30.
            outRect.left = spacing - spanIndex * spacing / columnCount
            outRect.right = (spanIndex + 1) * spacing / columnCount
            // Only the first row gets top space; every row gets the same bottom space.
            if (itemPosition < columnCount) {
                val spacingTop = (17.5f * Resources.getSystem().displayMetrics.density).toInt()
                outRect.top = spacingTop
            }
            val spacingBottom = (27.8f * Resources.getSystem().displayMetrics.density).toInt()
            outRect.bottom = spacingBottom
        }
    }


}
