/*
 * Each read finds the toolbar, the e-mail field or the OK button again.
 */
package kotlinx.android.synthetic.main.activity_forgot

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.fenlatra.spick.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.email_edit: EditText get() = findViewById(R.id.email_edit)
val Activity.ok_button: Button get() = findViewById(R.id.ok_button)
