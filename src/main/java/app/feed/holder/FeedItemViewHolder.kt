/*
 * Binds a Product to a feed row that shows either a list layout or a grid tile, and sends every
 * click on the row and its buttons through one handler. bind must run before any click, because
 * onClick reads the stored feed with !! and uses the detailMode that bind sets. Every click first
 * looks for a stored uuid in the default shared preferences and opens the login screen when there
 * is none. Downloads and like changes run in coroutines on the main dispatcher, do their network
 * work on the IO dispatcher, and touch views only after switching back.
 */
package app.feed.holder

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.mmin18.widget.RealtimeBlurView
import com.fenlatra.spick.R
import com.fenlatra.spick.activity.CropActivity
import com.fenlatra.spick.activity.FeedDetailActivity
import com.fenlatra.spick.activity.LoginActivity
import com.fenlatra.spick.activity.MemberActivity
import com.fenlatra.spick.view.EllipsizingTextView
import app.api.ApiClient
import app.api.AppUtils
import app.api.HashtagLinkifier
import app.model.MessageEvent
import app.model.Product
import app.ui.loading.LoadingDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * One instance is the click listener for the whole row and its four buttons, and it tells them
 * apart by comparing the clicked view with findViewById results.
 */
class FeedItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
    /**
     * Set by bind and null until then, so a click before the first bind throws at the first !!.
     */
    private var feed: Product? = null
    /**
     * When true, a tap on the row body does nothing instead of opening the detail screen, and bind
     * shows the expanded layout.
     */
    private var detailMode = false
    /**
     * Created from the row's context on first access and read for the uuid and nickname keys.
     */
    val preferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(itemView.context)
    }
    /**
     * Nullable because findViewById returns null when the inflated layout has no view with that
     * id.
     */
    val blurView: RealtimeBlurView? = itemView.findViewById(R.id.blur_view)
    val joinButton: View? = itemView.findViewById(R.id.join_button)

    init {
        itemView.setOnClickListener(this)
        itemView.findViewById<TextView>(R.id.like_button).setOnClickListener(this)
        itemView.findViewById<ImageView>(R.id.profile_image).setOnClickListener(this)
        itemView.findViewById<ImageButton>(R.id.down_button).setOnClickListener(this)
        itemView.findViewById<ImageButton>(R.id.share_button).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        val context = itemView.context
        // A null or empty uuid counts as logged out, which blocks every action below, including
        // opening the detail screen.
        val uuid = preferences.getString("uuid", null)
        if (uuid.isNullOrEmpty()) {
            val intent = Intent(context, LoginActivity::class.java)
            context.startActivity(intent)
            return
        }

        if (v == itemView.findViewById<ImageView>(R.id.profile_image)) {
            // A tap on the profile of a post whose name equals the current uuid does nothing.
            if (feed!!.name == uuid)
                return
            val intent = Intent(context, MemberActivity::class.java)
            intent.putExtra("post_uuid", feed!!.name)
            context.startActivity(intent)
        } else if (v == itemView.findViewById<ImageButton>(R.id.down_button)) {
            // Download the image into the cache dir, then open it in the crop screen
            CoroutineScope(Dispatchers.Main).launch {
                // The loading dialog is shown on the main thread before the IO work and is
                // dismissed afterwards, whether or not the download worked.
                LoadingDialog.instance.show(context)

                val imageUri = withContext(Dispatchers.IO) {
                    // The extension comes from the brand URL, so a URL ending in .jpg gives
                    // temp.jpg. Every download with that extension reuses the same cache file and
                    // overwrites the previous one.
                    val ext = MimeTypeMap.getFileExtensionFromUrl(feed!!.brand)
                    val tempFile = File(context.cacheDir, "temp.${ext}")
                    val conn = URL(feed!!.brand).openConnection() as HttpURLConnection

                    // The body is copied only on HTTP 200, and only then is the temp file's URI
                    // returned; any other answer or a failed connection gives null.
                    try {
                        if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                            tempFile.outputStream().use { output ->
                                conn.inputStream.use { input ->
                                    val buffer = ByteArray(1024 * 4)
                                    var bytesRead: Int
                                    // Each read fills up to 4096 bytes, and the loop ends once
                                    // read returns 0 or less, with -1 marking the end of the
                                    // stream.
                                    while (input.read(buffer).also { bytesRead = it } > 0) {
                                        output.write(buffer, 0, bytesRead)
                                    }
                                }
                            }
                            return@withContext Uri.fromFile(tempFile)
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } finally {
                        // disconnect runs after success, after a non-200 answer and after an
                        // IOException alike, before the coroutine returns to the main thread.
                        conn.disconnect()
                    }
                    return@withContext null
                }
                LoadingDialog.instance.dismiss()
                // A null URI covers both a non-200 status and an IOException. The user sees a
                // retry toast and the crop screen is not opened.
                if (imageUri == null) {
                    AppUtils.showToast(context, R.string.try_again)
                    return@launch
                }

                // The URI goes as a string extra. The result comes back to the hosting Activity
                // with request code 7, so the context must be an Activity or the cast throws.
                val intent = Intent(context, CropActivity::class.java)
                intent.putExtra("uri", imageUri.toString())
                (context as Activity).startActivityForResult(intent, 7)
            }
        } else if (v == itemView.findViewById<ImageButton>(R.id.share_button)) {
            // Shares the brand URL as plain text with the app name as the subject. Passing null to
            // createChooser leaves the chooser without a title.
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
            intent.putExtra(
                Intent.EXTRA_TEXT,
                feed!!.brand
            )
            context.startActivity(Intent.createChooser(intent, null))
        } else if (v == itemView.findViewById<TextView>(R.id.like_button)) {
            if (preferences.getString("uuid", null).isNullOrEmpty()) {
                itemView.context.startActivity(Intent(itemView.context, LoginActivity::class.java))
                return
            }
            val likeButton = v as TextView
            // The selection is flipped at once, so the button responds before the server answers,
            // and the block below reads the already flipped state.
            likeButton.isSelected = !likeButton.isSelected

            CoroutineScope(Dispatchers.Main).launch {
                // Update the local counts first, then report the change to the server
                val action = feed!!.let {
                    // For example, with price 10 and the button not selected, a tap selects it,
                    // sets rating to productId, raises price to 11 and chooses "like". A second
                    // tap sets rating to DEFAULT_VALUE, lowers price to 10 and chooses "dislike".
                    val isSelected = likeButton.isSelected
                    if (isSelected) {
                        it.rating = it.productId
                        it.price++
                        "like"
                    } else {
                        it.rating = DEFAULT_VALUE
                        it.price--
                        "dislike"
                    }
                }
                // The request runs in a further coroutine launched from the first one, and its
                // answer is handled back on the main dispatcher.
                CoroutineScope(Dispatchers.Main).launch {
                    val res = withContext(Dispatchers.IO) {
                        val endPoint = "https://api.example/v1/feed/$action"
                        // The id and member_uuid values come from the bound feed and the nickname
                        // from preferences; any of them may be null in the map.
                        val params = mapOf(
                            "id" to feed?.productId,
                            "member_uuid" to feed?.name,
                            "nickname" to preferences.getString("nickname", null)
                        )
                        return@withContext ApiClient.instance.postAuthorized(endPoint, params)
                    }

                    // A null response or a rejection undoes the selection and the local counts;
                    // the label is rewritten only on success.
                    if (res == null || !res.getBoolean("result")) {
                        // For example, if a like fails, the selection goes back to false, rating
                        // returns to DEFAULT_VALUE and price drops from 11 to 10, which matches
                        // the state before the tap.
                        likeButton.isSelected = !likeButton.isSelected
                        feed!!.rating = if (likeButton.isSelected) feed!!.productId else DEFAULT_VALUE
                        feed!!.price += if (likeButton.isSelected) 1 else -1
                    }
                    if (res != null) {
                        if (!res.getBoolean("result")) {
                            val context = itemView.context
                            // The error code is mapped to a string resource named error_code_ plus
                            // the code, so code 3 looks up error_code_3. Any exception from that
                            // lookup or the toast is caught and only printed.
                            val errorCode = res.getInt("error_code")
                            try {
                                AppUtils.showToast(
                                    context,
                                    context.resources.getIdentifier(
                                        "error_code_$errorCode",
                                        "string",
                                        context.packageName
                                    )
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else {
                            // On success the label shows the new count held in feed.price, and a
                            // MessageEvent with code 2 and the feed is posted on the default
                            // EventBus.
                            itemView.findViewById<TextView>(R.id.like_button).text =
                                itemView.context.getString(R.string.like_count_format, feed!!.price)
                            EventBus.getDefault().post(MessageEvent(2, feed))
                        }
                    }
                }
            }
        } else if (!detailMode) {
            // Reached by taps on the row itself, and only outside detail mode. The product id is
            // sent as the feedId extra.
            val intent = Intent(context, FeedDetailActivity::class.java)
            intent.putExtra("feedId", feed?.productId)
            context.startActivity(intent)
        }
    }

    /**
     * itemViewType 0 selects the list layout, and any other value selects the grid tile. The item
     * and mode are stored first, so clicks always use the latest bind.
     */
    fun bind(item: Product, itemViewType: Int, detailMode: Boolean) {
        this.feed = item
        this.detailMode = detailMode

        if (itemViewType == 0) {
            val minutesAgo = itemView.context.getString(R.string.minutes_ago)
            val hoursAgo = itemView.context.getString(R.string.hours_ago)
            // The words minutes and hours in color are replaced with localized strings, so "5
            // minutes" becomes 5 followed by the minutes_ago text. A null color leaves the date
            // text null.
            val date = item.color?.replace("minutes", minutesAgo)?.replace("hours", hoursAgo)

            itemView.findViewById<LinearLayout>(R.id.list_layout).visibility = View.VISIBLE
            itemView.findViewById<FrameLayout>(R.id.grid_layout).visibility = View.GONE

            // Detail mode shows the back and more buttons, wdate2 instead of wdate, unlimited
            // content lines and the bottom line. List mode reverses each of these and caps the
            // content at two lines.
            if (detailMode) {
                itemView.findViewById<ImageButton>(R.id.back_button).visibility =
                    View.VISIBLE
                itemView.findViewById<TextView>(R.id.wdate_text).visibility =
                    View.GONE
                itemView.findViewById<TextView>(R.id.wdate2_text).visibility =
                    View.VISIBLE
                itemView.findViewById<ImageButton>(R.id.more_button).visibility =
                    View.VISIBLE
                itemView.findViewById<TextView>(R.id.wdate2_text).text = date
                itemView.findViewById<EllipsizingTextView>(R.id.content_text).maxLines =
                    Int.MAX_VALUE
                itemView.findViewById<View>(R.id.bottom_line).visibility =
                    View.VISIBLE
            } else {
                itemView.findViewById<ImageButton>(R.id.back_button).visibility =
                    View.GONE
                itemView.findViewById<TextView>(R.id.wdate_text).visibility =
                    View.VISIBLE
                itemView.findViewById<TextView>(R.id.wdate2_text).visibility =
                    View.GONE
                itemView.findViewById<ImageButton>(R.id.more_button).visibility =
                    View.GONE
                itemView.findViewById<TextView>(R.id.wdate_text).text = date
                itemView.findViewById<EllipsizingTextView>(R.id.content_text).maxLines = 2
                itemView.findViewById<View>(R.id.bottom_line).visibility = View.GONE
            }

            Glide.with(itemView.findViewById<ImageView>(R.id.profile_image)).load(item.material)
                .apply(RequestOptions().placeholder(R.drawable.ic_profile_photo))
                .into(itemView.findViewById(R.id.profile_image))

            itemView.findViewById<TextView>(R.id.nickname_text).text = item.size
            Glide.with(itemView.findViewById<ImageView>(R.id.list_image)).load(item.brand)
                .into(itemView.findViewById(R.id.list_image))

            // Empty content hides the text view and clears its text, so a recycled row keeps no
            // earlier content. Otherwise a HashtagLinkifier is registered on the view as a global
            // layout listener.
            val content = item.imageUrl
            if (content.isNullOrEmpty()) {
                itemView.findViewById<EllipsizingTextView>(R.id.content_text).visibility = View.GONE
                itemView.findViewById<EllipsizingTextView>(R.id.content_text).text = null
            } else {
                itemView.findViewById<EllipsizingTextView>(R.id.content_text).visibility = View.VISIBLE
                itemView.findViewById<EllipsizingTextView>(R.id.content_text).text = item.imageUrl
                val context = itemView.context

                val textview = itemView.findViewById<EllipsizingTextView>(R.id.content_text)
                textview.viewTreeObserver.addOnGlobalLayoutListener(HashtagLinkifier(textview, context))
            }

            // The like button is selected when rating is above 0. price is shown as the like count
            // and stock as the reply count.
            itemView.findViewById<TextView>(R.id.like_button).isSelected = item.rating > 0
            itemView.findViewById<TextView>(R.id.like_button).text =
                itemView.context.getString(R.string.like_count_format, item.price)
            itemView.findViewById<TextView>(R.id.reply_count_text).text =
                itemView.context.getString(R.string.reply_count_format, item.stock)
        } else {
            // Grid backgrounds cycle in threes by adapter position: positions 0 and 1 get the
            // first drawable, 2 gets the second, then 3 and 4 get the first again.
            when (adapterPosition % 3) {
                0, 1 -> itemView.findViewById<FrameLayout>(R.id.grid_layout).setBackgroundResource(R.drawable.item_closet_outfit_bg)
                else -> itemView.findViewById<FrameLayout>(R.id.grid_layout).setBackgroundResource(R.drawable.item_closet_outfit_bg2)
            }
            itemView.findViewById<LinearLayout>(R.id.list_layout).visibility = View.GONE
            itemView.findViewById<FrameLayout>(R.id.grid_layout).visibility = View.VISIBLE

            Glide.with(itemView.findViewById<ImageView>(R.id.grid_image)).load(item.brand)
                .into(itemView.findViewById(R.id.grid_image))
            // The lock image shows for any thumbnailUrl other than 1.
            itemView.findViewById<ImageView>(R.id.lock_image).visibility =
                if (item.thumbnailUrl != 1) View.VISIBLE else View.GONE
        }
    }

    companion object {
        /**
         * The rating given to an unliked feed. bind treats only ratings above 0 as liked, so this
         * 0 leaves the button unselected.
         */
        const val DEFAULT_VALUE = 0
    }
}
