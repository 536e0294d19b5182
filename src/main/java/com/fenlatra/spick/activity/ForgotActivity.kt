/*
 * Sends the entered email to the member forgot endpoint and reports the server's answer as toasts.
 * The click handler rejects a blank address, shows LoadingDialog and posts on an IO thread. Back
 * on the main thread it reads the JSON: result true closes the screen, and otherwise error_code
 * picks the message.
 */
package com.fenlatra.spick.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.api.AppUtils
import app.api.HttpRequest
import app.ui.loading.LoadingDialog
import com.fenlatra.spick.R
import kotlinx.android.synthetic.main.activity_forgot.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Collections

class ForgotActivity : AppCompatActivity() {

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
        }

        toolbar.setNavigationIcon(R.drawable.back_24)
        ok_button.setOnClickListener {
            // The address is trimmed, so an input of only spaces counts as empty and no request is
            // made.
            val email = email_edit.text.toString().trim()
            if (email.isEmpty()) {
                AppUtils.showToast(this, R.string.hint_email)
                return@setOnClickListener
            }

            LoadingDialog.instance.show(this)
            // Bound to this screen: once it is destroyed, the answer is dropped and the dialog
            // dismissed.
            lifecycleScope.launch(Dispatchers.Main) {
                // The network call runs on Dispatchers.IO; result is null when postWithParams
                // returns null, which later shows try_again.
                val result = withContext(Dispatchers.IO) {
                    val httpRequest = HttpRequest()
                    val response = httpRequest.postWithParams("https://api.service.example/v1/member/forgot", Collections.singletonMap("email", email))
                    if (response != null)
                        AppUtils.toJsonObject(response)
                    else null
                }
                // Dismissed here before any toast, and again by invokeOnCompletion so the dialog
                // also closes if the coroutine is cancelled or throws.
                LoadingDialog.instance.dismiss()
                // An exception from reading result is logged here without a toast.
                try {
                    if (result != null) {
                        if (result.getBoolean("result")) {
                            AppUtils.showToast(this@ForgotActivity, R.string.mail_sent)
                            finish()
                        } else {
                            when (result.getInt("error_code")) {
                                601 -> {
                                    // A null or empty msg, or the literal "email", shows
                                    // error_code_401. Any other msg is formatted into
                                    // error_code_601, so msg "nick" gives that string with "nick"
                                    // filled in.
                                    val msg = if (result.isNull("msg")) null else result.getString("msg")
                                    if (msg.isNullOrEmpty() || msg == "email") {
                                        AppUtils.showToast(this@ForgotActivity, R.string.error_code_401)
                                    } else {
                                        AppUtils.showToast(this@ForgotActivity, this@ForgotActivity.getString(R.string.error_code_601, msg))
                                    }
                                }
                                else -> {
                                    val errorCode = result.getInt("error_code")
                                    // Shows the string resource named after the error code
                                    try {
                                        // For code 602 the lookup is error_code_602. getIdentifier
                                        // returns 0 when no such string exists, and any exception
                                        // from showing it is caught and logged.
                                        AppUtils.showToast(this@ForgotActivity, resources.getIdentifier("error_code_" + errorCode, "string", packageName))
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    } else {
                        AppUtils.showToast(this@ForgotActivity, R.string.try_again)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }.invokeOnCompletion { LoadingDialog.instance.dismiss() }
        }
    }
}
