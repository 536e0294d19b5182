/*
 * Lets the user reorder, rename, add and delete the app's categories, sending each change to the
 * server. The activity shows App.getInstance().categories through CategoryAdapter. Pressing a
 * row's move button calls DragStartCallback, which starts an ItemTouchHelper drag that ends in the
 * adapter's onItemMove. Row taps toggle membership in selectedItems, which the delete button reads
 * later. Add and delete requests run on the IO dispatcher behind LoadingDialog and change the list
 * only when the reply's result is true.
 */
package com.fenlatra.spick.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiClient
import app.api.AppUtils
import app.api.HolderCallback
import app.api.RecyclerItemClicks
import app.api.SwipeCallback
import app.api.SwipeCallbacks
import app.ui.loading.LoadingDialog
import app.account.ui.BottomConfirmDialog
import app.account.ui.CategoryEditDialog
import app.model.MessageEvent
import app.model.Outfit
import app.coordi.task.CategoryNameCallback
import com.fenlatra.spick.App
import com.fenlatra.spick.R
import java.util.Collections
import kotlinx.android.synthetic.main.activity_category_edit.*
import kotlinx.android.synthetic.main.item_category.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class CategoryEditActivity : AppCompatActivity() {
    /**
     * Stable ids come from getItemId, which returns each category's outfitId, so two categories
     * sharing an outfitId would share an id.
     */
    val adapter: CategoryAdapter = CategoryAdapter().apply {
        setHasStableIds(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category_edit)

        setSupportActionBar(toolbar)

        // Add a back arrow to the action bar
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }

        toolbar.setNavigationIcon(R.drawable.back_24)

        list.addItemDecoration(ItemSpacingDecoration())

        // This stores a reference to the app-wide category list, not a copy. Adds, removals and
        // swaps here change App.getInstance().categories directly.
        adapter.items = App.getInstance().categories
        list.adapter = adapter

        // The same adapter serves as the SwipeCallbacks target, so a completed drag step reaches
        // CategoryAdapter.onItemMove.
        val swipeCallback = object : SwipeCallback(adapter) {
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                // Drag up and down, no swipe
                return 196611
            }
        }

        val itemTouchHelper = ItemTouchHelper(swipeCallback)
        // This must be set before any row is touched, because CategoryViewHolder starts drags only
        // through dragCallback and does nothing while it is null.
        adapter.dragCallback = DragStartCallback(itemTouchHelper)
        itemTouchHelper.attachToRecyclerView(list)

        // Only views listed in this array are reported with their own id, which is how the edit
        // button is told apart from a tap on the rest of the row.
        val itemClicks = RecyclerItemClicks(list, arrayOf(R.id.edit_button))
        itemClicks.setOnItemClickListener { position: Int, view: View, _: RecyclerView.ViewHolder ->
            val item = adapter.items[position]
            if (view.id == R.id.edit_button) {
                val dialog = CategoryEditDialog(CategoryNameCallback(this, item, position), item.title)
                dialog.show(supportFragmentManager, "edit")
            } else {
                // Selection is toggled by list membership, and notifyItemChanged rebinds the row
                // so name_text.isSelected shows the new state.
                if (adapter.selectedItems.contains(item)) {
                    adapter.selectedItems.remove(item)
                } else {
                    adapter.selectedItems.add(item)
                }
                adapter.notifyItemChanged(position)
            }
        }


        delete_button.setOnClickListener {
            // The checks run in order: an empty selection stops first, then any selected category
            // that still holds outfits stops the whole delete before the confirm dialog appears.
            if (adapter.selectedItems.isEmpty()) {
                AppUtils.showToast(this, R.string.do_select_category)
                return@setOnClickListener
            }
            for (category in adapter.selectedItems) {
                if (category.outfits.isNotEmpty()) {
                    AppUtils.showToast(this, R.string.must_clear_category)
                    return@setOnClickListener
                }
            }
            BottomConfirmDialog(object : BottomConfirmDialog.OnOkListener {
                override fun onOk() {
                    CoroutineScope(Dispatchers.Main).launch {
                        LoadingDialog.instance.show(this@CategoryEditActivity)
                        // Positions are filled inside the IO block and read back on the main
                        // thread after withContext returns, in the order the categories were
                        // selected.
                        val positions = ArrayList<Int>()
                        val json = withContext(Dispatchers.IO) {
                            val params = StringBuilder()
                            for (category in adapter.selectedItems) {
                                val position = adapter.items.indexOf(category)
                                if (position != -1) {
                                    // The form body repeats the key once per category, e.g.
                                    // outfitIds 4 and 9 give id[]=4&id[]=9, and a category no
                                    // longer in items is left out of both the body and positions.
                                    params.append(if (params.isEmpty()) "id[]=" else "&id[]=")
                                            .append(category.outfitId)
                                    positions.add(position)
                                }
                            }
                            ApiClient.instance.postBodyAuthorized( "https://api.wardrobe.example/v1/closet/category-delete", params.toString())
                        }
                        LoadingDialog.instance.dismiss()
                        if (json == null) {
                            AppUtils.showToast(this@CategoryEditActivity, R.string.try_again)
                        } else {
                            if (json.getBoolean("result")) {
                                // The list is changed only after the server reports success, so a
                                // failed request leaves both items and the selection as they were.
                                adapter.items.removeAll(adapter.selectedItems)
                                adapter.selectedItems.clear()
                                if (positions.size > 1) {
                                    // Delete the bigger positions first
                                    Collections.sort(positions) { item0: Int?, item1: Int? ->
                                        compareValues(item1, item0)
                                    }
                                }
                                for (index in positions) {
                                    adapter.notifyItemRemoved(index)
                                }
                            } else {
                                val activity = this@CategoryEditActivity
                                val errorCode = json.getInt("error_code")
                                try {
                                    AppUtils.showToast(activity,
                                        activity.resources.getIdentifier("error_code_$errorCode", "string", activity.packageName))
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                }
            }, null).show(supportFragmentManager, "delete")
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow acts like the system back button, and the superclass result is still
        // returned.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_add) {
            val dialog = CategoryEditDialog(object : CategoryEditDialog.Listener {
                override fun onConfirm(text: String) {
                    // The new rank is one above the largest styleCount in the list, e.g. values 3,
                    // 5 and 2 give 6, and an empty list gives 1.
                    var maxOrder = 0
                    for (category in adapter.items) {
                        if (category.styleCount > maxOrder) {
                            maxOrder = category.styleCount
                        }
                    }
                    maxOrder += 1
                    CoroutineScope(Dispatchers.Main).launch {
                        LoadingDialog.instance.show(this@CategoryEditActivity)
                        val json = withContext(Dispatchers.IO) {
                            ApiClient.instance.postAuthorized(
                                "https://api.wardrobe.example/v1/closet/category-add",
                                mapOf("name" to text, "rank" to maxOrder)
                            )
                        }
                        LoadingDialog.instance.dismiss()
                        if (json == null) {
                            AppUtils.showToast(this@CategoryEditActivity, R.string.try_again)
                        } else {
                            if (json.getBoolean("result")) {
                                // The new category is appended at the end, matching its rank being
                                // the highest, and only the inserted row is notified.
                                val category = Outfit(json.getInt("id"), text, maxOrder, null, 8)
                                adapter.items.add(category)
                                adapter.notifyItemInserted(adapter.items.size - 1)
                            } else {
                                val activity = this@CategoryEditActivity
                                val errorCode = json.getInt("msg")
                                try {
                                    AppUtils.showToast(activity,
                                        activity.resources.getIdentifier("error_code_$errorCode", "string", activity.packageName))
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                }
            })
            dialog.show(supportFragmentManager, "edit")
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // The event is posted before teardown, so subscribers hear about it each time this screen
        // is destroyed.
        EventBus.getDefault().post(MessageEvent(1, null))
        super.onDestroy()
    }

    /**
     * Keeps the shown list, the selected categories and the drag hook, and is also the
     * SwipeCallbacks target for drag steps.
     */
    class CategoryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), SwipeCallbacks {
        var context: Context? = null
        var items: ArrayList<Outfit> = ArrayList()
        val selectedItems: ArrayList<Outfit> = ArrayList()
        var dragCallback: HolderCallback? = null

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            // The context is captured here so the coroutines in onItemMove can show toasts after
            // the request returns.
            context = recyclerView.context
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return CategoryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false))
        }

        override fun getItemId(position: Int): Long {
            return items[position].outfitId.toLong()
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val category =  items[position]
            // Setting the contents of the item with the updated information
            (holder as CategoryViewHolder).itemView.apply {
                name_text.text = category.title
                // Selection is matched by equals on Outfit through contains, and it is redrawn
                // here on every bind.
                name_text.isSelected = selectedItems.contains(category)
            }
        }

        /**
         * Each call swaps two neighbouring rows and sends one order update for that pair. A single
         * drag can therefore send several requests in a row.
         */
        override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
            // A holder reports RecyclerView.NO_POSITION when it no longer maps to a row.
            if (fromPosition == RecyclerView.NO_POSITION || toPosition == RecyclerView.NO_POSITION) return false
            val fromCategory = items[fromPosition]
            val toCategory = items[toPosition]
            Collections.swap(items, fromPosition, toPosition)
            // The two categories trade their styleCount values along with their places. For
            // example, moving a row with 1 onto a row with 2 sends from_order 2 and to_order 1.
            val aux = fromCategory.styleCount
            fromCategory.styleCount = toCategory.styleCount
            toCategory.styleCount = aux
            // The request runs without waiting, and notifyItemMoved below is called right away, so
            // the row moves even if the server later refuses.
            CoroutineScope(Dispatchers.Main).launch {
                val json = withContext(Dispatchers.IO) { ApiClient.instance.postAuthorized("https://api.wardrobe.example/v1/closet/category-order",
                    mapOf("from_id" to fromCategory.outfitId, "from_order" to fromCategory.styleCount,
                        "to_id" to toCategory.outfitId, "to_order" to toCategory.styleCount)) }
                // A null reply is treated as a failed request, and the retry toast is shown only
                // while a context has been captured.
                if (json == null) { if (context != null) context?.let { AppUtils.showToast(it, R.string.try_again) } }
                else {
                    if (!json.getBoolean("result")) {
                        val ctx = context!!
                        val errorCode = json.getInt("error_code")
                        try {
                            AppUtils.showToast(ctx,
                                ctx.resources.getIdentifier("error_code_$errorCode", "string", ctx.packageName))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            notifyItemMoved(fromPosition, toPosition)
            return true
        }

        /**
         * Swiping does nothing here, and setSwipeEnabled below is empty as well.
         */
        override fun onItemSwiped(position: Int) {
        }

        override fun setSwipeEnabled(enabled: Boolean) {
        }

        /**
         * Inner class, so its touch handler can reach the adapter's dragCallback.
         */
        inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnTouchListener {

            init {
                itemView.move_button.setOnTouchListener(this)
            }

            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // ACTION_DOWN on the move button starts the drag at once, without the long press a
                // row would otherwise need. Returning false leaves the touch events unconsumed.
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> dragCallback?.onHolderSelected(this)
                    MotionEvent.ACTION_UP -> v.performClick()
                }
                return false
            }
        }
    }

    /**
     * Connects the view holder's touch handler to ItemTouchHelper without the adapter holding the
     * helper itself.
     */
    class DragStartCallback(val itemTouchHelper: ItemTouchHelper) : HolderCallback {
        override fun onHolderSelected(viewHolder: RecyclerView.ViewHolder) {
            itemTouchHelper.startDrag(viewHolder)
        }
    }

    class ItemSpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // The first row and any view that has no adapter position (-1) get no top gap.
            val position = parent.getChildAdapterPosition(view)
            if(position > 0) {
                // The system display density turns 8dp into pixels, e.g. a density of 2.0 gives a
                // 16px gap above every row after the first.
                val density = Resources.getSystem().displayMetrics.density
                outRect.top = (8 * density).toInt()
            }
        }
    }
}
