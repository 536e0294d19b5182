/*
 * Posts a shop's id to a store endpoint whose last path segment is given by the caller, running
 * the request on the IO dispatcher. A null response ends the call silently. A response whose
 * result flag is false shows a toast chosen by its error code. Otherwise a MessageEvent carrying
 * the shop is posted on the default EventBus.
 */
package app.account.ui

import android.content.Context
import app.api.ApiClient
import app.api.AppUtils
import app.model.MessageEvent
import app.model.Shop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import java.util.Collections

internal class StoreLoadTask(
    private val fragment: StoreFragment,
    private val path: String,
    private val storeItem: Shop
) {
    suspend fun load() {
        val url = "https://api.shop.example/v1/store/$path"
        val params: MutableMap<String, Any> = Collections.singletonMap("id", storeItem.shopId)

        val result = withContext(Dispatchers.IO) {
            ApiClient.instance.postAuthorized(url, params)
        } ?: return

        if (!result.getBoolean("result")) {
            val context: Context = fragment.requireContext()
            val errorCode = result.getInt("error_code")
            try {
                // The message is looked up by building the resource name from the code, so code 17
                // looks for a string named error_code_17. Any exception while showing it is only
                // printed.
                AppUtils.showToast(context, context.resources.getIdentifier("error_code_$errorCode", "string", context.packageName))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return
        }

        // The event is posted from the caller's coroutine context, after the IO request has
        // returned.
        EventBus.getDefault().post(
            MessageEvent(
                4,
                storeItem
            )
        )
    }
}
