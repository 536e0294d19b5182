/*
 * Fetches the liked mall list with an authorized request on the IO dispatcher and builds a Shop
 * from each entry's id plus any optional fields present. Back on the caller's context, it shows
 * the count in count_text and appends the shops to the activity's adapter.
 */
package app.coordi.task

import android.widget.TextView
import app.api.ApiClient
import app.model.Shop
import com.fenlatra.spick.R
import com.fenlatra.spick.activity.FavoriteActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FavoriteLoad(private val activity: FavoriteActivity) {
    suspend fun load() {
        val mallList = withContext(Dispatchers.IO) {
            val list = ArrayList<Shop>()
            val json = ApiClient.instance.getAuthorized("https://api.app.example/v1/store/mall-like-list", null)
            // A null response skips parsing and returns an empty list, so the count reads 0.
            json?.let {
                // Any parse error stops the loop and keeps the entries read so far
                try {
                    val dataArray = it.getJSONArray("data")
                    for (i in 0 until dataArray.length()) {
                        val mallData = dataArray.getJSONObject(i)

                        // getInt throws when "id" is missing or not numeric. For example, if
                        // entries 0 and 1 are valid and entry 2 lacks an id, the list keeps two
                        // shops and entry 3 onward is never read.
                        val mall = Shop(mallData.getInt("id"))

                        if (!mallData.isNull("name")) mall.name = mallData.getString("name")
                        if (!mallData.isNull("sitename")) mall.address = mallData.getString("sitename")
                        if (!mallData.isNull("site")) mall.phone = mallData.getString("site")
                        if (!mallData.isNull("thumbnail")) mall.email = mallData.getString("thumbnail")
                        // Numeric fields use getInt, which accepts numbers and numeric strings.
                        // Any other value throws and ends the loop, just as a missing id does.
                        if (!mallData.isNull("category")) mall.openHour = mallData.getInt("category")
                        if (!mallData.isNull("age")) mall.closeHour = mallData.getInt("age")
                        if (!mallData.isNull("gender")) mall.rating = mallData.getInt("gender")
                        if (!mallData.isNull("style")) mall.reviewCount = mallData.getInt("style")
                        if (!mallData.isNull("pattern")) mall.logoUrl = mallData.getString("pattern")
                        if (!mallData.isNull("hosting")) mall.website = mallData.getString("hosting")
                        if (!mallData.isNull("wdate")) mall.category = mallData.getString("wdate")
                        if (!mallData.isNull("like_id")) mall.distance = mallData.getInt("like_id")

                        list.add(mall)
                    }
                } catch (e: Exception) {
                }
            }
            list
        }

        // This runs after withContext returns, so the view and adapter are touched on the caller's
        // dispatcher, not IO.
        activity.findViewById<TextView>(R.id.count_text).text = activity.getString(R.string.total_count_format, mallList.size)

        // Entries are appended, not replaced, so repeated loads add to what the adapter already
        // holds.
        activity.adapter.items.addAll(mallList)
        activity.adapter.notifyDataSetChanged()
    }
}
