/*
 * Logs a user in with a social profile and routes them by the server's reply. run caches an
 * advertising ID in AppUtils2 if none is stored, then posts the profile together with the stored
 * FCM token. On success it saves the returned member data to the default shared preferences and
 * opens MainActivity. Otherwise it shows the 601 message or asks the nickname-check endpoint which
 * sign-up screen to open. Network calls run in the caller's context, while dialogs, toasts and
 * activity starts switch to Dispatchers.Main.
 */
package app.coordi.task

import android.content.Intent
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.fenlatra.spick.R
import com.fenlatra.spick.activity.JoinDetailActivity
import com.fenlatra.spick.activity.LoginActivity
import com.fenlatra.spick.activity.MainActivity
import com.fenlatra.spick.activity.NicknameActivity
import app.api.AppUtils
import app.api.AppUtils2
import app.api.HttpRequest
import app.ui.loading.LoadingDialog
import com.kakao.usermgmt.response.MeV2Response
import androidx.preference.PreferenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Collections

/**
 * Logs in with the Kakao profile, then opens the main screen, reports error 601
 * or continues to the sign-up screens, depending on the server's answer.
 */
class LoginSessionTask(private val sessionCallback: LoginActivity.SessionCallback,
        private val userId: String,
        private val nickname: String?,
        private val age: Int,
        private val gender: String?,
        private val userInfo: MeV2Response) {

    suspend fun run() {
        val context = sessionCallback.context
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val httpRequest = HttpRequest()

        // The ID is looked up only while the cached value is empty; a failed lookup is ignored and
        // the login is sent with the empty value. getAdvertisingIdInfo blocks, so this must not
        // run on the main thread.
        if (AppUtils2.advertisingId.length == 0) {
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                AppUtils2.advertisingId = adInfo.id
            } catch (e: Exception) {
            }
        }

        // Only id, nickname and gender are URL-encoded. A null nickname, gender or FCM token goes
        // in as a null map value.
        val data = mapOf(
                "id" to AppUtils.urlEncode(userId),
                "nickname" to nickname?.let { AppUtils.urlEncode(it) },
                "age" to age,
                "gender" to gender?.let { AppUtils.urlEncode(it) },
                "adid" to AppUtils2.advertisingId,
                "fcm_token" to sp.getString("fcm_token", null),
                "os" to "aos",
                "sns" to "kakao",
                "sns_id" to userInfo.id,
                "profile_pic" to userInfo.profileImagePath)

        val jsonStr = httpRequest.postWithParams("https://api.service.example/v1/member/login", data)
        val json = jsonStr?.let { AppUtils.toJsonObject(it) }

        // A null response or a failed parse closes the loading dialog with the try-again message.
        if (json == null) showFailure()
        json?.let {
            try {
                // result is read first, and error_code only when result is false, so a false reply
                // without error_code throws into the catch and ends as a failure.
                if (it.getBoolean("result")) {
                    val dataObj = json.getJSONObject("data")
                    val editor = sp.edit()
                    editor.putString("access_token", json.getString("token"))
                    editor.putString("uuid", dataObj.getString("uuid"))
                    editor.putString("id", userId)
                    editor.putString("nickname", dataObj.getString("nickname"))
                    editor.putString("intro", dataObj.getString("intro"))
                    editor.putString("gender", dataObj.getString("gender"))
                    editor.putInt("age", dataObj.getInt("age"))
                    editor.putInt("style", dataObj.getInt("style"))
                    editor.putString("sns", dataObj.getString("sns"))
                    editor.putString("sns_id", dataObj.getString("sns_id"))
                    // A null pic leaves any earlier stored profile_pic in place.
                    if (!dataObj.isNull("pic")) editor.putString("profile_pic", dataObj.getString("pic"))
                    editor.putLong("last_login", System.currentTimeMillis())
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so MainActivity can read the new values as soon as it starts.
                    editor.apply()

                    withContext(Dispatchers.Main) {
                        LoadingDialog.instance.dismiss()
                        val intent = Intent(sessionCallback.context, MainActivity::class.java)
                        // CLEAR_TASK with NEW_TASK empties the task, so Back from MainActivity
                        // cannot return to the login screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        context.startActivity(intent)
                    }
                } else if (it.getInt("error_code") == 601) {
                    withContext(Dispatchers.Main) {
                        LoadingDialog.instance.dismiss()
                        // The server's msg is preferred; without it, the email string resource
                        // fills the 601 message's format argument.
                        var msg: String? = null
                        if (!it.isNull("msg")) msg = it.getString("msg")
                        else msg = sessionCallback.context.getString(R.string.email)
                        AppUtils.showToast(context, context.getString(R.string.error_code_601, msg))
                    }
                } else {
                    // Not registered yet: the nickname check decides the next sign-up screen
                    val nicknameCheck = Collections.singletonMap("nickname", nickname?.let { AppUtils.urlEncode(it) })
                    // Sends the same encoded nickname as the login request, or null when the
                    // profile has none.
                    val nicknameCheckResponse = httpRequest.getWithParams("https://api.service.example/v1/member/nickname-check", nicknameCheck)
                    val ncJson = nicknameCheckResponse?.let { AppUtils.toJsonObject(it) }
                    if (ncJson == null) showFailure()
                    ncJson?.let {
                        withContext(Dispatchers.Main) {
                            LoadingDialog.instance.dismiss()
                            val intent: Intent
                            // A true result opens JoinDetailActivity and a false one opens
                            // NicknameActivity; a reply without result throws and ends in
                            // showFailure.
                            if (ncJson.getBoolean("result")) intent = Intent(sessionCallback.context, JoinDetailActivity::class.java)
                            else intent = Intent(sessionCallback.context, NicknameActivity::class.java)
                            // Extras carry the raw, unencoded values, with sns_id converted to a
                            // string.
                            intent.putExtra("id", userId)
                            intent.putExtra("nickname", nickname)
                            intent.putExtra("age", age)
                            intent.putExtra("gender", gender)
                            intent.putExtra("profile_pic", userInfo.profileImagePath)
                            intent.putExtra("sns", "kakao")
                            intent.putExtra("sns_id", userInfo.id.toString())
                            // No flags are added here, so the login screen stays on the back
                            // stack.
                            context.startActivity(intent)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any missing key or type mismatch in either response lands here, and ends as a
                // failed request does.
                e.printStackTrace()
                showFailure()
            }
        }
    }

    /** Closes the loading dialog and asks the user to try again. */
    private suspend fun showFailure() = withContext(Dispatchers.Main) {
        // Runs on the main thread because both the dialog and the toast touch the UI.
        LoadingDialog.instance.dismiss()
        AppUtils.showToast(sessionCallback.context, R.string.try_again)
    }
}
