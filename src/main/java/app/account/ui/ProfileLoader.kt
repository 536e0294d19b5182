/*
 * Fetches the member's follower and following counts on the IO dispatcher and writes them into two
 * of MyPageFragment's text views. It must run on the main thread after the fragment's view exists.
 */
package app.account.ui

import android.widget.TextView
import app.api.ApiClient
import com.fenlatra.spick.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProfileLoader(private val fragment: MyPageFragment) {

    suspend fun load() {
        val result = withContext(Dispatchers.IO) {
            ApiClient.instance.getAuthorized(
                "https://api.shop.example/v1/member/follow-count",
                null
            )
        }

        // A null response leaves both counts unchanged.
        result?.also { responseJson ->
            fragment.requireView().findViewById<TextView>(R.id.follower_text).text = responseJson.getInt("follower_count").toString()
            fragment.requireView().findViewById<TextView>(R.id.following_text).text = responseJson.getInt("following_count").toString()
        }
    }
}
