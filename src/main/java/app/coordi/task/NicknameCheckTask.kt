/*
 * Asks the server whether a nickname is free and shows the answer in JoinActivity's nickname check
 * label. It fetches on the IO dispatcher and updates the view once back on the caller's
 * dispatcher. Every run, whatever the outcome, ends by dropping the head of the nickname queue and
 * starting the next check.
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

class NicknameCheckTask(private val activity: JoinActivity, private val nicknameText: String) {
    suspend fun execute() {
        val json = withContext(Dispatchers.IO) {
            val httpRequest = HttpRequest()
            // The nickname is URL-encoded before it goes into the single query parameter.
            val params = Collections.singletonMap("nickname", AppUtils.urlEncode(nicknameText))
            val response = httpRequest.getWithParams("https://api.app.example/v1/member/nickname-check", params)
            response?.let { AppUtils.toJsonObject(it) }
        }

        if (json != null) {
            // A missing or non-boolean "result" throws into the empty catch, which leaves the
            // label as it was.
            try {
                if (json.getBoolean("result")) {
                    activity.findViewById<TextView>(R.id.nickname_check_text).setText(R.string.available_use)
                    activity.findViewById<TextView>(R.id.nickname_check_text).isSelected = true
                } else {
                    activity.findViewById<TextView>(R.id.nickname_check_text).setText(R.string.not_available)
                    activity.findViewById<TextView>(R.id.nickname_check_text).isSelected = false
                }
            } catch (e: Exception) {
            }
        } else {
            // Unlike a bad JSON body, getting no response at all is shown as not available.
            activity.findViewById<TextView>(R.id.nickname_check_text).setText(R.string.not_available)
            activity.findViewById<TextView>(R.id.nickname_check_text).isSelected = false
        }

        // drop the finished request and continue with the next queued one
        activity.nicknameQueue.removeFirst()
        JoinActivity.checkNickname(activity)
    }
}
