/*
 * Extension properties that give any Activity the withdrawal screen's views. Each read calls
 * findViewById afresh, so nothing is cached, and the views are found only after a layout holding
 * these ids is set. The confirm screen's package declares toolbar, cancel_button and ok_button
 * again, so the import decides which screen's ids a caller gets.
 */
package kotlinx.android.synthetic.main.activity_withdrawal

import android.app.Activity
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.fenlatra.spick.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.msg_text: TextView get() = findViewById(R.id.msg_text)
val Activity.radio_group: RadioGroup get() = findViewById(R.id.radio_group)
val Activity.reason_edit: EditText get() = findViewById(R.id.reason_edit)
val Activity.reason_count_text: TextView get() = findViewById(R.id.reason_count_text)
val Activity.withdrawal_check: CheckBox get() = findViewById(R.id.withdrawal_check)
val Activity.cancel_button: Button get() = findViewById(R.id.cancel_button)
val Activity.ok_button: Button get() = findViewById(R.id.ok_button)
