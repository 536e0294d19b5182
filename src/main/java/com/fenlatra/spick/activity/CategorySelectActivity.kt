/*
 * Lets the user pick a category to replace the one passed in the launching intent, and returns the
 * chosen id to the caller. CategoryAdapter shows the app's category list as single-choice rows and
 * tracks the choice in focusedItem. The toolbar's done action reads that choice and finishes with
 * a result. The add button opens CategoryEditDialog, and CategoryNameInputCallback sends the typed
 * name to the server. On success it appends the new category to the same adapter.
 */
package com.fenlatra.spick.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.account.ui.CategoryEditDialog
import app.api.ApiClient
import app.api.AppUtils
import app.model.Outfit
import app.ui.loading.LoadingDialog
import com.fenlatra.spick.App
import com.fenlatra.spick.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CategorySelectActivity : AppCompatActivity() {
    /**
     * Stable ids come from getItemId, which returns outfitId, so each category in items needs a
     * distinct outfitId.
     */
    val adapter = CategoryAdapter().apply { setHasStableIds(true) }
    lateinit var category: Outfit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_category_select)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.run {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }

        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.back_24)

        // Without an Outfit extra under KEY_ITEM, setup stops here, so the list and add button are
        // never wired.
        category = intent.getParcelableExtra(KEY_ITEM) ?: return

        adapter.items = App.getInstance().categories

        val list = findViewById<RecyclerView>(R.id.list)
        list.adapter = adapter

        findViewById<Button>(R.id.add_button).setOnClickListener(AddCategoryClickListener(this))
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow behaves like the back button.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Returning true makes the inflated done menu visible.
        menuInflater.inflate(R.menu.done, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_done) {
            // -1 means no row has been tapped yet, so a toast asks for a choice and the screen
            // stays open.
            val pos = adapter.focusedItem
            if (pos == -1) {
                AppUtils.showToast(this, R.string.please_select_category)
                return true
            }
            val category = adapter.items[pos]
            // Picking the category that was passed in shows a toast and leaves the screen open
            // instead of returning a result.
            if (category.outfitId == this.category.outfitId) {
                AppUtils.showToast(this, "동일한 카테고리입니다.")
                return true
            }
            // The caller reads the picked id from the "categoryId" extra.
            setResult(Activity.RESULT_OK,
                Intent().apply { putExtra("categoryId", category.outfitId) })
            finish()
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Receives the name confirmed in CategoryEditDialog and reaches the activity through the click
     * listener that created it.
     */
    internal class CategoryNameInputCallback(private val listener: AddCategoryClickListener)
        : CategoryEditDialog.Listener {

        override fun onConfirm(text: String) {
            val activity = listener.activity
            // rank is one more than the largest styleCount among current items; counts 3, 7 and 2
            // give 8, and an empty list gives 1.
            var rank = 0
            for (c in activity.adapter.items) {
                if (c.styleCount > rank) rank = c.styleCount
            }
            rank++
            CoroutineScope(Dispatchers.Main).launch {
                LoadingDialog.instance.show(activity)
                val res = withContext(Dispatchers.IO) {
                    ApiClient.instance.postAuthorized(
                        "https://api.service.example/v1/closet/category-add",
                        mapOf("name" to text, "rank" to rank))
                }
                LoadingDialog.instance.dismiss()
                if (res != null) {
                    if (res.getBoolean("result")) {
                        val category = Outfit(res.getInt("id"), text, rank, null, 8)
                        // The new row goes at the end, so its inserted position is size - 1 after
                        // the add.
                        activity.adapter.items.add(category)
                        activity.adapter.notifyItemInserted(activity.adapter.items.size - 1)
                    } else {
                        // the server's code selects the matching error_code_* string resource
                        val code = res.getInt("msg")
                        // Any exception from the lookup or the toast is printed and swallowed, so
                        // a failed add shows nothing.
                        try {
                            AppUtils.showToast(
                                activity,
                                activity.resources.getIdentifier("error_code_$code", "string",
                                    activity.packageName)
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    // A null response is treated as a request failure and asks the user to retry.
                    AppUtils.showToast(activity, R.string.try_again)
                }
            }
        }
    }

    class AddCategoryClickListener(val activity: CategorySelectActivity) : View.OnClickListener {

        override fun onClick(v: View) {
            val dialog = CategoryEditDialog(CategoryNameInputCallback(this))
            dialog.show(activity.supportFragmentManager, "edit")
        }
    }

    class CategoryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Rows are indexed by position here, and focusedItem holds the selected index or -1.
         */
        var items = ArrayList<Outfit>()
        var focusedItem = -1

        override fun getItemId(position: Int): Long {
            return items[position].outfitId.toLong()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return CategoryViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_category, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is CategoryViewHolder) {
                val item = items[position]
                holder.itemView.findViewById<TextView>(R.id.name_text).text = item.title
                // Only the row whose position equals focusedItem is marked selected, which gives
                // single-choice behaviour.
                holder.itemView.findViewById<TextView>(R.id.name_text).isSelected =
                    (focusedItem == position)

                holder.itemView.setOnClickListener {
                    // The old and new positions are both passed to notifyItemChanged(), with the -1 checks
                    // skipping the call when there is no selection.
                    if (focusedItem != -1) notifyItemChanged(focusedItem)
                    // adapterPosition is read at click time rather than captured at bind time. It
                    // is -1 (NO_POSITION) while the row is pending removal, which clears the
                    // selection. Tapping row 5 after row 2 rebinds row 2 unselected and row 5
                    // selected.
                    focusedItem = holder.adapterPosition
                    if (focusedItem != -1) notifyItemChanged(focusedItem)
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            init {
                // Rows on this screen show only the name, so the edit and move controls are hidden
                // once per holder.
                itemView.findViewById<ImageButton>(R.id.edit_button).visibility = View.GONE
                itemView.findViewById<ImageButton>(R.id.move_button).visibility = View.GONE
            }
        }
    }

    companion object {
        /**
         * Callers must put the current category as a Parcelable Outfit under this key.
         */
        const val KEY_ITEM = "item"
    }
}
