/*
 * An image view that edits its own transform from touch. Each event is copied, mapped by the
 * view's matrix, and fed to a lazily made TouchGestureHandler. The handler's callbacks write
 * scale, translation and rotation straight onto the view. The gesture handler and the view's
 * transform are the only state.
 */
package app.drawing

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView
import app.api.TouchGestureHandler
import kotlin.math.max
import kotlin.math.min

/**
 * One outfit of a coordi set on the editor's canvas: a drag moves it, a pinch scales it and a
 * two-finger turn rotates it. Its tag holds the CoordiItem it shows.
 */
class CoordiImageView(context: Context) : AppCompatImageView(context) {
    // Made at the first touch, on the main thread: the views themselves are made by background jobs.
    private val gestureDetector: TouchGestureHandler by lazy { TouchGestureHandler(context, object : TouchGestureHandler.GestureListener {
        override fun onScale(scaleFactor: Float, focusX: Float, focusY: Float) {
            // The same 0.2..5 range as the outfit editor.
            val scale = max(0.2f, min(scaleX * scaleFactor, 5.0f))
            scaleX = scale
            scaleY = scale
        }

        override fun onScroll(deltaX: Float, deltaY: Float) {
            // Panning is ignored while a pinch runs, so the shift of the two fingers' midpoint
            // does not also move the outfit.
            if (gestureDetector.isScaling) return
            translationX += deltaX
            translationY += deltaY
        }

        override fun onRotate(degrees: Float) {
            // The handler's angle is applied negated and added to the current rotation, so turns
            // accumulate across gestures.
            rotation += -degrees
        }
    }) }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The touched outfit comes to the front.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) bringToFront()
        // The gestures are read in the parent's coordinates, which do not move with the view.
        val parentEvent = MotionEvent.obtain(event)
        parentEvent.transform(matrix)
        gestureDetector.onTouchEvent(parentEvent)
        // The copy from obtain must be recycled here; the original event still belongs to the
        // framework.
        parentEvent.recycle()
        // Always consumes the event, so touches never reach views beneath, and every later move of
        // the gesture keeps coming to this view.
        return true
    }
}
