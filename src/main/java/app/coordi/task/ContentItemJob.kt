/*
 * Lays out each item's image as an overlay on the edit screen's content FrameLayout. For every
 * item, run fetches the bitmap through Glide, scales it against half the content width and wraps
 * it in a CoordiImageView tagged with the item. It then switches to the main thread to add the
 * view and position it with translations in left-to-right rows. The running x, y and maxHeight
 * carry over between items, so items are placed in list order, and after the loop the loading view
 * is hidden and the save button refreshed.
 */
package app.coordi.task

import app.api.ImageResizer
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import app.drawing.CoordiImageView
import app.model.CoordiItem
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.fenlatra.spick.R
import com.fenlatra.spick.activity.CoordiEditActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max

class ContentItemJob(
    private val activity: CoordiEditActivity,
    private val items: ArrayList<CoordiItem>
) {
    /**
     * Must run off the main thread, because Glide's submit().get() blocks and refuses to run on
     * the main thread.
     */
    suspend fun run() {
        val factor = Resources.getSystem().displayMetrics.density
        // Converts an 8 dp gap to pixels; at density 2 the gap is 16 px.
        val widthBetween = (8f * factor).toInt()
        val heightBetween = (8f * factor).toInt()
        var x = 0
        var y = 0
        // Counts vertical overflows; each one restarts the layout at a small diagonal offset
        var overflowCount = 0
        var maxHeight = 0

        for (coordiItem in items) {
            // Load image
            var bitmap = Glide.with(activity).asBitmap().load(coordiItem.sku).submit(
                Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL
            ).get()

            // Resize image
            bitmap = ImageResizer.scaleBitmap(bitmap,
                activity.findViewById<FrameLayout>(R.id.content_layout).width / 2, true
            )

            // Add image view
            val imageView = CoordiImageView(activity)
            imageView.setImageBitmap(bitmap)
            imageView.layoutParams = ViewGroup.LayoutParams(bitmap.width, bitmap.height)
            imageView.tag = coordiItem

            withContext(Dispatchers.Main) {
                activity.findViewById<FrameLayout>(R.id.content_layout).addView(imageView)

                // Wraps when the image would pass the right edge. Example with a 16 px gap and
                // width 1000: images of 400×300 and 400×200 sit at x 0 and 416, leaving x at 832;
                // a 400×250 image then wraps to x 0, y 316 (0 + 300 + 16).
                if (x + bitmap.width > activity.findViewById<FrameLayout>(R.id.content_layout).width) {
                    x = 0
                    if (y + maxHeight + heightBetween + bitmap.height > activity.findViewById<FrameLayout>(
                            R.id.content_layout
                        ).height
                    ) {
                        overflowCount++
                        y = overflowCount * 10
                        x = overflowCount * 10
                    } else
                        y += heightBetween + maxHeight
                    // The new row's height starts from the image that opened it.
                    maxHeight = bitmap.height
                } else {
                    maxHeight = max(
                        maxHeight,
                        bitmap.height
                    )
                }

                imageView.translationX = x.toFloat()
                imageView.translationY = y.toFloat()
                x += widthBetween + bitmap.width
            }
        }

        withContext(Dispatchers.Main) {
            // Hide loading view
            activity.findViewById<ProgressBar>(R.id.loading_view).visibility = View.GONE

            // Update save button
            activity.updateSaveButton()
        }
    }
}
