/*
 * Builds the home tab from three sources. A paged list of coordi picks is loaded through
 * HomeCoordiPickListFetcher into HomeAdapter. A weather header comes from the device location. A
 * push badge in the menu is read from preferences. onViewCreated attaches the adapter, loads page
 * 1, registers a local broadcast receiver for push counts, and starts the location flow:
 * permission first, then the settings check. Each fix goes through updateLocation to
 * SetWeatherTask. The companion's static helpers expose the private client and callback, and
 * onDestroyView removes the receiver and the location updates.
 */
package app.account.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.api.AppUtils
import app.api.HomeCoordiPickListFetcher
import app.api.HttpRequest
import app.model.ProductDetail
import app.model.WeatherItem
import com.bumptech.glide.Glide
import com.fenlatra.spick.R
import com.fenlatra.spick.activity.CoordiPickActivity
import com.fenlatra.spick.activity.CoordiPickDetailActivity
import com.fenlatra.spick.activity.LoginActivity
import com.fenlatra.spick.activity.PushActivity
import com.fenlatra.spick.activity.WebViewActivity
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * The home tab: the weather where the user is, the items suggested for it, and the coordi picks
 * for the user's gender, a page at a time.
 */
class HomeFragment : Fragment() {
  /**
   * Lazy because requireContext needs an attached fragment. It holds "uuid", "gender" and
   * "push_count" as read below.
   */
  val prefs: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(requireContext()) }

  @JvmField
  val locationRequest: LocationRequest = LocationRequest.create()
      .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
      .setInterval(10 * 60 * 1000L)

  /**
   * Lazy because requireActivity throws before attachment. One client serves the last-location
   * lookup and the removal of updates.
   */
  private val fusedClient by lazy { LocationServices.getFusedLocationProviderClient(requireActivity()) }

  /**
   * One instance for the fragment's life, so onDestroyView removes the same callback object it was
   * given.
   */
  private val locationCallback = LastLocationCallback(this)

  @JvmField
  val feedAdapter = HomeAdapter()

  /**
   * Lazy because it reads the list's layout manager through requireView. It is first touched in
   * onViewCreated, once the view exists.
   */
  private val scrollListener by lazy {
    LoadMoreScrollListener(this, requireView().findViewById<RecyclerView>(R.id.list).layoutManager!!)
  }

  /**
   * Set in onCreateOptionsMenu. It stays null until the menu exists, so showPushCount changes
   * nothing before then.
   */
  private var pushItem: MenuItem? = null

  /** The pushes' senders change push_count before they send this; it carries no count of its own. */
  private val pushReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = showPushCount()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    // Makes the host call onCreateOptionsMenu, which is where pushItem is found.
    setHasOptionsMenu(true)
    return inflater.inflate(R.layout.fragment_home, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    view.findViewById<RecyclerView>(R.id.list).apply {
      adapter = feedAdapter
      addOnScrollListener(scrollListener)
    }
    // Page 1 is requested for every new view and replaces any picks the adapter already held.
    loadPage(1)
    // Registered here and unregistered in onDestroyView, so the receiver lives exactly as long as
    // the view.
    LocalBroadcastManager.getInstance(requireContext())
        .registerReceiver(pushReceiver, IntentFilter("spick.intent.action.PUSH_NOTIFICATION"))

    // With fine location already granted, it goes straight to the settings check. Otherwise it
    // asks for fine and coarse under request code 1, and onRequestPermissionsResult picks up from
    // there.
    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
      checkLocationSettings()
    else
      requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 1)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    // Only the first result, fine location, is checked. An empty or denied result ends the flow
    // here, and no location is requested.
    if (requestCode == 1 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      checkLocationSettings()
  }

  override fun onResume() {
    super.onResume()
    // Refreshes the badge on every return to the screen, not only when a broadcast arrives.
    showPushCount()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    fusedClient.removeLocationUpdates(locationCallback)
    LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(pushReceiver)
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    super.onCreateOptionsMenu(menu, inflater)
    inflater.inflate(R.menu.home, menu)
    // Kept so that later broadcasts and onResume can retitle this same item.
    pushItem = menu.findItem(R.id.action_push)
    showPushCount()
  }

  /** The pushes are a member's: logged out, the login screen opens instead, as on the other member-only tabs. */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId != R.id.action_push)
      return super.onOptionsItemSelected(item)
    // A null or empty uuid both count as logged out.
    val screen = if (prefs.getString("uuid", null).isNullOrEmpty()) LoginActivity::class.java else PushActivity::class.java
    startActivity(Intent(requireContext(), screen))
    return true
  }

  private fun showPushCount() {
    // Rebuilt from push_count on each call, with 0 when the key is unset.
    pushItem?.title = getString(R.string.push_count_format, prefs.getInt("push_count", 0))
  }

  /** The listeners request location updates when the settings allow it, or try to fix them. */
  private fun checkLocationSettings() {
    // The settings client checks the device against locationRequest. Each outcome hands the
    // fragment to its own listener object.
    LocationServices.getSettingsClient(requireActivity())
        .checkLocationSettings(LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build())
        .addOnSuccessListener(LocationSuccessListener<LocationSettingsResponse>(this))
        .addOnFailureListener(LocationFailureListener(this))
  }

  /**
   * Runs once the settings check has ended, either way: the last known location, if any, shows
   * its weather at once, before the first update arrives.
   */
  fun requestLastLocation() {
    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
      // Only called with permission granted. A null last location is passed on too, and
      // updateLocation drops it.
      fusedClient.lastLocation.addOnSuccessListener { updateLocation(this, it) }
  }

  /** Page 1 replaces the picks; a page that comes back empty ends the paging. */
  fun loadPage(page: Int) {
    // The fetch runs on IO, and the adapter is changed only back on Main.
    CoroutineScope(Dispatchers.Main).launch {
      val items = withContext(Dispatchers.IO) {
        @Suppress("UNCHECKED_CAST")
        HomeCoordiPickListFetcher(page, 0, 20, prefs.getString("gender", null), null, null).invokeSuspend(Unit) as ArrayList<ProductDetail>
      }
      if (page == 1)
        feedAdapter.feeds.clear()
      // A short page still leaves hasMore true. For example, a last page of 7 picks allows one
      // more request, and only that request's empty result stops the paging.
      feedAdapter.hasMore = items.isNotEmpty()
      feedAdapter.feeds.addAll(items)
      // A full redraw, which also rebinds the weather and items rows.
      feedAdapter.notifyDataSetChanged()
    }
  }

  /**
   * The temperature is shown rounded to a whole number. description and city are formatted as
   * given.
   */
  class Weather(val temperature: Double, val description: String?, val city: String?)

  /**
   * Row 0 is the weather, row 1 the items for it, then one row a pick. With no picks there are no
   * rows, and the weather waits for them.
   */
  class HomeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Read only when row 0 binds, so a new value shows after the next notify that covers that row.
     */
    var weather: Weather? = null
    var weatherItems = ArrayList<WeatherItem>()
    val feeds = ArrayList<ProductDetail>()
    /** True while more pages of picks may follow. */
    @JvmField
    var hasMore = true

    /**
     * The two header rows exist only alongside picks, so 10 picks give 12 rows and 0 picks give
     * none.
     */
    override fun getItemCount() = if (feeds.isEmpty()) 0 else feeds.size + 2

    /**
     * Positions 0 and 1 are their own types, and every later position is type 2. For example,
     * position 5 is a pick.
     */
    override fun getItemViewType(position: Int) = minOf(position, 2)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      val inflater = LayoutInflater.from(parent.context)
      return when (viewType) {
        0 -> object : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_home_weather, parent, false)) {}
        // The more button on the items row opens the full coordi pick screen.
        1 -> object : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_home_weather_items, parent, false)) {}.apply {
          itemView.findViewById<View>(R.id.more_button).setOnClickListener {
            it.context.startActivity(Intent(it.context, CoordiPickActivity::class.java))
          }
        }
        else -> PickViewHolder(inflater.inflate(R.layout.item_coordi_pick, parent, false))
      }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      val context = holder.itemView.context
      when (position) {
        // Until a weather has been set, the none string shows in its place.
        0 -> holder.itemView.findViewById<TextView>(R.id.weather_text).text = weather?.let {
          context.getString(R.string.weather_format, it.city, it.temperature.roundToInt(), it.description)
        } ?: context.getString(R.string.weather_none)
        // Each bind wraps the current weatherItems in a fresh adapter, so a replaced list shows
        // once row 1 rebinds.
        1 -> holder.itemView.findViewById<RecyclerView>(R.id.weather_list).adapter = WeatherItemAdapter(weatherItems)
        else -> (holder as PickViewHolder).let {
          // Picks start two rows down, so position 2 shows feeds[0] and position 11 shows
          // feeds[9].
          val pick = feeds[position - 2]
          // Stored on the holder so its click opens the pick bound most recently, since holders
          // are reused across positions.
          it.pick = pick
          Glide.with(it.image).load(pick.imageUrl).into(it.image)
          it.contentText.text = pick.name
        }
      }
    }

    class PickViewHolder(view: View) : RecyclerView.ViewHolder(view) {
      val image: ImageView = view.findViewById(R.id.image_view)
      val contentText: TextView = view.findViewById(R.id.content_text)
      var pick: ProductDetail? = null

      init {
        view.setOnClickListener {
          // Before any bind, pick is null and the extra carries null.
          it.context.startActivity(Intent(it.context, CoordiPickDetailActivity::class.java).putExtra("coordipickId", pick?.productId))
        }
      }
    }
  }

  /** An item with a url opens it in the web view. */
  class WeatherItemAdapter(val items: List<WeatherItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_weather, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      val item = items[position]
      val image = holder.itemView.findViewById<ImageView>(R.id.image_view)
      Glide.with(image).load(item.image).into(image)
      holder.itemView.findViewById<TextView>(R.id.title_text).text = item.name
      holder.itemView.setOnClickListener {
        // An item with a null or empty url ignores the tap.
        if (!item.url.isNullOrEmpty())
          it.context.startActivity(Intent(it.context, WebViewActivity::class.java).putExtra("title", item.name).putExtra("url", item.url))
      }
    }
  }

  companion object {
    @JvmStatic
    fun getFusedClient(fragment: HomeFragment) = fragment.fusedClient

    @JvmStatic
    fun getLocationCallback(fragment: HomeFragment) = fragment.locationCallback

    /** Each fix refreshes the weather; a null one changes nothing. */
    @JvmStatic
    fun updateLocation(fragment: HomeFragment, location: Location?) {
      // A fix that arrives once the fragment is no longer added is dropped as well.
      if (location == null || !fragment.isAdded)
        return
      // Each fix starts its own coroutine, so fixes that arrive close together each run a
      // SetWeatherTask.
      CoroutineScope(Dispatchers.Main).launch {
        SetWeatherTask(fragment, location).run()
      }
    }

    /** The weather service's current weather at the location; null when it can't be had. */
    @JvmStatic
    fun fetchWeather(fragment: HomeFragment, location: Location): Weather? {
      // The request runs inline and its result is returned directly, so this belongs off the main
      // thread, like the fragment's other HttpRequest calls.
      val response = HttpRequest().getWithParams("https://api.closetapp.example/v1/home/weather",
          mapOf("lat" to location.latitude, "lon" to location.longitude)) ?: return null
      // Each missing step returns null: no response, a body that is not a JSON object, or no
      // "data" object.
      val json = AppUtils.toJsonObject(response) ?: return null
      val data = json.optJSONObject("data") ?: return null
      // getDouble makes the temperature required, and it throws if the value is absent or not a
      // number. description and city use optString, so missing ones don't throw.
      return Weather(data.getDouble("temperature"), data.optString("description"), data.optString("city"))
    }
  }
}
