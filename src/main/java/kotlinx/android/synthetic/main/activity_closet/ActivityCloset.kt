/*
 * The toolbar is looked up again on every read.
 */
package kotlinx.android.synthetic.main.activity_closet

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import com.fenlatra.spick.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
