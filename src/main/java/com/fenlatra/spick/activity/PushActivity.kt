/*
 * Shows the member's push notifications, loaded page by page from the server, and lets the user
 * open or delete them. loadPage fetches one page on the IO dispatcher and parses each JSON entry
 * into a PushItem. Back on the main thread, page 1 replaces the adapter's list and later pages
 * append to it. PushAdapter owns that list: binding reads it to show title, date and avatar, and a
 * swipe removes an entry and sends a delete request. Each holder keeps its bound item so a tap can
 * open the matching screen.
 */
package com.fenlatra.spick.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiClient
import app.api.SwipeCallback
import app.api.SwipeCallbacks
import app.coordi.task.PushPaging
import app.core.base.model.PushItem
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.fenlatra.spick.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class PushActivity : AppCompatActivity() {
    private val adapter = PushAdapter()
    /**
     * Lazy so the RecyclerView lookup runs on first use, which is in onCreate after
     * setContentView; read earlier, it would find no view. The list must already have a layout
     * manager at that point, or the !! throws.
     */
    private val scrollListener by lazy {
        PushPaging(this@PushActivity, findViewById<RecyclerView>(R.id.list).layoutManager!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_push)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }
        findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationIcon(R.drawable.ic_arrow_back)
        }

        findViewById<RecyclerView>(R.id.list).apply {
            addOnScrollListener(scrollListener)

            adapter = this@PushActivity.adapter
        }

        // swipe left or right to delete, no dragging
        ItemTouchHelper(object : SwipeCallback(adapter) {
            // makeMovementFlags packs the zero drag mask and the START or END swipe mask into one
            // int. The adapter, passed to SwipeCallback, implements SwipeCallbacks and removes the
            // row in onItemSwiped.
            override fun getMovementFlags(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int =
                0.let { dragFlags ->
                    (ItemTouchHelper.START or ItemTouchHelper.END).let { swipeFlags ->
                        makeMovementFlags(dragFlags, swipeFlags)
                    }
                }
        }).attachToRecyclerView(findViewById(R.id.list))

        // set push list
        loadPage(1)
    }

    /**
     * Page 1 resets the scroll listener, shows the progress bar and replaces the whole list; any
     * other page appends its entries after the current ones. The coroutine is tied to the
     * activity's lifecycle, so leaving the screen cancels a pending load before it touches the
     * adapter.
     */
    fun loadPage(page: Int) {
        lifecycleScope.launch(Dispatchers.Main) {
            // init scroll if first page
            if (page == 1) {
                scrollListener.reset()

                findViewById<ProgressBar>(R.id.progress_bar).setVisibility(View.VISIBLE)
            }

            // request
            val items = withContext(Dispatchers.IO) {
                val items = ArrayList<PushItem>()

                // A null response, or one whose result flag is false, leaves items empty; for page
                // 1 that empties the list.
                ApiClient.instance.getAuthorized(
                    "https://api.service.example/v1/member/push-list",
                    mapOf("page" to page)
                )?.let { json ->
                    if (json.getBoolean("result")) {
                        val jsonArray: JSONArray = json.getJSONArray("data")

                        for (i in 0 until jsonArray.length())
                            // Each entry is parsed in its own try, so an entry with a missing or
                            // mistyped required field (idx, member_uuid, type, content, wdate) is
                            // skipped while the rest of the page still loads. add runs only after
                            // apply finishes, so a half-built item never reaches the list.
                            try {
                                jsonArray.getJSONObject(i).let { jsonObject ->
                                    items.add(
                                        PushItem(
                                            jsonObject.getInt("idx"),
                                            jsonObject.getString("member_uuid")
                                        ).apply {
                                            // post_uuid, data and pic are optional: a JSON null
                                            // leaves the property as the PushItem constructor set
                                            // it.
                                            if (!jsonObject.isNull("post_uuid"))
                                                postUuid = jsonObject.getString("post_uuid")

                                            type = jsonObject.getString("type")
                                            if (!jsonObject.isNull("data"))
                                                data = jsonObject.getInt("data")

                                            content = jsonObject.getString("content")
                                            wdate = jsonObject.getString("wdate")

                                            if (!jsonObject.isNull("pic"))
                                                pic = jsonObject.getString("pic")
                                        }
                                    )
                                }
                            } catch (e: Exception) { }
                    }
                }

                items
            }

            // hide refresh progress
            findViewById<ProgressBar>(R.id.progress_bar).apply {
                // isShown is false once the bar or any ancestor is hidden, so a later page, which
                // never showed the bar, leaves it alone.
                if (isShown)
                    setVisibility(View.GONE)
            }

            // set adapter items
            if (page == 1) {
                adapter.items.clear()
                adapter.items.addAll(items)
                adapter.notifyDataSetChanged()
            } else {
                adapter.items.apply {
                    // startIndex is the old size: with 20 rows shown and 10 new entries, the
                    // insert is reported at positions 20 to 29, so RecyclerView updates only the
                    // new rows.
                    val startIndex = size

                    addAll(items)

                    adapter.notifyItemRangeInserted(startIndex, items.size)
                }
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()

        return super.onSupportNavigateUp()
    }

    private class PushAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), SwipeCallbacks {
        val items = ArrayList<PushItem>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return PushViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_push, parent, false)
            )
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is PushViewHolder) {
                items[position].let { item ->
                    val context = holder.itemView.context

                    holder.apply {
                        // Stored on the holder so onClick routes by the item currently bound,
                        // since holders are reused across positions.
                        this.item = item

                        // The type picks a template with content filled in; inquiry uses a fixed
                        // string, and any other type, report included, shows content as is.
                        holder.itemView.findViewById<TextView>(R.id.title_text).text =
                            when (item.type) {
                                "feed_like" -> context.getString(R.string.push_like, item.content)
                                "feed_reply" -> context.getString(R.string.push_comment, item.content)
                                "feed_mention" -> context.getString(R.string.push_mention, item.content)
                                "following_news" -> context.getString(R.string.push_new_post, item.content)
                                "inquiry" -> context.getString(R.string.push_inquiry)
                                else -> item.content
                            }
                        holder.itemView.findViewById<TextView>(R.id.date_text).text = item.wdate
                        when {
                            // inquiry and report rows, and any row without pic, get the default
                            // avatar; other rows load pic with Glide and show the default icon
                            // until it arrives.
                            item.type == "inquiry" ||  item.type == "report" || item.pic == null ->
                                holder.itemView.findViewById<ImageView>(R.id.profile_image)
                                    .setImageResource(R.drawable.ic_account_circle)
                            else ->
                                holder.itemView.findViewById<ImageView>(R.id.profile_image).apply {
                                    Glide.with(this)
                                        .load(item.pic)
                                        .apply(RequestOptions().placeholder(R.drawable.ic_account_circle))
                                        .into(this)
                                }
                        }
                    }
                }
            }
        }

        override fun getItemCount(): Int = items.size

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            recyclerView.context
        }

        /**
         * Returning false refuses any reorder, matching the zero drag flags.
         */
        override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
            return false
        }

        override fun setSwipeEnabled(isEnabled: Boolean) {}

        override fun onItemSwiped(position: Int) {
            // The row leaves items before notifyItemRemoved, so the count already matches when
            // RecyclerView is told. The delete request runs in a new IO scope not bound to the
            // activity, so closing the screen does not cancel it, and its response is not read.
            items.removeAt(position).let { item ->
                CoroutineScope(Dispatchers.IO).launch {
                    ApiClient.instance.postAuthorized(
                        "https://api.service.example/v1/member/delete-push",
                        mapOf("idx" to item.idx)
                    )
                }
            }

            notifyItemRemoved(position)
        }

        class PushViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
            var item: PushItem? = null

            init {
                view.setOnClickListener(this)
            }

            override fun onClick(view: View?) {
                // Feed types open the feed detail and add feedId only when data is non-null;
                // inquiry opens customer service with position 1; report, other types or a holder
                // with no item do nothing.
                when (item?.type) {
                    "feed_reply", "feed_mention", "following_news", "feed_like" -> {
                        val context = itemView.context

                        val intent = Intent(context, FeedDetailActivity::class.java)

                        item?.data?.let { intent.putExtra("feedId", it) }

                        itemView.context.startActivity(intent)
                    }
                    "inquiry" -> {
                        val context = itemView.context

                        val intent = Intent(context, CustomerServiceActivity::class.java)

                        intent.putExtra("position", 1)

                        itemView.context.startActivity(intent)
                    }
                }
            }
        }
    }

    companion object {
        const val DEFAULT_FLAG: Int = 0x0
    }
}
