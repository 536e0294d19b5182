/*
 * Loads closet categories, coordination sets and liked store items one after another on the IO
 * dispatcher, storing each on the shared App object, then calls onDone. Categories and
 * coordination sets are replaced only when their request returns something, while likeItems is
 * always replaced. Coordination parsing is strict: a missing key or a wrong type throws out of
 * invoke, which skips the later loads and onDone. Like-list parsing instead drops bad entries one
 * by one.
 */
package app.account

import app.api.ApiClient
import app.model.CoordiItem
import app.model.CoordiSet
import app.model.LikeItem
import com.fenlatra.spick.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * onDone is called only when invoke finishes without an exception.
 */
class AppLoadCoroutine(val app: App, val onDone: () -> Unit) {

    // Loads closet categories, coordination sets and liked items in the background,
    // then notifies the caller once everything has been stored on the app.
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            val outfits = ApiClient.instance.getClosetCategories(null)
            // A null response leaves the previous app.categories in place.
            if (outfits != null) {
                app.categories = outfits
            }

            val data = ApiClient.instance.getAuthorized("https://api.stylebox.example/v1/coordi/list", null)
            var isChanged = false
            var coordiList: HashMap<String, CoordiSet>? = null

            if (data != null) {
                // isChanged is true exactly when data is non-null, so the coordiList!! below can
                // never be null.
                isChanged = true
                coordiList = HashMap()
                // The org.json getters throw JSONException on a missing key or wrong type,
                // aborting the whole load.
                val dataArray = data.getJSONArray("data")
                for (j in 0 until dataArray.length()) {
                    val coordiObject = dataArray.getJSONObject(j)
                    val coordiSet = CoordiSet(
                        coordiObject.getInt("id"),
                        coordiObject.getString("pic"),
                        coordiObject.getString("content"),
                        coordiObject.getInt("open"),
                        coordiObject.getString("sdate")
                    )

                    val coordiItemsArray = coordiObject.getJSONArray("coordi_items")
                    for (i in 0 until coordiItemsArray.length()) {
                        val coordiItemObject = coordiItemsArray.getJSONObject(i)
                        // Doubles are narrowed to Float, so 0.1234567891 is stored as about
                        // 0.12345679.
                        val coordiItem = CoordiItem(
                            coordiItemObject.getInt("coordi_id"),
                            coordiItemObject.getInt("outfit_id"),
                            coordiItemObject.getString("pic"),
                            coordiItemObject.getDouble("x").toFloat(),
                            coordiItemObject.getDouble("y").toFloat(),
                            coordiItemObject.getDouble("scale").toFloat(),
                            coordiItemObject.getDouble("rotation").toFloat()
                        )
                        // Items are appended in response order, which is the order they end up in
                        // coordiItems.
                        coordiSet.coordiItems.add(coordiItem)
                    }
                    // Sets are keyed by tag, so a later set with the same tag overwrites an
                    // earlier one, and a null tag throws.
                    coordiList[coordiSet.tag!!] = coordiSet
                }
            }

            if (isChanged) {
                // The whole map is swapped in rather than merged, so sets missing from the
                // response disappear.
                app.coordiSets = coordiList!!
            }

            // Starting with an empty list means a failed request still sets likeItems to an empty
            // list.
            var array = ArrayList<LikeItem>()
            val result = ApiClient.instance.getAuthorized("https://api.stylebox.example/v1/store/item-like-list", null)
            result?.let {
                val arr = it.getJSONArray("data");
                for (i in 0 until arr.length()) {
                    val obj: JSONObject
                    try {
                        obj = arr.getJSONObject(i)
                    } catch (e: Exception) {
                        continue;
                    }
                    val item = LikeItem()
                    // Malformed entries are skipped rather than failing the whole list
                    try {
                        // isNull is true for both an absent key and JSON null, and in either case
                        // the field keeps whatever LikeItem() gave it.
                        if (!obj.isNull("id"))
                            item.id = obj.getInt("id")
                        if (!obj.isNull("affiliate_id"))
                            item.affiliateId = obj.getInt("affiliate_id")
                        if (!obj.isNull("title"))
                            item.title = obj.getString("title")
                        if (!obj.isNull("url"))
                            item.url = obj.getString("url")
                        if (!obj.isNull("image"))
                            item.image = obj.getString("image")
                        if (!obj.isNull("width"))
                            item.width = obj.getInt("width")
                        if (!obj.isNull("height"))
                            item.height = obj.getInt("height")
                        if (!obj.isNull("price"))
                            item.price = obj.getInt("price")
                        if (!obj.isNull("sale_price"))
                            item.salePrice = obj.getInt("sale_price")
                        if (!obj.isNull("pattern"))
                            item.pattern = obj.getString("pattern")
                        if (!obj.isNull("hosting"))
                            item.hosting = obj.getString("hosting")
                        if (!obj.isNull("sitename"))
                            item.sitename = obj.getString("sitename")
                        if (!obj.isNull("thumbnail"))
                            item.thumbnail = obj.getString("thumbnail")
                        // The item is added only if every getter succeeded, so a value like
                        // "price":"abc" drops the whole entry.
                        array.add(item)
                    } catch (e: Exception) {
                    }
                }
            }
            // This assignment runs on an IO thread, not the caller's thread.
            app.likeItems = array
        }
        // This runs after withContext returns, back on the caller's dispatcher.
        onDone()
    }
}
