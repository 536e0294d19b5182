package app.coordi.task

import app.api.ApiClient
import app.api.AppUtils
import app.model.MessageEvent
import app.model.Shop
import com.fenlatra.spick.activity.FavoriteActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/**
 * Posts the shop id to the endpoint for path. On success, subscribers receive an event carrying
 * this same Shop.
 */
class StoreLikeUpdate(private val activity: FavoriteActivity, private val path: String, private val mall: Shop) {
    suspend fun update() {
        val resultData = withContext(Dispatchers.IO) {
            ApiClient.instance.postAuthorized("https://api.app.example/v1/store/" + path, java.util.Collections.singletonMap("id", mall.shopId))
        }

        // A null response shows no message and posts no event.
        resultData?.let {
            if (!it.getBoolean("result")) {
                val errorCode = it.getInt("error_code")
                // Error messages are string resources named error_code_<code>
                try {
                    // getIdentifier returns 0 when no resource matches the code.
                    val errorResId = activity.resources.getIdentifier("error_code_$errorCode", "string", activity.packageName)
                    AppUtils.showToast(activity, errorResId)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                EventBus.getDefault().post(MessageEvent(4, mall))
            }
        }
    }
}
