/*
 * Sends a friend-add request for one list row and shows the outcome on the friends screen. Only
 * the POST runs on the IO dispatcher. The response handling runs afterwards on the calling
 * coroutine's context, and it touches the fragment's context, adapter and activity.
 */
package app.account.ui

import app.api.ApiClient
import app.api.AppUtils
import app.model.Banner
import com.fenlatra.spick.R
import com.fenlatra.spick.activity.FriendsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AddFriendJob(private val fragment: FriendsFragment, private val friend: Banner, private val position: Int) {

    suspend fun add() {
        val targetId = friend.imageUrl
        // The row's title is sent as the member id, and its imageUrl is sent as the friend id.
        val params = mapOf("member_uuid" to friend.title, "friend_uuid" to targetId)
        val response = withContext(Dispatchers.IO) {
            ApiClient.instance.postAuthorized("https://api.service.example/v1/member/friend", params)
        }
        response?.let { obj ->
            if (obj.getBoolean("result")) {
                friend.visible = true
                AppUtils.showToast(fragment.requireContext(), R.string.friend_registered)
                // The row is marked visible first, so redrawing just that position shows the new
                // state. Setting resultOk tells the activity that the list changed.
                fragment.adapter.notifyItemChanged(position)
                (fragment.requireActivity() as FriendsActivity).resultOk = true
            } else {
                val context = fragment.requireContext()
                val errorCode = obj.getInt("error_code")
                try {
                    // Error codes map to string resources by name. For example, code 12 looks up
                    // error_code_12, and a name with no match gives 0.
                    val errorId = context.resources.getIdentifier("error_code_$errorCode", "string", context.packageName)
                    AppUtils.showToast(context, errorId)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } ?: run {
            // A null response from the client falls through to this generic retry message.
            AppUtils.showToast(fragment.requireContext(), R.string.try_again)
        }
    }
}
