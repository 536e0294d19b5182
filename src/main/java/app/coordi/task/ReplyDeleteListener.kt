/*
 * Deletes a reply when the delete option is tapped. A loading dialog is shown while the reply's
 * contactId is posted on the IO dispatcher, and the result is handled back on the main thread. On
 * success the reply row is removed from the activity's adapter and the feed's stock counter is
 * decremented. The header row is then redrawn with the updated feed, and a MessageEvent carrying
 * that feed is posted through EventBus.
 */
package app.coordi.task

import android.view.View
import android.widget.TextView
import app.account.ui.OptionSheet
import app.api.ApiClient
import app.api.AppUtils
import app.model.Contact
import app.model.MessageEvent
import app.ui.loading.LoadingDialog
import com.fenlatra.spick.R
import com.fenlatra.spick.activity.FeedDetailActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class ReplyDeleteListener(
    val activity: FeedDetailActivity,
    val reply: Contact,
    val position: Int) : OptionSheet.OptionListener {

    override fun onClick(view: View) {

        if (view is TextView && view.text == activity.getString(R.string.do_delete)) {

            (CoroutineScope(Dispatchers.Main).launch {

                LoadingDialog.instance.show(activity)

                val result = withContext(Dispatchers.IO) {
                    ApiClient.instance.postAuthorized("https://api.service.example/v1/feed/delete-reply", mapOf("id" to reply.contactId))
                }

                // The dialog is dismissed before the result is checked, so it closes on every
                // outcome, including a null response.
                LoadingDialog.instance.dismiss()

                result?.let {

                    if (!it.getBoolean("result")) {

                        // The error code becomes a resource name such as error_code_5, which is
                        // looked up at runtime the same way the friend actions do it.
                        val errorCode = it.getInt("error_code")

                        try {
                            val strId = activity.resources.getIdentifier(
                                "error_code_$errorCode",
                                "string", activity.packageName
                            )

                            AppUtils.showToast(activity, strId)

                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }

                    } else {
                        // Remove from items..
                        activity.adapter.items.removeAt(position)
                        // position is fixed when the listener is created and must still index this
                        // reply in adapter.items.
                        activity.adapter.notifyItemRemoved(position)

                        // The feed must be non-null at this point; the !! throws otherwise.
                        val feed = activity.feed!!
                        --feed.stock

                        // The header row is refreshed, with the updated feed passed as the payload.
                        activity.adapter.notifyItemChanged(FeedDetailActivity.DEFAULT_INDEX, feed)

                        // The event is posted after the local list and counter updates, and it
                        // carries the same feed object whose stock was just decremented.
                        EventBus.getDefault().post(MessageEvent(2, activity.feed))
                    }

                } ?: AppUtils.showToast(activity, R.string.try_again)
            })
        }
    }
}
