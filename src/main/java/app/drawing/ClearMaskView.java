/*
 * Shows a bitmap placed by imageMatrix and lets touch gestures remove parts of it, chosen by mode.
 * In manual mode, finger strokes build clearPath, which is drawn with a CLEAR paint. In auto mode,
 * the point where the finger lifts is mapped into image pixels and passed to a coroutine on the
 * main dispatcher. In selection mode, a traced outline crops the rendered view into a new bitmap.
 * onTouchEvent updates the shared pointer fields, paths and stacks, and onDraw repaints the
 * bitmap, every stored stroke, then the current mode's pointer or outline.
 */
package app.drawing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOverlay;

import androidx.core.content.res.ResourcesCompat;

import com.fenlatra.spick.R;

import java.util.Stack;

import kotlin.Pair;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/**
 * View that shows an image and lets the user erase or cut out parts of it.
 */
public final class ClearMaskView extends View {
	public ClearMaskView(Context context) {
		// Mask 4 has bit 4 set (4 & 4 = 4), so the superclass receives style 0, not the given 0.
		this(context, null, 0, 4);
	}

	public ClearMaskView(Context context,
						 AttributeSet attrs,
						 int defStyleAttr,
						 int defaultMask) {
			// Bit 4 of defaultMask means defStyleAttr takes its default value.
			super(context, null, (defaultMask & 4) != 0 ? 0 : defStyleAttr);

			// Create Paint for clearing.
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// CLEAR turns stroked pixels transparent instead of painting a colour; the software
			// layer set below keeps that clearing within the view's own offscreen layer.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			// The 50-pixel width also sizes the manual and auto pointer bitmaps below, so each
			// icon matches the width of the band it erases.
			paint.setStrokeWidth(50);
			clearPaint = paint;

			selectionPath = new Path();
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(3);
			selectionPaint = paint;

			// 60 dp turned into pixels with the system density; at density 2.0 this gives 120 px,
			// the distance between the finger and the erase point.
			pointerOffset = (int) (60 * Resources.getSystem().getDisplayMetrics().density);
			transformMatrix = new Matrix();

			setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			Drawable manualDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.pointer_clear, null);
			if (manualDrawable != null) {
				Canvas canvas = new Canvas();

				int size = (int) clearPaint.getStrokeWidth();
				manualPointer = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				canvas.setBitmap(manualPointer);
				manualDrawable.setBounds(0, 0, size, size);
				manualDrawable.draw(canvas);
			}

			Drawable autoDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.pointer_auto, null);
			if (autoDrawable != null) {
				Canvas canvas = new Canvas();

				int size = (int) clearPaint.getStrokeWidth();
				autoPointer = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				canvas.setBitmap(autoPointer);
				autoDrawable.setBounds(0, 0, size, size);
				autoDrawable.draw(canvas);
			}

			Drawable dotDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.pointer_dot, null);
			if (dotDrawable != null) {
				Canvas canvas = new Canvas();
				// The dot is a fixed 20 px, not scaled by density.
				int size = 20;
				dotPointer = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				canvas.setBitmap(dotPointer);
				dotDrawable.setBounds(0, 0, size, size);
				dotDrawable.draw(canvas);
			}
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Bitmap bitmap = this.bitmap;
		if (bitmap != null) {
			// Stored strokes are not written into the bitmap; they are replayed over it on every
			// frame, which is what lets undo drop them.
			canvas.drawBitmap(bitmap, imageMatrix, null);

			// Stack iteration runs oldest first; selection snapshots have a null first element and
			// draw nothing.
			for (Pair<Pair<Path, Paint>, Bitmap> undoItem : undoStack) {
				if (undoItem.getFirst() != null) {
					canvas.drawPath(undoItem.getFirst().getFirst(), undoItem.getFirst().getSecond());
				}
			}

			if (mode == Mode.AUTO_CLEAR) {
				// The tool icon is centred on the erase point (lastX, lastY), while the dot marks
				// the finger position (touchX, touchY).
				canvas.drawBitmap(autoPointer, lastX - autoPointer.getWidth() / 2,
						lastY - autoPointer.getHeight() / 2, null);
				canvas.drawBitmap(dotPointer, touchX - dotPointer.getWidth() / 2,
						touchY - dotPointer.getHeight() / 2, null);
			} else if (mode == Mode.MANUAL_CLEAR) {
				// The stroke still in progress is drawn live, because it joins undoStack only on
				// ACTION_UP.
				canvas.drawPath(clearPath, clearPaint);
				canvas.drawBitmap(manualPointer, lastX - manualPointer.getWidth() / 2,
						lastY - manualPointer.getHeight() / 2, null);
				canvas.drawBitmap(dotPointer, touchX - dotPointer.getWidth() / 2,
						touchY - dotPointer.getHeight() / 2, null);
			} else if (mode == Mode.SELECTION) {
				canvas.drawPath(selectionPath, selectionPaint);
			}
		}
	}

	public final void setMode(Mode mode) {
		this.mode = mode;
		if (mode == Mode.MANUAL_CLEAR || mode == Mode.AUTO_CLEAR) {
			// (0, 0) is taken to mean the pointer was never placed, so it starts one pointer width
			// from the left and pointerOffset down, e.g. (50, 120) at density 2.0.
			if (lastX == 0F && lastY == 0F) {
				lastX = manualPointer.getWidth();
				lastY = pointerOffset;
			}

			// Adding pointerOffset reverses the subtraction in onTouchEvent, so the dot lands back
			// under the finger.
			float[] transformed = new float[]{this.lastX, this.lastY + pointerOffset};
			transformMatrix.reset();
			transformMatrix.setTranslate(-getTranslationX(), -getTranslationY());
			transformMatrix.setScale(getScaleX(), getScaleX(), getWidth() / 2, getHeight() / 2);
			transformMatrix.setRotate(-getRotation(), this.lastX, this.lastY);
			transformMatrix.mapPoints(transformed);

			touchX = transformed[0];
			touchY = transformed[1];
		}
		invalidate();
	}

	@Override
	public ViewOverlay getOverlay() {
		return super.getOverlay();
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	/**
	 * While null, onDraw draws nothing and touches get default handling; a selection replaces it
	 * with the cropped result.
	 */
	public Bitmap bitmap;

	public Paint clearPaint;

	public Path clearPath = new Path();

	public int brushSize = 5;

	/**
	 * Each entry is either a manual stroke (path and paint, null bitmap) or a selection snapshot
	 * (null, the bitmap before cropping).
	 */
	public final Stack<Pair<Pair<Path, Paint>, Bitmap>> undoStack = new Stack<>();
	public final Stack<Pair<Pair<Path, Paint>, Bitmap>> redoStack = new Stack<>();
	public View undoButton;
	public View redoButton;
	public View loadingView;

	public Bitmap manualPointer;
	public Bitmap autoPointer;
	public Bitmap dotPointer;

	public final Matrix transformMatrix;
	public final int pointerOffset;
	public float touchX;
	public float touchY;
	public float lastX;
	public float lastY;

	public enum Mode {
		NONE,
		AUTO_CLEAR,
		MANUAL_CLEAR,
		SELECTION,
		ZOOM
	}

	public Matrix imageMatrix = new Matrix();
	public Mode mode = Mode.NONE;

	public Path selectionPath;
	public Paint selectionPaint;

	public float offsetX; // Left edge of the image within the view
	public float offsetY; // Top edge of the image within the view

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// NONE, ZOOM and a missing bitmap all fall back to the default View handling.
		if (mode == Mode.NONE) {
			return super.onTouchEvent(event);
		}

		if (bitmap == null || mode == Mode.ZOOM) {
			return super.onTouchEvent(event);
		}

		float x = event.getX();
		float y = event.getY();
		touchX = x;
		touchY = y;

		if (mode == Mode.MANUAL_CLEAR || mode == Mode.AUTO_CLEAR) {
			// The erase point sits pointerOffset above the finger so the finger does not hide it.
			float[] transformed = new float[]{x, y - pointerOffset};
			transformMatrix.reset();
			transformMatrix.setTranslate(-getTranslationX(), -getTranslationY());
			transformMatrix.setScale(getScaleX(), getScaleX(), getWidth() / 2, getHeight() / 2);
			transformMatrix.setRotate(-getRotation(), event.getX(), event.getY());
			transformMatrix.mapPoints(transformed);
			x = transformed[0];
			y = transformed[1];
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX = x;
				lastY = y;
				// Any new gesture clears the redo history and recycles the bitmaps it saved first.
				if (!redoStack.isEmpty()) {
					for (Pair<Pair<Path, Paint>, Bitmap> item : redoStack) {
						if (item.getSecond() != null) {
							item.getSecond().recycle();
						}
					}
					redoStack.clear();
				}
				if (mode == Mode.AUTO_CLEAR) {
					// Auto clear only moves the pointer
				} else if (mode == Mode.MANUAL_CLEAR) {
					clearPath.moveTo(x, y);
				} else if (mode == Mode.SELECTION) {
					// The current bitmap is saved before ACTION_UP replaces it with the crop.
					undoStack.push(new Pair<>(null, bitmap));
					selectionPaint.setColor(Color.RED);
					selectionPath.reset();
					selectionPath.moveTo(x, y);
				} else {
					return true;
				}
				invalidate();
				return true;
			case MotionEvent.ACTION_MOVE: {
				if (mode == Mode.AUTO_CLEAR) {
					// Auto clear only moves the pointer
				} else if (mode == Mode.MANUAL_CLEAR) {
					float dx = Math.abs(x - lastX);
					float dy = Math.abs(y - lastY);
					// Small moves return early without updating lastX and lastY, so jitter builds
					// up until it passes the slop: from (10, 10), a move to (12, 13) gives dx 2
					// and dy 3 and is ignored.
					if (dx >= touchSlop || dy >= touchSlop) {
						// The previous point serves as the control point and the midpoint as the
						// end, which turns the sampled points into a smooth curve.
						clearPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
					} else {
						return true;
					}
				} else if (mode == Mode.SELECTION) {
					float dx = Math.abs(x - lastX);
					float dy = Math.abs(y - lastY);
					if (dx >= touchSlop || dy >= touchSlop) {
						selectionPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
					} else {
						return true;
					}
				} else {
					return true;
				}
				lastX = x;
				lastY = y;
				invalidate();
				return true;
			}
			case MotionEvent.ACTION_UP: {
				if (mode == Mode.AUTO_CLEAR) {
					// The inverted imageMatrix maps view coordinates to bitmap pixels: if
					// imageMatrix scales by 2 and shifts by 100, view x 300 becomes image x 100.
					// Points outside the bitmap launch nothing.
					float[] lastCoordinates = new float[]{lastX, lastY};
					Matrix matrix = new Matrix();
					imageMatrix.invert(matrix);
					matrix.mapPoints(lastCoordinates);
					int imageX = (int) lastCoordinates[0];
					int imageY = (int) lastCoordinates[1];
					if (imageX >= 0 && imageY >= 0 && imageX < bitmap.getWidth() && imageY < bitmap.getHeight()) {
						BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
								(scope, continuation) -> new PixelClearingCoroutine(this, imageX, imageY).run(continuation));
					}
				} else if (mode == Mode.MANUAL_CLEAR) {
					// A new Path is made next, so the stroke stored here is not extended by the
					// next gesture.
					undoStack.push(new Pair<>(new Pair<>(clearPath, clearPaint), null));
					if (undoButton != null) {
						undoButton.setEnabled(true);
					}
					clearPath = new Path();
					invalidate();
				} else if (mode == Mode.SELECTION) {
					selectionPath.lineTo(lastX, lastY);
					selectionPath.close();
					// Making the outline transparent keeps it out of the snapshot that
					// draw(canvas) takes next.
					selectionPaint.setColor(Color.TRANSPARENT);

					Bitmap bitmapFromView = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmapFromView);
					draw(canvas);

					Bitmap resultBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
					canvas = new Canvas(resultBitmap);
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					// A new Paint fills by default, so the closed outline becomes a solid mask;
					// SRC_IN then keeps snapshot pixels only inside it.
					canvas.drawPath(selectionPath, paint);

					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(bitmapFromView, 0F, 0F, paint);
					bitmapFromView.recycle();
					// The crop keeps the old bitmap's size and starts at the image offsets; if
					// that region does not fit inside the view, createBitmap throws
					// IllegalArgumentException.
					bitmap = Bitmap.createBitmap(resultBitmap, (int) offsetX, (int) offsetY, bitmap.getWidth(), bitmap.getHeight());
					resultBitmap.recycle();
					if (undoButton != null) {
						undoButton.setEnabled(true);
					}
					invalidate();
				}
				// Every ACTION_UP in a handled mode counts as a click, for accessibility.
				super.performClick();
				return true;
			}
		}

		// Other actions, such as ACTION_CANCEL, go to the default handling.
		return super.onTouchEvent(event);
	}

	// Device movement tolerance in pixels before consider it as a movement,
	// instead for a single touch.
	public float touchSlop = 4;
}
