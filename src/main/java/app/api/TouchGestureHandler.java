/*
 * Turns a raw MotionEvent stream into scroll, scale and rotation callbacks on one GestureListener.
 * onTouchEvent passes each event to a ScaleGestureDetector, then the RotationDetector, then
 * handleTouchAction. handleTouchAction tracks one active pointer and reports its movement since
 * the previous event as a scroll delta. State kept between events is the active pointer id and
 * index, the last position, and a VelocityTracker that lives from ACTION_DOWN until ACTION_UP or
 * ACTION_CANCEL.
 */
package app.api;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/*
 * Detects scroll and scale gestures and passes touch events on to a RotationDetector.
 */
public final class TouchGestureHandler {
    public ScaleGestureDetector scaleDetector;
    public final GestureListener listener;
    public RotationDetector rotationDetector;
    /**
     * INVALID_POINTER_ID means no pointer is down; pointerIndex is recomputed from this id after every event.
     */
    public int activePointerId;
    /**
     * This is the index computed at the end of the previous event, so ACTION_MOVE reads positions
     * with it. It can be -1 when the id is absent.
     */
    public int pointerIndex;
    public VelocityTracker velocityTracker;
    /**
     * This is the last position of the active pointer and the baseline for the next scroll delta.
     */
    public float lastX;
    public float lastY;
    public float minFlingVelocity;

    public interface GestureListener {
        void onScroll(float dx, float dy);
        void onRotate(float degrees);
        void onScale(float scale, float focusX, float focusY);
    }

    public TouchGestureHandler(Context context, GestureListener listener) {
        this.listener = listener;
        this.activePointerId = MotionEvent.INVALID_POINTER_ID;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        configuration.getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (detector == null) {
                    return false;
                }
                // Returning true below marks the event consumed, so the detector measures the next
                // factor against this event rather than accumulating. A negative factor is still
                // consumed but not reported.
                float factor = detector.getScaleFactor();
                if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                    return false;
                }
                if (factor >= 0) {
                    listener.onScale(factor, scaleDetector.getFocusX(), scaleDetector.getFocusY());
                }
                return true;
            }
        });
        rotationDetector = new RotationDetector(listener);
    }

    /**
     * If pointerIndex is invalid, for example -1, the exception is swallowed and the first
     * pointer's x is used instead.
     */
    public final float getPointerX(MotionEvent ev) {
        try {
            return ev.getX(pointerIndex);
        } catch (Exception e) {}
        return ev.getX();
    }

    public final float getPointerY(MotionEvent ev) {
        try {
            return ev.getY(pointerIndex);
        } catch (Exception e) {}
        return ev.getY();
    }

    public final boolean isScaling() {
        return scaleDetector.isInProgress();
    }

    public final boolean handleTouchAction(MotionEvent event) {
        // The mask strips the pointer-index bits, so secondary-pointer actions reduce to
        // ACTION_POINTER_UP and similar.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        float x, y, dx, dy;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture always starts with the first pointer as the active one.
                activePointerId = event.getPointerId(0);
                velocityTracker = VelocityTracker.obtain();
                if(velocityTracker != null) {
                    velocityTracker.addMovement(event);
                }
                lastX = getPointerX(event);
                lastY = getPointerY(event);
                break;
            case MotionEvent.ACTION_MOVE: {
                x = getPointerX(event);
                y = getPointerY(event);
                // Scroll is reported on every move, including moves during a scale or rotation
                // gesture.
                dx = x - lastX;
                dy = y - lastY;
                listener.onScroll(dx, dy);
                lastX = x;
                lastY = y;
                if(velocityTracker != null) {
                    velocityTracker.addMovement(event);
                }
            }
                break;
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                if(velocityTracker != null) {
                    velocityTracker.recycle();
                }
                velocityTracker = null;
                break;
            case MotionEvent.ACTION_UP:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                if(velocityTracker != null) {
                    velocityTracker.recycle();
                }
                velocityTracker = null;
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // For example, if the active pointer at index 0 lifts, index 1 takes over. If any
                // other index lifts, index 0 takes over. Resetting lastX and lastY prevents a jump
                // on the next move.
                final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        activePointerId = event.getPointerId(newPointerIndex);
                        lastX = event.getX(newPointerIndex);
                        lastY = event.getY(newPointerIndex);
                    }
                }
                break;
        }
        // When no pointer is active this falls back to id 0. findPointerIndex returns -1 if the id
        // is missing, which getPointerX and getPointerY handle.
        pointerIndex = event.findPointerIndex(activePointerId != MotionEvent.INVALID_POINTER_ID ? activePointerId : 0);
        return true;
    }

    /**
     * Always returns true, even when a detector throws IllegalArgumentException. In that case the
     * rest of this event's handling is skipped.
     */
    public final boolean onTouchEvent(MotionEvent event) {
        try {
            scaleDetector.onTouchEvent(event);
            rotationDetector.handleMotionEvent(event);
            return handleTouchAction(event);
        } catch (IllegalArgumentException ignore) {
        }
        return true;
    }
}
