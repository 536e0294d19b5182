/*
 * Shows the user's outfits in a three-column RecyclerView in one of three layouts: a flat grid
 * sorted by id, groups per category, or groups per color taken from R.array.colors. refreshList
 * flattens the categories held by App.getInstance(), attaches the adapter for the fragment's mode
 * and refills it. The grid's span lookup reads the same mode, so full-width rows line up with that
 * adapter's headers and divider lines. A "mode" argument of 1 puts all three adapters into
 * selection mode: they share one selectedOutfits list, and taps toggle outfits by id instead of
 * opening OutfitDetailActivity. A "post_uuid" argument hides the layout buttons and loads through
 * ClosetLoadJob instead.
 */
package app.account.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.AppUtils
import app.api.BorderedShapeDrawable
import app.api.ExpandableRecyclerAdapter
import app.api.SwipeViewHolder
import app.model.ClosetOutfit
import app.model.MessageEvent
import app.model.Outfit
import com.bumptech.glide.Glide
import com.fenlatra.spick.App
import com.fenlatra.spick.R
import com.fenlatra.spick.activity.CategoryEditActivity
import com.fenlatra.spick.activity.ClosetEditActivity
import com.fenlatra.spick.activity.MainActivity
import com.fenlatra.spick.activity.OutfitDetailActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The three adapters are created once per fragment instance, so they outlive a recreated view and
 * keep their data until the next refreshList.
 */
class ClosetFragment : Fragment() {

    val categoryAdapter = CategoryAdapter()
    val outfitAdapter = OutfitAdapter()
    val colorAdapter = ColorAdapter()
    /**
     * Outfits picked in selection mode. onViewCreated hands this same list instance to every
     * adapter, so a pick made in one layout is still checked after switching to another.
     */
    var selectedOutfits = ArrayList<ClosetOutfit>()
    /**
     * Display layout: 0 is the flat grid, 1 groups by category, 2 groups by color. This is
     * separate from each adapter's mode, which holds the selection flag from the arguments.
     */
    var mode = 0
    /**
     * Set from the arguments in onViewCreated. When it is non-empty, the layout buttons are
     * hidden, mode is forced to 0 and onActivityCreated loads through ClosetLoadJob instead of
     * calling refreshList.
     */
    var postUuid: String? = null

    /**
     * Delivered on the main thread because refreshList touches views. Only what == 1 triggers a
     * rebuild, and only while the view exists; a view made again is rebuilt in onActivityCreated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: MessageEvent) {
        if (messageEvent.what == 1 && view != null) {
            refreshList()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onViewCreated runs before this callback, so postUuid already holds the argument value
        // here.
        if (postUuid.isNullOrEmpty()) {
            refreshList()
        } else {
            // The coroutine is tied to the view's lifecycle, so it is cancelled if the view is
            // destroyed before load returns.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                ClosetLoadJob(this@ClosetFragment).load()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_closet, container, false)
    }

    override fun onDestroy() {
        try {
            // Pairs with the register call in onViewCreated. Any exception is swallowed so that
            // super.onDestroy still runs.
            EventBus.getDefault().unregister(this)
        } catch (e: Exception) {

        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read here rather than in onActivityCreated, which depends on it being set already.
        postUuid = arguments?.getString("post_uuid")
        // A missing arguments bundle or a missing key both give 0, which leaves the adapters out
        // of selection mode.
        val selectionMode = arguments?.getInt("mode") ?: 0
        if (selectionMode == 1) {
            requireView().findViewById<TextView>(R.id.edit_button).visibility = View.GONE
            // One shared list, not three copies, so the check marks agree across the category,
            // flat and color layouts.
            categoryAdapter.selectedOutfits = selectedOutfits
            outfitAdapter.selectedOutfits = selectedOutfits
            colorAdapter.selectedOutfits = selectedOutfits
        }
        // Every adapter gets the flag, including values other than 0 and 1. The flat adapter
        // treats 2 as "ignore taps", and all three show check marks only for 1.
        categoryAdapter.mode = selectionMode
        outfitAdapter.mode = selectionMode
        colorAdapter.mode = selectionMode
        val layoutManager = GridLayoutManager(context, 3)
        // Group headers and divider lines take the whole row, outfits one cell
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (this@ClosetFragment.mode) {
                    0 -> {
                        1
                    }
                    1 -> {
                        if (categoryAdapter.getItemViewType(position) == 0) {
                            3
                        } else {
                            val groupIndex = categoryAdapter.getGroupForPosition(position)
                            val childIndex = categoryAdapter.getChildForPosition(position)
                            // Child type 1 is an outfit cell. Type 2, the extra child past the
                            // last outfit, is the divider line and takes the whole row.
                            if (categoryAdapter.getChildViewType(groupIndex, childIndex) == 1) 1 else 3
                        }
                    }
                    else -> {
                        if (colorAdapter.getItemViewType(position) == 0) {
                            3
                        } else {
                            val groupIndex = colorAdapter.getGroupForPosition(position)
                            val childIndex = colorAdapter.getChildForPosition(position)
                            if (colorAdapter.getChildViewType(groupIndex, childIndex) == 1) 1 else 3
                        }
                    }
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.list).layoutManager = layoutManager
        // Without a post_uuid the layout toggles, the add button and the edit button are wired,
        // starting on the flat grid with type_button1 marked.
        if (postUuid.isNullOrEmpty()) {
            requireView().findViewById<Button>(R.id.ok_button).setOnClickListener(onButtonClickListener)
            requireView().findViewById<ImageButton>(R.id.type_button1).setOnClickListener(onButtonClickListener)
            requireView().findViewById<ImageButton>(R.id.type_button2).setOnClickListener(onButtonClickListener)
            requireView().findViewById<ImageButton>(R.id.type_button3).setOnClickListener(onButtonClickListener)
            requireView().findViewById<ImageButton>(R.id.type_button1).isSelected = true
            requireView().findViewById<TextView>(R.id.edit_button).setOnClickListener(onButtonClickListener)
        } else {
            // Viewing a post keeps the flat grid, since the buttons that change mode are hidden
            // and no listener is attached to them.
            mode = 0
            requireView().findViewById<ImageButton>(R.id.type_button1).visibility = View.GONE
            requireView().findViewById<ImageButton>(R.id.type_button2).visibility = View.GONE
            requireView().findViewById<ImageButton>(R.id.type_button3).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.edit_button).visibility = View.GONE
        }
        try {
            // A view recreated on the same instance reaches this again while still registered,
            // because unregister happens only in onDestroy. EventBus rejects a repeated register
            // with an exception, which the catch ignores.
            EventBus.getDefault().register(this)
        } catch (e: Exception) {

        }
    }

    /**
     * Rebuilds the adapter for the current mode from the categories in App.getInstance(), each of
     * which carries its outfits. It needs a live view, since every step goes through requireView.
     */
    fun refreshList() {
        val dataList = App.getInstance().categories
        val list = ArrayList<ClosetOutfit>()
        for (item in dataList) {
            list.addAll(item.outfits)
        }
        // An empty or single-item list needs no sorting.
        if (list.size > 1) {
            AppUtils.sort(list, OutfitComparator())
        }
        // With no outfits the list is hidden and msg_layout shown instead. The list uses
        // INVISIBLE, not GONE, so it still takes its space in the layout.
        requireView().findViewById<RecyclerView>(R.id.list).visibility = if (list.size == 0) View.INVISIBLE else View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.msg_layout).visibility = if (list.size == 0) View.VISIBLE else View.GONE
        // The count is the total across all categories, whatever the layout.
        requireView().findViewById<TextView>(R.id.count_text).text = getString(R.string.total_count_format, list.size)
        when (mode) {
            0 -> {
                // The adapter is swapped only when a different type is attached, so refreshing
                // within the same mode keeps the current adapter in place.
                if (requireView().findViewById<RecyclerView>(R.id.list).adapter !is OutfitAdapter) {
                    requireView().findViewById<RecyclerView>(R.id.list).adapter = outfitAdapter
                }
                // The adapter's list is refilled in place and the whole list redrawn; no
                // item-level change notices are sent.
                outfitAdapter.outfits.clear()
                outfitAdapter.outfits.addAll(list)
                outfitAdapter.notifyDataSetChanged()
            }
            1 -> {
                if (requireView().findViewById<RecyclerView>(R.id.list).adapter !is CategoryAdapter) {
                    requireView().findViewById<RecyclerView>(R.id.list).adapter = categoryAdapter
                }
                categoryAdapter.groups.clear()
                // The category layout uses the category objects themselves as groups. Each group's
                // children are that category's outfits in their stored order, not the sorted
                // order.
                categoryAdapter.groups.addAll(dataList)
                categoryAdapter.notifyDataSetChanged()
            }
            2 -> {
                if (requireView().findViewById<RecyclerView>(R.id.list).adapter !is ColorAdapter) {
                    requireView().findViewById<RecyclerView>(R.id.list).adapter = colorAdapter
                }
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // so every entry in R.array.colors must be a valid color string.
                val colorArray = resources.getStringArray(R.array.colors)
                val colorList = ArrayList<Int>()
                for (i in colorArray.indices) {
                    colorList.add(Color.parseColor(colorArray[i]))
                }
                // One group is made per array entry, in array order, even when it is empty; an
                // empty group shows only its header. Outfits match by exact int equality, so an
                // outfit whose color is in no entry appears in no group, yet it is still included
                // in count_text. Within a group, outfits keep the sorted order.
                val colorGroups = ArrayList<ColorGroup>()
                for (color in colorList) {
                    val group = ColorGroup(color)
                    for (outfit in list) {
                        if (color == outfit.color) {
                            group.outfits.add(outfit)
                        }
                    }
                    colorGroups.add(group)
                }
                colorAdapter.colorGroups.clear()
                colorAdapter.colorGroups.addAll(colorGroups)
                colorAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Shows one header per category, followed by that category's outfits and a single divider
     * line. Here mode is the selection flag, not the display layout.
     */
    class CategoryAdapter(
        var mode: Int = 0,
        val groups: ArrayList<Outfit> = ArrayList(),
        var selectedOutfits: ArrayList<ClosetOutfit> = ArrayList()
    ) : ExpandableRecyclerAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder, ClosetOutfit, Outfit>() {

        override fun getGroupCount(): Int {
            return groups.size
        }

        override fun getChildCount(groupPosition: Int): Int {
            // A non-empty group gets one extra child for the divider line. For example, 4 outfits
            // give 5 children: indices 0 to 3 are outfits and 4 is the line. An empty group shows
            // only its header.
            return if (groups[groupPosition].outfits.isEmpty()) 0 else groups[groupPosition].outfits.size + 1
        }

        override fun bindGroupClick(holder: RecyclerView.ViewHolder, groupPosition: Int) {
            super.bindGroupClick(holder, groupPosition)
            val viewHolder = holder as CategoryHeaderHolder
            val item = groups[groupPosition]
            viewHolder.category = item
            viewHolder.nameText.text = item.title
            viewHolder.countText.text = "${item.outfits.size}"
            // Visibility follows the holder's editMode, which the swipe callbacks set, so a reused
            // header shows the button according to the state it last had.
            viewHolder.editButton.visibility = if (viewHolder.editMode) View.VISIBLE else View.GONE
        }

        override fun onBindChildViewHolder(holder: RecyclerView.ViewHolder, groupPosition: Int, childPosition: Int) {
            if (holder is CategoryOutfitHolder) {
                val item = groups[groupPosition].outfits[childPosition]
                holder.outfit = item
                Glide.with(holder.imageView).load(item.imageUrl).into(holder.imageView)
                holder.countText.text = "${item.wearCount}"
                holder.lockImage.visibility = if (item.open == 1) View.GONE else View.VISIBLE
                // After the full-width header, children fill the columns from the left, so a
                // remainder of 2 is the rightmost cell. Children 0, 1, 2 and 3 get bg, bg, bg2 and
                // bg.
                val backgroundRes = when (childPosition % 3) {
                    0, 1 -> R.drawable.item_closet_outfit_bg
                    else -> R.drawable.item_closet_outfit_bg2
                }
                holder.rootLayout.setBackgroundResource(backgroundRes)
                // Selection state is set on every bind because holders are reused. Membership is
                // checked by id, not by object identity.
                if (holder.owner.mode == 1) {
                    holder.checkImage.visibility = View.VISIBLE
                    holder.itemView.isSelected = holder.owner.selectedOutfits.firstOrNull { it.id == item.id } != null
                } else {
                    holder.checkImage.visibility = View.GONE
                }
            }
        }

        override fun getChildViewType(groupPosition: Int, childPosition: Int): Int {
            // Any child index at or past the outfit count is the divider line, which is only index
            // outfits.size given getChildCount.
            return if (childPosition >= groups[groupPosition].outfits.size) 2 else 1
        }

        override fun onCreateGroupViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            return CategoryHeaderHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_closet_group, parent, false))
        }

        override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // viewType comes from getChildViewType: 1 builds an outfit cell, and any other value
            // builds the divider line.
            return when (viewType) {
                1 -> CategoryOutfitHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_closet_outfit, parent, false), this)
                else -> CategoryLineHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_line, parent, false))
            }
        }

        /**
         * Category header with a name, a count and an edit button. Only the edit button carries
         * this click listener, and it is shown while the SwipeViewHolder callbacks mark the header
         * as selected.
         */
        class CategoryHeaderHolder(view: View) : SwipeViewHolder(view), View.OnClickListener {

            val nameText: TextView = itemView.findViewById(R.id.name_text)
            val countText: TextView = itemView.findViewById(R.id.count_text)
            val editButton: TextView = itemView.findViewById(R.id.edit_button)
            val colorView: View = itemView.findViewById(R.id.color_view)
            var category: Outfit? = null
            var editMode = false

            init {
                editButton.setOnClickListener(this)
                // color_view belongs to the color layout's header, which shares this item layout.
                colorView.visibility = View.GONE
            }

            override fun onClick(view: View) {
                val intent = Intent(itemView.context, ClosetEditActivity::class.java)
                // category is set by bindGroupClick before the button can be shown and tapped. Its
                // outfitId is sent as the "categoryId" extra.
                intent.putExtra("categoryId", category!!.outfitId)
                itemView.context.startActivity(intent)
            }

            override fun setActive(enabled: Boolean) {
                // Only records the flag; the button's visibility catches up on the next bind.
                editMode = enabled
            }

            override fun onItemSelected() {
                editMode = true
                editButton.visibility = View.VISIBLE
            }

            override fun onItemCleared() {
                editMode = false
                editButton.visibility = View.GONE
            }
        }

        /**
         * Outfit cell in the category layout. In selection mode a tap toggles the outfit in the
         * owner's selectedOutfits and flips the cell's selected state. Otherwise the tap opens
         * OutfitDetailActivity with the outfit under "item".
         */
        class CategoryOutfitHolder(view: View, val owner: CategoryAdapter) : RecyclerView.ViewHolder(view), View.OnClickListener {
            val rootLayout: View = itemView.findViewById(R.id.root_layout)
            val imageView: ImageView = itemView.findViewById(R.id.image_view)
            val countText: TextView = itemView.findViewById(R.id.count_text)
            val lockImage: ImageView = itemView.findViewById(R.id.lock_image)
            val checkImage: ImageView = itemView.findViewById(R.id.check_image)
            var outfit: ClosetOutfit? = null

            init {
                itemView.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                if (owner.mode == 1) {
                    val item = outfit!!
                    // Found by id, so an equal-id outfit chosen earlier from another layout counts
                    // as already chosen.
                    val result = owner.selectedOutfits.firstOrNull { it.id == item.id }
                    if (result == null) {
                        owner.selectedOutfits.add(item)
                        itemView.isSelected = true
                    } else {
                        owner.selectedOutfits.remove(item)
                        itemView.isSelected = false
                    }
                } else {
                    val intent = Intent(imageView.context, OutfitDetailActivity::class.java)
                    intent.putExtra("item", outfit)
                    imageView.context.startActivity(intent)
                }
            }
        }

        class CategoryLineHolder(view: View) : RecyclerView.ViewHolder(view)
    }

    /**
     * Flat grid adapter with no headers or lines: one cell per outfit, three to a row.
     */
    class OutfitAdapter(
        var outfits: ArrayList<ClosetOutfit> = ArrayList(),
        var mode: Int = 0,
        var selectedOutfits: ArrayList<ClosetOutfit> = ArrayList()
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            return outfits.size
        }

        // The caller has already taken the outfit out of the list; this only tells the view.
        fun removeItem(index: Int) {
            notifyItemRemoved(index)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // onCreateViewHolder builds only SelectableOutfitHolder, so this cast holds for every
            // holder this adapter receives.
            val viewHolder = holder as OutfitAdapter.SelectableOutfitHolder
            val item = outfits[position]
            viewHolder.outfit = item
            Glide.with(viewHolder.imageView).load(item.imageUrl).into(viewHolder.imageView)
            viewHolder.countText.text = "${item.wearCount}"
            viewHolder.lockImage.visibility = if (item.open == 1) View.GONE else View.VISIBLE
            // The remainder of adapterPosition divided by 3 picks the background. Remainder 2 gets
            // item_closet_outfit_bg2, and 0 or 1 get the other.
            val backgroundRes = when (viewHolder.adapterPosition % 3) {
                0, 1 -> R.drawable.item_closet_outfit_bg
                else -> R.drawable.item_closet_outfit_bg2
            }
            // In the flat grid every item takes one of three columns, so a remainder of 2 is the
            // rightmost cell of its row.
            viewHolder.rootLayout.setBackgroundResource(backgroundRes)
            if (viewHolder.owner.mode == 1) {
                viewHolder.checkImage.visibility = View.VISIBLE
                viewHolder.itemView.isSelected = viewHolder.owner.selectedOutfits.firstOrNull { it.id == item.id } != null
            } else {
                viewHolder.checkImage.visibility = View.GONE
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return OutfitAdapter.SelectableOutfitHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_closet_outfit, parent, false), this)
        }

        class SelectableOutfitHolder(view: View, val owner: OutfitAdapter) : RecyclerView.ViewHolder(view), View.OnClickListener {

            val rootLayout: View = itemView.findViewById(R.id.root_layout)
            val imageView: ImageView = itemView.findViewById(R.id.image_view)
            val countText: TextView = itemView.findViewById(R.id.count_text)
            val lockImage: ImageView = itemView.findViewById(R.id.lock_image)
            val checkImage: ImageView = itemView.findViewById(R.id.check_image)
            var outfit: ClosetOutfit? = null

            init {
                itemView.setOnClickListener(this)
            }

            /**
             * Mode 2 ignores taps, mode 1 toggles selection by id, and any other value opens
             * OutfitDetailActivity.
             */
            override fun onClick(view: View) {
                if (owner.mode == 2) {
                    return
                }
                if (owner.mode == 1) {
                    val item = outfit!!
                    val result = owner.selectedOutfits.firstOrNull{ it.id == item.id }
                    if (result == null) {
                        owner.selectedOutfits.add(item)
                        itemView.isSelected = true
                    } else {
                        owner.selectedOutfits.remove(item)
                        itemView.isSelected = false
                    }
                } else {
                    val intent = Intent(imageView.context, OutfitDetailActivity::class.java)
                    intent.putExtra("item", outfit)
                    imageView.context.startActivity(intent)
                }
            }
        }
    }

    /**
     * Same layout as CategoryAdapter, but grouped by ColorGroup: a header with a colored dot, the
     * group's outfits, then one divider line.
     */
    class ColorAdapter(
        var mode: Int = 0,
        val colorGroups: ArrayList<ColorGroup> = ArrayList(),
        var selectedOutfits: ArrayList<ClosetOutfit> = ArrayList()
    ) : ExpandableRecyclerAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder, ClosetOutfit, ColorGroup>() {

        override fun getGroupCount(): Int {
            return colorGroups.size
        }

        override fun getChildCount(groupPosition: Int): Int {
            // As in CategoryAdapter: 3 outfits give 4 children, with the line at index 3. A color
            // with no outfits shows only its header.
            return if (colorGroups[groupPosition].outfits.isEmpty()) 0 else colorGroups[groupPosition].outfits.size + 1
        }

        override fun bindGroupClick(holder: RecyclerView.ViewHolder, groupPosition: Int) {
            super.bindGroupClick(holder, groupPosition)
            val viewHolder = holder as ColorHeaderHolder
            val item = colorGroups[groupPosition]
            // White gets the BorderedShapeDrawable and every other color a plain oval. The paint
            // color is set afterwards on whichever was built.
            val drawable = if (item.color == Color.WHITE) {
                BorderedShapeDrawable(OvalShape())
            } else {
                ShapeDrawable(OvalShape())
            }
            drawable.paint.color = item.color
            viewHolder.colorView.background = drawable
            viewHolder.countText.text = "${item.outfits.size}"
        }

        override fun onBindChildViewHolder(holder: RecyclerView.ViewHolder, groupPosition: Int, childPosition: Int) {
            if (holder is ColorOutfitHolder) {
                val item = colorGroups[groupPosition].outfits[childPosition]
                holder.outfit = item
                Glide.with(holder.imageView).load(item.imageUrl).into(holder.imageView)
                holder.countText.text = "${item.wearCount}"
                holder.lockImage.visibility = if (item.open == 1) View.GONE else View.VISIBLE
                // Same column rule as the category layout: child positions 2, 5, 8 and so on sit
                // in the rightmost column and get bg2.
                val backgroundRes = when (childPosition % 3) {
                    0, 1 -> R.drawable.item_closet_outfit_bg
                    else -> R.drawable.item_closet_outfit_bg2
                }
                holder.rootLayout.setBackgroundResource(backgroundRes)
                if (holder.owner.mode == 1) {
                    holder.checkImage.visibility = View.VISIBLE
                    holder.itemView.isSelected = holder.owner.selectedOutfits.firstOrNull { it.id == item.id } != null
                } else {
                    holder.checkImage.visibility = View.GONE
                }
            }
        }

        override fun getChildViewType(groupPosition: Int, childPosition: Int): Int {
            return if (childPosition >= colorGroups[groupPosition].outfits.size) 2 else 1
        }

        override fun onCreateGroupViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            return ColorHeaderHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_closet_group, parent, false))
        }

        override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                1 -> ColorOutfitHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_closet_outfit, parent, false), this)
                else -> ColorLineHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_line, parent, false))
            }
        }

        /**
         * Color header that hides the name and edit button of the shared layout, leaving only the
         * dot and the count. Its click and swipe callbacks do nothing.
         */
        class ColorHeaderHolder(view: View) : SwipeViewHolder(view), View.OnClickListener {

            val countText: TextView = itemView.findViewById(R.id.count_text)
            val colorView: View = itemView.findViewById(R.id.color_view)

            init {
                itemView.findViewById<View>(R.id.name_text).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.edit_button).visibility = View.GONE
            }

            override fun onClick(view: View) {
            }

            override fun setActive(enabled: Boolean) {
            }

            override fun onItemCleared() {
            }

            override fun onItemSelected() {
            }
        }

        /**
         * Outfit cell in the color layout, with the same tap rules as the category cell: toggle
         * selection by id in mode 1, otherwise open OutfitDetailActivity.
         */
        class ColorOutfitHolder(view: View, val owner: ColorAdapter) : RecyclerView.ViewHolder(view), View.OnClickListener {
            val rootLayout: View = itemView.findViewById(R.id.root_layout)
            val imageView: ImageView = itemView.findViewById(R.id.image_view)
            val countText: TextView = itemView.findViewById(R.id.count_text)
            val lockImage: ImageView = itemView.findViewById(R.id.lock_image)
            val checkImage: ImageView = itemView.findViewById(R.id.check_image)
            var outfit: ClosetOutfit? = null

            init {
                itemView.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                if (owner.mode == 1) {
                    val item = outfit!!
                    val result = owner.selectedOutfits.firstOrNull { it.id == item.id }
                    if (result == null) {
                        owner.selectedOutfits.add(item)
                        itemView.isSelected = true
                    } else {
                        owner.selectedOutfits.remove(item)
                        itemView.isSelected = false
                    }
                } else {
                    val intent = Intent(imageView.context, OutfitDetailActivity::class.java)
                    intent.putExtra("item", outfit)
                    imageView.context.startActivity(intent)
                }
            }
        }

        class ColorLineHolder(view: View) : RecyclerView.ViewHolder(view)
    }

    /**
     * One entry from R.array.colors as a color int, plus the outfits whose color equals it.
     * refreshList builds these afresh on each call in color mode.
     */
    class ColorGroup(
        var color: Int = 0,
        val outfits: ArrayList<ClosetOutfit> = ArrayList()
    )

    /**
     * Shared by the add, layout and edit buttons. It is attached only when there is no post_uuid.
     */
    private val onButtonClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {
                R.id.ok_button -> {
                    (requireActivity() as? MainActivity)?.showImagePicker()
                }
                R.id.type_button1 -> {
                    // mode is set before refreshList, so the rebuild and the span lookup both use
                    // the new layout. Exactly one type button is left marked.
                    mode = 0
                    requireView().findViewById<ImageButton>(R.id.type_button1).isSelected = true
                    requireView().findViewById<ImageButton>(R.id.type_button2).isSelected = false
                    requireView().findViewById<ImageButton>(R.id.type_button3).isSelected = false
                    refreshList()
                }
                R.id.type_button2 -> {
                    mode = 1
                    requireView().findViewById<ImageButton>(R.id.type_button1).isSelected = false
                    requireView().findViewById<ImageButton>(R.id.type_button2).isSelected = true
                    requireView().findViewById<ImageButton>(R.id.type_button3).isSelected = false
                    refreshList()
                }
                R.id.type_button3 -> {
                    mode = 2
                    requireView().findViewById<ImageButton>(R.id.type_button1).isSelected = false
                    requireView().findViewById<ImageButton>(R.id.type_button2).isSelected = false
                    requireView().findViewById<ImageButton>(R.id.type_button3).isSelected = true
                    refreshList()
                }
                R.id.edit_button -> {
                    // Opens the category editor with no extras.
                    val intent = Intent(requireContext(), CategoryEditActivity::class.java)
                    startActivity(intent)
                }
            }
        }
    }

    // Orders outfits by id, highest first
    class OutfitComparator : Comparator<ClosetOutfit> {
        override fun compare(o1: ClosetOutfit, o2: ClosetOutfit): Int {
            // Passing o2 before o1 reverses whatever order AppUtils.compareIds gives.
            return AppUtils.compareIds(o2.id, o1.id)
        }
    }
}
