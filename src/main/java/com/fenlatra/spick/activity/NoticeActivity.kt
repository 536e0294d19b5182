/*
 * Shows a paged list of notices fetched from a remote board endpoint, where each notice is a
 * collapsible group row with exactly one content row beneath it. loadNotices launches a coroutine
 * on the main thread, does the HTTP request and JSON parsing on the IO dispatcher, then updates
 * the adapter on the main thread. The adapter owns the items list, but the activity mutates it
 * directly and then sends the matching change notification. Page INITIAL_PAGE + 1 resets the
 * paging listener, shows the progress bar and replaces the list, while any other page is appended
 * to it.
 */
package com.fenlatra.spick.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import app.api.AppUtils
import app.api.AppUtils2
import app.api.ExpandableRecyclerAdapter
import app.api.HttpRequest
import app.api.SwipeViewHolder
import app.coordi.task.NoticePaging
import app.model.Link

import com.fenlatra.spick.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class NoticeActivity : AppCompatActivity() {

    /**
     * Created with the activity; its items list is filled only by loadNotices.
     */
    private val adapter = NoticeAdapter()
    /**
     * Lazy because findViewById needs the layout from setContentView; the first access happens in
     * onCreate after the layout is set, and the !! throws if the list has no layout manager by
     * then.
     */
    private val scrollListener by lazy {
        NoticePaging(this, findViewById<RecyclerView>(R.id.list).layoutManager!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notice)

        this.setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.left_arrow)
        findViewById<RecyclerView>(R.id.list).addOnScrollListener(scrollListener)
        findViewById<RecyclerView>(R.id.list).adapter = adapter

        // Page 1 equals INITIAL_PAGE + 1, so this first load takes the reset-and-replace path.
        loadNotices(1)
    }

    /**
     * Each call starts its own coroutine, so several calls can run at once and their results are
     * applied in the order their requests finish.
     */
    fun loadNotices(page: Int) {
        CoroutineScope(Dispatchers.Main).launch {
            // With INITIAL_PAGE = 0 this is true only for page 1, which clears the paging state
            // and shows the spinner before loading.
            if (page == NoticeActivity.INITIAL_PAGE + 1) {
                scrollListener.reset()
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
            }

            // Suspends the main-thread coroutine until the IO block returns the parsed list, so
            // the UI code below runs only after parsing.
            val noticeArray = withContext(Dispatchers.IO) {
                val array = ArrayList<Link>()
                val params = mapOf(
                        "page" to page,
                        "lan" to AppUtils2.getLanguage(this@NoticeActivity)
                )
                val jsonString = HttpRequest().getWithParams("https://api.board-service.example/v1/board/notice-list", params)
                // A null body, or a body that AppUtils cannot turn into an array, yields an empty
                // list, which clears the list on page 1 and adds nothing on later pages.
                if (jsonString != null) {
                    val response: JSONArray? = AppUtils.toJsonArray(jsonString)
                    if (response != null) {
                        for (i in 0 until response.length()) {
                            val jsonObject: JSONObject = response.getJSONObject(i)
                            // An object missing any of the five keys, or whose idx is not an int,
                            // is skipped while the other notices are kept.
                            try {
                                val data = Link(
                                        jsonObject.getInt("idx"),
                                        jsonObject.getString("title"),
                                        jsonObject.getString("content"),
                                        jsonObject.getString("url"),
                                        jsonObject.getString("wdate")
                                )
                                array.add(data)
                            } catch (ignored: Exception) {
                            }
                        }
                    }
                }
                array
            }

            // Hides the spinner after any load, whether it was shown by this call or an earlier
            // one.
            if (findViewById<ProgressBar>(R.id.progress_bar).isShown) {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            }

            // The first page replaces the list, later pages are appended
            if (page == NoticeActivity.INITIAL_PAGE + 1) {
                adapter.items.clear()
                adapter.items.addAll(noticeArray)
                adapter.notifyDataSetChanged()
            } else {
                // The size is read before addAll so the range starts at the first new item; for
                // example, 20 existing and 10 new notices give notifyItemRangeInserted(20, 10).
                val curSize = adapter.items.size
                adapter.items.addAll(noticeArray)
                adapter.notifyItemRangeInserted(curSize, noticeArray.size)
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    /**
     * Each notice in items is one group, and every group has a single child of view type 1.
     */
    class NoticeAdapter : ExpandableRecyclerAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder, String, Link>() {

        val items = ArrayList<Link>()

        override fun getChildCount(groupPosition: Int): Int {
            return 1
        }

        override fun getGroupCount(): Int {
            return items.size
        }

        override fun getChildViewType(groupPosition: Int, childPosition: Int): Int {
            return 1
        }

        override fun onCreateGroupViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            return GroupViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_notice_group, parent, false))
        }

        override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ContentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_notice_item, parent, false))
        }

        /**
         * The detail button is shown only when the notice has a non-empty iconUrl, which is the
         * value that onClick opens.
         */
        override fun onBindChildViewHolder(holder: RecyclerView.ViewHolder, groupPosition: Int, childPosition: Int) {
            val contentViewHolder = holder as ContentViewHolder
            val notice = items[groupPosition]
            contentViewHolder.item = notice
            contentViewHolder.contentText.text = notice.label
            if (notice.iconUrl.isNullOrEmpty()) {
                contentViewHolder.detailButton.visibility = View.GONE
            } else {
                contentViewHolder.detailButton.visibility = View.VISIBLE
            }
        }

        /**
         * Binds the group header after the base click binding, and always hides the state text.
         */
        override fun bindGroupClick(holder: RecyclerView.ViewHolder, groupPosition: Int) {
            super.bindGroupClick(holder, groupPosition)
            var groupViewHolder = holder as GroupViewHolder
            val notice = items[groupPosition]
            groupViewHolder.stateText.visibility = View.GONE
            // The item view's selection follows the holder's flag, which onItemSelected, onItemCleared
            // and setActive maintain.
            groupViewHolder.itemView.isSelected = groupViewHolder.isSelected
            groupViewHolder.titleText.text = notice.url
            groupViewHolder.dateText.text = notice.target
        }

        class GroupViewHolder(itemView: View) : SwipeViewHolder(itemView) {

            val titleText: TextView = itemView.findViewById(R.id.title_text)
            val dateText: TextView = itemView.findViewById(R.id.date_text)
            val stateText: TextView = itemView.findViewById(R.id.state_text)

            /**
             * Mirrors the swipe selection state so it can be reapplied to itemView on rebind.
             */
            var isSelected = false

            override fun onItemCleared() {
                itemView.isSelected = false
                isSelected = false
            }

            override fun onItemSelected() {
                itemView.isSelected = true
                isSelected = true
            }

            /**
             * Updates only the flag, not itemView; the view reflects it the next time
             * bindGroupClick runs for this holder.
             */
            override fun setActive(active: Boolean) {
                isSelected = active
            }
        }

        class ContentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

            val contentText: TextView = itemView.findViewById(R.id.content_text)
            val detailButton: TextView = itemView.findViewById(R.id.detail_button)
            /**
             * Set on every child bind, so onClick reads the notice currently shown in this row.
             */
            var item: Link? = null

            init {
                detailButton.setOnClickListener(this)
            }

            override fun onClick(view: View?) {
                // Reached only through detailButton, which is visible only when iconUrl is
                // non-empty.
                AppUtils2.openUrl(itemView.context, item?.iconUrl!!)
            }
        }
    }

    companion object {
        /**
         * Page numbers sent to the server start at INITIAL_PAGE + 1.
         */
        const val INITIAL_PAGE = 0
    }
}
