/*
 * List, comment box and send button, searched by id on every access.
 */
package kotlinx.android.synthetic.main.activity_feed_detail

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.fenlatra.spick.R

val Activity.list: RecyclerView get() = findViewById(R.id.list)
val Activity.comment_edit: EditText get() = findViewById(R.id.comment_edit)
val Activity.ok_button: Button get() = findViewById(R.id.ok_button)
