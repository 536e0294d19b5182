/*
 * Loads the weather for a location and the weather items that match it, then hands both to the
 * home feed adapter and refreshes its first two rows.
 */
package app.account.ui

import android.location.Location
import app.api.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

internal class SetWeatherTask(private val fragment: HomeFragment, private val location: Location) {
  suspend fun run() {
    val weather = withContext(Dispatchers.IO) {
      HomeFragment.fetchWeather(fragment, location)
    }

    val weatherItems = withContext(Dispatchers.IO) {
      ApiClient.instance.getWeatherItems(
        weather?.temperature?.roundToInt(), fragment.prefs.getString("gender", null), fragment.prefs.getInt("age", 10)
      )
    }

    fragment.feedAdapter.apply {
      this.weather = weather
      this.weatherItems = weatherItems
      // Rows 0 and 1 are refreshed only when the feed has entries; run resumes on the caller's
      // dispatcher, so it must be called from the main thread.
      if (feeds.isNotEmpty()) {
        notifyItemChanged(0)
        notifyItemChanged(1)
      }
    }
  }
}
