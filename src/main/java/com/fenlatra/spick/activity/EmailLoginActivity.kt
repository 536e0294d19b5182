/*
 * Signs a user in with email and password. On the OK click it checks both fields, shows a loading
 * dialog, and on the IO dispatcher posts the credentials with the advertising id and the stored
 * FCM token, then turns the reply into a JSON object. Back on the main thread it dismisses the
 * dialog and reads the reply. On success it writes the session token and profile fields to the
 * default SharedPreferences and starts MainActivity in a fresh task. On failure it shows a toast
 * chosen from the error code. Those preferences are the shared state: "fcm_token" is read from
 * them and the session keys are written there for other screens.
 */
package com.fenlatra.spick.activity

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import app.api.AppUtils
import app.api.AppUtils2
import app.api.HttpRequest
import app.ui.loading.LoadingDialog
import com.fenlatra.spick.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EmailLoginActivity : AppCompatActivity() {
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    /**
     * Lazy, so the preferences are only fetched on first use, once the Activity can serve as a
     * context.
     */
    private val prefs: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_login)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.arrow_back_dark)


        findViewById<Button>(R.id.ok_button).setOnClickListener {
            // The email is trimmed but the password is taken exactly as typed, so spaces in it
            // count.
            val email = findViewById<EditText>(R.id.email_edit).text.toString().trim()
            if(email.isEmpty()) {
                AppUtils.showToast(this, R.string.hint_email)
                return@setOnClickListener
            }
            val pw = findViewById<EditText>(R.id.pw_edit).text.toString()
            if(pw.isEmpty()) {
                AppUtils.showToast(this, R.string.join_hint_password2)
                return@setOnClickListener
            }

            // Dismissed further down, on the main thread, for every outcome including a null
            // reply.
            LoadingDialog.instance.show(this)

            // The main dispatcher lets the toasts and the activity start after withContext touch
            // the UI, while the request itself hops to IO.
            CoroutineScope(Dispatchers.Main).launch {
                val json = withContext(Dispatchers.IO) {
                    val httpRequest = HttpRequest()

                    val ad_id = AppUtils2.getAdvertisingId(this@EmailLoginActivity)
                    // Null when no token has been stored; it is sent as is.
                    val fcm_token = prefs.getString("fcm_token", null)

                    // Only the email and password are URL-encoded here. A null response skips
                    // parsing and leaves json null.
                    httpRequest.postWithParams(
                        "https://api.login-service.example/v1/member/login",
                        mapOf(
                            "id" to AppUtils.urlEncode(email),
                            "pw" to AppUtils.urlEncode(pw),
                            "adid" to ad_id,
                            "fcm_token" to fcm_token,
                            "os" to "aos",
                            "sns" to "email"
                        )
                    )?.let {
                        AppUtils.toJsonObject(it)
                    }
                }

                LoadingDialog.instance.dismiss()
                // json is null when the request returned nothing or parsing gave no object.
                if(json == null)
                    AppUtils.showToast(this@EmailLoginActivity, R.string.try_again)
                else try {
                    if(json.getBoolean("result")) {
                        val data = json.getJSONObject("data")

                        // A getter that throws inside this block stops the chain before apply() is
                        // called, so no partial session is written. apply() itself saves
                        // asynchronously.
                        prefs.edit().apply {
                            putString("access_token", json.getString("token"))
                            putString("uuid", data.getString("uuid"))
                            //자체 생성 아이디, 비밀번호
                            putString("id", email)
                            // The password is stored through AppUtils2.encryptPassword, not as
                            // typed.
                            putString("pw", AppUtils2.encryptPassword(pw))
                            putString("nickname", data.getString("nickname"))
                            putString("intro", data.getString("intro"))
                            putString("gender", data.getString("gender"))
                            putInt("age", data.getInt("age"))
                            putInt("style", data.getInt("style"))
                            putString("sns", data.getString("sns"))
                            putString("sns_id", data.getString("sns_id"))
                            // "pic" is optional, and when it is null any profile_pic already
                            // stored is left in place.
                            if(!data.isNull("pic")) putString("profile_pic", data.getString("pic"))
                            putLong("last_login", System.currentTimeMillis())
                        }.apply()

                        // These flags clear the existing task, so back from MainActivity does not
                        // return to this login screen.
                        startActivity(Intent(this@EmailLoginActivity, MainActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK) })
                    }
                    else {
                        if(json.getInt("error_code") == 601) {
                            // A missing msg counts as "email". Any other group name is put into
                            // the error_code_601 message, and handling stops there.
                            val group = if(!json.isNull("msg")) json.getString("msg") else "email"
                            if(group != "email") {
                                AppUtils.showToast(this@EmailLoginActivity, getString(R.string.error_code_601, group))
                                return@launch
                            }

                            // When the group is "email", the generic check-id-and-password message
                            // is shown.
                            AppUtils.showToast(this@EmailLoginActivity, R.string.check_id_pw)
                        }
                        else {
                            val error_code = json.getInt("error_code")
                            try {
                                // The string resource is looked up by name, so error_code 602 maps
                                // to "error_code_602". getIdentifier returns 0 when no such
                                // resource exists, and any exception from showing the toast is
                                // logged instead.
                                AppUtils.showToast(
                                    this@EmailLoginActivity,
                                    resources.getIdentifier(
                                        "error_code_$error_code",
                                        "string",
                                        packageName
                                    )
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
