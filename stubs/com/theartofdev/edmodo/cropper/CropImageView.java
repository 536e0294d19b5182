// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo:android-image-cropper), not served by any registry: shows the image and hands back the whole image, turned by the rotation asked for, as the cropped bitmap.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;

public class CropImageView extends FrameLayout {
    private final ImageView imageView;
    private Bitmap bitmap;
    private int degrees;
    private OnCropImageCompleteListener listener;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setImageUriAsync(Uri uri) {
        // Decodes on the calling thread at full size, where the library loads in the background
        // and scales large images down.
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            bitmap = null;
        }
        imageView.setImageBitmap(bitmap);
    }

    public void rotateImage(int degrees) {
        this.degrees = (this.degrees + degrees) % 360;
        imageView.setRotation(this.degrees);
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.listener = listener;
    }

    public void getCroppedImageAsync() {
        // The bitmap is built here on the calling thread and only the listener call is posted; the
        // library crops in the background.
        Bitmap result = null;
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.setRotate(degrees);
            result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        final CropResult cropResult = new CropResult(result);
        post(() -> {
            if (listener != null) listener.onCropImageComplete(this, cropResult);
        });
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;

        CropResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
