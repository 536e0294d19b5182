package app.account.ui

import android.view.View
import android.widget.ProgressBar
import app.api.FollowListFetcher
import com.fenlatra.spick.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FriendsLoadJob(private val fragment: FriendsFragment) {
    suspend fun load() {
        // Shown on the main thread before the IO fetch and hidden once it returns.
        fragment.requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        val items = withContext(Dispatchers.IO) {
            FollowListFetcher(fragment.follower, fragment.postUuid)
        }

        fragment.requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        // Appends to whatever the adapter already holds; earlier entries are not cleared.
        fragment.friendAdapter.items.addAll(items)
        fragment.friendAdapter.notifyDataSetChanged()
    }
}
