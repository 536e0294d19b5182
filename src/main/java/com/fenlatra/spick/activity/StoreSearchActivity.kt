/*
 * Hosts a StoreFragment in mode 1 below a search view and keeps a search history in the
 * store_search table. On start it reads the saved queries and shows each one as a chip. Submitting
 * a query stores it with a timestamp (unless the search came from a chip), hides the history panel
 * and calls loadItems(1) on the fragment with that keyword. Chips either rerun their query or
 * delete their own row, and the delete-all button clears the table. savedSearches is the in-memory
 * list the listeners share to decide when the panel is visible.
 */
package com.fenlatra.spick.activity

import android.content.ContentValues
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import app.api.AppUtils
import app.database.AppDatabaseHelper
import app.model.SearchHistory
import app.account.ui.StoreFragment
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.fenlatra.spick.R

class StoreSearchActivity : AppCompatActivity() {
	/**
	 * One-shot flag: a chip click sets it to false, and each submit resets it to true.
	 */
	private var saveSearchEnabled = true
	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_store_search)
		findViewById<Toolbar>(R.id.toolbar).let {
			setSupportActionBar(it)
			supportActionBar?.also {
				it.setDisplayShowTitleEnabled(false)
				it.setDisplayHomeAsUpEnabled(true)
			}
		}
		findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.app_icon_back)
		val appDb = AppDatabaseHelper.getInstance(applicationContext)
		val savedSearches = ArrayList<SearchHistory>()
		// Rows come highest id first, so the chips follow that order.
		appDb.getDatabase().rawQuery("select * from store_search order by id desc", null).use { cursor ->
			while (cursor.moveToNext()) {
				val savedSearch = SearchHistory()
				savedSearch.id = cursor.getLong(cursor.getColumnIndex("id"))
				savedSearch.query = cursor.getString(cursor.getColumnIndex("q"))
				savedSearches.add(savedSearch)
			}
		}
		findViewById<SearchView>(R.id.search_view).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
			override fun onQueryTextSubmit(query: String?): Boolean {
				findViewById<SearchView>(R.id.search_view).clearFocus()
				// An empty query only shows a hint; nothing is stored or loaded.
				if (query.isNullOrEmpty()) {
					AppUtils.showToast(this@StoreSearchActivity, R.string.hint_search)
					return false
				}
				if (savedSearches.size > 0) {
					findViewById<LinearLayout>(R.id.search_layout).visibility = View.GONE
				}

				if (saveSearchEnabled) {
					appDb.getDatabase().insert("store_search", null, ContentValues().also {
						it.put("q", query)
						it.put("wdate", System.currentTimeMillis())
					})
				}
				// Reset so that the next typed search is stored again.
				saveSearchEnabled = true
				storeFragment.run {
					keyword = query
					loadItems(1)
				}
				// Returning false leaves the default handling to SearchView.
				return false
			}

			override fun onQueryTextChange(newText: String?): Boolean {
				// The history panel comes back when the field is cleared, but only while saved
				// searches remain.
				if (savedSearches.size > 0 && newText.isNullOrEmpty()) {
					findViewById<LinearLayout>(R.id.search_layout).visibility = View.VISIBLE
				}
				return false
			}
		})
		if (savedSearches.isNotEmpty()) {
			findViewById<LinearLayout>(R.id.search_layout).visibility = View.VISIBLE
			for (search in savedSearches) {
				(LayoutInflater.from(this).inflate(R.layout.item_chip, findViewById<ChipGroup>(R.id.chip_group), false) as Chip).also {
					it.text = search.query
					it.setOnCloseIconClickListener(ChipCloseListener(search, it, this, appDb, savedSearches))
					it.setOnClickListener(ChipClickListener(search, this, appDb, savedSearches))
					findViewById<ChipGroup>(R.id.chip_group).addView(it)
				}
			}
		} else {
			findViewById<LinearLayout>(R.id.search_layout).visibility = View.GONE
		}

		findViewById<TextView>(R.id.delete_all_button).setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				// A null where clause deletes every row in store_search.
				appDb.getDatabase().delete("store_search", null, null)
				savedSearches.clear()
				findViewById<LinearLayout>(R.id.search_layout).visibility = View.GONE
			}
		})

		supportFragmentManager.beginTransaction().apply {
			// Assigned here in onCreate, before any listener can use it.
			storeFragment = StoreFragment().also {
				it.arguments = Bundle().also { args -> args.putInt("mode", 1) }
			}
			replace(R.id.content_layout, storeFragment)
			commit()
		}
	}

	override fun onSupportNavigateUp(): Boolean {
		onBackPressed()
		return super.onSupportNavigateUp()
	}

	private class ChipCloseListener(private val savedSearch: SearchHistory, private val chip: Chip,
	                                private val activity: StoreSearchActivity, private val appDb: AppDatabaseHelper,
	                                private val savedSearches: ArrayList<SearchHistory>)
		: View.OnClickListener {
		override fun onClick(v: View?) {
			// The row, the list entry and the chip are removed together, and the panel hides when
			// the last entry goes.
			appDb.getDatabase().delete("store_search", "id=?", arrayOf(savedSearch.id.toString()))
			savedSearches.remove(savedSearch)
			if (savedSearches.isEmpty()) {
				activity.findViewById<LinearLayout>(R.id.search_layout).visibility = View.GONE
			}
			activity.findViewById<ChipGroup>(R.id.chip_group).removeView(chip)
		}
	}

	private class ChipClickListener(private val savedSearch: SearchHistory,
	                                private val activity: StoreSearchActivity, appDb: AppDatabaseHelper,
	                                savedSearches: ArrayList<SearchHistory>)
		: View.OnClickListener {
		override fun onClick(v: View?) {
			activity.apply {
				// A search started from a saved chip is not stored again
				saveSearchEnabled = false
				// Passing true submits the query, which runs onQueryTextSubmit; that call sees the
				// flag as false, skips the insert and resets the flag.
				findViewById<SearchView>(R.id.search_view).setQuery(savedSearch.query, true)
			}
		}
	}

	/**
	 * lateinit: reading it before onCreate assigns it throws UninitializedPropertyAccessException.
	 */
	private lateinit var storeFragment: StoreFragment
}
