/*
 * Handles option-sheet taps for a feed item by comparing the tapped TextView's label with
 * localized strings, which selects adding a friend, removing a friend or opening the report
 * screen. The two friend actions send an authorized POST on the IO dispatcher, then read the
 * response back on the main thread. When the response signals failure, an error message resource
 * is looked up by its code and shown as a toast. When it succeeds, item.sku is updated and a
 * confirmation toast is shown. A null response shows a retry toast.
 */
package app.coordi.task

import android.content.Intent
import android.view.View
import android.widget.TextView
import app.account.ui.OptionSheet
import app.api.ApiClient
import app.api.AppUtils
import app.model.Product
import com.fenlatra.spick.R
import com.fenlatra.spick.activity.FeedDetailActivity
import com.fenlatra.spick.activity.ReportActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FriendActionListener(
    val activity: FeedDetailActivity,
    val item: Product) : OptionSheet.OptionListener {

    override fun onClick(view: View) {

        // Options are matched by their displayed text, so the sheet's labels must come from
        // exactly these string resources; a label that matches none of them does nothing.
        if (view is TextView && view.text == activity.getString(R.string.friend_add)) {

            (CoroutineScope(Dispatchers.Main).launch {

                val result = withContext(Dispatchers.IO) {
                    // The item's name is sent as the friend identifier.
                    ApiClient.instance.postAuthorized("https://api.service.example/v1/member/friend", mapOf("friend_uuid" to item.name))
                }

                result?.let {

                    if (!it.getBoolean("result")) {
                        val errorCode = it.getInt("error_code")

                        try {
                            // The message is resolved by resource name at runtime, so error code
                            // 12 looks up a string resource named error_code_12.
                            val strId = activity.resources.getIdentifier(
                                "error_code_$errorCode",
                                "string", activity.packageName
                            )

                            AppUtils.showToast(activity, strId)

                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }

                    } else {

                        // sku records the friendship state: after a successful add it holds the
                        // same value as name, and after a successful delete it is null.
                        item.sku = item.name
                        AppUtils.showToast(activity, R.string.friend_registered)
                    }

                } ?: AppUtils.showToast(activity, R.string.try_again)
            })

        } else if (view is TextView && view.text == activity.getString(R.string.friend_delete)) {

            (CoroutineScope(Dispatchers.Main).launch {

                val result = withContext(Dispatchers.IO) {
                    ApiClient.instance.postAuthorized("https://api.service.example/v1/member/unfriend", mapOf("friend_uuid" to item.name))
                }

                result?.let {

                    if (!it.getBoolean("result")) {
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
                        // Clearing sku marks the item as no longer a friend, which reverses what
                        // the add branch set.
                        item.sku = null
                        AppUtils.showToast(activity, R.string.friend_terminated)
                    }

                } ?: AppUtils.showToast(activity, R.string.try_again)
            })

        } else if (view is TextView && view.text == activity.getString(R.string.do_report)) {

            val intent = Intent(activity, ReportActivity::class.java)
            intent.putExtra("mode", "report")
            // The report screen receives productId, not name, as the id of its target.
            intent.putExtra("id", item.productId)
            activity.startActivity(intent)
        }
    }
}
