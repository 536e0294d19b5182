/*
 * Shows one coordi pick (a ProductDetail) as a full-width header, followed by a two-column grid of
 * Filter entries, all in a single RecyclerView. Each row's type decides which view holder draws it
 * and how many grid spans it takes. Clicks on the like, download and share actions first check for
 * a non-empty "uuid" in the default shared preferences, and open LoginActivity when it is missing.
 * The download buttons save an image to the cache folder and open CropActivity with request code
 * 7, and onActivityResult passes that result on to OutfitEditActivity. Liking or unliking posts to
 * the API and updates `items`, which finish returns to the caller.
 */
package com.fenlatra.spick.activity

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import com.fenlatra.spick.R

import app.api.ApiClient
import app.api.AppUtils
import app.api.AppUtils2
import app.ui.loading.LoadingDialog
import app.model.ClosetOutfit
import app.model.ProductDetail
import app.model.Filter
import app.coordi.task.LoadCoordiPickJob

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File
import java.text.DecimalFormat
import java.util.ArrayList

class CoordiPickDetailActivity : AppCompatActivity() {
    /**
     * Read lazily, on the first like click, to get the "uuid" that gates the like action.
     */
    val prefs by lazy { PreferenceManager.getDefaultSharedPreferences(this) }

    /**
     * Comes from the "items" intent extra. A successful like adds the pick at index 0, and a
     * successful dislike removes it by productId. finish returns the list only when it is
     * non-null.
     */
    var items: ArrayList<ProductDetail>? = null

    /**
     * The span lookup and the item decoration in onCreate both read this adapter's entries and
     * view types, so they always match what it shows.
     */
    val adapter = CoordiPickDetailAdapter()

    class CoordiPickDetailAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // Holds ProductDetail and Filter objects mixed together. Any entry that is not a
        // ProductDetail is cast to Filter when it is bound.
        val entries = ArrayList<Any>()

        // Read only when the header row is bound. It is formatted with "#,###,###", so 1234567
        // shows as "1,234,567" inside total_won_format. A change appears only after that row is
        // bound again.
        var totalCost = 0

        // Grid cell for one Filter entry. A tap on the cell and a tap on its down button both
        // reach the same onClick, which tells them apart by view id.
        class CoordiPickItemViewHolder(v: View): RecyclerView.ViewHolder(v), View.OnClickListener {
            private val prefs by lazy { PreferenceManager.getDefaultSharedPreferences(itemView.context) }

            val imageView: ImageView = v.findViewById(R.id.image_view)
            val titleText: TextView = v.findViewById(R.id.title_text)
            val priceText: TextView = v.findViewById(R.id.price_text)

            /**
             * onClick reads this with !!, so onBindViewHolder must set it before the first click.
             */
            var item: Filter? = null

            init {
                v.setOnClickListener(this)
                v.findViewById<View>(R.id.down_button)
                    .setOnClickListener(this)
            }

            override fun onClick(v: View) {
                val context = itemView.context

                // A null or empty uuid sends the user to LoginActivity, and the click is dropped.
                val uuid = prefs.getString("uuid", null)
                if (uuid.isNullOrEmpty()) {
                    val intent = Intent(context, LoginActivity::class.java)
                    context.startActivity(intent)
                    return
                }

                if (v.id == R.id.down_button) {
                    // The loading dialog is shown on the main thread, the download runs on IO, and
                    // the flow then returns to main to dismiss the dialog and start the crop.
                    CoroutineScope(Dispatchers.Main).launch {
                        LoadingDialog.instance.show(context)

                        val uri = withContext(Dispatchers.IO) {
                            // The extension comes from the URL in item.type, so a URL ending in
                            // a.jpg saves to "temp.jpg". Every download reuses this one name per
                            // extension, so a later download overwrites an earlier one.
                            val ext = MimeTypeMap.getFileExtensionFromUrl(item!!.type)
                            val file = File(context.cacheDir, "temp.$ext")
                            AppUtils2.downloadFile(item!!.type!!, file)

                            return@withContext Uri.fromFile(file)
                        }

                        LoadingDialog.instance.dismiss()

                        // startActivityForResult needs an Activity. The result comes back to
                        // CoordiPickDetailActivity.onActivityResult under request code 7.
                        val activity = context as Activity
                        val intent = Intent(context, CropActivity::class.java)
                        intent.putExtra("uri", uri.toString())

                        val outfit = ClosetOutfit()
                        outfit.type = 1
                        outfit.name = item!!.hint
                        // The cost is stored as plain text without grouping, so a minValue of
                        // 39000 becomes "39000".
                        outfit.cost = item!!.minValue.toString()

                        intent.putExtra("outfit", outfit)

                        activity.startActivityForResult(intent, 7)
                    }
                } else {
                    // Any tap other than the down button opens WebViewActivity, and only when unit
                    // is non-empty. Otherwise the tap does nothing.
                    val url = item!!.unit
                    if (!url.isNullOrEmpty()) {
                        val intent = Intent(context, WebViewActivity::class.java)
                        intent.putExtra("title", item!!.hint)
                        intent.putExtra("url", item!!.unit)
                        intent.putExtra("thumbnail", item!!.placeholder)
                        intent.putExtra("pattern", item!!.group)
                        intent.putExtra("hosting", item!!.option)
                        intent.putExtra("affiliate_id", item!!.sortOrder)
                        context.startActivity(intent)
                    }
                }
            }
        }

        // Header row for the coordi pick: profile, image pager with a page counter, text, like
        // count and total cost.
        class CoordiPickDetailViewHolder(v: View): RecyclerView.ViewHolder(v), View.OnClickListener {
            private val prefs by lazy { PreferenceManager.getDefaultSharedPreferences(itemView.context) }

            val profileImage: ImageView = v.findViewById(R.id.profile_image)
            val nicknameText: TextView = v.findViewById(R.id.nickname_text)
            val pager: ViewPager = v.findViewById(R.id.pager)
            val pageText: TextView = v.findViewById(R.id.page_text)
            val contentText: TextView = v.findViewById(R.id.content_text)
            val likeButton: TextView = v.findViewById(R.id.like_button)
            val totalCostText: TextView = v.findViewById(R.id.total_cost_text)

            /**
             * Set when the row is bound. The download reads its description as the outfit name.
             */
            var coordiPick: ProductDetail? = null

            init {
                pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    }

                    // The bind step sets the first counter text, because this listener fires only
                    // when the page changes.
                    override fun onPageSelected(position: Int) {
                        val adapter = pager.adapter
                        if (adapter != null) {
                            adapter as PagePagerAdapter

                            // position is zero-based, so page 0 shows as 1.
                            pageText.text = itemView.context
                                .getString(R.string.count_format, position + 1, adapter.pages.size)
                        }
                    }

                    override fun onPageScrollStateChanged(state: Int) {
                    }
                })

                // Only download and share are wired here. The activity attaches the back and like
                // handlers when the row is attached to the window.
                itemView.findViewById<View>(R.id.down_button).setOnClickListener(this)
                itemView.findViewById<View>(R.id.share_button).setOnClickListener(this)
            }

            override fun onClick(v: View) {
                val context = itemView.context

                val uuid = prefs.getString("uuid", null)
                if (uuid.isNullOrEmpty()) {
                    val intent = Intent(context, LoginActivity::class.java)
                    context.startActivity(intent)
                    return
                }

                if (v.id == R.id.down_button) {
                    // The page currently shown in the pager decides which image is downloaded.
                    val position = pager.currentItem

                    // The page's own URL, as PagePagerAdapter holds it without the null fields.
                    val url = (pager.adapter as PagePagerAdapter).pages.getOrNull(position)

                    CoroutineScope(Dispatchers.Main).launch {
                        LoadingDialog.instance.show(context)

                        val uri = withContext(Dispatchers.IO) {
                            val ext = MimeTypeMap.getFileExtensionFromUrl(url)
                            val file = File(context.cacheDir, "temp.$ext")
                            AppUtils2.downloadFile(url!!, file)

                            return@withContext Uri.fromFile(file)
                        }

                        LoadingDialog.instance.dismiss()

                        val activity = context as Activity
                        val intent = Intent(context, CropActivity::class.java)
                        intent.putExtra("uri", uri.toString())

                        // Same crop flow as in the grid cell, but the outfit carries only a name
                        // and no cost.
                        val outfit = ClosetOutfit()
                        outfit.type = 1
                        outfit.name = coordiPick!!.description

                        intent.putExtra("outfit", outfit)

                        activity.startActivityForResult(intent, 7)
                    }
                } else if (v.id == R.id.share_button) {
                    // Shares the current page's image URL as plain text through the system
                    // chooser, with the app name as the subject.
                    val position = pager.currentItem

                    val url = (pager.adapter as PagePagerAdapter).pages.getOrNull(position)

                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
                    intent.putExtra(Intent.EXTRA_TEXT, url)

                    context.startActivity(Intent.createChooser(intent, null))
                }
            }

            /**
             * Builds its pages from five nullable fields, in this fixed order: imageUrl,
             * thumbnailUrl, category, color, size. Null fields are skipped, so positions shift.
             * With only thumbnailUrl null, category becomes page index 1 and the count is 4.
             */
            class PagePagerAdapter(coordiPick: ProductDetail): PagerAdapter() {
                val pages = ArrayList<String>()

                init {
                    coordiPick.imageUrl?.run { pages.add(this) }
                    coordiPick.thumbnailUrl?.run { pages.add(this) }
                    coordiPick.category?.run { pages.add(this) }
                    coordiPick.color?.run { pages.add(this) }
                    coordiPick.size?.run { pages.add(this) }
                }

                /**
                 * instantiateItem returns the ImageView itself as the page key, so a plain
                 * equality check matches a view to its page.
                 */
                override fun isViewFromObject(v: View, o: Any): Boolean {
                    return v == o
                }

                /**
                 * Removes the page's view from the container, undoing the addView in
                 * instantiateItem.
                 */
                override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                    container.removeView(obj as View)
                }

                override fun getCount(): Int {
                    return pages.size
                }

                /**
                 * Builds a new ImageView for each page, adds it to the pager, and lets Glide load
                 * that page's URL with a cross-fade.
                 */
                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    val context = container.context

                    val image = ImageView(context)
                    image.scaleType = ImageView.ScaleType.FIT_CENTER
                    container.addView(image)

                    Glide.with(image)
                        .load(pages[position])
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(image)

                    return image
                }
            }
        }

        override fun getItemCount(): Int {
            return entries.size
        }

        // Returns 0 for a ProductDetail and 1 for any other entry. onCreateViewHolder and the item
        // decoration both rely on these two values.
        override fun getItemViewType(position: Int): Int {
            return if (entries[position] !is ProductDetail) 1 else 0
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is CoordiPickDetailViewHolder) {
                val coordiPick = entries[position] as ProductDetail

                holder.coordiPick = coordiPick

                val context = holder.itemView.context

                // The profile picture is loaded from the pick's sku field.
                Glide.with(holder.profileImage)
                    .load(coordiPick.sku)
                    .into(holder.profileImage)

                holder.nicknameText.text = coordiPick.description

                // Html.fromHtml renders markup in total_won_format. API 24 and later use the flag
                // overload, and older versions use the single-argument one.
                val decimalFormat = DecimalFormat("#,###,###")
                holder.totalCostText.text =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Html.fromHtml(context.getString(R.string.total_won_format, decimalFormat.format(totalCost)), Html.FROM_HTML_MODE_LEGACY)
                    } else {
                        Html.fromHtml(context.getString(R.string.total_won_format, decimalFormat.format(totalCost)))
                    }

                // Each bind builds a new pager adapter, which sends the pager back to its first
                // page. The counter is therefore reset to 1 of the page count.
                val adapter = CoordiPickDetailViewHolder.PagePagerAdapter(coordiPick)
                holder.pager.adapter = adapter
                holder.pageText.text = context.getString(R.string.count_format, 1, adapter.pages.size)

                holder.contentText.text = coordiPick.brand

                // The like handler in onCreate writes these same two fields. Any stock above 0
                // shows the button as selected, and price is shown as the like count.
                holder.likeButton.isSelected = coordiPick.stock > 0
                holder.likeButton.text = holder.itemView.context.getString(R.string.like_count_format, coordiPick.price)
            } else if (holder is CoordiPickItemViewHolder) {
                val item = entries[position] as Filter

                holder.item = item

                Glide.with(holder.imageView)
                    .load(item.type)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.imageView)

                holder.titleText.text = item.key

                // A negative minValue shows the sold-out text. Otherwise the price is grouped, so
                // 25000 shows as "25,000" in won_format.
                if (item.minValue < 0) {
                    holder.priceText.text = holder.itemView.context.getString(R.string.sold_out)
                } else {
                    val df = DecimalFormat("#,###,###")
                    holder.priceText.text = holder.itemView.context.getString(R.string.won_format, df.format(item.minValue))
                }
            }
        }

        // View type 0 inflates the header layout. Every other type inflates the grid cell.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                0 -> CoordiPickDetailViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_coordi_pick_detail, parent, false))
                else -> CoordiPickItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_coordi_pick_item, parent, false))
            }
        }
    }

    /**
     * Sets up the list, its layout, decoration and listeners first, then reads the intent extras
     * and starts loading.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)

        // Two spans per row. A ProductDetail takes both spans and each Filter takes one, giving a
        // full-width header above two columns.
        val layoutManager = GridLayoutManager(this, 2)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (adapter.entries[position] is ProductDetail) {
                    2
                } else {
                    1
                }
            }
        }

        findViewById<RecyclerView>(R.id.list).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.list).adapter = adapter
        findViewById<RecyclerView>(R.id.list).addItemDecoration(object: RecyclerView.ItemDecoration() {
            // This is 15dp converted to pixels with the system display density. For example,
            // density 2.0 gives spacing = 30.
            val spacing = (15 * Resources.getSystem().displayMetrics.density).toInt()

            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // A view with no adapter position keeps the empty offsets.
                val position = parent.getChildAdapterPosition(view)

                if (position == RecyclerView.NO_POSITION) {
                    return
                }

                // Only grid cells get spacing. The header row keeps zero offsets.
                if (adapter.getItemViewType(position) == 1) {
                    val gridLayoutManager = parent.layoutManager as GridLayoutManager
                    val layoutParams = view.layoutParams as GridLayoutManager.LayoutParams
                    val column = layoutParams.spanIndex
                    val spanCount = gridLayoutManager.spanCount

                    // With a span count of 2 and spacing = 30px, the left column gets left 30 and
                    // right 15, and the right column gets left 15 and right 30. Outer edges get the
                    // full spacing and the gap between columns also adds up to spacing.
                    outRect.left = spacing - column * spacing / spanCount
                    outRect.right = (column + 1) * spacing / spanCount
                    // With the header at position 0, positions 1 and 2 give 0 and 1, both below 2,
                    // so the first grid row gets top spacing. Position 3 gives 2 and does not.
                    if (position - 1 < spanCount) {
                        outRect.top = spacing
                    }
                    outRect.bottom = spacing
                }
            }
        })

        // Runs every time a header view is attached, so the back and like listeners are set again
        // for each reattached view.
        findViewById<RecyclerView>(R.id.list).addOnChildAttachStateChangeListener(object: RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewDetachedFromWindow(view: View) {
            }

            override fun onChildViewAttachedToWindow(view: View) {
                val holder = findViewById<RecyclerView>(R.id.list).getChildViewHolder(view)
                if (holder is CoordiPickDetailAdapter.CoordiPickDetailViewHolder) {
                    // The back button is looked up with ?., so a layout without it is skipped.
                    // finish then returns items to the caller.
                    view.findViewById<View>(R.id.back_button)
                        ?.setOnClickListener {
                            finish()
                        }

                    view.findViewById<View>(R.id.like_button)
                        .setOnClickListener setOnClickListener@{ v ->
                            val uuid = prefs.getString("uuid", null)
                            if (uuid.isNullOrEmpty()) {
                                val intent = Intent(this@CoordiPickDetailActivity, LoginActivity::class.java)
                                startActivity(intent)
                                return@setOnClickListener
                            }

                            // The position is read at click time rather than at attach time. While
                            // an update is pending it is NO_POSITION, and the click is ignored.
                            val position = holder.adapterPosition
                            if (position == RecyclerView.NO_POSITION) {
                                return@setOnClickListener
                            }

                            val coordiPick = adapter.entries[position] as ProductDetail

                            CoroutineScope(Dispatchers.Main).launch {
                                // The button state and the pick's fields change first, before the
                                // request is sent.
                                v.isSelected = !v.isSelected

                                val path: String
                                if (v.isSelected) {
                                    // Setting stock to productId makes it non-zero, so the next
                                    // bind shows the button as selected. For example, productId 42
                                    // gives stock 42. price is the like count and moves by one.
                                    coordiPick.stock = coordiPick.productId
                                    coordiPick.price++
                                    path = "coordipick-like"
                                } else {
                                    coordiPick.stock = 0
                                    coordiPick.price--
                                    path = "coordipick-dislike"
                                }

                                // The request runs on IO and the result is handled back on main. A
                                // null result ends the flow with no further change.
                                val result = withContext(Dispatchers.IO) {
                                    return@withContext ApiClient.instance.postAuthorized(
                                        "https://backend.example/v1/home/$path",
                                        mapOf("coordipick_id" to coordiPick.productId)
                                    )
                                }

                                if (result != null) {
                                    if (!result.getBoolean("result")) {
                                        val code = result.getInt("error_code")

                                        val context = this@CoordiPickDetailActivity

                                        // The message is looked up by resource name, so error_code
                                        // 3 looks for string error_code_3. Any exception from the
                                        // lookup or the toast is only printed.
                                        try {
                                            AppUtils.showToast(
                                                context,
                                                context.resources.getIdentifier(
                                                    "error_code_$code",
                                                    "string",
                                                    context.packageName
                                                )
                                            )
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    } else {
                                        // A like puts the pick at the front of items. A dislike
                                        // removes the first entry with the same productId. Both
                                        // steps do nothing while items is null.
                                        if (path == "coordipick-like") {
                                            items?.add(0, coordiPick)
                                        } else {
                                            items?.find { it.productId == coordiPick.productId }?.also { items?.remove(it) }
                                        }

                                        // The adapter has no overload that takes payloads, so this
                                        // rebinds the whole row. The counts are redrawn from stock
                                        // and price, and the pager returns to its first page.
                                        adapter.notifyItemChanged(position, coordiPick)
                                    }
                                }
                            }
                        }
                }
            }
        })

        // Null when the extra is missing, and in that case finish sets no result.
        items = intent.getParcelableArrayListExtra("items")

        // Falls back to 0 when the caller passes no id.
        val coordiPickId = intent.getIntExtra("coordipickId", 0)

        // The job loads the coordi pick with the given id into this screen
        CoroutineScope(Dispatchers.Main).launch {
            // The job is built with this activity and the id, then invoked at once inside a
            // main-thread coroutine.
            LoadCoordiPickJob(
                this@CoordiPickDetailActivity,
                coordiPickId
            )()
        }
    }

    override fun finish() {
        // The list is returned with RESULT_OK only when it exists. Otherwise the default result is
        // left untouched.
        if (items != null) {
            val intent = Intent()
            intent.putParcelableArrayListExtra("items", items)

            setResult(Activity.RESULT_OK, intent)
        }

        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 7 comes from either download button. The cropped "data" path and the outfit
        // are passed on to OutfitEditActivity. A missing extra is passed on as null.
        if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
            val path = data?.getStringExtra("data")
            val outfit = data?.getParcelableExtra<ClosetOutfit>("outfit")

            val intent = Intent(this, OutfitEditActivity::class.java)
            intent.putExtra("item", outfit)
            intent.putExtra("data", path)

            startActivity(intent)
            return
        }

        // Every other request code or result code goes to the default handling.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
