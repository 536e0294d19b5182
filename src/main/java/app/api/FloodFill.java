/*
 * Scanline flood-fill helper that erases matching pixels by setting them to transparent. The
 * constructor fixes the target RGB colour with zero tolerance. fillRange uses pixels, width,
 * pixelsChecked and ranges, which must already be assigned before it runs, and queues each cleared
 * horizontal run as a Range so later steps can continue from it.
 */
package app.api;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.LinkedList;

public final class FloodFill {

    public final Bitmap bitmap;
    public int[] pixels;
    public int width;
    public int height;
    public boolean[] pixelsChecked;
    public LinkedList<Range> ranges;
    public int[] tolerance;
    public int[] targetColor;

    /**
     * One cleared run on one row, from start to end with both columns inclusive.
     */
    public static final class Range {
        public final int start;
        public final int end;
        public final int row;
        public Range(int start, int end, int row) {
            this.start = start;
            this.end = end;
            this.row = row;
        }
    }

    public FloodFill(Bitmap bitmap, int color, int fillColor) {
        this.bitmap = bitmap;
        this.tolerance = new int[3];
        this.targetColor = new int[3];

        tolerance[0] = 0;
        tolerance[1] = 0;
        tolerance[2] = 0;

        targetColor[0] = Color.red(color);
        targetColor[1] = Color.green(color);
        targetColor[2] = Color.blue(color);
    }

    /**
     * Compares only the RGB bytes of the packed ARGB pixel and ignores alpha. With zero tolerance
     * this is an exact match.
     */
    public final boolean isWithinTolerance(int offset) {
        int r = (pixels[offset] >>> 16) & 0xff;
        int g = (pixels[offset] >>> 8) & 0xff;
        int b = pixels[offset] & 0xff;
        return r >= (targetColor[0] - tolerance[0] ) &&
                r <= (targetColor[0] + tolerance[0] ) &&
                g >= (targetColor[1] - tolerance[1] ) &&
                g <= (targetColor[1] + tolerance[1] ) &&
                b >= (targetColor[2] - tolerance[2] ) &&
                b <= (targetColor[2] + tolerance[2] );
    }

    // Clears the run of matching pixels on row y around x and queues it as a range.
    public final void fillRange(int x, int y) {
        int offset = width * y + x;
        int start = x;
        while(true) {
            pixels[offset] = Color.TRANSPARENT;
            pixelsChecked[offset] = true;
            x--;
            offset--;
            // The x < 0 test must come first: at the row's left edge the offset points into the
            // previous row. Only pixelsChecked stops a revisit, because a cleared pixel has RGB 0
            // and would still match a black target.
            if (x < 0 || pixelsChecked[offset] || !isWithinTolerance(offset)) {
                break;
            }
        }
        int newStart = x + 1;
        x = start;
        offset = width * y + x;
        while(true) {
            pixels[offset] = Color.TRANSPARENT;
            pixelsChecked[offset] = true;
            x++;
            offset++;
            if (x >= width || pixelsChecked[offset] || !isWithinTolerance(offset)) {
                break;
            }
        }
        // Example: width 5, row 0, x=2, with only columns 1 to 3 matching. The left scan stops at
        // x=0, so newStart is 1. The right scan stops at x=4, so newEnd is 3, giving Range(1,3,0).
        int newEnd = x - 1;
        Range newRange = new Range(newStart, newEnd, y);
        ranges.offer(newRange);
    }

}
