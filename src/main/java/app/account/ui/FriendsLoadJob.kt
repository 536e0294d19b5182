/*
 * Reloads the friends list for the fragment's post. It shows the progress bar while the fetch runs
 * on the IO dispatcher, then hides the bar before refilling the adapter.
 */
package app.account.ui

import android.view.View
import android.widget.ProgressBar
import app.api.FollowListFetcher
import app.model.Banner
import com.fenlatra.spick.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FriendsLoadJob(private val fragment: FriendsFragment) {
    suspend fun load() {
        fragment.requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        // The fetcher's first argument is the opposite of the fragment mode: mode 0 passes 1, and
        // any other mode passes 0.
        val items = withContext(Dispatchers.IO) {
            // Mode 0 is the followers page, 1 the following page.
            FollowListFetcher(if (fragment.mode == 0) 1 else 0, fragment.postUuid, null).invokeSuspend(Unit) as ArrayList<Banner>
        }

        fragment.requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        // A reload replaces the rows the adapter already holds.
        fragment.adapter.items.clear()
        fragment.adapter.items.addAll(items)
        fragment.adapter.notifyDataSetChanged()
    }
}
