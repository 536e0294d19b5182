/*
 * Erases the contiguous region of similar color around a touched point in a ClearMaskView's image.
 * It shows the loading view and saves the current bitmap for undo. It then renders the image and
 * its stacked paths at view size, crops back to image size, and flood-fills with transparent color
 * on Dispatchers.Default. The result replaces the view's bitmap, and undo is re-enabled.
 */
package app.drawing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import app.api.FloodFill
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.LinkedList

class PixelClearingCoroutine(private val photoView: ClearMaskView, private val touchX: Int, private val touchY: Int) {

    suspend fun run() {
        photoView.let {
            it.loadingView?.visibility = View.VISIBLE
            // The undo entry keeps the current bitmap with no path, so undo can restore the image
            // as it was before this erase.
            it.undoStack.push(Pair(null, it.bitmap))

            val viewBitmap = Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(viewBitmap)

            // Drawing through imageMatrix puts the image in view coordinates, where the stacked
            // paths are also drawn.
            canvas.drawBitmap(it.bitmap!!, it.imageMatrix, null)

            it.undoStack.forEach() {item ->
                item.first?.let {
                    val drawPath = it.first
                    val drawPaint = it.second
                    canvas.drawPath(drawPath, drawPaint)
                }
            }

            // Crops the image area back out at the view offsets; the rectangle must fit inside the
            // view bitmap or createBitmap throws. touchX and touchY are pixel coordinates within
            // this crop.
            val canvasBitmap = Bitmap.createBitmap(viewBitmap, it.offsetX.toInt(), it.offsetY.toInt(), it.bitmap!!.width, it.bitmap!!.height)

            val newBitmap = withContext(Dispatchers.Default) {
                val targetColor = canvasBitmap.getPixel(touchX, touchY)
                // Color 0 is fully transparent, so filled pixels are erased.
                val fillColor = 0
                val floodFill = FloodFill(canvasBitmap, targetColor, fillColor)
                floodFill.tolerance = intArrayOf(it.brushSize, it.brushSize, it.brushSize)
                floodFill.width = canvasBitmap.width
                floodFill.height = canvasBitmap.height
                floodFill.pixels = IntArray(floodFill.width * floodFill.height)
                canvasBitmap.getPixels(floodFill.pixels, 0, floodFill.width, 0, 0, floodFill.width, floodFill.height)
                floodFill.pixelsChecked = BooleanArray(floodFill.pixels.size)
                floodFill.ranges = LinkedList()
                // When the first target channel is 0, all three RGB channels come from the touched
                // pixel; row-major indexing means width 100 and touch (3,2) read index 203.
                if (floodFill.targetColor[0] == 0) {
                    val pixel = floodFill.pixels[floodFill.width * touchY + touchX]
                    floodFill.targetColor[0] = pixel shr 16 and 0xFF
                    floodFill.targetColor[1] = pixel shr 8 and 0xFF
                    floodFill.targetColor[2] = pixel and 0xFF
                }
                floodFill.fillRange(touchX, touchY)
                // Check the rows above and below every filled range
                while (floodFill.ranges!!.isNotEmpty()) {
                    val range = floodFill.ranges.remove()
                    // Indexes of the pixels directly below and above range.start; both advance in
                    // step with i across the range.
                    var downPxIdx = floodFill.width * (range.row + 1) + range.start
                    var upPxIdx = floodFill.width * (range.row - 1) + range.start
                    val upY = range.row - 1
                    val downY = range.row + 1
                    val rangeStart = range.start
                    val rangeEnd = range.end
                    for (i in rangeStart..rangeEnd) {
                        // The row checks keep the scan inside the top and bottom edges, and pixels
                        // already checked are skipped.
                        if (range.row > 0 && !floodFill.pixelsChecked!![upPxIdx] && floodFill.isWithinTolerance(upPxIdx)) {
                            floodFill.fillRange(i, upY)
                        }
                        if (range.row < floodFill.height - 1 && !floodFill.pixelsChecked!![downPxIdx] && floodFill.isWithinTolerance(downPxIdx)) {
                            floodFill.fillRange(i, downY)
                        }
                        downPxIdx++
                        upPxIdx++
                    }
                }

                val filled = Bitmap.createBitmap(floodFill.width, floodFill.height, Bitmap.Config.ARGB_8888)
                filled.setPixels(floodFill.pixels, 0, floodFill.width, 0, 0, floodFill.width, floodFill.height)
                filled
            }

            // Both intermediate bitmaps can be freed because the fill result lives in a separate
            // bitmap.
            viewBitmap.recycle()
            canvasBitmap.recycle()

            it.bitmap = newBitmap
            it.undoButton?.isEnabled = true
            it.loadingView?.visibility = View.INVISIBLE
            it.invalidate()
        }
    }

}
