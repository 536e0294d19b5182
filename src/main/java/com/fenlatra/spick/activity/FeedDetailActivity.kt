/*
 * Shows one feed post at the top of a two-column grid, with reply rows, section titles and two
 * kinds of cards beneath it, and lets a signed-in user post replies that can mention other
 * repliers as @name. onCreate sets up the grid's span sizes and spacing, the per-row click
 * handlers, the comment box's sign-in check and mention highlighting, and the send button, and
 * only then launches LoadFeedDetail. FeedDetailAdapter picks each row's view type from its
 * position and item class. Every handler reads adapter.items by the holder's current position. The
 * signed-in state is the "uuid" preference, which is checked again before each action.
 */
package com.fenlatra.spick.activity

import app.api.AppUtils
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.api.ApiClient
import app.account.ui.OptionSheet
import app.feed.holder.FeedItemViewHolder
import app.main.common.holder.TitleViewHolder
import app.model.ItemDetail
import app.model.ClosetOutfit
import app.model.CoordiSet
import app.model.Product
import app.model.Contact
import app.model.MessageEvent
import app.model.Title
import app.coordi.task.FeedDetailClickListener
import app.coordi.task.LoadFeedDetail
import app.coordi.task.FriendActionListener
import app.coordi.task.ReplyClickListener
import app.coordi.task.ReplyDeleteListener

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.bumptech.glide.request.RequestOptions

import com.fenlatra.spick.R

import kotlinx.android.synthetic.main.activity_feed_detail.*
import kotlinx.android.synthetic.main.item_title.view.title_text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus

import java.text.DecimalFormat
import java.util.ArrayList

class FeedDetailActivity : AppCompatActivity() {
    /**
     * Holds the mixed row list. Index DEFAULT_INDEX is always treated as the feed post, whatever
     * is stored there.
     */
    val adapter = FeedDetailAdapter()
    /**
     * Lazy because the activity has no usable context while it is being constructed. It is read
     * for uuid, nickname and profile_pic.
     */
    val prefs: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(this) }
    /**
     * Stays null until something assigns it, and while it is null the send button does nothing.
     */
    var feed: Product? = null
    // index of the '@' that opened the mention being typed, -1 if none
    var mentionStart = -1

    companion object {
        /**
         * Row position of the feed post. New replies go in at DEFAULT_INDEX + 1, so they appear
         * newest-first directly under it.
         */
        const val DEFAULT_INDEX = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_feed_detail)

        // Without a nonzero feedId the screen keeps its empty layout, and no listener or load is
        // set up.
        val feedId = intent.getIntExtra("feedId", 0)
        if (feedId == 0) return

        val layoutManager = GridLayoutManager(this, 2)
        // Position 0 and Contact/Title rows take both columns. Product and ItemDetail rows below
        // the header take one, so they pair up two per row. The header is also a Product, which is
        // why position 0 is checked first.
        layoutManager.spanSizeLookup = object: GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (position == 0) {
                    2
                }
                else when (adapter.items[position]) {
                    is Contact, is Title -> 2
                    is Product, is ItemDetail -> 1
                    else -> 1
                }
            }
        }
        list.layoutManager = layoutManager
        list.adapter = adapter
        // Handlers are attached each time a row view attaches, not in onBindViewHolder, so they
        // replace any handlers left on a recycled view. They read the holder's adapterPosition at
        // click time, so rows shifted by an inserted reply still resolve to the right item.
        list.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                val viewHolder = list.getChildViewHolder(view)
                when (viewHolder) {
                    is FeedItemViewHolder -> {
                        view.findViewById<View>(R.id.back_button)
                                ?.setOnClickListener { finish() }
                        view.findViewById<View>(R.id.more_button)
                                ?.setOnClickListener {
                                    val position = viewHolder.adapterPosition
                                    // NO_POSITION means the row is being removed or is not yet
                                    // laid out, so the click is ignored.
                                    if (position == RecyclerView.NO_POSITION) return@setOnClickListener

                                    val feed = adapter.items[position] as Product
                                    // Without a stored uuid no sheet is shown at all.
                                    val uuid = prefs.getString("uuid", null)
                                    if (uuid != null) {
                                        // The post's name is compared with the user's uuid. A
                                        // match means the user's own post, which gets the delete
                                        // and modify options.
                                        if (feed.name == uuid) {
                                            val sheet = OptionSheet(FeedDetailClickListener(this@FeedDetailActivity, feed))
                                            val options = arrayOf(getString(R.string.do_delete), getString(R.string.modify))
                                            sheet.addOptions(options)
                                            sheet.show(supportFragmentManager, "sheet")
                                        }
                                        else {
                                            val options = ArrayList<String>().apply {
                                                // A non-null sku (friend_uuid) means already a
                                                // friend, so the delete option is offered.
                                                add(getString(if (feed.sku != null) R.string.friend_delete else R.string.friend_add))
                                                add(getString(R.string.do_report))
                                            }
                                            val sheet = OptionSheet(FriendActionListener(this@FeedDetailActivity, feed))
                                            sheet.addOptions(options.toList().toTypedArray())
                                            sheet.show(supportFragmentManager, "sheet")
                                        }
                                    }
                                }
                    }
                    is FeedDetailAdapter.ReplyViewHolder -> {
                        // All four reply controls go to handleCommentClick, which picks its action
                        // from the clicked view's id.
                        view.findViewById<View>(R.id.profile_image)
                                ?.setOnClickListener {
                                    val position = viewHolder.adapterPosition
                                    if (position != RecyclerView.NO_POSITION) {
                                        handleCommentClick(this@FeedDetailActivity, position, it)
                                    }
                                }
                        view.findViewById<View>(R.id.nickname_text)
                                ?.setOnClickListener {
                                    val position = viewHolder.adapterPosition
                                    if (position != RecyclerView.NO_POSITION) {
                                        handleCommentClick(this@FeedDetailActivity, position, it)
                                    }
                                }
                        view.findViewById<View>(R.id.reply_button)
                                ?.setOnClickListener {
                                    val position = viewHolder.adapterPosition
                                    if (position != RecyclerView.NO_POSITION) {
                                        handleCommentClick(this@FeedDetailActivity, position, it)
                                    }
                                }
                        view.findViewById<View>(R.id.more_button)
                                ?.setOnClickListener {
                                    val position = viewHolder.adapterPosition
                                    if (position != RecyclerView.NO_POSITION) {
                                        handleCommentClick(this@FeedDetailActivity, position, it)
                                    }
                                }
                    }
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) { }
        })
        // Adds spacing for the half-width cards (view types 3 and 4) only. Full-width rows get no
        // offsets.
        list.addItemDecoration(object: RecyclerView.ItemDecoration() {
            // 15dp in pixels, using the system display density.
            val spacing = (15 * Resources.getSystem().displayMetrics.density).toInt()
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val position = parent.getChildAdapterPosition(view)
                if (position == RecyclerView.NO_POSITION) return

                val type = adapter.getItemViewType(position)
                when (type) {
                    3,4 -> {
                        val layoutManager = parent.layoutManager as GridLayoutManager
                        val layoutParams = view.layoutParams as GridLayoutManager.LayoutParams
                        val spanIndex = layoutParams.spanIndex
                        val count = layoutManager.spanCount
                        // Splits the spacing so that both outer edges get a full gap and the two
                        // inner sides add up to one. With spacing 30 and 2 columns, column 0 gets
                        // left 30 and right 15, and column 1 gets left 15 and right 30.
                        outRect.left = spacing - spanIndex * spacing / count
                        outRect.right = (spanIndex + 1) * spacing / count
                    }
                    else -> {}
                }
            }
        })
        // Focusing the comment box while signed out drops the focus and opens the login screen
        // instead.
        comment_edit.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                if (prefs.getString("uuid", null).isNullOrEmpty()) {
                    comment_edit.clearFocus()
                    startActivity(Intent(this@FeedDetailActivity, LoginActivity::class.java))
                }
            }
        }
        comment_edit.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }

            // Looks only at the last character, so mentions are tracked as they are typed at the
            // end. Edits elsewhere, or pasted text ending in another character, leave mentionStart
            // as it was.
            override fun afterTextChanged(s: Editable?) {
                s?: return
                val text = s.toString()
                if (text.isNotEmpty()) {
                    val index = text.length - 1
                    var start = -1
                    var end = -1
                    // an '@' opens a mention, the following space closes it
                    when (text[index]) {
                        '@' -> mentionStart = index
                        ' ' -> {
                            // When no '@' is open, mentionStart is -1, so start stays -1 and
                            // nothing is highlighted below. In every case the space closes the
                            // mention.
                            if (mentionStart < text.length - 1) {
                                start = mentionStart
                                end = text.length
                            }
                            mentionStart = -1
                        }
                    }

                    if (start != -1 && end != -1) {
                        // Takes the text between the '@' and the closing space. For "hi @kim " the
                        // '@' is at 3, so start is 3, end is 8 and mentionText is "kim". The span
                        // then covers "@kim " including the space.
                        val mentionText = text.substring(start + 1, end - 1)
                        // highlight the mention when it names someone who replied
                        adapter.items.forEachIndexed { i, item ->
                            if (i <= 0) return@forEachIndexed
                            // Compares against address, which holds a reply's nickname, and checks
                            // only rows after the header.
                            if (item is Contact && item.address == mentionText) {
                                s.setSpan(ForegroundColorSpan(ContextCompat.getColor(this@FeedDetailActivity, R.color.violet)), start, end,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                        }
                    }
                }
            }
        })
        ok_button.setOnClickListener {
            // The checks run in order: a loaded feed, a stored uuid, a stored nickname, then
            // non-blank text. Each failing sign-in check opens the login screen.
            if (feed == null) return@setOnClickListener
            (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(comment_edit.windowToken, 0)
            // The keyboard is hidden and focus is dropped before the sign-in checks, so even a
            // rejected send closes the keyboard.
            comment_edit.clearFocus()
            if (prefs.getString("uuid", null).isNullOrEmpty()) {
                comment_edit.clearFocus()
                startActivity(Intent(this@FeedDetailActivity, LoginActivity::class.java))
                return@setOnClickListener
            }
            val nickname = prefs.getString("nickname", null)
            if (nickname.isNullOrEmpty()) {
                comment_edit.clearFocus()
                startActivity(Intent(this@FeedDetailActivity, LoginActivity::class.java))
                return@setOnClickListener
            }
            // Trimmed, so a reply made only of spaces is never sent.
            val message = comment_edit.text.toString().trim()
            if (message.isEmpty()) return@setOnClickListener

            // The request runs on the IO dispatcher, and the result is handled back on the main
            // thread, where the list and the edit box may be touched.
            CoroutineScope(Dispatchers.Main).launch {
                val res = withContext(Dispatchers.IO) {
                    // Nickname and content are URL-encoded before going into the form map. feed_id
                    // is the post's productId.
                    ApiClient.instance.postAuthorized("https://api.feedservice.example/v1/feed/reply-add", mapOf(
                            "feed_id" to feed?.productId,
                            "nickname" to AppUtils.urlEncode(nickname),
                            "content" to AppUtils.urlEncode(message)))
                }
                // A null response is dropped silently and leaves the typed text in place.
                if (res != null) {
                    if (res.getBoolean("result")) {
                        // Clearing the box fires the text watcher with empty text, which leaves
                        // mentionStart unchanged.
                        comment_edit.text = null

                        val data = res.getJSONObject("data")
                        // Contact fields carry reply data under other names: phone is the
                        // content, email the date, address the nickname, and city the profile
                        // picture. onBindViewHolder reads them back the same way.
                        val item = Contact(data.getInt("id"),
                                data.getString("member_uuid"), null, null, null, null, null, 124)
                        item.phone = data.getString("content")
                        item.email = data.getString("wdate")
                        item.address = data.getString("nickname")
                        item.city = prefs.getString("profile_pic", null)
                        // The new reply goes directly under the post and is announced as an
                        // insertion, so the rows below move down.
                        adapter.items.add(DEFAULT_INDEX + 1, item)
                        adapter.notifyItemInserted(DEFAULT_INDEX + 1)

                        // stock is raised locally for the new reply, and the header is re-bound
                        // with feed as a payload. The adapter does not override the payload
                        // variant of onBindViewHolder, so this becomes a full re-bind.
                        feed!!.stock++
                        adapter.notifyItemChanged(DEFAULT_INDEX, feed)

                        // EventBus subscribers get MessageEvent 2 carrying the updated post.
                        EventBus.getDefault().post(MessageEvent(2, feed))
                    }
                    else {
                        // The error code picks a string resource named error_code_<code>.
                        // getIdentifier returns 0 when no such string exists. Any exception while
                        // showing the toast is caught and printed.
                        val errorCode = res.getInt("error_code")
                        try {
                            AppUtils.showToast(this@FeedDetailActivity,
                                    resources.getIdentifier("error_code_$errorCode", "string", packageName))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }

        lifecycleScope.launch(Dispatchers.Main) { LoadFeedDetail(this@FeedDetailActivity, feedId).load() }
    }

    /**
     * Rows are plain objects in items. The view type comes from the position and the item's class,
     * and onBindViewHolder casts each item to the class its holder expects.
     */
    class FeedDetailAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Holds Product, Contact, Title and ItemDetail rows. The activity changes it directly and
         * then calls the matching notify method.
         */
        val items = ArrayList<Any>()

        /**
         * Types 0 to 4 map to the feed, reply, title, featured card and ItemDetail card layouts.
         * Any other type falls back to a reply row.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when(viewType) {
            0 -> FeedItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_feed, parent, false))
            1 -> ReplyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_reply, parent, false))
            2 -> TitleViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_title, parent, false))
            3 -> FeaturedViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_featured, parent, false))
            4 -> AdnViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_adn, parent, false))
            else -> ReplyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_reply, parent, false))
        }

        override fun getItemCount() = items.size

        /**
         * Position 0 is always type 0, whatever it holds. Elsewhere a Product is type 3 and an
         * ItemDetail is type 4, matching the half-width spans and the spacing set up in onCreate.
         * An unknown class is treated as a reply.
         */
        override fun getItemViewType(position: Int) = when(position) {
            0 -> 0
            else -> when (items[position]) {
                is Contact -> 1
                is Title -> 2
                is Product -> 3
                is ItemDetail -> 4
                else -> 1
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when(holder) {
                is FeedItemViewHolder -> {
                    val item = items[position] as Product
                    holder.bind(item, 0, true)
                }
                is ReplyViewHolder -> {
                    val item = items[position] as Contact
                    holder.nicknameText.text = item.address
                    // city holds the profile picture URL. When it is null, the default photo is
                    // shown.
                    if (item.city != null) {
                        Glide.with(holder.profileImage).load(item.city)
                                .apply(RequestOptions().placeholder(R.drawable.ic_profile_photo))
                                .into(holder.profileImage)
                    }
                    else {
                        // Set explicitly because holders are recycled, so a reused row would
                        // otherwise keep the previous reply's picture.
                        holder.profileImage.setImageResource(R.drawable.ic_profile_photo)
                    }
                    val text = item.phone
                    val ssb = SpannableStringBuilder(text)
                    // colour every @mention in the reply
                    val matches = """@[^\s@]+""".toRegex().findAll(ssb)
                    if (matches.count() > 0) {
                        matches.forEach {
                            ssb.setSpan(ForegroundColorSpan(ContextCompat.getColor(holder.itemView.context, R.color.violet)),
                                    it.range.first, it.range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                    holder.contentText.text = ssb
                    holder.dateText.text = item.email
                }
                is TitleViewHolder -> {
                    val item = items[position] as Title
                    holder.itemView.title_text.text = item.text
                }
                is FeaturedViewHolder -> {
                    val item = items[position] as Product
                    // Stored for the click handler, which opens this same screen for that post.
                    holder.feed = item

                    // Product fields are reused here: brand is loaded as the image, and imageUrl
                    // is shown as the text.
                    val requestBuilder = Glide.with(holder.image).load(item.brand)
                            .transition(withCrossFade())
                    requestBuilder.into(holder.image)
                    holder.contentText.text = item.imageUrl
                }
                is AdnViewHolder -> {
                    val item = items[position] as ItemDetail
                    // Stored for the click handler, which needs the item's link fields.
                    holder.adn = item

                    val requestBuilder = Glide.with(holder.image).load(item.imageUrl)
                            .transition(withCrossFade())
                    requestBuilder.into(holder.image)
                    holder.contentText.text = item.description
                    // Formats with grouping commas, so 1234567 becomes "1,234,567", before it is
                    // inserted into won_format.
                    val numberFormat = DecimalFormat("#,###,###")
                    holder.priceText.text = holder.itemView.context.getString(R.string.won_format, numberFormat.format(item.count))
                }
            }
        }

        /**
         * Views are looked up once per holder. The activity's attach listener finds the same ids
         * again to set the click handlers.
         */
        class ReplyViewHolder(view: View): RecyclerView.ViewHolder(view) {
            val profileImage: ImageView = view.findViewById(R.id.profile_image)
            val nicknameText: TextView = view.findViewById(R.id.nickname_text)
            val contentText: TextView = view.findViewById(R.id.content_text)
            val dateText: TextView = view.findViewById(R.id.date_text)
        }

        /**
         * The whole card is clickable, and feed must already be set by onBindViewHolder before a
         * click.
         */
        class FeaturedViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener {
            init {
                itemView.setOnClickListener(this)
            }

            val image: ImageView = view.findViewById(R.id.image_view)
            val contentText: TextView = view.findViewById(R.id.content_text)
            var feed: Product? = null

            /**
             * Starts a new FeedDetailActivity for the card's post. When the id is missing or 0,
             * the new screen stops right after setting its layout.
             */
            override fun onClick(view: View?) {
                val context = itemView.context
                val intent = Intent(context, FeedDetailActivity::class.java)
                intent.putExtra("feedId", feed?.productId)
                context.startActivity(intent)
            }
        }

        class AdnViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener {
            init {
                itemView.setOnClickListener(this)
            }

            val image: ImageView = view.findViewById(R.id.image_view)
            val contentText: TextView = view.findViewById(R.id.content_text)
            val priceText: TextView = view.findViewById(R.id.price_text)
            var adn: ItemDetail? = null

            /**
             * Hands the ItemDetail's label, subtitle, title and code to WebViewActivity as url,
             * pattern, hosting and affiliate_id. adn must already be bound.
             */
            override fun onClick(view: View?) {
                val context = itemView.context
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("url", adn!!.label)
                intent.putExtra("pattern", adn!!.subtitle)
                intent.putExtra("hosting", adn!!.title)
                intent.putExtra("affiliate_id", adn!!.code)
                context.startActivity(intent)
            }
        }
    }

    /**
     * Handles request codes 7 and 2 only when the result is RESULT_OK. Anything else goes to the
     * default handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when  {
            // Opens the outfit editor for a new ClosetOutfit of type 1 and passes on the returned
            // path, which is null if no extra came back.
            requestCode == 7 && resultCode == Activity.RESULT_OK -> {
                val path = data?.getStringExtra("data")
                val intent = Intent(this, OutfitEditActivity::class.java)
                intent.putExtra("item", ClosetOutfit().apply { type = 1 })
                intent.putExtra("data", path)
                startActivity(intent)
            }
            requestCode == 2 && resultCode == Activity.RESULT_OK -> {
                // Posts MessageEvents 5 and 1 with no payload. Then it copies the returned set's
                // name, note, status and tag into the current post. The result must carry a
                // CoordiSet.
                val coordi = data?.getParcelableExtra<CoordiSet>("data")
                EventBus.getDefault().post(MessageEvent(5, null))
                EventBus.getDefault().post(MessageEvent(1, null))
                feed?.brand = coordi?.name
                feed?.imageUrl = coordi?.note
                feed?.thumbnailUrl = coordi!!.status
                feed?.category = coordi?.tag
                // Re-binding position 0 shows these changes only if feed is the same object stored
                // at items[0].
                adapter.notifyItemChanged(DEFAULT_INDEX)
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Acts on a reply row according to the id of the clicked view. Every action, including opening
     * a profile, needs a stored uuid.
     */
    private fun handleCommentClick(activity: FeedDetailActivity, position: Int, view: View) {
        val uuid = prefs.getString("uuid", null) ?: return
        val item = adapter.items[position] as Contact
        when (view.id) {
            R.id.more_button -> {
                // name holds the reply author's uuid. Your own replies get only the delete option,
                // with the row position passed along with the reply.
                if (item.name == uuid) {
                    val sheet = OptionSheet(ReplyDeleteListener(activity, item, position))
                    val options = arrayOf(getString(R.string.do_delete))
                    sheet.addOptions(options)
                    sheet.show(supportFragmentManager, "sheet")
                }
                else {
                    val options = ArrayList<String>().apply {
                        // A null country means the author is not yet a friend, so the add option
                        // is offered, and otherwise the delete option.
                        add(getString(if (item.country == null) R.string.friend_add else R.string.friend_delete))
                        add(getString(R.string.do_report))
                    }
                    val sheet = OptionSheet(ReplyClickListener(activity, item))
                    sheet.addOptions(options.toList().toTypedArray())
                    sheet.show(supportFragmentManager, "sheet")
                }
            }
            // Opens the author's member page, keyed by the reply's name.
            R.id.profile_image -> {
                val intent = Intent(this@FeedDetailActivity, MemberActivity::class.java)
                intent.putExtra("post_uuid", item.name)
                startActivity(intent)
            }
            R.id.reply_button, R.id.nickname_text -> {
                // Builds "@nickname " with the violet span covering the '@' and the nickname but
                // not the space. For "kim" the text is "@kim " and the span runs from 0 to 4.
                val ssb = SpannableStringBuilder("@" +  item.address + " ")
                ssb.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.violet)),
                        0, item.address!!.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The appended text ends with a space, so the text watcher closes any open '@' at
                // this point. The colour here comes from the appended span itself.
                comment_edit.append(ssb)
                // The cursor moves to the end so typing continues after the mention. Requesting
                // focus also runs the focus listener's sign-in check.
                comment_edit.setSelection(comment_edit.text.length)
                comment_edit.requestFocus()
                (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(comment_edit, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }
}
