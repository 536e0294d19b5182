package app.api;

import android.view.MotionEvent;

public final class RotationDetector {
    public final TouchGestureHandler.GestureListener listener;
    public int primaryPointerId;
    public float rotationAngle;
    public int secondaryPointerId;
    public float secondPointerX;
    public float secondPointerY;
    public float firstPointerX;
    public float firstPointerY;

    public RotationDetector(TouchGestureHandler.GestureListener gestureListener) {
        this.listener = gestureListener;
        this.primaryPointerId = -1;
        this.secondaryPointerId = -1;
    }

    public final boolean handleMotionEvent(MotionEvent motionEvent) {
        int actionMasked = motionEvent.getActionMasked();
        if (actionMasked != 0) {
            if (actionMasked != 1) {
                if (actionMasked != 2) {
                    if (actionMasked == 3) {
                        this.primaryPointerId = -1;
                        this.secondaryPointerId = -1;
                        return true;
                    }
                    if (actionMasked != 5) {
                        if (actionMasked != 6) {
                            return true;
                        }
                        if (motionEvent.getPointerId(motionEvent.getActionIndex()) == this.primaryPointerId) {
                            this.primaryPointerId = this.secondaryPointerId;
                        }
                        this.secondaryPointerId = -1;
                        return true;
                    }
                    this.secondaryPointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
                } else if (this.primaryPointerId == -1 || this.secondaryPointerId == -1) {
                    return true;
                } else {
                    float xAxis = motionEvent.getX(motionEvent.findPointerIndex(this.primaryPointerId));
                    float yAxis = motionEvent.getY(motionEvent.findPointerIndex(this.primaryPointerId));
                    float xAxis2 = motionEvent.getX(motionEvent.findPointerIndex(this.secondaryPointerId));
                    float yAxis2 = motionEvent.getY(motionEvent.findPointerIndex(this.secondaryPointerId));
                    float f = (float) 180;
                    // Angle between the previous and the current line through both pointers, in (-180, 180].
                    float fDegrees = ((float) Math.toDegrees(((float) Math.atan2(this.secondPointerY - this.firstPointerY, this.secondPointerX - this.firstPointerX)) - ((float) Math.atan2(yAxis2 - yAxis, xAxis2 - xAxis)))) % 360;
                    if (fDegrees < (-f)) {
                        fDegrees += 360.0f;
                    }
                    if (fDegrees > f) {
                        fDegrees -= 360.0f;
                    }
                    this.rotationAngle = fDegrees;
                    this.listener.onFling(this.rotationAngle);
                }
                this.firstPointerX = motionEvent.getX(motionEvent.findPointerIndex(this.primaryPointerId));
                this.firstPointerY = motionEvent.getY(motionEvent.findPointerIndex(this.primaryPointerId));
                this.secondPointerX = motionEvent.getX(motionEvent.findPointerIndex(this.secondaryPointerId));
                this.secondPointerY = motionEvent.getY(motionEvent.findPointerIndex(this.secondaryPointerId));
            } else {
                this.primaryPointerId = -1;
            }
        } else {
            this.primaryPointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
        }
        return true;
    }
}
