package app.api;

import android.graphics.Bitmap;

public final class ImageResizer {
    public static final Bitmap scaleBitmap(Bitmap bitmap, int size, boolean shrinkOnly) {
        int newHeight;
        if (shrinkOnly) {
            // Only shrinks: the longer side is limited to size, keeping the aspect ratio.
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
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
        int width2 = bitmap.getWidth();
        int height2 = bitmap.getHeight();
        float f = size;
        if (width2 > height2) {
            newHeight = (int) (height2 * (f / width2));
        } else {
            newHeight = size;
            size = (int) (width2 * (f / height2));
        }
        return Bitmap.createScaledBitmap(bitmap, size, newHeight, true);
    }
}
