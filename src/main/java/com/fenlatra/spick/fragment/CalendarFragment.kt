/*
 * Shows a month grid of days, each linked to a saved outfit set looked up by a date tag in the
 * app's coordiSets map, and a detail panel for the chosen day. showMonth builds the day cells and
 * CalendarAdapter draws them; tapping a cell either fills the panel and CoordiAdapter or opens
 * CoordiEditActivity for an empty day. The edit, delete, write, activity-result and EventBus paths
 * all clear the panel, reset selectedHolder and rebuild the month through showMonth. The fields
 * year, month and selectedHolder are shared by all of these paths. The first showMonth call waits
 * for the grid's first layout, because the cell height is derived from the list height.
 */
package com.fenlatra.spick.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.fenlatra.spick.App
import com.fenlatra.spick.R
import com.fenlatra.spick.activity.CoordiDetailActivity
import com.fenlatra.spick.activity.CoordiEditActivity
import com.fenlatra.spick.activity.LoginActivity
import com.fenlatra.spick.activity.MainActivity
import app.account.ui.BottomConfirmDialog
import app.api.ApiClient
import app.api.AppUtils
import app.api.HashtagLinkifier
import app.api.RecyclerItemClicks
import app.ui.loading.LoadingDialog
import app.model.CoordiItem
import app.model.CoordiSet
import app.model.MessageEvent
import kotlinx.android.synthetic.main.fragment_calendar.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Calendar

class CalendarFragment : Fragment() {
    /**
     * Holder of the highlighted cell. The edit and delete buttons read its adapterPosition to find
     * the cell's CalendarItem, and every path that clears the panel or changes month sets it back
     * to null.
     */
    private var selectedHolder: RecyclerView.ViewHolder? = null
    /**
     * Year and month being shown. The month is zero-based like Calendar.MONTH, so every displayed
     * or formatted value adds 1.
     */
    private var year = 0
    private var month = 0

    /**
     * Lazy because requireContext only works once the fragment is attached, so this cannot be read
     * while the fragment is being constructed.
     */
    private val prefs by lazy { PreferenceManager.getDefaultSharedPreferences(requireContext()) }
    private val calendarAdapter = CalendarAdapter()
    private val coordiAdapter = CoordiAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call onCreateOptionsMenu is never invoked and the write action never
        // appears.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_calendar, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.write, menu)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Kind -1 steps back one month and kind 1 steps forward one month; NavigationClickListener
        // handles both.
        requireView().findViewById<ImageButton>(R.id.prev_button).setOnClickListener(NavigationClickListener(-1, this))
        requireView().findViewById<ImageButton>(R.id.next_button).setOnClickListener(NavigationClickListener(1, this))

        // Seven columns, one per weekday. Scrolling is turned off because showMonth always
        // supplies 42 cells, sized to fill the list as six rows.
        calendar_list.layoutManager = object : GridLayoutManager(requireContext(), 7) {
            override fun canScrollVertically(): Boolean {
                return false
            }

            override fun canScrollHorizontally(): Boolean {
                return false
            }
        }
        calendar_list.adapter = calendarAdapter

        // Two decorations draw the list_line drawable in both directions, which gives grid lines
        // between columns and between rows.
        val horizontalDivider = DividerItemDecoration(requireContext(), RecyclerView.HORIZONTAL)
        ContextCompat.getDrawable(requireContext(), R.drawable.list_line)?.let { horizontalDivider.setDrawable(it) }
        calendar_list.addItemDecoration(horizontalDivider)
        val verticalDivider = DividerItemDecoration(requireContext(), RecyclerView.VERTICAL)
        ContextCompat.getDrawable(requireContext(), R.drawable.list_line)?.let { verticalDivider.setDrawable(it) }
        calendar_list.addItemDecoration(verticalDivider)

        val itemClicks = RecyclerItemClicks(calendar_list, null)
        // The checks run in order: with no stored uuid the login screen opens; with no outfits in
        // any category the image picker opens; only otherwise is the tapped day shown.
        itemClicks.setOnItemClickListener { position, _, holder ->
            val uuid = prefs.getString("uuid", null)
            when {
                uuid.isNullOrEmpty() -> {
                    startActivity(Intent(requireContext(), LoginActivity::class.java))
                }
                // This adds up the outfits of every category, so a user with categories that are
                // all empty is still sent to the picker.
                App.getInstance().categories.map { it.outfits.size }.sum() == 0 -> {
                    (requireActivity() as? MainActivity)?.showImagePicker()
                }
                else -> {
                    // The previous cell is unselected before the new holder is marked, so only one
                    // cell looks selected at a time.
                    selectedHolder?.itemView?.isSelected = false
                    val item = calendarAdapter.items[position]
                    val root = requireView()
                    // A day with a saved set shows its date, lock state, items and memo, and
                    // reveals the edit and delete buttons.
                    if (item.coordi != null) {
                        val coordi = item.coordi!!
                        root.findViewById<TextView>(R.id.dont_have_clothes_text).visibility = View.GONE
                        root.findViewById<ImageButton>(R.id.edit_button).visibility = View.VISIBLE
                        root.findViewById<ImageButton>(R.id.delete_button).visibility = View.VISIBLE
                        holder.itemView.isSelected = true
                        // date
                        val parted = coordi.tag?.split("-")
                        // The tag is split on "-" into year, month and day parts; the month part
                        // is reduced by 1 because Calendar months are zero-based.
                        if (!parted.isNullOrEmpty()) {
                            val calendar = Calendar.getInstance().apply {
                                set(parted[0].toInt(), parted[1].toInt() - 1, parted[2].toInt())
                            }
                            // The weekday comes from the rebuilt Calendar and is mapped to a short
                            // name resource; the date string uses the one-based month and day
                            // parts from the tag.
                            root.findViewById<TextView>(R.id.date_text).text =
                                getString(R.string.date_week_format,
                                    parted[1].toInt(),
                                    parted[2].toInt(),
                                    when (calendar.get(Calendar.DAY_OF_WEEK)) {
                                        Calendar.SUNDAY -> getString(R.string.sun)
                                        Calendar.MONDAY -> getString(R.string.mon)
                                        Calendar.TUESDAY -> getString(R.string.tue)
                                        Calendar.WEDNESDAY -> getString(R.string.wed)
                                        Calendar.THURSDAY -> getString(R.string.thu)
                                        Calendar.FRIDAY -> getString(R.string.fri)
                                        Calendar.SATURDAY -> getString(R.string.sat)
                                        else -> ""
                                    })
                        }
                        // lock
                        root.findViewById<ImageView>(R.id.lock_image).visibility =
                            if (coordi.status == 1) {
                                // Status 1 hides the lock icon, and any other status shows it.
                                View.GONE
                            } else {
                                View.VISIBLE
                            }
                        // recycler view
                        coordiAdapter.items.clear()
                        // The item list is replaced, not appended to, so the strip shows only the
                        // tapped day's items.
                        coordiAdapter.items.addAll(coordi.coordiItems)
                        coordiAdapter.notifyDataSetChanged()
                        // memo
                        root.findViewById<TextView>(R.id.memo_text).let {
                            it.text = coordi.note
                            // HashtagLinkifier is attached as a global layout listener on the memo
                            // view, so it runs after the new note text has been laid out.
                            it.viewTreeObserver.addOnGlobalLayoutListener(HashtagLinkifier(it, requireContext()))
                        }
                    } else {
                        // A day without a set clears every part of the panel, the same way the
                        // delete, event and result paths do.
                        root.findViewById<TextView>(R.id.dont_have_clothes_text).visibility = View.VISIBLE
                        root.findViewById<ImageButton>(R.id.edit_button).visibility = View.INVISIBLE
                        root.findViewById<ImageButton>(R.id.delete_button).visibility = View.INVISIBLE
                        root.findViewById<ImageView>(R.id.lock_image).visibility = View.INVISIBLE
                        root.findViewById<TextView>(R.id.date_text).text = null
                        root.findViewById<TextView>(R.id.memo_text).text = null
                        coordiAdapter.items.clear()
                        coordiAdapter.notifyDataSetChanged()
                        // Padding cells have day 0, so tapping one only clears the panel. A real
                        // day opens the editor with a new set whose status is 1 and whose tag is
                        // built from year, month + 1 and the day, in the same format showMonth
                        // uses for lookup.
                        if (item.day > 0) {
                            val intent = Intent(requireContext(), CoordiEditActivity::class.java)
                                .putExtra("item",
                                    CoordiSet().apply {
                                        status = 1
                                        tag = getString(R.string.sdate_format, year, month + 1, item.day)
                                    })
                            // Request code 2 is handled in onActivityResult, which rebuilds the
                            // month on success.
                            startActivityForResult(intent, 2)
                        }
                    }
                    // The holder is remembered even for an empty day. The delete and edit handlers
                    // therefore check item.coordi again before acting.
                    selectedHolder = holder
                }
            }
        }
        // RecyclerItemClicks needs this attach listener to hook the cell views as RecyclerView
        // attaches them.
        calendar_list.addOnChildAttachStateChangeListener(itemClicks.attachListener)
        // One-shot layout listener. It removes itself first so it cannot run again, stores the
        // measured list height for the cell holders, and only then shows the current month. If it
        // ran earlier, itemHeight would still be 0 and every cell would get height 0.
        calendar_list.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                requireView().findViewById<RecyclerView>(R.id.calendar_list).let {
                    it.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    calendarAdapter.itemHeight = it.height
                }
                showMonth(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH))
            }
        })

        coordi_list.adapter = coordiAdapter
        requireView().findViewById<ImageView>(R.id.lock_image).visibility = View.INVISIBLE
        requireView().findViewById<ImageButton>(R.id.edit_button).visibility = View.INVISIBLE
        // Kind 0 opens the selected day's set in CoordiDetailActivity for updating.
        requireView().findViewById<ImageButton>(R.id.edit_button).setOnClickListener(NavigationClickListener(0, this))
        requireView().findViewById<ImageButton>(R.id.delete_button).visibility = View.INVISIBLE
        // Delete acts only on a selected cell that has a set. It asks for confirmation, then sends
        // the set id to the server on a background coroutine.
        requireView().findViewById<ImageButton>(R.id.delete_button).setOnClickListener {
            selectedHolder?.let {
                val item = calendarAdapter.items[it.adapterPosition]
                if (item.coordi != null) {
                    val confirm = BottomConfirmDialog(object : BottomConfirmDialog.OnOkListener {
                        override fun onOk() {
                            LoadingDialog.instance.show(requireContext())
                            // The request runs on Dispatchers.Default, and
                            // withContext(Dispatchers.Main) switches back to the main thread
                            // before any view or dialog is touched.
                            CoroutineScope(Dispatchers.Default).launch {
                                val params = mapOf(
                                    "id" to item.coordi?.setId
                                )
                                val json = ApiClient.instance.postAuthorized("https://api.closet.example/v1/coordi/delete", params)
                                withContext(Dispatchers.Main) {
                                    LoadingDialog.instance.dismiss()
                                    // A null response shows the try-again toast. A result of true
                                    // removes the set from coordiSets under its date tag and
                                    // redraws the month. A result of false turns error_code into a
                                    // string resource name, for example code 3 looks up
                                    // "error_code_3".
                                    if (json != null) {
                                        try {
                                            if (json.getBoolean("result")) {
                                                // The map is keyed by the date tag, so removing this
                                                // key is what makes showMonth draw the day as empty.
                                                App.getInstance().coordiSets.remove(item.coordi?.tag)
                                                selectedHolder = null
                                                requireView().findViewById<TextView>(R.id.dont_have_clothes_text).visibility =
                                                    View.VISIBLE
                                                requireView().findViewById<ImageButton>(R.id.edit_button).visibility =
                                                    View.INVISIBLE
                                                requireView().findViewById<ImageButton>(R.id.delete_button).visibility =
                                                    View.INVISIBLE
                                                requireView().findViewById<ImageView>(R.id.lock_image).visibility =
                                                    View.INVISIBLE
                                                requireView().findViewById<TextView>(R.id.date_text).text = null
                                                requireView().findViewById<TextView>(R.id.memo_text).text = null
                                                coordiAdapter.items.clear()
                                                coordiAdapter.notifyDataSetChanged()
                                                showMonth(year, month)
                                            } else {
                                                val context = requireContext()
                                                val errorCode = json.getInt("error_code")
                                                try {
                                                    AppUtils.showToast(context,
                                                        context.resources.getIdentifier("error_code_$errorCode",
                                                            "string", context.packageName))
                                                } catch (e: Exception) {
                                                    e.printStackTrace()
                                                }
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    } else {
                                        // The fragment may have left its activity while the request ran.
                                        context?.let { AppUtils.showToast(it, R.string.try_again) }
                                    }
                                }
                            }
                        }
                    }, null)
                    confirm.show(childFragmentManager, "delete")
                }
            }
        }

        try {
            // Registration happens every time onActivityCreated runs, but unregistration happens
            // only in onDestroy, so any exception from registering again is ignored here.
            EventBus.getDefault().register(this)
        } catch (e: Exception) {
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            EventBus.getDefault().unregister(this)
        } catch (e: Exception) {
        }
    }

    /**
     * Fills 42 cells (six weeks of seven days) for the given zero-based month. Sunday is the first
     * column, so the leading padding is DAY_OF_WEEK minus 1. For example, a 31-day month that
     * starts on Wednesday (DAY_OF_WEEK 4) gets 3 blank cells, then 31 day cells, then 8 blank
     * cells to reach 42. The largest case, 6 blank cells plus 31 days, still fits.
     */
    fun showMonth(year: Int, month: Int) {
        this.year = year
        this.month = month
        // Sets are looked up by a tag formatted with sdate_format. It matches only because the
        // editor paths build tags with the same format and values.
        val coordiSets = (requireActivity().application as App).coordiSets
        requireView().findViewById<TextView>(R.id.calendar_text).text =
            getString(R.string.calendar_format, year, month + 1)
        val calendar = Calendar.getInstance().apply {
            set(year, month, 1)
        }
        val firstWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1

        val days = ArrayList<CalendarItem>()
        for (week in 0 until firstWeek) {
            days.add(CalendarItem(0, 0, null))
        }
        val last = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        for (day in 1..last) {
            val tag = getString(R.string.sdate_format, year, month + 1, day)
            val coordiSet = coordiSets[tag]
            // The day is moved first so the cell records that day's own weekday, which the adapter
            // uses for weekend colouring.
            calendar.set(Calendar.DAY_OF_MONTH, day)
            days.add(CalendarItem(day, calendar.get(Calendar.DAY_OF_WEEK), coordiSet))
        }
        for (i in days.size until 42) {
            days.add(CalendarItem(0, 0, null))
        }

        // The list is cleared and refilled in place, and the adapter is redrawn fully; this also
        // drops any highlight from the old month.
        calendarAdapter.items.clear()
        calendarAdapter.items.addAll(days)
        calendarAdapter.notifyDataSetChanged()
    }

    /**
     * Runs on the main thread because it changes views. Event code 5 clears the panel and rebuilds
     * the shown month from the current coordiSets; any other code is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        when (event.what) {
            5 -> {
                selectedHolder = null
                requireView().findViewById<TextView>(R.id.dont_have_clothes_text).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageButton>(R.id.edit_button).visibility =
                    View.INVISIBLE
                requireView().findViewById<ImageButton>(R.id.delete_button).visibility =
                    View.INVISIBLE
                requireView().findViewById<ImageView>(R.id.lock_image).visibility =
                    View.INVISIBLE
                requireView().findViewById<TextView>(R.id.date_text).text = null
                requireView().findViewById<TextView>(R.id.memo_text).text = null
                coordiAdapter.items.clear()
                coordiAdapter.notifyDataSetChanged()

                showMonth(year, month)
            }
        }
    }

    /**
     * The write action uses the same login check as a cell tap, but the outfit check is reversed:
     * the editor opens only when at least one outfit exists.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_write -> {
                val uuid = prefs.getString("uuid", null)
                when {
                    uuid.isNullOrEmpty() -> {
                        startActivity(Intent(requireContext(), LoginActivity::class.java))
                    }
                    App.getInstance().categories.map { it.outfits.size }.sum() > 0 -> {
                        val intent = Intent(requireContext(), CoordiEditActivity::class.java)
                            .putExtra("item",
                                CoordiSet().apply {
                                    status = 1
                                    // Inside this nested apply, get resolves to the Calendar,
                                    // while tag has no match on Calendar and so is set on the
                                    // enclosing CoordiSet. The result is today's date in
                                    // sdate_format.
                                    Calendar.getInstance().apply {
                                        tag = getString(
                                            R.string.sdate_format,
                                            get(Calendar.YEAR),
                                            get(Calendar.MONTH) + 1,
                                            get(Calendar.DAY_OF_MONTH)
                                        )
                                    }
                                })
                        startActivityForResult(intent, 2)
                    }
                    else -> {
                        (requireActivity() as? MainActivity)?.showImagePicker()
                    }
                }
                // Returning true marks the write action as handled, so it does not reach super.
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Request code 2 comes from both the editor and the detail screen. On RESULT_OK the panel is
     * cleared, MessageEvent 1 is posted to other subscribers, and the month is redrawn. The early
     * return skips super; other codes and results fall through to it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            2 -> {
                if (resultCode == Activity.RESULT_OK) {
                    selectedHolder = null
                    requireView().findViewById<TextView>(R.id.dont_have_clothes_text).visibility = View.VISIBLE
                    requireView().findViewById<ImageButton>(R.id.edit_button).visibility = View.INVISIBLE
                    requireView().findViewById<ImageButton>(R.id.delete_button).visibility = View.INVISIBLE
                    requireView().findViewById<ImageView>(R.id.lock_image).visibility = View.INVISIBLE
                    requireView().findViewById<TextView>(R.id.date_text).text = null
                    requireView().findViewById<TextView>(R.id.memo_text).text = null
                    coordiAdapter.items.clear()
                    coordiAdapter.notifyDataSetChanged()
                    EventBus.getDefault().post(MessageEvent(1, null))

                    showMonth(year, month)
                    return
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Day 0 marks a padding cell. Week holds a Calendar.DAY_OF_WEEK value, or 0 for padding, so
     * padding never matches the weekend colour check.
     */
    data class CalendarItem(val day: Int = 0, val week: Int = 0, var coordi: CoordiSet? = null)
    class CalendarAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        val items = ArrayList<CalendarItem>()
        /**
         * Set by the fragment's one-shot layout listener before the first showMonth, so holders
         * created afterwards read the measured height.
         */
        var itemHeight = 0

        class CalendarDayViewHolder(v: View, adapter: CalendarAdapter) : RecyclerView.ViewHolder(v) {
            val dayText = v.findViewById<TextView>(R.id.day_text)
            val countText = v.findViewById<TextView>(R.id.count_text)
            val imageView = v.findViewById<ImageView>(R.id.image_view)

            init {
                // One sixth of the list height, because there are six rows. For example, a 600 px
                // list gives 100 px cells.
                v.layoutParams.height = adapter.itemHeight / 6
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return CalendarDayViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_calendar, parent, false), this)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as CalendarDayViewHolder).also {
                val item = items[position]
                val context = it.itemView.context
                // Recycled views can still carry the selected state from earlier use, so it is
                // cleared here; a rebind therefore drops the highlight.
                it.itemView.isSelected = false
                it.dayText.text = if (item.day > 0) item.day.toString() else null
                it.dayText.setTextColor(when(item.week) {
                    // Sundays and Saturdays use the red colour, and every other weekday value,
                    // including padding, uses the normal colour.
                    Calendar.SUNDAY, Calendar.SATURDAY -> ContextCompat.getColor(context, R.color.canendar_red)
                    else -> ContextCompat.getColor(context, R.color.canendar_normal)
                })
                if (item.coordi != null) {
                    // The set's name is passed to Glide as the image source for the day's
                    // thumbnail.
                    Glide.with(it.imageView)
                            .load(item.coordi!!.name)
                            .into(it.imageView)
                } else {
                    // Setting resource 0 clears any image left in a recycled view by an earlier
                    // day.
                    it.imageView.setImageResource(0)
                }
                // The badge shows the item count, for example "+3" for three items, and is hidden
                // when the set has no items.
                if (item.coordi != null && !item.coordi?.coordiItems.isNullOrEmpty()) {
                    it.countText.visibility = View.VISIBLE
                    it.countText.text = "+" + item.coordi?.coordiItems?.size
                } else {
                    it.countText.visibility = View.INVISIBLE
                    it.countText.text = null
                }
            }
        }
    }

    /**
     * Shows the selected day's items. The fragment replaces its list and calls
     * notifyDataSetChanged itself.
     */
    class CoordiAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val items = ArrayList<CoordiItem>()
        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return CoordiViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_coordi, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as CoordiViewHolder).also {
                val item = items[position]
                // The item's sku is passed to Glide as the image source.
                Glide.with(it.imageView)
                        .load(item.sku)
                        .into(it.imageView)
            }
        }

        class CoordiViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val imageView = v.findViewById<ImageView>(R.id.image_view)
        }
    }

    /**
     * Kind -1 moves to the previous month, kind 1 to the next month, and kind 0 opens the selected
     * day's set for editing; it reads and writes the fragment's fields directly.
     */
    private class NavigationClickListener(private val kind: Int, private val fragment: CalendarFragment) : View.OnClickListener {

        override fun onClick(v: View) {
            when (kind) {
                -1 -> {
                    fragment.selectedHolder = null
                    // Setting the day to 1 before adding a month keeps the step within calendar
                    // bounds, and Calendar.add rolls the year, so January steps back to December
                    // of the year before.
                    val calendar = Calendar.getInstance().apply {
                        set(fragment.year, fragment.month, 1)
                        add(Calendar.MONTH, -1)
                    }
                    fragment.showMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH))
                }
                1 -> {
                    fragment.selectedHolder = null
                    val calendar = Calendar.getInstance().apply {
                        set(fragment.year, fragment.month, 1)
                        add(Calendar.MONTH, 1)
                    }
                    fragment.showMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH))
                }
                0 -> {
                    // Only a selected cell that has a set opens the detail screen in update mode.
                    // Its result arrives as request code 2 in onActivityResult.
                    fragment.selectedHolder?.let {
                        val item = fragment.calendarAdapter.items[it.adapterPosition]
                        if (item.coordi != null) {
                            val intent = Intent(fragment.requireContext(), CoordiDetailActivity::class.java)
                                .putExtra("item", item.coordi)
                                .putExtra("mode", "update")
                            fragment.startActivityForResult(intent, 2)
                        }
                    }
                }
            }
        }
    }
}
