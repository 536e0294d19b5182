/*
 * Appends a title row and up to ten fetched entries to the end of the detail screen's list. The
 * fetch runs on IO and only the inserted range is reported to the adapter. An empty fetch adds
 * nothing, not even the title.
 */
package app.coordi.task

import app.api.AdnListFetcher
import app.model.Title
import com.fenlatra.spick.R
import com.fenlatra.spick.activity.FeedDetailActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadAdnCoroutine(private val activity: FeedDetailActivity, private val adnId: String) {
    suspend fun load() {
        var entries: List<Any> = withContext(Dispatchers.IO) {
            AdnListFetcher(adnId, null, null).invokeSuspend(Unit) as List<Any>
        }
        if (entries.size > 0) {
            val items: MutableList<Any> = ArrayList()
            val itemTitle = activity.getString(R.string.spick_spick)
            items.add(Title(itemTitle))
            // show at most the first 10 entries
            if (entries.size > 10) {
                // For example, 25 entries become indices 0..9, which is 10 entries.
                entries = entries.slice(0..9)
            }
            items.addAll(entries)
            // Captured before addAll so the reported range starts at the first new row. With 7
            // existing rows and 10 entries, 11 rows (the title plus the entries) are reported from
            // index 7.
            val position = activity.adapter.items.size
            activity.adapter.items.addAll(items)
            activity.adapter.notifyItemRangeInserted(position, items.size)
        }
    }
}
