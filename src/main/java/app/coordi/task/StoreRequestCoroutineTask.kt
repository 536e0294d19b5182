/*
 * Reads a product page's HTML for an image, prices and sometimes a title, builds up the activity's
 * current LikeItem from them, and posts that item with device details to a store-history endpoint.
 * An og:image match creates the item, and the activity's hosting value then picks which price
 * patterns fill it in. Page metadata and the image's pixel size are added next, and the item is
 * sent through ApiClient. On success, the work moves to the main thread to store the returned id
 * and turn on the like button. State is shared with the activity through its product field, which
 * this task both reads and replaces.
 */
package app.coordi.task

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.widget.LinearLayout
import app.api.ApiClient
import app.api.AppUtils
import app.api.AppUtils2
import app.model.LikeItem
import com.fenlatra.spick.App
import com.fenlatra.spick.R
import com.fenlatra.spick.activity.WebViewActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern

/**
 * The URL, raw HTML and page title come from the activity's loaded page. The activity itself
 * supplies hosting, pattern, affiliate and thumbnail values, and holds the product being built.
 */
class StoreRequestCoroutineTask (private val activity: WebViewActivity, private val url:String, private val html: String, private val title: String) {

    /**
     * The image connection and the POST block the calling thread. Only the block at the end
     * switches to Dispatchers.Main for view changes.
     */
    suspend fun run() {

        try {

            val uri = Uri.parse(url)
            val hosting = uri.host

            // The lazy group stops at the first closing quote, so each match captures a single
            // attribute value.
            val ogMatches = Pattern.compile("\"og:image\"\\s+content=\"(.+?)\"").toRegex().findAll(html)
            if (ogMatches.count() > 0) {
                // Pages can hold several og:image tags. For one specific host the first is used;
                // for every other host the last is used.
                val ogMatch = if (hosting == "www.jstyleshop.net") ogMatches.first() else ogMatches.last()
                // A new product is started only when the page has an og:image
                if (ogMatch.groupValues.size == 2) this.activity.product = LikeItem().apply { image = ogMatch.groupValues[1] }
            }

            // Branches on the activity's hosting classification, not on the page host. The page
            // host parsed above is only consulted in the "unknown" branch.
            when(this.activity.hosting) {
                "cafe24" -> {

                    // Only digit-only meta values match here, so no cleanup is needed before
                    // toIntOrNull.
                    Pattern.compile("\"product:price:amount\" content=\"(\\d+)\"").toRegex().find(html, 0)?.let {
                        if (it.groupValues.size == 2) this.activity.product?.price = it.groupValues[1].toIntOrNull()
                    }
                    Pattern.compile("\"product:sale_price:amount\" content=\"(\\d+)\"").toRegex().find(html, 0)?.let {
                        if (it.groupValues.size == 2) this.activity.product?.salePrice = it.groupValues[1].toIntOrNull()
                    }
                }

                "wisa" -> {

                    Pattern.compile("\"sell_prc_str\">(.+)<").toRegex().find(html, 0)?.let {
                        // Commas, the won sign and whitespace are stripped first. For example,
                        // "12,000원" becomes "12000", which gives 12000. Any other leftover text
                        // makes toIntOrNull return null.
                        if (it.groupValues.size == 2) this.activity.product?.price = it.groupValues[1].replace("[,원\\s]".toRegex(), "").toIntOrNull()
                    }
                    Pattern.compile("\"prc\">(.+)<").toRegex().find(html, 0)?.let {
                        if (it.groupValues.size == 2) this.activity.product?.salePrice = it.groupValues[1].replace("[,원\\s]".toRegex(), "").toIntOrNull()
                    }
                }

                "makeshop" -> {

                    Pattern.compile("\"price\" value=\"(.+)\"").toRegex().find(html, 0)?.let {
                        // Only commas and whitespace are removed here, so "15,000" becomes 15000.
                        if (it.groupValues.size == 2) this.activity.product?.price = it.groupValues[1].replace("[,\\s]".toRegex(), "").toIntOrNull()
                    }
                    Pattern.compile("\"disprice\" value=\"(.+)\"").toRegex().find(html, 0)?.let {
                        if (it.groupValues.size == 2) this.activity.product?.salePrice = it.groupValues[1].replace("[,\\s]".toRegex(), "").toIntOrNull()
                    }
                }

                "godomall" -> {

                    // This branch sets only the regular price; salePrice is left untouched.
                    Pattern.compile("\"set_goods_price\"\\s+value=\"(\\d+)\"").toRegex().find(html, 0)?.let {
                        if (it.groupValues.size == 2) this.activity.product?.price = it.groupValues[1].toIntOrNull()
                    }
                }

                "unknown" -> {

                    // With no known hosting type, the parsed page host decides which site-specific
                    // patterns apply. Other hosts add no price.
                    when (hosting) {

                        "www.thebodyshop.co.kr" -> {

                            // A title found here takes priority, because the page title is filled
                            // in later only when title is still null.
                            Pattern.compile("\"subject\"\\s+content=\"(.+)\"").toRegex().find(html, 0)?.let {
                                if (it.groupValues.size == 2) this.activity.product?.title = it.groupValues[1]
                            }

                            Pattern.compile("\"rb:originalPrice\"\\s+content=\"(\\d+)\"").toRegex().find(html, 0)?.let {
                                if (it.groupValues.size == 2) this.activity.product?.price = it.groupValues[1].toIntOrNull()
                            }
                            Pattern.compile("\"rb:salePrice\"\\s+content=\"(\\d+)\"").toRegex().find(html, 0)?.let {
                                if (it.groupValues.size == 2) this.activity.product?.salePrice = it.groupValues[1].toIntOrNull()
                            }
                        }

                        "m.amorepacificmall.com" -> {

                            // Matches script text such as "var AP_PRD_PRDPRICE = (25000" and
                            // captures 25000.
                            Pattern.compile("var AP_PRD_PRDPRICE = \\((\\d+)").toRegex().find(html, 0)?.let {
                                if (it.groupValues.size == 2) this.activity.product?.price = it.groupValues[1].toIntOrNull()
                            }
                            Pattern.compile("var AP_PRD_PRICE = \\((\\d+)").toRegex().find(html, 0)?.let {
                                if (it.groupValues.size == 2) this.activity.product?.salePrice = it.groupValues[1].toIntOrNull()
                            }
                        }
                    }
                }
            }

            // The product is null if no og:image has ever been matched. In that case nothing is
            // posted and the like button is left as it was.
            val product = this.activity.product
            if (product != null) {

                product.affiliateId = this.activity.affiliateId
                // The page title passed to the constructor is the fallback when no site pattern
                // supplied one.
                if (product.title == null) product.title = title
                product.url = url

                // Only the image bounds are decoded to get its size
                val connection = URL(product.image).openConnection() as HttpURLConnection
                val option = BitmapFactory.Options()
                option.inJustDecodeBounds = true
                connection.getInputStream().use { inputStream ->
                    BitmapFactory.decodeStream(inputStream, null, option)
                }
                // BitmapFactory leaves outWidth and outHeight at -1 when the bounds cannot be
                // decoded, and those values are sent as they are.
                product.width = option.outWidth
                product.height = option.outHeight

                product.pattern = this.activity.pattern
                product.hosting = this.activity.hosting
                product.sitename = this.activity.title
                product.thumbnail = this.activity.thumbnail

                val advertisingId = AppUtils2.getAdvertisingId(activity)
                val carrier = AppUtils2.getCarrier(activity)
                // Spaces are removed from the device strings, so a model such as "SM A500" is sent
                // as "SMA500".
                val osv = Build.VERSION.RELEASE.replace(" ","", false)
                val model = Build.MODEL.replace(" ","", false)
                val brand = Build.BRAND.replace(" ","", false)

                // Text values go through urlEncode; numbers and device fields are passed raw,
                // and null values stay in the map.
                val params = mapOf(
                    "affiliate_id" to product.affiliateId,
                    "title" to product.title?.let { AppUtils.urlEncode(it) },
                    "url" to product.url?.let { AppUtils.urlEncode(it) },

                    "image" to product.image?.let { AppUtils.urlEncode(it) },
                    "width" to product.width,
                    "height" to product.height,

                    "price" to product.price,
                    "sale_price" to product.salePrice,
                    "pattern" to product.pattern?.let { AppUtils.urlEncode(it) },
                    "hosting" to product.hosting?.let { AppUtils.urlEncode(it) },
                    "sitename" to product.sitename?.let { AppUtils.urlEncode(it) },
                    "thumbnail" to product.thumbnail?.let { AppUtils.urlEncode(it) },

                    "adid" to advertisingId,
                    "carrier" to carrier,
                    "osv" to osv,
                    "model" to model,
                    "brand" to brand
                )

                // A null result skips all UI updates below.
                val resultJson = ApiClient.instance.postAuthorized("https://api.shop.example/v1/store/history-add", params)

                withContext(Dispatchers.Main) {
                if (resultJson != null && resultJson.getBoolean("result")) {

                    product.id = resultJson.getInt("id")

                    // The button starts disabled elsewhere and is enabled only after the item has
                    // been stored. Its children are set to match so they render the same enabled
                    // state.
                    val likeButton: LinearLayout = this@StoreRequestCoroutineTask.activity.findViewById(R.id.like_button)
                    likeButton.isEnabled = true
                    for (i in 0 until likeButton.childCount) {
                        likeButton.getChildAt(i).isEnabled = likeButton.isEnabled
                    }

                    // Find like
                    val app: App = activity.application as App
                    var findLike: LikeItem? = null
                    // Linear search of the app-wide like list by exact URL equality, stopping at
                    // the first match.
                    for (like: LikeItem in app.likeItems) {
                        if (like.url == product.url) {
                            findLike = like
                            break
                        }
                    }

                    // The button shows as selected when this page's URL is already among the liked
                    // items.
                    likeButton.isSelected = findLike != null
                }}
            }
        } catch (e: IOException) {
            // Only IOException is caught here. The stack trace is printed and run returns without
            // touching the UI.
            e.printStackTrace()
        }
    }
}
