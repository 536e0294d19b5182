/*
 * Tests FloodFill's horizontal fill step on a one-row image: which pixels are cleared and which
 * range is queued.
 */
package app.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloodFillTest {

    /**
     * The fields are set directly instead of handing the fill a bitmap, so a plain int row serves
     * as a width-by-one image.
     */
    private static FloodFill fill(int[] row, int target) {
        FloodFill f = new FloodFill(null, target, 0);
        f.pixels = row;
        f.width = row.length;
        f.height = 1;
        f.pixelsChecked = new boolean[row.length];
        f.ranges = new LinkedList<>();
        return f;
    }

    @Test
    public void fillRangeClearsOnlyTheMatchingRunAndStopsAtTheRowEdges() {
        int a = Color.RED, b = Color.BLUE;
        FloodFill f = fill(new int[] {a, a, b, a, a}, a);
        // From index 1 in a,a,b,a,a the run grows left to the edge at 0 and right up to the b at
        // 2. Pixels 0 and 1 become 0, and range 0..1 is queued.
        f.fillRange(1, 0);
        assertArrayEquals(new int[] {0, 0, b, a, a}, f.pixels);
        FloodFill.Range r = f.ranges.poll();
        assertEquals(0, r.start);
        assertEquals(1, r.end);

        // From index 4 the run stops at the b on the left and at the row end on the right, giving
        // range 3..4.
        f.fillRange(4, 0);
        assertArrayEquals(new int[] {0, 0, b, 0, 0}, f.pixels);
        r = f.ranges.poll();
        assertEquals(3, r.start);
        assertEquals(4, r.end);
    }
}
