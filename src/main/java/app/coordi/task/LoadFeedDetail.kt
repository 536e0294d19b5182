/*
 * Fetches one feed with its replies and featured feeds on an IO thread and turns them into list
 * rows for the detail screen's adapter. The rows come in order: the feed itself, one row per
 * reply, then a title row and the featured feeds when any exist. The parsed feed is also stored on
 * the activity. When the response carries a non-null adn_id, a separately launched coroutine later
 * appends that list through LoadAdnCoroutine.
 */
package app.coordi.task

import app.api.ApiClient
import app.model.Contact
import app.model.Product
import app.model.Title
import com.fenlatra.spick.R
import com.fenlatra.spick.activity.FeedDetailActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoadFeedDetail(private val activity: FeedDetailActivity, private val feedId: Int) {
    suspend fun load() {
        // The saved age, or 0 when none is stored, is sent with the feed id.
        val age = activity.prefs.getInt("age", 0)
        val items: MutableList<Any> = ArrayList()
        // Written inside the IO block and read after it. It stays null unless the response has a
        // non-null adn_id.
        var adnId: String? = null
        withContext(Dispatchers.IO) {
            val map: Map<String, Any> = mapOf("feed_id" to feedId, "age" to age)
            val result = ApiClient.instance.getAuthorized("https://api.fashion-app.example/v1/feed/feed", map)
            // A null response or a false "result" leaves items empty. The adapter is then
            // notified with nothing added, and no adn load starts.
            if (result != null && result.getBoolean("result")) {
                val jFeed = result.getJSONObject("feed")
                // The keys id, member_uuid and pic are read with getInt and getString, which throw
                // if they are missing. Every other field starts empty and is set below only when
                // its key is present and not JSON null.
                val feed = Product(jFeed.getInt("id"), jFeed.getString("member_uuid"), jFeed.getString("pic"), null, 0, null, null, 0, 0, null, null, 0, 0, null, 0, 32760)
                if (!jFeed.isNull("content")) feed.imageUrl = jFeed.getString("content")
                if (!jFeed.isNull("open")) feed.thumbnailUrl = jFeed.getInt("open")
                if (!jFeed.isNull("sdate")) feed.category = jFeed.getString("sdate")
                if (!jFeed.isNull("wdate")) feed.color = jFeed.getString("wdate")
                if (!jFeed.isNull("like_count")) feed.price = jFeed.getInt("like_count")
                if (!jFeed.isNull("reply_count")) feed.stock = jFeed.getInt("reply_count")
                if (!jFeed.isNull("nickname")) feed.size = jFeed.getString("nickname")
                if (!jFeed.isNull("profile_pic")) feed.material = jFeed.getString("profile_pic")
                if (!jFeed.isNull("age")) feed.description = jFeed.getInt("age")
                if (!jFeed.isNull("like_id")) feed.rating = jFeed.getInt("like_id")
                if (!jFeed.isNull("friend_uuid")) feed.sku = jFeed.getString("friend_uuid")
                // Set on the IO thread before any rows reach the adapter.
                activity.feed = feed
                items.add(feed)
                // The reply key is read with getJSONArray, so a response without it throws. An
                // empty array adds no comment rows.
                val jComments = result.getJSONArray("reply")
                val commentSize = jComments.length()
                for (i in 0 until commentSize) {
                    val jComment = jComments.getJSONObject(i)
                    val comment = Contact(jComment.getInt("id"), jComment.getString("member_uuid"), null, null, null, null, null, 124)
                    if (!jComment.isNull("content")) comment.phone = jComment.getString("content")
                    if (!jComment.isNull("wdate")) comment.email = jComment.getString("wdate")
                    if (!jComment.isNull("nickname")) comment.address = jComment.getString("nickname")
                    if (!jComment.isNull("profile_pic")) comment.city = jComment.getString("profile_pic")
                    if (!jComment.isNull("friend_uuid")) comment.country = jComment.getString("friend_uuid")
                    items.add(comment)
                }
                val jProducts = result.getJSONArray("featured")
                // The title row is added only when at least one featured feed exists, so an empty
                // array leaves no header.
                if (jProducts.length() > 0) {
                    val itemTitle = activity.getString(R.string.recommended_feeds)
                    items.add(Title(itemTitle))
                    val productSize = jProducts.length()
                    for (i in 0 until productSize) {
                        val jProduct = jProducts.getJSONObject(i)
                        val product = Product(jProduct.getInt("id"), jProduct.getString("member_uuid"), jProduct.getString("pic"), null, 0, null, null, 0, 0, null, null, 0, 0, null, 0, 32760)
                        if (!jProduct.isNull("content")) product.imageUrl = jProduct.getString("content")
                        if (!jProduct.isNull("open")) product.thumbnailUrl = jProduct.getInt("open")
                        if (!jProduct.isNull("sdate")) product.category = jProduct.getString("sdate")
                        if (!jProduct.isNull("wdate")) product.color = jProduct.getString("wdate")
                        if (!jProduct.isNull("like_count")) product.price = jProduct.getInt("like_count")
                        if (!jProduct.isNull("reply_count")) product.stock = jProduct.getInt("reply_count")
                        if (!jProduct.isNull("nickname")) product.size = jProduct.getString("nickname")
                        // Unlike the main feed, profile_pic is not read for featured feeds.
                        if (!jProduct.isNull("age")) product.description = jProduct.getInt("age")
                        if (!jProduct.isNull("like_id")) product.rating = jProduct.getInt("like_id")
                        if (!jProduct.isNull("friend_uuid")) product.sku = jProduct.getString("friend_uuid")
                        items.add(product)
                    }
                }
                if (!result.isNull("adn_id")) adnId = result.getString("adn_id")
            }
        }
        // Runs back on the caller's context after withContext. The rows are appended after any
        // existing ones and the whole adapter is refreshed.
        val adapter = activity.adapter
        adapter.items.addAll(items)
        adapter.notifyDataSetChanged()
        // Copied to a val so the null check can smart-cast. The var is captured and assigned
        // inside the IO lambda, so it cannot be smart-cast itself.
        val adn = adnId
        // Launched in a new Main scope rather than awaited, so load() returns without waiting. The
        // adn rows arrive after the feed rows.
        if(adn != null) CoroutineScope(Dispatchers.Main).launch {
            LoadAdnCoroutine(activity, adn).load()
        }
    }
}
