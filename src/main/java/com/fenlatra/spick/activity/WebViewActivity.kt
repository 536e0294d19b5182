/*
 * Shows a store web page with a header for the store and a like button for one item. onCreate sets
 * up the WebView first. Its client sends store, video, map, dial, mail, intent and "open:" links
 * to other apps and resets the item state on every navigation. A script bridge passes the page
 * HTML to a background task. Two toggles send like or unlike requests: the header acts on the
 * store named by affiliateId from the launching Intent, and the button acts on product and updates
 * the app's like list. Back walks web history before closing, and onDestroy tears down the
 * WebView.
 */
package com.fenlatra.spick.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.MailTo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.api.ApiClient
import app.api.AppUtils
import app.coordi.task.StoreRequestCoroutineTask
import app.drawing.ChromeClient
import app.drawing.WebViewClientBase
import app.model.LikeItem
import app.model.MessageEvent
import app.model.Shop
import com.bumptech.glide.Glide
import com.fenlatra.spick.App
import com.fenlatra.spick.R
import com.fenlatra.spick.view.CustomWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import java.net.URISyntaxException
import java.util.Collections

class WebViewActivity : AppCompatActivity() {

    /**
     * The item the like button acts on; the click handler ignores taps while it is null, and every
     * followed link sets it back to null.
     */
    internal var product: LikeItem? = null
    internal var title: String? = null
    internal var thumbnail: String? = null
    /**
     * Store id read from the "affiliate_id" extra, defaulting to 0, and sent as "affiliate_id" to
     * get-mall-like and as "id" to the store like and unlike calls.
     */
    internal var affiliateId: Int = 0
    internal var pattern: String? = null
    internal var hosting: String? = null

    private var isNavigating = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_webview)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back)

        findViewById<CustomWebView>(R.id.webView).apply {
            settings.apply {
                // Geolocation and mixed content are set on the settings before any page loads, so
                // the first page loadUrl opens at the end of onCreate already has them.
                setGeolocationEnabled(true)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                }
            }
            webViewClient = object : WebViewClientBase(this@WebViewActivity) {
                // Runs for every link the page follows, before the branches below decide who
                // handles it. Returning true means the link was handed off or dropped; returning
                // false lets the WebView load it itself.
                override fun shouldOverrideUrlLoading(view: CustomWebView, url: String, uri: Uri): Boolean {
                    // Disables the like button and each child, copying the parent's new false
                    // state onto them, so nothing stays tappable for the page being left.
                    this@WebViewActivity.findViewById<LinearLayout>(R.id.like_button).apply {
                        isEnabled = false
                        for (i in 0 until childCount) {
                            getChildAt(i).isEnabled = findViewById<LinearLayout>(R.id.like_button).isEnabled
                        }
                    }

                    // Clearing product here is what makes the like click handler do nothing until
                    // the field is filled again.
                    product = null
                    isNavigating = true

                    // Store, video and map links are handed to external apps
                    if (url.startsWith("market://") || url.startsWith("http://play.google.com/store/apps") || url.startsWith("https://play.google.com/store/apps") ||
                            url.startsWith("http://www.youtube.com") || url.startsWith("https://www.youtube.com") ||
                            url.startsWith("http://m.youtube.com") || url.startsWith("https://m.youtube.com") ||
                            url.startsWith("http://maps.google.com") || url.startsWith("https://maps.google.com") ||
                            url.startsWith("http://m.map.daum.net") || url.startsWith("https://m.map.daum.net") ||
                            url.startsWith("magnet:?")) {
                        // Each hand-off catches ActivityNotFoundException, so a device with no app
                        // for the link just logs it, and the link is still consumed rather than
                        // opened in the page.
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                        }
                        return true
                    }
                    else if (url.startsWith("tel:") || TextUtils.isDigitsOnly(url)) {
                        try {
                            startActivity(Intent(Intent.ACTION_DIAL, uri))
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                        }
                        return true
                    }
                    else if (url.startsWith("mailto:")) {
                        // MailTo.parse splits the mailto link into recipient, subject, body and
                        // cc. These are copied into a send Intent, and "message/rfc822" limits the
                        // chooser to mail apps.
                        val mailTo = MailTo.parse(url)
                        val to = mailTo.to
                        val subject = mailTo.subject
                        val body = mailTo.body
                        val cc = mailTo.cc
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
                        intent.putExtra(Intent.EXTRA_TEXT, body)
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                        intent.putExtra(Intent.EXTRA_CC, cc)
                        intent.type = "message/rfc822"

                        try {
                            context.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                        }
                        // The page is reloaded after the mail app is started, and the link itself
                        // is never loaded in the WebView.
                        view.reload()
                        return true
                    }
                    else if (url.startsWith("intent://")) {
                        val intent: Intent? = try {
                            Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        }
                        catch (e: URISyntaxException) {
                            null
                        }

                        if (intent != null) {
                            // Adding CATEGORY_BROWSABLE and clearing component and selector means
                            // the page cannot name an exact target. Android resolves the Intent
                            // from its action, data and categories to activities that accept
                            // browsable links.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            intent.component = null
                            intent.selector = null

                            try {
                                context.startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                e.printStackTrace()
                            }
                            return true
                        }
                        return false
                    }
                    else if (url.startsWith("open:")) {
                        val uri = Uri.parse(url.substring("open:".length))
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        try {
                            context.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                        }
                        return true
                    }
                    return false
                }
            }

            webChromeClient = object : ChromeClient(this@WebViewActivity) {}

            // Page script calls androidInterface.getHtml. Methods marked @JavascriptInterface run
            // on a WebView background thread, not the UI thread.
            addJavascriptInterface(object : Any() {
                // Called from page script with the page's HTML
                @JavascriptInterface
                fun getHtml(html: String) {
                    // The WebView's url and title are read on the UI thread. They are then passed
                    // with the HTML to StoreRequestCoroutineTask on the IO dispatcher.
                    runOnUiThread {
                        val context = this@WebViewActivity

                        val url = findViewById<CustomWebView>(R.id.webView).url
                        val title = findViewById<CustomWebView>(R.id.webView).title

                        CoroutineScope(Dispatchers.IO).launch {
                            StoreRequestCoroutineTask(context, url, html, title).run()
                        }
                    }
                }
            }, "androidInterface")
        }

        findViewById<LinearLayout>(R.id.like_button).apply {
            // The button starts disabled with its children. Nothing here turns it back on; only
            // code that sets product and enables it makes the click below do anything.
            isEnabled = false
            for (i in 0 until childCount) {
                getChildAt(i).isEnabled = findViewById<LinearLayout>(R.id.like_button).isEnabled
            }

            setOnClickListener {
                if (product != null) {
                    // The item shown at the tap: a link followed before the answer clears the field.
                    val product = this@WebViewActivity.product!!
                    // The selected state is flipped before the request, and the request name comes
                    // from the new state: selected sends item-like, unselected sends item-dislike.
                    findViewById<LinearLayout>(R.id.like_button).isSelected = !findViewById<LinearLayout>(R.id.like_button).isSelected
                    CoroutineScope(Dispatchers.Main).launch {
                        val api = if (findViewById<LinearLayout>(R.id.like_button).isSelected) "item-like" else "item-dislike"
                        val url = "https://api.store.example/v1/store/$api"
                        // Text fields are URL-encoded before sending. A null field stays null
                        // rather than becoming an encoded string.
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
                                "thumbnail" to product.thumbnail?.let { AppUtils.urlEncode(it) })

                        // The POST runs on the IO dispatcher and its result comes back on Main. A
                        // null result is ignored, leaving the toggled state as set.
                        val jsonObject = withContext(Dispatchers.IO) { ApiClient.instance.postAuthorized(url, params) }
                        if (jsonObject != null) {
                            if (!jsonObject.getBoolean("result")) {
                                val errorCode = jsonObject.getInt("error_code")
                                try {
                                    // An error code N is shown through the string resource named
                                    // "error_code_N", looked up by name. Anything thrown while
                                    // showing it is caught and printed.
                                    AppUtils.showToast(this@WebViewActivity, this@WebViewActivity.resources.getIdentifier("error_code_$errorCode", "string", packageName))
                                }
                                catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                            else {
                                if (api == "item-like") {
                                    (application as App).likeItems.apply {
                                        // A successful like puts the item at index 0 of the
                                        // app-wide likeItems list, so the newest like comes first.
                                        add(0, product)
                                    }
                                }
                                else {
                                    // An unlike removes only the first entry whose url equals the
                                    // product's url. Two null urls count as equal.
                                    var item: LikeItem? = null
                                    for (likeItem in (application as App).likeItems) {
                                        if (likeItem.url == product.url) {
                                            item = likeItem
                                            break
                                        }
                                    }
                                    item?.apply {
                                        (application as App).likeItems.remove(this)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The extras are read after the listeners are set but before the header is filled and
        // before the mall request starts, so both see these values.
        pattern = intent.getStringExtra("pattern")
        hosting = intent.getStringExtra("hosting")
        affiliateId = intent.getIntExtra("affiliate_id", 0)
        title = intent.getStringExtra("title")
        thumbnail = intent.getStringExtra("thumbnail")

        // The header is filled from the extras only when both title and thumbnail are present.
        // Otherwise the get-mall-like response fills it below.
        if (title != null && thumbnail != null) {
            findViewById<TextView>(R.id.title_text).apply {
                text = title
                Glide.with(this@WebViewActivity.findViewById<ImageView>(R.id.profile_image)).load(thumbnail).into(this@WebViewActivity.findViewById<ImageView>(R.id.profile_image))
            }
        }

        // Asks whether the store is liked. The "like" flag sets the title view's selected state,
        // which the header toggle later flips.
        CoroutineScope(Dispatchers.Main).launch {
            val jsonObject = withContext(Dispatchers.IO) {
                val params = Collections.singletonMap("affiliate_id", affiliateId)
                ApiClient.instance.getAuthorized("https://api.store.example/v1/store/get-mall-like", params)
            }
            if (jsonObject != null) {
                findViewById<TextView>(R.id.title_text).apply {
                    isSelected = jsonObject.getBoolean("like")

                    // Uses the server's sitename and thumbnail only when an extra was missing, and
                    // stores them in the fields as well as the views.
                    if (title == null || thumbnail == null) {
                        title = jsonObject.getString("sitename")
                        thumbnail = jsonObject.getString("thumbnail")
                        text = title
                        Glide.with(this@WebViewActivity.findViewById<ImageView>(R.id.profile_image)).load(thumbnail).into(this@WebViewActivity.findViewById<ImageView>(R.id.profile_image))
                    }
                }
            }
        }

        // The store toggle flips the title view's selected state first, then sends mall-like or
        // mall-dislike with the store id.
        findViewById<TextView>(R.id.title_text).setOnClickListener {
            CoroutineScope(Dispatchers.Main).launch {
                findViewById<TextView>(R.id.title_text).isSelected = !findViewById<TextView>(R.id.title_text).isSelected
                val api = if (findViewById<TextView>(R.id.title_text).isSelected) "mall-like" else "mall-dislike"

                val jsonObject = withContext(Dispatchers.IO) {
                    val url = "https://api.store.example/v1/store/$api"
                    val params = Collections.singletonMap("id", affiliateId)
                    ApiClient.instance.postAuthorized(url, params)
                }
                if (jsonObject != null) {
                    if (!jsonObject.getBoolean("result")) {
                        val errorCode = jsonObject.getInt("error_code")
                        try {
                            AppUtils.showToast(this@WebViewActivity, resources.getIdentifier("error_code_$errorCode", "string", packageName))
                        }
                        catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    else {
                        // On success a Shop for this store is posted on the default EventBus. Its
                        // distance is affiliateId after a like and 0 after an unlike.
                        val shop = Shop(affiliateId).apply {
                            distance = if (api == "mall-like") affiliateId else 0
                        }
                        EventBus.getDefault().post(MessageEvent(4, shop))
                    }
                }
            }
        }

        // The first page loads last, after the client, chrome client and script bridge are
        // installed, so that page already goes through them.
        findViewById<CustomWebView>(R.id.webView).loadUrl(intent.getStringExtra("url"))
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up closes the activity directly instead of going back through web history.
        finish()
        return super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        // Back steps through the WebView's history first and closes the activity only when there
        // is no page left to go back to.
        if (findViewById<CustomWebView>(R.id.webView).canGoBack()) {
            findViewById<CustomWebView>(R.id.webView).goBack()
        }
        else {
            super.onBackPressed()
        }
    }

    companion object {
        const val NO_FLAGS = 0
    }

    override fun onDestroy() {
        super.onDestroy()
        // Teardown runs in this order: clear history and cache, load a blank page, pause, detach
        // child views, then destroy the WebView.
        findViewById<CustomWebView>(R.id.webView).apply {
            clearHistory()
            clearCache(true)
            loadUrl("about:blank")
            onPause()
            removeAllViews()
            destroy()
        }
    }
}
