/*
 * Crops an image whose URI arrives as the "uri" string extra and returns the result as a PNG file
 * URI string in the "data" extra. onCreate loads the image asynchronously and registers a
 * completion listener. The toolbar's done item starts an asynchronous crop, and that listener
 * writes the bitmap to a new cache file on an IO thread before setting RESULT_OK and finishing.
 */
package com.fenlatra.spick.activity

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.fenlatra.spick.R
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.File
import kotlinx.android.synthetic.main.activity_crop.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CropActivity : AppCompatActivity() {
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_roate -> {
            // Each tap turns the image a further 90 degrees.
            crop_image_view.rotateImage(90)
            true
        }
        R.id.action_done -> {
            // The cropped bitmap arrives later in the completion listener set in onCreate, which
            // is what ends the activity.
            crop_image_view.getCroppedImageAsync()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop)
        setSupportActionBar(toolbar)

        supportActionBar?.run {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationIcon(R.drawable.ic_round_arrow_back_ios_new_24)

        crop_image_view.setOnCropImageCompleteListener { _, result ->
            CoroutineScope(Dispatchers.Main).launch {
                val uri = withContext(Dispatchers.IO) {
                    // createTempFile adds a unique part between the "cropped" prefix and ".png",
                    // so each crop writes a new file in cacheDir.
                    val uri = Uri.fromFile(
                        File.createTempFile(
                            "cropped",
                            ".png",
                            cacheDir
                        )
                    )
                    contentResolver.openOutputStream(uri)?.use {
                        // PNG is lossless, so the quality value of 100 has no effect.
                        result.bitmap.compress(
                            Bitmap.CompressFormat.PNG,
                            100,
                            it
                        )
                    }
                    return@withContext uri
                }

                // Reuses the incoming intent as the result, so the "uri" extra goes back along
                // with "data".
                intent.apply {
                    putExtra("data", uri.toString())
                    setResult(RESULT_OK, this)
                }
                finish()
            }
        }

        // The caller must supply "uri" as a string extra; the image then loads asynchronously into
        // the view.
        val uri = Uri.parse(intent.getStringExtra("uri"))
        crop_image_view.setImageUriAsync(uri)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.crop, menu)
        return true
    }
}
