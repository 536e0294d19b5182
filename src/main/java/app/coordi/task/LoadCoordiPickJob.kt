/*
 * Fetches one pick by id and fills the detail screen's adapter with it. On the IO dispatcher,
 * invoke sends device and user identifiers with the pick id as query parameters and parses the
 * JSON reply. It turns the pick object into a ProductDetail and each entry of its item array into
 * a Filter, summing their positive costs into the adapter's total. Rows are gathered in a local
 * list and appended to the adapter only after the IO block ends. A missing response, unparsable
 * JSON or a thrown parse error ends the IO block early.
 */
package app.coordi.task

import android.os.Build
import app.api.AppUtils
import app.api.AppUtils2
import app.api.HttpRequest
import app.model.ProductDetail
import app.model.Filter
import com.fenlatra.spick.activity.CoordiPickDetailActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadCoordiPickJob(
    private val activity: CoordiPickDetailActivity,
    private val pickId: Int
) {
    /**
     * The adapter update after withContext runs on the caller's dispatcher, so this is expected to
     * be invoked from the main thread.
     */
    suspend operator fun invoke() {
        val items = ArrayList<Any>()

        withContext(Dispatchers.IO) {
            val uuid = activity.prefs.getString("uuid", null)
            val adid = AppUtils2.getAdvertisingId(activity)
            val carrier = AppUtils2.getCarrier(activity)
            // Spaces are stripped from the build strings before they are sent as parameters.
            val osv = Build.VERSION.RELEASE.replace(" ", "")
            val model = Build.MODEL.replace(" ", "")
            val brand = Build.BRAND.replace(" ", "")
            val params = mapOf(
                "coordipick_id" to pickId,
                "uuid" to uuid,
                "adid" to adid,
                "carrier" to carrier,
                "osv" to osv,
                "model" to model,
                "brand" to brand
            )

            // Response
            val httpRequest = HttpRequest()
            // On a null response nothing is added, but the adapter is still notified with an empty
            // batch.
            val response = httpRequest.getWithParams("https://api.app.example/v1/home/coordi-pick", params)
                ?: return@withContext
            val jsonObject = AppUtils.toJsonObject(response) ?: return@withContext

            // Any missing required key throws here; rows parsed before the failure stay in items
            // and are still appended, while totalCost is left unchanged.
            try {
                var totalPrice = 0
                val jsonPick = jsonObject.getJSONObject("coordi_pick")

                // Pick
                items.add(
                    ProductDetail(jsonPick.getInt("id"), jsonPick.getString("title"), null, null, null, null, null, null, null, 0, 0, null, null).apply {
                        // Optional keys are copied only when present and non-null; otherwise the
                        // null or 0 given to the constructor remains.
                        if (!jsonPick.isNull("content")) this.brand = jsonPick.getString("content")
                        if (!jsonPick.isNull("pic0")) imageUrl = jsonPick.getString("pic0")
                        if (!jsonPick.isNull("pic1")) thumbnailUrl = jsonPick.getString("pic1")
                        if (!jsonPick.isNull("pic2")) category = jsonPick.getString("pic2")
                        if (!jsonPick.isNull("pic3")) color = jsonPick.getString("pic3")
                        if (!jsonPick.isNull("pic4")) size = jsonPick.getString("pic4")
                        if (!jsonPick.isNull("wdate")) material = jsonPick.getString("wdate")
                        if (!jsonPick.isNull("like_count")) price = jsonPick.getInt("like_count")
                        if (!jsonPick.isNull("like_id")) stock = jsonPick.getInt("like_id")
                        if (!jsonPick.isNull("sitename")) description = jsonPick.getString("sitename")
                        if (!jsonPick.isNull("thumbnail")) sku = jsonPick.getString("thumbnail")
                    })

                // Products
                val jsonArray = jsonObject.getJSONArray("coordi_pick_item")
                for (i in 0 until jsonArray.length()) {
                    val jsonProduct = jsonArray.getJSONObject(i)
                    val product = Filter(
                        jsonProduct.getInt("id"), jsonProduct.getInt("coordipick_id"), 0, null, 0, null, null, null, null, null, null, 0
                    ).apply {
                        if (!jsonProduct.isNull("affiliate_id")) sortOrder =
                            jsonProduct.getInt("affiliate_id")
                        if (!jsonProduct.isNull("name")) key = jsonProduct.getString("name")
                        if (!jsonProduct.isNull("cost")) minValue = jsonProduct.getInt("cost")
                        if (!jsonProduct.isNull("image")) type = jsonProduct.getString("image")
                        if (!jsonProduct.isNull("url")) unit = jsonProduct.getString("url")
                        if (!jsonProduct.isNull("sitename")) hint = jsonProduct.getString("sitename")
                        if (!jsonProduct.isNull("thumbnail")) placeholder = jsonProduct.getString("thumbnail")
                        if (!jsonProduct.isNull("pattern")) group = jsonProduct.getString("pattern")
                        if (!jsonProduct.isNull("hosting")) option = jsonProduct.getString("hosting")
                    }
                    // Only positive costs count: costs of 12000, 0 and 8000 give a total of 20000.
                    if (product.minValue > 0) totalPrice += product.minValue
                    items.add(product)
                }

                // Total price
                activity.adapter.totalCost = totalPrice
            } catch (e: Exception) {
                return@withContext
            }
        }

        // Update items
        activity.adapter.entries.addAll(items)
        // Entries are appended, not replaced, so calling invoke again adds a second copy of the
        // pick and its items.
        activity.adapter.notifyDataSetChanged()
    }
}
