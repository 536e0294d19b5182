/*
 * Fetches the coordipick like list with an authorized request on the IO dispatcher and turns each
 * JSON entry into a ProductDetail. Then, back on the caller's context, it writes the total into
 * count_text and appends the items to the activity's adapter. The activity's layout and adapter
 * must already exist when load runs, since both are used after the fetch.
 */
package app.coordi.task

import android.widget.TextView
import app.api.ApiClient
import app.model.ProductDetail
import com.fenlatra.spick.R
import com.fenlatra.spick.activity.CoordiPickLikeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CoordiPickLikeLoad(private val activity: CoordiPickLikeActivity) {
    suspend fun load() {
        val likeList = withContext(Dispatchers.IO) {
            val list = ArrayList<ProductDetail>()
            val json = ApiClient.instance.getAuthorized("https://api.app.example/v1/home/coordipick-like-list", null)

            // A null response yields an empty list, so the count shows 0 and the adapter is
            // notified with nothing added. A response without "data" throws from getJSONArray,
            // which sits outside the per-item try.
            if (json != null) {
                val dataArray = json.getJSONArray("data")

                for (i in 0 until dataArray.length()) {
                    // A malformed entry is skipped; the rest of the list still loads
                    try {
                        val itemObj = dataArray.getJSONObject(i)

                        val coordiPickId = itemObj.getInt("coordipick_id")
                        val title = itemObj.getString("title")
                        val product = ProductDetail(coordiPickId, title, null, null, null, null, null, null, null, 0, 0, null, null)

                        // isNull is true for an absent key or a JSON null, so
                        // {"coordipick_id":7,"title":"A","pic0":null} keeps the constructor's
                        // values for every optional field. Note that like_count is stored in price
                        // and like_id in stock.
                        if (!itemObj.isNull("content")) product.brand = itemObj.getString("content")
                        if (!itemObj.isNull("pic0")) product.imageUrl = itemObj.getString("pic0")
                        if (!itemObj.isNull("pic1")) product.thumbnailUrl = itemObj.getString("pic1")
                        if (!itemObj.isNull("pic2")) product.category = itemObj.getString("pic2")
                        if (!itemObj.isNull("pic3")) product.color = itemObj.getString("pic3")
                        if (!itemObj.isNull("pic4")) product.size = itemObj.getString("pic4")
                        if (!itemObj.isNull("wdate")) product.material = itemObj.getString("wdate")
                        if (!itemObj.isNull("like_count")) product.price = itemObj.getInt("like_count")
                        if (!itemObj.isNull("like_id")) product.stock = itemObj.getInt("like_id")

                        list.add(product)
                    } catch (e: Exception) {
                    }
                }
            }
            list
        }

        activity.findViewById<TextView>(R.id.count_text).text = activity.getString(R.string.total_count_format, likeList.size)

        // addAll appends without clearing, so each call to load adds its results after whatever
        // the adapter already holds.
        activity.adapter.items.addAll(likeList)
        activity.adapter.notifyDataSetChanged()
    }
}
