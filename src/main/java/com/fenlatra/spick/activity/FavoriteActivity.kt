/*
 * Lists shops from adapter.items, letting a row's like button be toggled or the row be opened in
 * WebViewActivity. onCreate wires the adapter and clicks, starts FavoriteLoad and registers for
 * EventBus, which onDestroy undoes. A toggle flips the button and the Shop's distance, then runs
 * StoreLikeUpdate with a mall-like or mall-dislike path. A MessageEvent with what 4 copies a
 * Shop's distance onto the row with the same shopId. Nothing here adds rows to items.
 */
package com.fenlatra.spick.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.api.AppUtils2
import app.api.RecyclerItemClicks
import app.coordi.task.FavoriteLoad
import app.coordi.task.StoreLikeUpdate
import app.model.MessageEvent
import app.model.Shop
import com.bumptech.glide.Glide
import com.fenlatra.spick.R
import kotlinx.android.synthetic.main.activity_favorite.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FavoriteActivity : AppCompatActivity() {
    /**
     * Both the click handler and onMessageEvent index into its items, so positions refer to the
     * list as last bound.
     */
    val adapter = MallAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }

        toolbar.setNavigationIcon(R.drawable.back_24)
        list.adapter = adapter
        // Clicks on a view with id like_button take the like branch; any other click on a row
        // opens it in WebViewActivity.
        RecyclerItemClicks(list, arrayOf(R.id.like_button)).setOnItemClickListener { i, view, _ ->
            val shop = adapter.items[i]
            if (view.id == R.id.like_button) {
                view.isSelected = view.isSelected.not()
                val path = if (view.isSelected) {
                    // Setting distance to the shopId keeps it above zero for positive ids, so
                    // onBindViewHolder shows the row as liked after a rebind. For example, shopId
                    // 17 gives distance 17, and unliking sets 0.
                    shop.distance = shop.shopId
                    "mall-like"
                } else {
                    shop.distance = 0
                    "mall-dislike"
                }

                CoroutineScope(Dispatchers.Main).launch {
                    StoreLikeUpdate(this@FavoriteActivity, path, shop).update()
                }
            } else {
                // Each extra comes from a Shop field as named here: address goes out as title and
                // phone as url. affiliate_like_id carries the current distance, which is 0 when
                // not liked.
                startActivity(Intent(this, WebViewActivity::class.java).apply {
                    putExtra("title", shop.address)
                    putExtra("url", shop.phone)
                    putExtra("thumbnail", shop.email)
                    putExtra("pattern", shop.logoUrl)
                    putExtra("hosting", shop.website)
                    putExtra("affiliate_id", shop.shopId)
                    putExtra("affiliate_like_id", shop.distance)
                })
            }
        }

        CoroutineScope(Dispatchers.Main).launch {
            FavoriteLoad(this@FavoriteActivity).load()
        }

        try {
            EventBus.getDefault().register(this)
        } catch (e: Exception) {

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        if (event.what == 4) {
            val shop = event.info as Shop
            // Rows are matched by shopId; if no row has it, pos is -1 and the event is ignored.
            val pos = adapter.items.indexOfFirst { it.shopId == shop.shopId }
            if (pos != -1) {
                adapter.items[pos].distance = shop.distance
                // The payload is only a marker: onBindViewHolder has no payload overload here, so
                // the row is fully rebound and the like button follows the new distance.
                adapter.notifyItemChanged(pos, "changed")
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.empty, menu)
        return true
    }

    override fun onDestroy() {
        try {
            EventBus.getDefault().unregister(this)
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    class MallAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val items = ArrayList<Shop>()

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as MallViewHolder
            val shop = items[position]
            holder.nameText.text = shop.address
            Glide.with(holder.profileImage).load(shop.email).into(holder.profileImage)
            val list = AppUtils2.getStyles(holder.itemView.context, shop.reviewCount)
            // An empty style list shows "-", so the text never keeps a recycled row's value.
            if (list.size > 0)
                holder.filterText.text = TextUtils.join(" ", list)
            else holder.filterText.text = "-"
            holder.likeButton.isSelected = shop.distance > 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return MallViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_store3, parent, false))
        }

        override fun getItemCount(): Int {
            return items.size
        }

        class MallViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val profileImage: ImageView = itemView.findViewById(R.id.profile_image)
            val nameText: TextView = itemView.findViewById(R.id.name_text)
            val filterText: TextView = itemView.findViewById(R.id.filter_text)
            val likeButton: ImageButton = itemView.findViewById(R.id.like_button)
        }
    }
}
