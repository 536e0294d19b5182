/*
 * Each read finds the toolbar or the crop view anew.
 */
package kotlinx.android.synthetic.main.activity_crop

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import com.fenlatra.spick.R
import com.theartofdev.edmodo.cropper.CropImageView

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
/**
 * CropImageView comes from the cropper library.
 */
val Activity.crop_image_view: CropImageView get() = findViewById(R.id.crop_image_view)
