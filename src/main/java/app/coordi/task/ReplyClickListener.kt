/*
 * Handles the option sheet for a reply on the feed detail screen, choosing the action by comparing
 * the tapped TextView's text with localized labels. Adding or removing a friend posts an
 * authorized request on the IO dispatcher. handleResponse then runs on the main thread, shows a
 * toast and, on success, updates info.country. Reporting opens ReportActivity instead.
 */
package app.coordi.task

import android.content.Intent
import android.view.View
import android.widget.TextView
import app.account.ui.OptionSheet
import app.api.ApiClient
import app.api.AppUtils
import app.model.Contact
import com.fenlatra.spick.R
import com.fenlatra.spick.activity.FeedDetailActivity
import com.fenlatra.spick.activity.ReportActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Collections

class ReplyClickListener(
    private val activity: FeedDetailActivity,
    private val info: Contact,
) : OptionSheet.OptionListener {
    override fun onClick(v: View) {
        if (v !is TextView) return

        val text: CharSequence = v.text;
        // Matching is on the exact localized text, so a sheet label that differs from these
        // strings does nothing.
        if (text == activity.getString(R.string.friend_add)) {
            CoroutineScope(Dispatchers.Main).launch {
                val json = withContext(Dispatchers.IO) {
                    val params = Collections.singletonMap("friend_uuid", info.name)
                    ApiClient.instance.postAuthorized("https://api.app.example/v1/member/friend", params)
                }
                // On success info.country is set to info.name, which is also the uuid sent above.
                handleResponse(json, R.string.friend_registered) {
                    info.country = info.name
                }
            }
        } else if (text == activity.getString(R.string.friend_delete)) {
            CoroutineScope(Dispatchers.Main).launch {
                val json = withContext(Dispatchers.IO) {
                    val params = Collections.singletonMap("friend_uuid", info.name)
                    ApiClient.instance.postAuthorized("https://api.app.example/v1/member/unfriend", params)
                }
                handleResponse(json, R.string.friend_terminated) {
                    info.country = null
                }
            }
        } else if (text == activity.getString(R.string.do_report)) {
            val intent = Intent(activity, ReportActivity::class.java)
            intent.putExtra("mode", "reply-report")
            intent.putExtra("id", info.contactId)
            // feed may be null, in which case feed_id is put as null.
            intent.putExtra("feed_id", activity.feed?.productId)
            activity.startActivity(intent)
        }
    }

    private fun handleResponse(json: JSONObject?, successRes: Int, onSuccess: () -> Unit) {
        if (json == null) {
            AppUtils.showToast(activity, R.string.try_again)
            return
        }

        // A failed result shows the string resource named after the code: error_code 12 looks up
        // error_code_12. An unknown name gives id 0, and any exception from the toast is caught
        // and printed.
        if (!json.getBoolean("result")) {
            val code = json.getInt("error_code")
            try {
                AppUtils.showToast(activity, activity.resources.getIdentifier("error_code_$code", "string", activity.packageName))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            onSuccess.invoke()
            AppUtils.showToast(activity, successRes)
        }
    }
}
