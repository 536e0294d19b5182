package app.api;

import android.graphics.Bitmap;

public final class ImageResizer {
    public static final Bitmap scaleBitmap(Bitmap bitmap, int i, boolean z) {
        int i2;
        if (z) {
            // Only shrinks: the longer side is limited to i, keeping the aspect ratio.
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (width > height) {
                if (i < width) {
                    i2 = (int) (height * (((float) i) / width));
                } else {
                    i = width;
                    i2 = height;
                }
            } else if (i < height) {
                i2 = i;
                i = (int) (width * (((float) i) / height));
            } else {
                i = width;
                i2 = height;
            }
            Bitmap bitmapCreateScaledBitmap = Bitmap.createScaledBitmap(bitmap, i, i2, true);
            return bitmapCreateScaledBitmap;
        }
        int width2 = bitmap.getWidth();
        int height2 = bitmap.getHeight();
        float f = i;
        if (width2 > height2) {
            i2 = (int) (height2 * (f / width2));
        } else {
            i2 = i;
            i = (int) (width2 * (f / height2));
        }
        Bitmap bitmapCreateScaledBitmap2 = Bitmap.createScaledBitmap(bitmap, i, i2, true);
        return bitmapCreateScaledBitmap2;
    }
}
