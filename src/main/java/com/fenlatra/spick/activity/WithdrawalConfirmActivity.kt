/*
 * Performs the password-confirmed withdrawal that WithdrawalActivity opens for accounts whose
 * stored "sns" is "email" or missing. The reason arrives as the "reason" intent extra. After a
 * non-empty password is entered, a coroutine posts reason, password and sns to the withdrawal
 * endpoint off the main thread. It then clears the same stored preferences and App caches and
 * restarts MainActivity as a new task, or toasts an error.
 */
package com.fenlatra.spick.activity

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import app.api.AppUtils
import app.api.ApiClient
import app.ui.loading.LoadingDialog
import com.fenlatra.spick.App
import com.fenlatra.spick.R
import kotlinx.android.synthetic.main.activity_withdrawal_confirm.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WithdrawalConfirmActivity : AppCompatActivity() {
    private val prefs: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(this) }

    override fun onSupportNavigateUp(): Boolean {
        // The up button acts like Back before the default up handling runs.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdrawal_confirm)

        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }

        toolbar.setNavigationIcon(R.drawable.btn_back)

        // May be null if the extra was not supplied; the null is then sent unchanged as the reason
        // value.
        val reason = intent.getStringExtra("reason")

        cancel_button.setOnClickListener {
            finish()
        }

        ok_button.setOnClickListener {
            val pw = pw_edit.text.toString()
            // Only emptiness is checked here; whether the password is correct is left to the
            // server response.
            if (pw.isEmpty()) {
                AppUtils.showToast(this, R.string.hint_pw)
                return@setOnClickListener
            }

            CoroutineScope(Dispatchers.Main).launch {
                LoadingDialog.instance.show(this@WithdrawalConfirmActivity)

                // Network work runs on the IO dispatcher, while the launch itself stays on Main so
                // the dialog and toasts run on the UI thread.
                val resp = withContext(Dispatchers.IO) {
                    val sns = prefs.getString("sns", null)
                    // Reason and password are URL-encoded, and sns is read from preferences at
                    // send time and may be null.
                    val map = mapOf(
                        "reason" to reason?.let { AppUtils.urlEncode(it) },
                        "pw" to AppUtils.urlEncode(pw),
                        "sns" to sns
                    )
                    ApiClient.instance.postAuthorized("https://api.app.example/v1/member/withdrawal", map)
                }

                // Dismissed before the result is checked, so the dialog closes on every outcome,
                // including a null response.
                LoadingDialog.instance.dismiss()

                if (resp != null) {
                    if (resp.getBoolean("result")) {
                        AppUtils.showToast(this@WithdrawalConfirmActivity, R.string.membership_withdrawa_message)

                        // Clears the same session keys that the social withdrawal path clears, so
                        // the app starts logged out afterwards.
                        val editor = prefs.edit()
                        editor.putString("access_token", null)
                        editor.putString("uuid", null)
                        editor.putString("id", null)
                        editor.putString("nickname", null)
                        editor.putString("intro", null)
                        editor.putString("gender", null)
                        editor.putInt("age", 0)
                        editor.putInt("style", 0)
                        editor.putString("sns", null)
                        editor.putString("sns_id", null)
                        editor.putString("profile_pic", null)
                        editor.putLong("last_login", 0)
                        editor.putInt("push_count", 0)
                        editor.apply()
                        val app = application as App
                        app.categories.clear()
                        app.coordiSets.clear()
                        app.loadStarted = false

                        // Clearing the task removes this screen and WithdrawalActivity from the
                        // back stack.
                        Intent(this@WithdrawalConfirmActivity, MainActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            startActivity(this)
                        }
                    } else {
                        // error_code selects a string resource named error_code_<n>. getIdentifier
                        // returns 0 when it is missing, and any exception while showing it is
                        // caught and printed.
                        val error_code = resp.getInt("error_code")
                        try {
                            AppUtils.showToast(this@WithdrawalConfirmActivity, resources.getIdentifier("error_code_$error_code", "string", packageName))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    // A null response means no usable reply was received, so a generic retry
                    // message is shown.
                    AppUtils.showToast(this@WithdrawalConfirmActivity, R.string.try_again)
                }
            }
        }
    }
}
