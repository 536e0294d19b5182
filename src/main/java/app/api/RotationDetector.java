/*
 * Turns two-finger touch streams into per-event rotation deltas that are passed to the listener's
 * onRotate. handleMotionEvent must see every event of the gesture in order. ACTION_DOWN records
 * the first pointer, and ACTION_POINTER_DOWN records the second pointer and their starting
 * positions. Each ACTION_MOVE with both pointers reports the angle change since the previous event
 * and stores the new positions, while up and cancel events clear the ids. Every event is consumed
 * by returning true.
 */
package app.api;

import android.view.MotionEvent;

public final class RotationDetector {
    public final TouchGestureHandler.GestureListener listener;
    public int primaryPointerId;
    /**
     * Last reported delta in degrees, not a running total.
     */
    public float rotationAngle;
    public int secondaryPointerId;
    /**
     * Positions from the previous event, used as the baseline for the next delta.
     */
    public float secondPointerX;
    public float secondPointerY;
    public float firstPointerX;
    public float firstPointerY;

    public RotationDetector(TouchGestureHandler.GestureListener gestureListener) {
        this.listener = gestureListener;
        this.primaryPointerId = MotionEvent.INVALID_POINTER_ID;
        this.secondaryPointerId = MotionEvent.INVALID_POINTER_ID;
    }

    public final boolean handleMotionEvent(MotionEvent motionEvent) {
        int actionMasked = motionEvent.getActionMasked();
        if (actionMasked != MotionEvent.ACTION_DOWN) {
            if (actionMasked != MotionEvent.ACTION_UP) {
                if (actionMasked != MotionEvent.ACTION_MOVE) {
                    if (actionMasked == MotionEvent.ACTION_CANCEL) {
                        this.primaryPointerId = MotionEvent.INVALID_POINTER_ID;
                        this.secondaryPointerId = MotionEvent.INVALID_POINTER_ID;
                        return true;
                    }
                    if (actionMasked != MotionEvent.ACTION_POINTER_DOWN) {
                        if (actionMasked != MotionEvent.ACTION_POINTER_UP) {
                            return true;
                        }
                        // If the lifted finger was the primary one, the secondary takes its place.
                        // Either way no second pointer remains, so moves stop reporting until
                        // another finger comes down.
                        if (motionEvent.getPointerId(motionEvent.getActionIndex()) == this.primaryPointerId) {
                            this.primaryPointerId = this.secondaryPointerId;
                        }
                        this.secondaryPointerId = MotionEvent.INVALID_POINTER_ID;
                        return true;
                    }
                    // Falls through to store both pointers' positions as the baseline, so the
                    // first move measures from where the second finger landed.
                    this.secondaryPointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
                } else if (this.primaryPointerId == MotionEvent.INVALID_POINTER_ID || this.secondaryPointerId == MotionEvent.INVALID_POINTER_ID) {
                    return true;
                } else {
                    float firstX = motionEvent.getX(motionEvent.findPointerIndex(this.primaryPointerId));
                    float firstY = motionEvent.getY(motionEvent.findPointerIndex(this.primaryPointerId));
                    float secondX = motionEvent.getX(motionEvent.findPointerIndex(this.secondaryPointerId));
                    float secondY = motionEvent.getY(motionEvent.findPointerIndex(this.secondaryPointerId));
                    // Angle between the previous and the current line through both pointers, in (-180, 180].
                    float degrees = ((float) Math.toDegrees(((float) Math.atan2(this.secondPointerY - this.firstPointerY, this.secondPointerX - this.firstPointerX)) - ((float) Math.atan2(secondY - firstY, secondX - firstX)))) % 360;
                    // Wrapping keeps the shorter turn: a previous line at 170 and a current one at
                    // -170 give 340, which becomes 340 - 360 = -20.
                    if (degrees < -180.0f) {
                        degrees += 360.0f;
                    }
                    if (degrees > 180.0f) {
                        degrees -= 360.0f;
                    }
                    // The value is the previous angle minus the current one, and screen y grows
                    // downward. So a line turning from pointing right to pointing down, 0 to 90 in
                    // atan2, which looks clockwise, reports -90.
                    this.rotationAngle = degrees;
                    this.listener.onRotate(this.rotationAngle);
                }
                this.firstPointerX = motionEvent.getX(motionEvent.findPointerIndex(this.primaryPointerId));
                this.firstPointerY = motionEvent.getY(motionEvent.findPointerIndex(this.primaryPointerId));
                this.secondPointerX = motionEvent.getX(motionEvent.findPointerIndex(this.secondaryPointerId));
                this.secondPointerY = motionEvent.getY(motionEvent.findPointerIndex(this.secondaryPointerId));
            } else {
                // The last finger up clears only the primary id; the next ACTION_DOWN sets it
                // again.
                this.primaryPointerId = MotionEvent.INVALID_POINTER_ID;
            }
        } else {
            this.primaryPointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
        }
        return true;
    }
}
