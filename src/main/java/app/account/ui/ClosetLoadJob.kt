/*
 * Loads the closet categories for the fragment's post and merges every category's outfits into one
 * list. It then shows the total count and that list. The fetch runs on the IO dispatcher, and the
 * view and adapter updates follow once it returns. A null result leaves the screen unchanged.
 */
package app.account.ui

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiClient
import app.model.ClosetOutfit
import com.fenlatra.spick.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ClosetLoadJob(private val fragment: ClosetFragment) {
    suspend fun load() {
        val categories = withContext(Dispatchers.IO) {
            ApiClient.instance.getClosetCategories(fragment.postUuid)
        }
        categories?.let { list ->

            val total = mutableListOf<ClosetOutfit>()
            // Outfits keep category order. For example, categories with 3 and 2 outfits give 5
            // rows, and the first 3 come from the first category.
            for (category in list) {
                total.addAll(category.outfits)
            }

            val countText = fragment.requireView().findViewById<TextView>(R.id.count_text)
            countText.text = fragment.getString(R.string.total_count_format, total.size)

            // The outfit adapter is installed only when the list has no adapter or a different
            // one, so repeat loads reuse it.
            if (fragment.requireView().findViewById<RecyclerView>(R.id.list).adapter == null || fragment.requireView().findViewById<RecyclerView>(R.id.list).adapter !is ClosetFragment.OutfitAdapter) {
                fragment.requireView().findViewById<RecyclerView>(R.id.list).adapter = fragment.outfitAdapter
            }

            fragment.outfitAdapter.mode = 2
            // Clearing before adding replaces the earlier rows instead of appending to them.
            fragment.outfitAdapter.outfits.clear()
            fragment.outfitAdapter.outfits.addAll(total)
            fragment.outfitAdapter.notifyDataSetChanged()
        }
    }
}
