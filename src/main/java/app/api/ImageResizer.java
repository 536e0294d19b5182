/*
 * Scales a bitmap so its longer side equals size while keeping the aspect ratio. With shrinkOnly,
 * images already within size keep their own dimensions.
 */
package app.api;

import android.graphics.Bitmap;

public final class ImageResizer {
    public static final Bitmap scaleBitmap(Bitmap bitmap, int size, boolean shrinkOnly) {
        int newHeight;
        if (shrinkOnly) {
            // Only shrinks: the longer side is limited to size, keeping the aspect ratio.
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // For 4000x3000 and size 1000, the width is longer, so it becomes 1000 and the height
            // becomes 3000 * 0.25 = 750. An 800x600 image stays 800x600.
            if (width > height) {
                if (size < width) {
                    newHeight = (int) (height * (((float) size) / width));
                } else {
                    size = width;
                    newHeight = height;
                }
            } else if (size < height) {
                newHeight = size;
                size = (int) (width * (((float) size) / height));
            } else {
                size = width;
                newHeight = height;
            }
            return Bitmap.createScaledBitmap(bitmap, size, newHeight, true);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float f = size;
        // Without shrinkOnly, small images are enlarged: 500x250 with size 1000 gives 1000x500.
        // Square images take the else branch and come out size by size.
        if (width > height) {
            newHeight = (int) (height * (f / width));
        } else {
            newHeight = size;
            size = (int) (width * (f / height));
        }
        return Bitmap.createScaledBitmap(bitmap, size, newHeight, true);
    }
}
