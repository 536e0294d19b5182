/*
 * Asks the server whether a sign-up id is free and shows the answer in JoinActivity's email check
 * label. The request and JSON parsing run on the IO dispatcher, and the label is set back on the
 * caller's dispatcher, which must therefore allow view access.
 */
package app.coordi.task

import android.widget.TextView
import app.api.AppUtils
import app.api.HttpRequest
import com.fenlatra.spick.R
import com.fenlatra.spick.activity.JoinActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Collections

class IdCheckTask(private val activity: JoinActivity, private val idText: String) {
    suspend fun execute() {
        val json = withContext(Dispatchers.IO) {
            val httpRequest = HttpRequest()
            // The id is URL-encoded here before it goes into the single "id" query parameter.
            val params = Collections.singletonMap("id", AppUtils.urlEncode(idText))
            val response = httpRequest.getWithParams("https://api.app.example/v1/member/id-check", params)
            response?.let { AppUtils.toJsonObject(it) }
        }

        // Without JSON the label keeps its previous text. A missing or non-boolean "result" throws
        // into the empty catch with the same effect, and the queue still advances.
        if (json != null) {
            try {
                if (json.getBoolean("result")) {
                    // A free id that fails the activity's email pattern is still shown as not
                    // available, so only a free, well-formed email selects the label.
                    if (activity.emailRegex.matches(idText)) {
                        activity.findViewById<TextView>(R.id.email_check_text).setText(R.string.available_use)
                        activity.findViewById<TextView>(R.id.email_check_text).isSelected = true
                    } else {
                        activity.findViewById<TextView>(R.id.email_check_text).setText(R.string.not_available)
                        activity.findViewById<TextView>(R.id.email_check_text).isSelected = false
                    }
                } else {
                    activity.findViewById<TextView>(R.id.email_check_text).setText(R.string.not_available)
                    activity.findViewById<TextView>(R.id.email_check_text).isSelected = false
                }
            } catch (e: Exception) {
            }
        }

        // drop the finished request and continue with the next queued one
        activity.emailQueue.removeFirst()
        JoinActivity.checkEmail(activity)
    }
}
