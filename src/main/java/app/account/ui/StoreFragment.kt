/*
 * Lists shops in a RecyclerView through MallAdapter, in one of two modes read from the "mode"
 * argument. Mode 0 puts a campaign pager row and a filter chip row above the shops and loads page
 * 1 at once. Mode 1 shows bare shop rows. Filter choices return from MallFilterActivity as bit
 * masks, which become chips and trigger a new page-1 load. loadItems appends later pages. A like
 * tap updates the shop locally, then hands the change to StoreLoadTask, and EventBus event 4
 * brings in like changes made elsewhere. The campaign row fetches its own list, slides on a timer
 * and reports impressions.
 */
package app.account.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.api.ApiClient
import app.api.AppUtils
import app.api.AppUtils2
import app.api.HttpRequest
import app.api.MallListFetcher
import app.api.RecyclerItemClicks
import app.model.ItemSummary
import app.model.MessageEvent
import app.model.Shop
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.fenlatra.spick.App
import com.fenlatra.spick.R
import com.fenlatra.spick.activity.FavoriteActivity
import com.fenlatra.spick.activity.LoginActivity
import com.fenlatra.spick.activity.MallFilterActivity
import com.fenlatra.spick.activity.StoreSearchActivity
import com.fenlatra.spick.activity.WebViewActivity
import kotlinx.android.synthetic.main.fragment_store.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Holds the filter masks, the keyword and the FAB state across loads. The adapter is the only
 * store of shop rows and chips.
 */
class StoreFragment : Fragment() {

    /**
     * Lazy because requireContext needs an attached fragment. It is read for the login "uuid".
     */
    private val prefs: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(requireContext())
    }

    /**
     * The FAB's last animated state. It starts true, matching a FAB that is shown and unscaled.
     */
    private var fabVisible = true
    /**
     * Created with the fragment, so its shops and chips survive a recreated view, and
     * onViewCreated only reattaches it.
     */
    private val adapter = MallAdapter()

    /**
     * Made in onViewCreated for each new view, because it reads that view's list.layoutManager;
     * touching it earlier would throw.
     */
    private lateinit var scrollListener: ScrollPageListener

    /**
     * The four filter masks stay 0 until a filter result arrives. They are sent to the filter
     * screen as extras and passed to MallListFetcher on every load.
     */
    private var gender = 0
    private var age = 0
    private var category = 0
    private var style = 0
    /**
     * Public and passed unchanged to MallListFetcher on every load. Nothing in this class assigns
     * it.
     */
    var keyword: String? = null

    /**
     * One adapter serves both modes and picks row layouts from mode. onViewCreated sets mode
     * before the list gets the adapter.
     */
    class MallAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val items = ArrayList<Shop>()
        val filters = ArrayList<String>()
        /**
         * Any value other than 1 gets the two header rows in these methods. Only 0 triggers the
         * first load and the menu.
         */
        var mode = 0

        // Outside mode 1 the list starts with the campaign pager row and the filter row.
        override fun getItemViewType(position: Int): Int {
            return when {
                // In mode 1 even position 0 is a shop row.
                mode == 1 -> 2
                position == 0 -> 0
                position == 1 -> 1
                else -> 2
            }
        }

        /**
         * Outside mode 1 the count includes the two header rows, so 10 shops give 12 rows.
         */
        override fun getItemCount(): Int {
            return when (mode) {
                1 -> items.size
                else -> items.size + 2
            }
        }

        /**
         * Type 0 is the campaign pager, type 1 is the filter chip row, and anything else is a shop
         * row.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                0 -> {
                    StoreViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_store, parent, false))
                }
                1 -> {
                    FilterHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_store2, parent, false))
                }
                else -> {
                    ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_store3, parent, false))
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The campaign row is never bound here, because it loads its own data when created.
            // The filter row copies filters into its chip adapter on each bind, so one
            // notifyDataSetChanged shows a new set of chips.
            if (holder is FilterHolder) {
                holder.filterAdapter.items.clear()
                holder.filterAdapter.items.addAll(filters)
                holder.filterAdapter.notifyDataSetChanged()
            } else if (holder is ItemViewHolder) { val item = if (mode == 1) items[position] else items[position - 2]
               
                // Outside mode 1 the shop index is the position minus the two header rows, so
                // position 2 shows items[0].
                holder.bindItem(item)
            }
        }

        /**
         * A horizontal list of chips. Its adapter and spacing decoration are attached once per
         * holder, not per bind.
         */
        class FilterHolder(view: View) : RecyclerView.ViewHolder(view) {
            val list: RecyclerView = view.findViewById(R.id.list)
            val filterAdapter = FilterAdapter()

            init {
                list.adapter = filterAdapter
                list.addItemDecoration(SpacingDecoration())
            }

            /**
             * A plain list of labels that the outer holder refills on each bind.
             */
            class FilterAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                val items = ArrayList<String>()

                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                    val view =  LayoutInflater.from(parent.context).inflate(R.layout.item_filter, parent, false)
                    return FilterItemHolder(view)
                }

                override fun getItemCount(): Int {
                    return items.size
                }

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    val itemHolder = holder as FilterItemHolder
                    val item = items[position]
                    itemHolder.label.text = item
                    // Every chip is drawn in its selected state, since each entry is an active
                    // filter.
                    itemHolder.label.isSelected = true
                }

                class FilterItemHolder(view: View) : RecyclerView.ViewHolder(view) {
                    val label: TextView = view.findViewById(R.id.text_view)
                }
            }

            /**
             * Only the left inset is set, so this decoration adds no right, top or bottom spacing.
             */
            class SpacingDecoration : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    val position = parent.getChildAdapterPosition(view)
                    // A child that has no adapter position keeps a zero inset.
                    if (position == RecyclerView.NO_POSITION) return
                    // The first chip gets a 15 dp left inset and the rest 6.5 dp, converted with
                    // the system density: at density 3 that is 45 px and 19 px, because toInt
                    // truncates 19.5.
                    val padding = if (position == 0) 15f else 6.5f
                    outRect.left = (padding * Resources.getSystem().displayMetrics.density).toInt()
                }
            }
        }

        /**
         * Fills one shop row. The like button's tap is handled by the item click listener set in
         * onViewCreated, not here.
         */
        class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val image: ImageView = view.findViewById(R.id.profile_image)
            val nameText: TextView = view.findViewById(R.id.name_text)
            val filterText: TextView = view.findViewById(R.id.filter_text)
            val likeButton: ImageButton = view.findViewById(R.id.like_button)

            fun bindItem(item: Shop) {
                // address fills the name label and email is loaded as the image URL; the row click
                // passes the same fields on to WebViewActivity.
                nameText.text = item.address
                Glide.with(image).load(item.email).into(image)
                // The shop's reviewCount and the context go to AppUtils2.getStyles. The returned
                // names are joined with single spaces, so two names "a" and "b" show as "a b", and
                // an empty result shows a dash.
                val styles = AppUtils2.getStyles(itemView.context, item.reviewCount)
                if (styles.size > 0) {
                    filterText.text = TextUtils.join(" ", styles)
                } else {
                    filterText.text = "-"
                }
                // distance doubles as the like marker: the like click stores shopId in it and the
                // unlike click stores 0, so any positive value shows as liked.
                likeButton.isSelected = item.distance > 0
            }
        }

        /**
         * The campaign row: a ViewPager of campaign images, a counter fed the current page number
         * and the total, and an auto slide that re-posts itself.
         */
        class StoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val pager: ViewPager = view.findViewById(R.id.pager)
            val pageText: TextView = view.findViewById(R.id.page_text)

            /**
             * Moves one page forward, wrapping from the last page to 0 (with 3 pages: 0, 1, 2, 0),
             * then re-arms itself through startAutoSlide.
             */
            val autoSlideRunnable = Runnable {
                // Before the campaigns arrive the pager has no adapter. A slide that runs then
                // does nothing and does not re-arm.
                val adapter = pager.adapter
                if (adapter != null) {
                    // The cast holds because CampaignAdapter is the only adapter this pager is
                    // given.
                    val pageAdapter = adapter as CampaignAdapter
                    val position = pager.currentItem
                    val nextPosition = when {
                        position + 1 < pageAdapter.items.size -> position + 1
                        else -> 0
                    }
                    // A smooth move to the next page. It also fires onPageSelected, which updates
                    // the counter and may send that page's first impression.
                    pager.setCurrentItem(nextPosition, true)
                    // Re-arming here keeps the loop going, and startAutoSlide drops any other
                    // pending run first.
                    startAutoSlide()
                }
            }

            /**
             * One page per campaign. The page key returned by instantiateItem is the inflated
             * layout itself.
             */
            class CampaignAdapter(var items: ArrayList<ItemSummary>) : PagerAdapter() {
                override fun isViewFromObject(view: View, obj: Any): Boolean {
                    // Since the layout is its own key, a view matches only the object that
                    // instantiateItem returned for it.
                    return view == obj
                }

                override fun getCount(): Int {
                    return items.size
                }

                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    val context = container.context
                    val layout = LayoutInflater.from(context).inflate(R.layout.item_campaign, container, false)
                    val imageView = layout.findViewById<ImageView>(R.id.image_view)

                    // The page adapter must add the page to the container itself before returning
                    // its key.
                    container.addView(layout)
                    val item = items[position]
                    Glide.with(imageView).load(item.icon).transition(DrawableTransitionOptions.withCrossFade()).into(imageView)
                    // Each page gets its own listener, holding that page's campaign and the
                    // pager's context.
                    imageView.setOnClickListener(CampaignClickListener(item, context))

                    return layout
                }

                override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                    // Removes the very view that instantiateItem added, since that view is the
                    // key.
                    container.removeView(obj as View)
                }

                /**
                 * Turns a campaign tap into a click URL that carries device details, then opens
                 * it.
                 */
                internal class CampaignClickListener(private val item: ItemSummary, private val context: Context) : View.OnClickListener {

                    override fun onClick(v: View) {
                        val campaignUrl = item.count
                        // A campaign whose url was null or empty in the response does nothing on
                        // click.
                        if (campaignUrl != null && campaignUrl.isNotEmpty()) {
                            // Device details are gathered off the main thread, and the URL is
                            // opened back on Main.
                            CoroutineScope(Dispatchers.Default).launch {
                                val adid = AppUtils2.getAdvertisingId(context)
                                val carrier = AppUtils2.getCarrier(context)
                                // Spaces are stripped because these values go into the query
                                // string unencoded; only the campaign url is passed through
                                // urlEncode.
                                val osv = Build.VERSION.RELEASE.replace(" ", "")
                                val model = Build.MODEL.replace(" ", "")
                                val brand = Build.BRAND.replace(" ", "")

                                withContext(Dispatchers.Main) {
                                    // The query holds the mode, the campaign id, the encoded
                                    // campaign url, then the advertising id, carrier, OS version,
                                    // model and brand. For example, a model "AB 12" goes in as
                                    // AB12.
                                    val url = "https://api.mall-service.example/v1/store/campaign-clk?mode=campaign_clk&campaign_id=${item.id}&url=${AppUtils.urlEncode(item.count!!)}&adid=$adid&carrier=$carrier&osv=$osv&model=$model&brand=$brand"
                                    // Opened through AppUtils2.openUrl with the context captured
                                    // when the page was built.
                                    AppUtils2.openUrl(context, url)
                                }
                            }
                        }
                    }
                }
            }

            init {
                // With clipToPadding off, the 15 dp side padding lets neighbouring pages show at
                // the edges; pages are 7.5 dp apart.
                pager.clipToPadding = false
                // 15 dp on each side. At density 3 that is 45 px.
                pager.setPadding(
                    (15f * Resources.getSystem().displayMetrics.density).toInt(), 0,
                    (15f * Resources.getSystem().displayMetrics.density).toInt(), 0
                )
                // At density 3, 7.5 dp is 22.5 px, which toInt truncates to 22.
                pager.pageMargin = (Resources.getSystem().displayMetrics.density * 7.5f).toInt()
                // The listener keeps this holder so it can update the counter and reach the
                // pager's adapter.
                pager.addOnPageChangeListener(PageChangeListener(this))

                // Each StoreViewHolder fetches its own campaign list when it is created. A failed
                // request or unparsable body yields an empty list, and a malformed entry is
                // skipped on its own.
                CoroutineScope(Dispatchers.Main).launch {
                    val items = withContext(Dispatchers.IO) {
                        val items = ArrayList<ItemSummary>()

                        // Read through the application context. The values are the same five that
                        // the click URL carries, with spaces stripped the same way.
                        val adid = AppUtils2.getAdvertisingId(App.getAppContext())
                        val carrier = AppUtils2.getCarrier(App.getAppContext())
                        val osv = Build.VERSION.RELEASE.replace(" ", "")
                        val model = Build.MODEL.replace(" ", "")
                        val brand = Build.BRAND.replace(" ", "")

                        // Here the device details go as request params rather than as a hand-built
                        // query.
                        val response = HttpRequest().getWithParams("https://api.mall-service.example/v1/store/campaign-list", mapOf(
                            "adid" to adid,
                            "carrier" to carrier,
                            "osv" to osv,
                            "model" to model,
                            "brand" to brand
                        ))
                        if (response != null) {
                            val jsonArray = AppUtils.toJsonArray(response)
                            if (jsonArray != null) {
                                val length = jsonArray.length()
                                for (i in 0 until length) {
                                    try {
                                        val jsonObject = jsonArray.getJSONObject(i)
                                        // getInt makes the id required. An entry without one
                                        // throws, and the catch drops it.
                                        val item = ItemSummary(jsonObject.getInt("id"), null, null, null, false, 0)
                                        // The name is read only so that an entry without a "name"
                                        // key throws and the catch below drops the whole entry;
                                        // its value is not kept.
                                        jsonObject.getString("name")
                                        // The thumbnail URL is stored in icon, and the image
                                        // loader and adapter read it from there.
                                        item.icon = jsonObject.getString("thumbnail")
                                        // A JSON null url leaves count unset, which makes the
                                        // click listener ignore the tap.
                                        if (!jsonObject.isNull("url")) {
                                            item.count = jsonObject.getString("url")
                                        }
                                        // Only entries that passed the id, name and thumbnail
                                        // reads are added, in response order.
                                        items.add(item)
                                    } catch (e: Exception) {
                                    }
                                }
                            }
                        }
                        items
                    }

                    // Until now the pager had no adapter, which is what the slide and page
                    // listeners check for.
                    pager.adapter = CampaignAdapter(items)
                    // The counter starts on page 1 of the list size. With 3 campaigns it gets 1
                    // and 3, and with none it gets 1 and 0.
                    pageText.text = itemView.context.getString(R.string.count_format, 1, items.size)

                    // The first page gets its impression here and is flagged selected, so
                    // PageChangeListener does not report it again when the user swipes back to it.
                    if (items.isNotEmpty()) {
                        // Called even for a single campaign, in which case it schedules nothing.
                        startAutoSlide()

                        withContext(Dispatchers.IO) {
                            val item = items.first()
                            ApiClient.instance.sendCampaignImpression(item)
                            item.selected = true
                        }
                    }
                }
            }

            /**
             * Pending callbacks are removed first, so at most one slide is queued however often
             * this is called. With 0 or 1 campaign nothing is scheduled; otherwise the next slide
             * comes after 5000 ms. Slides are posted on the pager, so while it is off the window the
             * next one waits for its return.
             */
            fun startAutoSlide() {
                pager.removeCallbacks(autoSlideRunnable)

                if (pager.adapter != null) {
                    val adapter = pager.adapter
                    if (adapter != null) {
                        val pageAdapter = adapter as CampaignAdapter

                        if (pageAdapter.items.size > 1) {
                            pager.postDelayed(autoSlideRunnable, 5000)
                        }
                    }
                }
            }

            /**
             * Updates the counter and sends a campaign's impression the first time its page is
             * selected.
             */
            class PageChangeListener(private val holder: StoreViewHolder) : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

                override fun onPageSelected(position: Int) {
                    // With no adapter yet, a selection changes nothing.
                    val adapter = holder.pager.adapter
                    if (adapter != null) {
                        val pageAdapter = adapter as CampaignAdapter
                        // The position is 0-based and the counter 1-based. Selecting position 2 of
                        // 4 campaigns passes 3 and 4.
                        holder.pageText.text = holder.itemView.context.getString(R.string.count_format, position + 1, pageAdapter.items.size)

                        val item = pageAdapter.items[position]
                        // An impression is sent at most once per campaign item; the flag is set
                        // only after the send returns on the IO thread.
                        if (!item.selected) {
                            CoroutineScope(Dispatchers.IO).launch {
                                // The item is read again inside the coroutine, from the same list
                                // and position.
                                val item2 = pageAdapter.items[position]
                                ApiClient.instance.sendCampaignImpression(item2)
                                item2.selected = true
                            }
                        }
                    }
                }

                override fun onPageScrollStateChanged(state: Int) { }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Makes the host call onCreateOptionsMenu, which inflates the menu only in mode 0.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_store, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Mode defaults to 0. Mode 1 has no header rows, no FAB, no initial load and no options
        // menu; only mode 0 loads page 1 immediately and inflates the menu.
        adapter.mode = arguments?.getInt("mode", 0) ?: 0

        if (adapter.mode == 1) {
            // With the FAB gone in mode 1, the filter screen cannot be opened from this list, and
            // the scroll listener below also skips mode 1.
            fab_button.visibility = View.GONE
        } else {
            with (search_none_text) {
                val marginParams = layoutParams as ViewGroup.MarginLayoutParams
                // The 260 dp top margin places the empty-result text below the campaign and filter
                // header rows.
                marginParams.topMargin = (260 * Resources.getSystem().displayMetrics.density).toInt()
            }
        }
        // The filter row starts with a single "all" chip until a filter result replaces it.
        if (adapter.filters.isEmpty()) adapter.filters.add(getString(R.string.all))

        // A new listener for each view, built on that view's layout manager. It must exist before
        // loadItems(1) below, because loadItems resets it.
        scrollListener = ScrollPageListener(this, list.layoutManager!!)
        list.addOnScrollListener(scrollListener)
        // The FAB shrinks on the first downward scroll and grows on the first upward one;
        // fabVisible keeps the animation from restarting on every scroll event while the direction
        // stays the same.
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (adapter.mode != 1) {
                    val anim: Animation
                    if (dy > 0 && fabVisible) {
                        fabVisible = false
                        anim = AnimationUtils.loadAnimation(requireContext(), R.anim.scale_down)
                    } else if (dy < 0 && !fabVisible) {
                        fabVisible = true
                        anim = AnimationUtils.loadAnimation(requireContext(), R.anim.scale_up)
                    } else {
                        return
                    }
                    fab_button.startAnimation(anim)
                }
            }
        })

        // The adapter keeps its data across views, so a recreated view shows the earlier rows
        // before any reload finishes.
        list.adapter = adapter
        // Each click comes with an adapter position and a view. A view with the like button's id
        // is treated as a like tap, and any other view as a row tap.
        RecyclerItemClicks(list, arrayOf(R.id.like_button)).setOnItemClickListener { position, view, _ ->
            val uuid = prefs.getString("uuid", null)
            // A missing or empty uuid means no login; both like and row clicks then open the login
            // screen instead.
            if (uuid == null || uuid.isEmpty()) {
                startActivity(Intent(requireContext(), LoginActivity::class.java))
            } else if (adapter.getItemViewType(position) == 2) {
                // Same offset as in onBindViewHolder: outside mode 1 the first shop sits at
                // position 2.
                val item = adapter.items[if (adapter.mode == 1) position else (position - 2)]
                if (view.id == R.id.like_button) {
                    // The button is toggled and distance updated before the request is launched,
                    // so a rebind keeps showing the new state.
                    view.isSelected = !view.isSelected
                    val path: String
                    if (view.isSelected) {
                        item.distance = item.shopId
                        // mall-like and mall-dislike name the request that follows. The shop
                        // already holds its new like marker by then.
                        path = "mall-like"
                    } else {
                        item.distance = 0
                        path = "mall-dislike"
                    }
                    // StoreLoadTask receives the fragment, the path and the changed shop, and runs
                    // in a coroutine on Main.
                    CoroutineScope(Dispatchers.Main).launch {
                        StoreLoadTask(this@StoreFragment, path, item).load()
                    }
                } else {
                    // A row tap opens the web view with the shop's fields. affiliate_like_id
                    // carries distance, so it is the shopId when liked and 0 when not.
                    val intent = Intent(context, WebViewActivity::class.java).apply {
                        putExtra("title", item.address)
                        putExtra("url", item.phone)
                        putExtra("thumbnail", item.email)
                        putExtra("pattern", item.logoUrl)
                        putExtra("hosting", item.website)
                        putExtra("affiliate_id", item.shopId)
                        putExtra("affiliate_like_id", item.distance)
                    }
                    startActivity(intent)
                }
            }
        }
        fab_button.setOnClickListener {
            // The four current masks go to the filter screen as extras under the same names that
            // come back in its result.
            val intent = Intent(requireContext(), MallFilterActivity::class.java).apply {
                putExtra("gender", gender)
                putExtra("age", age)
                putExtra("category", category)
                putExtra("style", style)
            }
            // Request code 1 is the one onActivityResult handles for the filter result.
            startActivityForResult(intent, 1)
        }

        if (adapter.mode == 0) {
            loadItems(1)
        }
        // EventBus throws when the same subscriber registers twice, and onViewCreated can run
        // again for a new view while unregister waits for onDestroy, so the exception is
        // swallowed.
        try {
            EventBus.getDefault().register(this)
        } catch (e: Exception) {
        }
    }
    /**
     * The slide runnable is posted on the pager, so it is removed before the view goes. Only a
     * holder still at adapter position 0 can be reached, and in mode 1 there is none.
     */
    override fun onDestroyView() {
        (list.findViewHolderForAdapterPosition(0) as? MallAdapter.StoreViewHolder)?.let { it.pager.removeCallbacks(it.autoSlideRunnable) }
        super.onDestroyView()
    }
    /**
     * The subscription ends only when the fragment itself is destroyed, so it spans all of the
     * fragment's views.
     */
    override fun onDestroy() {
        try {
            EventBus.getDefault().unregister(this)
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    /**
     * Hiding the fragment, as a tab switch does, pauses the campaign slide, and showing it again
     * restarts the timer.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // The campaign pager is always adapter position 0. The holder is null when that row is
        // scrolled off or in mode 1, and then nothing is paused or resumed.
        val holder = list.findViewHolderForAdapterPosition(0) as? MallAdapter.StoreViewHolder
        if (hidden) {
            holder?.let { it.pager.removeCallbacks(it.autoSlideRunnable) }
        } else {
            holder?.startAutoSlide()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful result under request code 1 is read here. Any other code or result
        // goes to super.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Each value is a bit mask and each set bit adds one chip. For example gender 3 adds
            // male and female, and style 0x5 adds #dandy and #luxury. A missing extra counts as 0.
            gender = data?.getIntExtra("gender", 0) ?: 0
            age = data?.getIntExtra("age", 0) ?: 0
            category = data?.getIntExtra("category", 0) ?: 0
            style = data?.getIntExtra("style", 0) ?: 0

            val context = requireContext()
            val filters = ArrayList<String>()
            if (gender and 0x1 > 0) {
                filters.add(context.getString(R.string.male))
            }
            if (gender and 0x2 > 0) {
                filters.add(context.getString(R.string.female))
            }
            // The age bits 0x1 to 0x20 map in order to age10 through age60, one chip per bit. For
            // example, age 0x6 adds age20 and age30.
            if (age and 0x1 > 0) {
                filters.add(context.getString(R.string.age10))
            }
            if (age and 0x2 > 0) {
                filters.add(context.getString(R.string.age20))
            }
            if (age and 0x4 > 0) {
                filters.add(context.getString(R.string.age30))
            }
            if (age and 0x8 > 0) {
                filters.add(context.getString(R.string.age40))
            }
            if (age and 0x10 > 0) {
                filters.add(context.getString(R.string.age50))
            }
            if (age and 0x20 > 0) {
                filters.add(context.getString(R.string.age60))
            }
            // category 0x20 adds the category_all chip next to any other chips that are set. For
            // example, 0x21 gives clothing and category_all.
            if (category and 0x1 > 0) {
                filters.add(context.getString(R.string.clothing))
            }
            if (category and 0x2 > 0) {
                filters.add(context.getString(R.string.bag))
            }
            if (category and 0x4 > 0) {
                filters.add(context.getString(R.string.shoes))
            }
            if (category and 0x8 > 0) {
                filters.add(context.getString(R.string.jewelry))
            }
            if (category and 0x10 > 0) {
                filters.add(context.getString(R.string.beauty))
            }
            if (category and 0x20 > 0) {
                filters.add(context.getString(R.string.category_all))
            }
            // Style chips get a # prefix. The bits 0x1 to 0x100000 cover 21 styles in this order,
            // so style 0x300 adds #sexy and #street. Chips appear as gender, age, category, then
            // style, each in bit order.
            if (style and 0x1 > 0) {
                filters.add("#${context.getString(R.string.dandy)}")
            }
            if (style and 0x2 > 0) {
                filters.add("#${context.getString(R.string.lovely)}")
            }
            if (style and 0x4 > 0) {
                filters.add("#${context.getString(R.string.luxury)}")
            }
            if (style and 0x8 > 0) {
                filters.add("#${context.getString(R.string.romantic)}")
            }
            if (style and 0x10 > 0) {
                filters.add("#${context.getString(R.string.modern)}")
            }
            if (style and 0x20 > 0) {
                filters.add("#${context.getString(R.string.missy)}")
            }
            if (style and 0x40 > 0) {
                filters.add("#${context.getString(R.string.basic)}")
            }
            if (style and 0x80 > 0) {
                filters.add("#${context.getString(R.string.vintage)}")
            }
            if (style and 0x100 > 0) {
                filters.add("#${context.getString(R.string.sexy)}")
            }
            if (style and 0x200 > 0) {
                filters.add("#${context.getString(R.string.street)}")
            }
            if (style and 0x400 > 0) {
                filters.add("#${context.getString(R.string.sporty)}")
            }
            if (style and 0x800 > 0) {
                filters.add("#${context.getString(R.string.chic)}")
            }
            if (style and 0x1000 > 0) {
                filters.add("#${context.getString(R.string.simple)}")
            }
            if (style and 0x2000 > 0) {
                filters.add("#${context.getString(R.string.office)}")
            }
            if (style and 0x4000 > 0) {
                filters.add("#${context.getString(R.string.unique)}")
            }
            if (style and 0x8000 > 0) {
                filters.add("#${context.getString(R.string.casual)}")
            }
            if (style and 0x10000 > 0) {
                filters.add("#${context.getString(R.string.classic)}")
            }
            if (style and 0x20000 > 0) {
                filters.add("#${context.getString(R.string.peminine)}")
            }
            if (style and 0x40000 > 0) {
                filters.add("#${context.getString(R.string.big_size)}")
            }
            if (style and 0x80000 > 0) {
                filters.add("#${context.getString(R.string.pregnant_clothing)}")
            }
            if (style and 0x100000 > 0) {
                filters.add("#${context.getString(R.string.suit)}")
            }
            // With no bits set the row falls back to the single "all" chip, so the filter row is
            // never empty.
            if (filters.isEmpty()) {
                filters.add(getString(R.string.all))
            }
            // The filter list is replaced without its own notify; loadItems(1) calls
            // notifyDataSetChanged, which rebinds the filter row.
            adapter.filters.clear()
            adapter.filters.addAll(filters)

            // Reloads page 1 with the new masks. This resets the paging and replaces the shops.
            loadItems(1)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // The like and search actions exist only in mode 0.
        if (adapter.mode == 0) {
            inflater.inflate(R.menu.store, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            item.itemId == R.id.action_like -> {
                startActivity(Intent(requireContext(), FavoriteActivity::class.java))
                true
            }
            item.itemId == R.id.action_search -> {
                // Search opens under request code 2.
                startActivityForResult(Intent(requireContext(), StoreSearchActivity::class.java), 2)
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Page 1 resets the paging scroll listener, shows the progress bar and replaces the list.
     * Later pages append to it.
     */
    fun loadItems(page: Int) {
        if (page == 1) {
            // scrollListener is lateinit and set in onViewCreated, so a page-1 load before that
            // throws.
            scrollListener.reset()
            progress_bar.visibility = View.VISIBLE
        }

        // Tied to the view's lifecycle, so a load still running when the view is destroyed is
        // cancelled before it touches views that are gone.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            val uuid = prefs.getString("uuid", null)
            // uuid may be null when logged out and is passed through as is.
            val items = withContext(Dispatchers.IO) { MallListFetcher(page, uuid, gender, age, category, style, keyword, null).invokeSuspend(Unit) as ArrayList<Shop> }

            // The bar is hidden only if it is showing, which a page-1 load arranges above.
            if (progress_bar.isShown) {
                progress_bar.visibility = View.GONE
            }
            if (page == 1) {
                // After onViewCreated, filters always holds at least the "all" chip, so this check
                // passes in mode 0 as well as in mode 1.
                if (adapter.mode == 1 || !adapter.filters.isEmpty()) {
                    search_none_text.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                }
                // Page 1 clears the shops and redraws every row, headers included.
                adapter.items.clear()
                adapter.items.addAll(items)
                adapter.notifyDataSetChanged()
            } else {
                // Appended rows start after the existing ones plus the headers: in mode 0 with 20
                // shops, 20 new rows are inserted from position 22.
                val positionStart = when (adapter.mode) {
                    1 -> adapter.items.size
                    else -> adapter.items.size + 2
                }
                adapter.items.addAll(items)
                adapter.notifyItemRangeInserted(positionStart, items.size)
            }
        }
    }

    /**
     * ThreadMode.MAIN makes EventBus deliver this on the main thread, so it can change the adapter
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        // Event 4 carries a Shop whose like state changed elsewhere. The matching row, found by
        // shopId, takes its distance, and in mode 0 the adapter position is offset by the two
        // header rows.
        if (event.what == 4) {
            val shop = event.info as Shop

            // Only the first row with a matching shopId is updated. A shop not in the list is
            // ignored.
            val index = adapter.items.indexOfFirst { it.shopId == shop.shopId }

            if (index != -1) {
                val item = adapter.items[index]
                item.distance = shop.distance
                // For example, index 3 in mode 0 is position 5. This adapter has no payload-aware
                // bind, so the "changed" payload leads to a full rebind of that row.
                adapter.notifyItemChanged(if (adapter.mode == 0) index + 2 else index, "changed")
            }
        }
    }
}
