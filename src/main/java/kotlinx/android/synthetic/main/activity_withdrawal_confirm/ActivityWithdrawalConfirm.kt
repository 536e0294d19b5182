/*
 * These properties do the same lookups for the withdrawal confirm screen, calling findViewById on
 * every read. Names shared with the withdrawal package resolve through whichever package is
 * imported.
 */
package kotlinx.android.synthetic.main.activity_withdrawal_confirm

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.fenlatra.spick.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.pw_edit: EditText get() = findViewById(R.id.pw_edit)
val Activity.cancel_button: Button get() = findViewById(R.id.cancel_button)
val Activity.ok_button: Button get() = findViewById(R.id.ok_button)
