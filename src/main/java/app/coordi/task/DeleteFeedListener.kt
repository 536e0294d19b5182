/*
 * Deletes a feed once the user confirms a bottom dialog. It posts the feed's id on an IO thread
 * while a loading dialog shows. Back on the main thread it either updates shared state, posts two
 * events and closes the screen, or shows an error toast.
 */
package app.coordi.task

import app.api.ApiClient
import app.api.AppUtils
import app.ui.loading.LoadingDialog
import app.model.MessageEvent
import app.model.Product
import app.account.ui.BottomConfirmDialog
import com.fenlatra.spick.App
import com.fenlatra.spick.R
import com.fenlatra.spick.activity.FeedDetailActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class DeleteFeedListener(private val activity: FeedDetailActivity, private val feed: Product) : BottomConfirmDialog.OnOkListener {
    override fun onOk() {
        // Runs on Main so the loading dialog, the toasts and finish() touch the UI thread. Only
        // the network call moves to IO.
        CoroutineScope(Dispatchers.Main).launch {
            LoadingDialog.instance.show(activity)
            val result = withContext(Dispatchers.IO) {
                val map: Map<String, Any> = mapOf("id" to feed.productId)
                return@withContext ApiClient.instance.postAuthorized("https://api.fashion-app.example/v1/coordi/delete", map)
            }
            LoadingDialog.instance.dismiss()
            // A null result means no usable response came back and shows the generic retry toast.
            if (result != null) {
                val resultStatus = result.getBoolean("result")
                if (resultStatus) {
                    // Success removes the entry keyed by this feed's category, then posts two
                    // events before closing the detail screen.
                    App.getInstance().coordiSets.remove(feed.category)
                    EventBus.getDefault().post(MessageEvent(5, null))
                    EventBus.getDefault().post(MessageEvent(3, feed))
                    activity.finish()
                } else {
                    val errorCode = result.getInt("error_code")
                    try {
                        // Builds a string resource name from the server code, so code 7 gives
                        // error_code_7. An unknown name yields id 0, and any exception from
                        // showing the toast is only printed.
                        AppUtils.showToast(activity, activity.resources.getIdentifier("error_code_$errorCode", "string", activity.packageName))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else {
                AppUtils.showToast(activity, R.string.try_again)
            }
        }
    }
}
