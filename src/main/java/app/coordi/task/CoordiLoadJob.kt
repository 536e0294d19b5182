/*
 * Rebuilds a saved coordination on screen. Each item's image is fetched at full size through
 * Glide, scaled down and wrapped in a CoordiImageView tagged with its item. The view is then added
 * to content_layout with the item's stored offsets and transform values. After every item has been
 * tried, the whole item list goes to the item adapter and the save button is refreshed. Glide's
 * blocking get() cannot run on the main thread, so run() must be called from a background
 * dispatcher; view changes are switched to Main.
 */
package app.coordi.task

import android.view.ViewGroup
import android.widget.FrameLayout
import app.api.ImageResizer
import app.drawing.CoordiImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.fenlatra.spick.R
import com.fenlatra.spick.activity.CoordiEditActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CoordiLoadJob(private val activity: CoordiEditActivity) {
    suspend fun run() {
        for (item in activity.coordi.coordiItems) {
            try {
                val bitmap = Glide.with(activity)
                    .asBitmap()
                    .load(item.sku)
                    .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .get()
                // The target width is half the layout's measured width, so a 1080 px wide layout
                // gives 540 px.
                val parent = activity.findViewById<FrameLayout>(R.id.content_layout)
                // 사이즈 줄이기 (content_layout의 가로 사이즈의 1/2)
                val newBitmap = ImageResizer.scaleBitmap(
                    bitmap,
                    parent.width / 2,
                    true
                )
                val view = CoordiImageView(activity)
                view.setImageBitmap(newBitmap)
                // The view is sized from the scaled bitmap rather than the original.
                view.layoutParams = ViewGroup.LayoutParams(newBitmap.width, newBitmap.height)
                // Set Coordi Item Data
                view.tag = item
                // Adding the view and setting its transform must happen on the UI thread.
                withContext(Dispatchers.Main) {
                    parent.addView(view)
                    view.translationX = item.posX
                    view.translationY = item.posY
                    view.scaleX = item.scaleX
                    view.scaleY = item.scaleX
                    view.rotation = item.scaleY
                }
            } catch (e: Exception) {
                // A failed item is logged and skipped, and the loop goes on with the rest.
                e.printStackTrace()
            }
        }

        //서버에서 가져오기를 완료했을 상태임을 표시
        withContext(Dispatchers.Main) {
            // The full item list is appended, including items whose image failed to load, after
            // anything the adapter already holds.
            activity.itemAdapter.items.addAll(activity.coordi.coordiItems)
            activity.itemAdapter.notifyDataSetChanged()
            activity.updateSaveButton()
        }
    }
}
