/*
 * Flattens groups and their children into one RecyclerView list: each group is a header row,
 * followed by its child rows only while it is expanded. Every position lookup walks the groups in
 * order. It subtracts one row for a collapsed group, or the header plus the children for an
 * expanded one, until the position lands on a header or a child. Clicking a header flips its
 * expanded flag and notifies the inserted or removed child range, so getItemCount and the lookups
 * stay in step with the rows shown.
 */
package app.api

import android.util.SparseBooleanArray
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class ExpandableRecyclerAdapter<CVH : RecyclerView.ViewHolder, GVH : RecyclerView.ViewHolder, in C, in G> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Expansion flags are keyed by group index; unmapped keys read false, so every group starts
     * collapsed.
     */
    private val expandedState = SparseBooleanArray()

    /**
     * Example: group 0 collapsed and group 1 expanded with two children give rows 0 group 0, 1
     * group 1, 2 child 0, 3 child 1. Position 3 steps past group 0 to 2, drops group 1's header to
     * 1, and binds child 1 of group 1.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var currentPos = position
        var i = 0
        while (i < getGroupCount()) {
            if (currentPos > 0 && !isGroupExpanded(i)) {
                currentPos--
            } else if (currentPos <= 0 || !isGroupExpanded(i)) {
                when (currentPos) {
                    0 -> {
                        bindGroupClick(holder as GVH, i)
                        return
                    }
                }
                continue
            } else {
                // Expanded group: one row for the header, then the children follow.
                currentPos--
                if (currentPos < getChildCount(i)) {
                    onBindChildViewHolder(holder as CVH, i, currentPos)
                    return
                }
                // The position lies beyond this group's children, so the search moves to the next
                // group.
                currentPos -= getChildCount(i)
            }
            i++
        }
        throw IndexOutOfBoundsException()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 0 always yields a group holder, so child view types need other values to get
        // child holders.
        return if (viewType == 0) onCreateGroupViewHolder(parent) else onCreateChildViewHolder(parent, viewType)
    }

    protected abstract fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): CVH

    protected abstract fun onCreateGroupViewHolder(parent: ViewGroup): GVH

    open fun bindGroupClick(holder: GVH, group: Int) {
        // Swipe holders show the expanded flag as their active state whenever they are bound.
        if (holder is SwipeViewHolder) holder.setActive(expandedState.get(group))
        holder.itemView.setOnClickListener {
            if (isGroupExpanded(group)) {
                if (expandedState.get(group)) {
                    // count ends as the position of this group's first child: 1 plus the rows of
                    // every earlier group. For example, group 2 after a collapsed group and an
                    // expanded one with three children starts at 1+1+4=6.
                    var count = 1
                    for (i in 0 until group) {
                        count += if (isGroupExpanded(i)) getChildCount(i) + 1 else 1
                    }
                    notifyItemRangeRemoved(count, getChildCount(group))
                    expandedState.put(group, false)
                }
                if (holder is SwipeViewHolder) holder.onItemCleared()
            } else {
                if (!expandedState.get(group)) {
                    var count = 1
                    for (i in 0 until group) {
                        count += if (isGroupExpanded(i)) getChildCount(i) + 1 else 1
                    }
                    notifyItemRangeInserted(count, getChildCount(group))
                    expandedState.put(group, true)
                }
                if (holder is SwipeViewHolder) holder.onItemSelected()
            }
        }
    }

    protected abstract fun onBindChildViewHolder(holder: CVH, group: Int, position: Int)

    override fun getItemCount(): Int {
        var count = 0
        // Each group adds its header row, plus its children when expanded.
        for (i in 0 until getGroupCount()) count += if (isGroupExpanded(i)) 1 + getChildCount(i) else 1
        return count
    }

    abstract fun getGroupCount(): Int

    abstract fun getChildCount(group: Int): Int

    override fun getItemViewType(position: Int): Int {
        var currentPos = position
        var i = 0
        while (i < getGroupCount()) {
            if (currentPos > 0 && !isGroupExpanded(i)) {
                currentPos--
            } else if (currentPos <= 0 || !isGroupExpanded(i)) {
                when (currentPos) {
                    0 -> return 0
                }
                continue
            } else {
                currentPos--
                if (currentPos < getChildCount(i)) {
                    return getChildViewType(i, currentPos)
                }
                currentPos -= getChildCount(i)
            }
            i++
        }
        throw IndexOutOfBoundsException()
    }

    abstract fun getChildViewType(group: Int, position: Int): Int

    fun getGroupForPosition(position: Int): Int {
        var currentPos = position
        var i = 0
        while (i < getGroupCount()) {
            if (currentPos > 0 && !isGroupExpanded(i)) currentPos-- else if (currentPos <= 0 || !isGroupExpanded(i)) {
                when (currentPos) {
                    0 -> return i
                }
                continue
            } else {
                currentPos--
                if (currentPos < getChildCount(i)) {
                    return i
                }
                currentPos -= getChildCount(i)
            }
            i++
        }
        throw IndexOutOfBoundsException()
    }

    fun getChildForPosition(position: Int): Int {
        var currentPos = position
        var i = 0
        while (i < getGroupCount()) {
            if (currentPos > 0 && !isGroupExpanded(i)) currentPos-- else if (currentPos <= 0 || !isGroupExpanded(i)) {
                when (currentPos) {
                    // -1 marks a group header row rather than a child.
                    0 -> return -1
                }
                continue
            } else {
                currentPos--
                if (currentPos < getChildCount(i)) {
                    return currentPos
                }
                currentPos -= getChildCount(i)
            }
            i++
        }
        throw IndexOutOfBoundsException()
    }

    fun isGroupExpanded(group: Int): Boolean {
        return expandedState[group]
    }
}
