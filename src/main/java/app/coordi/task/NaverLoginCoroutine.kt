/*
 * Signs a user in with a Naver account. It first reads the token holder's profile from Naver, then
 * posts that profile to the app's login endpoint. If the server accepts, its member data is saved
 * in the activity's preferences and MainActivity opens in a fresh task. Error code 601 only shows
 * a message. Any other refusal runs a nickname check that opens JoinDetailActivity or
 * NicknameActivity, carrying the Naver profile as extras. Every exit, including exceptions,
 * dismisses LoadingDialog.instance.
 */
package app.coordi.task

import android.content.Intent
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.fenlatra.spick.R
import com.fenlatra.spick.activity.JoinDetailActivity
import com.fenlatra.spick.activity.MainActivity
import com.fenlatra.spick.activity.NicknameActivity
import com.fenlatra.spick.activity.OtherLoginActivity
import app.api.AppUtils
import app.api.AppUtils2
import app.api.HttpRequest
import app.ui.loading.LoadingDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Bound to one OtherLoginActivity, whose oauthLogin supplies the access token and the API call,
 * and whose prefs receive the session.
 */
class NaverLoginCoroutine(private val activity: OtherLoginActivity) {

    /**
     * Network calls run on the caller's dispatcher, and only UI work switches to Main; any
     * exception is printed and, like an answer that cannot be read, closes the loading dialog
     * with the try-again message.
     */
    suspend fun requestNaverMe() {
        try {
            val url = "https://openapi.naver.com/v1/nid/me"
            // The requestApi answer is parsed directly, so a body that is not a JSON object throws
            // and ends in the outer catch.
            val json = JSONObject(
                activity.oauthLogin.requestApi(
                    activity,
                    activity.oauthLogin.getAccessToken(activity),
                    url
                )
            )

            // Naver marks success with resultcode "00"; any other code shows Naver's own message
            // and stops before the app server is contacted.
            if (json.getString("resultcode") != "00") {
                withContext(Dispatchers.Main) {
                    LoadingDialog.instance.dismiss()

                    AppUtils.showToast(activity, json.getString("message"))
                }
                return
            }

            val res = json.getJSONObject("response")
            // The email is required because it is sent as the member id and stored as "id"; the
            // Naver id alone is not enough.
            if (!(res.has("id") && res.has("email"))) {
                withContext(Dispatchers.Main) {
                    LoadingDialog.instance.dismiss()
                    AppUtils.showToast(activity, "네이버 계정을 확인할수 없습니다.\r\n다른 방법으로 가입해주세요.")
                }
                return
            }

            val id: String = res.getString("id")
            // Optional fields stay null when absent and are passed on as null both to the server
            // and into intent extras.
            val nickname: String? = if (res.has("nickname")) res.getString("nickname") else null
            val profile: String? =
                if (res.has("profile_image")) res.getString("profile_image") else null
            val gender: String? = if (res.has("gender")) res.getString("gender") else null

            var age = 0
            val ageData: String? = if (res.has("age")) res.getString("age") else null
            // Age comes as a range ("from-to"); keep its lower bound
            if (ageData != null) {
                val ages: List<String> = ageData.split("-")
                if (ages.size == 2) {
                    // A non-numeric bound throws NumberFormatException, which the outer catch
                    // turns into the try-again message; "20-29" gives 20, and a value without
                    // exactly one dash leaves age at 0.
                    age = ages[0].toInt()
                }
            }
            val email: String = res.getString("email")

            val httpRequest = HttpRequest()
            // The advertising id is fetched only while AppUtils2 holds an empty value, so later
            // logins reuse it; any failure is ignored and login goes on without it.
            if (AppUtils2.advertisingId.isEmpty()) {
                try {
                    val advertisingIdInfo =
                        AdvertisingIdClient.getAdvertisingIdInfo(activity)
                    AppUtils2.advertisingId = advertisingIdInfo.id
                } catch (_: Exception) {
                }
            }

            // Email, nickname and gender are URL-encoded, while sns_id, profile_pic and adid go as
            // given; age 0 stands for a missing or unusable range.
            val params = mapOf(
                "id" to AppUtils.urlEncode(email),
                "nickname" to if (nickname != null) AppUtils.urlEncode(nickname) else null,
                "age" to age,
                "gender" to if (gender != null) AppUtils.urlEncode(gender) else null,
                "adid" to AppUtils2.advertisingId,
                "fcm_token" to activity.prefs.getString("fcm_token", null),
                "os" to "aos",
                "sns" to "naver",
                "sns_id" to id,
                "profile_pic" to profile
            )

            val loginResponse = httpRequest.postWithParams(
                "https://api.service.example/v1/member/login",
                params
            )
            // A null response skips every branch below and ends in showFailure.
            val loginJson: JSONObject? =
                if (loginResponse != null) AppUtils.toJsonObject(loginResponse) else null

            if (loginJson != null) {
                // A true result means the login succeeded; the server's profile is stored, except
                // "id", which keeps the Naver email, and a missing key throws into the catch.
                if (loginJson.getBoolean("result")) {
                    val data = loginJson.getJSONObject("data")

                    with(activity.prefs.edit()) {
                        putString("access_token", loginJson.getString("token"))
                        putString("uuid", data.getString("uuid"))
                        putString("id", email)
                        putString("nickname", data.getString("nickname"))
                        putString("intro", data.getString("intro"))
                        putString("gender", data.getString("gender"))
                        putInt("age", data.getInt("age"))
                        putInt("style", data.getInt("style"))
                        putString("sns", data.getString("sns"))
                        putString("sns_id", data.getString("sns_id"))
                        // When pic is JSON null, any profile_pic stored earlier is left in place
                        // instead of being cleared.
                        if (!data.isNull("pic")) putString("profile_pic", data.getString("pic"))
                        putLong("last_login", System.currentTimeMillis())
                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so MainActivity can read the new values right away.
                        apply()
                    }

                    withContext(Dispatchers.Main) {
                        LoadingDialog.instance.dismiss()

                        val intent = Intent(activity, MainActivity::class.java)
                        // Clearing the task removes the login screens, so Back from MainActivity
                        // does not return to them.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        activity.startActivity(intent)
                    }
                } else if (loginJson.getInt("error_code") == 601) {
                    withContext(Dispatchers.Main) {
                        LoadingDialog.instance.dismiss()

                        val msg =
                            if (!loginJson.isNull("msg")) loginJson.getString("msg") else activity.getString(R.string.email)
                        AppUtils.showToast(activity, activity.getString(R.string.error_code_601, msg))
                    }
                    return
                } else {
                    // Any other refusal leads to the nickname check; with no Naver nickname the
                    // parameter value is null.
                    val encodedNickname = nickname?.let { AppUtils.urlEncode(it) }
                    val nicknameCheckParams = mapOf("nickname" to encodedNickname)
                    val nicknameCheckResponse = httpRequest.getWithParams(
                        "https://api.service.example/v1/member/nickname-check",
                        nicknameCheckParams
                    )
                    val nicknameCheckJson: JSONObject? = if (nicknameCheckResponse != null) {
                        AppUtils.toJsonObject(nicknameCheckResponse)
                    } else {
                        null
                    }

                    // With no parsable response no screen opens; the try-again message shows.
                    if (nicknameCheckJson != null) {
                        withContext(Dispatchers.Main) {
                            LoadingDialog.instance.dismiss()

                            // A true result opens JoinDetailActivity, any other value opens
                            // NicknameActivity, and both receive the same extras.
                            val intent = if (nicknameCheckJson.getBoolean("result")) {
                                Intent(activity, JoinDetailActivity::class.java)
                            } else {
                                Intent(activity, NicknameActivity::class.java)
                            }

                            // Extras carry the raw, unencoded Naver values, unlike the login
                            // request parameters.
                            intent.putExtra("id", email)
                            intent.putExtra("nickname", nickname)
                            intent.putExtra("age", age)
                            intent.putExtra("gender", gender)
                            intent.putExtra("profile_pic", profile)
                            intent.putExtra("sns", "naver")
                            intent.putExtra("sns_id", id)

                            activity.startActivity(intent)
                        }
                    } else showFailure()
                }
            } else showFailure()
        } catch (e: Exception) {
            e.printStackTrace()
            showFailure()
        }
    }

    /** Closes the loading dialog and asks the user to try again. */
    private suspend fun showFailure() = withContext(Dispatchers.Main) {
        // Also reached after an exception thrown after an earlier dismiss, so the dialog may be
        // dismissed twice on that path.
        LoadingDialog.instance.dismiss()
        AppUtils.showToast(activity, R.string.try_again)
    }
}
