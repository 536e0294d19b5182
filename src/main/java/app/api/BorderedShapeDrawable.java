/*
 * Draws a shape filled with the drawable's own paint and outlines it with a 2-pixel light gray
 * stroke drawn on top.
 */
package app.api;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

public final class BorderedShapeDrawable extends ShapeDrawable {
    public final Paint borderPaint;
    public final Paint fillPaint;

    public BorderedShapeDrawable(Shape shape) {
        super(shape);
        this.fillPaint = getPaint();
        // Copying the fill paint carries its flags into the border. Later changes made through
        // getPaint reach only the fill.
        this.borderPaint = new Paint(this.fillPaint);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(2.0f);
        this.borderPaint.setColor(Color.parseColor("#d3d3d3"));
    }

    @Override // android.graphics.drawable.ShapeDrawable
    public void onDraw(Shape shape, Canvas canvas, Paint paint) {
        if (shape != null) {
            // Fill first, border second, so the outline is painted over the fill's edge.
            shape.draw(canvas, this.fillPaint);
        }
        if (shape != null) {
            shape.draw(canvas, this.borderPaint);
        }
    }
}
